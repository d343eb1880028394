/*
 * Handles notification-action broadcasts. It passes the intent to NotifyActionHandler after a 100
 * ms delay and asks the system to start PushService.
 */
package com.valrovan.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.valrovan.push.logic.NotifyActionHandler;
import com.valrovan.push.service.PushService;
import com.valrovan.push.util.LogUtil;

public class NotifyActionReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.valrovan.push.ACTION_NOTIFY";
    public static final String SCHEME = "event";
    private static final String TAG = "NotifyActionReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The intent must carry a data URI, because its authority is logged here.
        LogUtil.i(TAG, String.format("onReceive:%s, data=%s", intent.getAction(), intent.getData().getAuthority()));
        // The Handler binds to the receiving thread's Looper, so the action runs on that thread
        // only after onReceive returns and startService has been called.
        new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				NotifyActionHandler.action(context, intent);
			}
		}, 100);
		context.startService(new Intent(context, PushService.class));
    }

}
