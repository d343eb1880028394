/*
 * Handles a notification tap in two independent steps. A bad id only skips the cancel step, and
 * the launch activity is still started.
 */
package com.valrovan.push.logic;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valrovan.push.util.LogUtil;

/**
 * Handles a NotifyActionReceiver intent (data event://ID): cancels notification ID and opens the app's
 * launch activity.
 */
public class NotifyActionHandler {
    private static final String TAG = "NotifyActionHandler";

    public static void action(Context context, Intent intent) {
        try {
            int id = Integer.parseInt(intent.getData().getAuthority());
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        } catch (NumberFormatException e) {
            // A non-numeric authority is only logged, and the app is still opened.
            LogUtil.e(TAG, "bad event id: " + intent.getData());
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            LogUtil.w(TAG, "no launch activity");
            return;
        }
        // NEW_TASK is required when an activity is started from a non-activity context such as a
        // broadcast receiver.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }
}
