package com.valrovan.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valrovan.push.util.LogUtil;

/**
 * The service TimeupReceiver and NotifyActionReceiver start after each broadcast. The receivers do the
 * work themselves (through NotificationHandler / NotifyActionHandler), so the service only logs the
 * start and stops itself again; it offers no binding.
 */
public class PushService extends Service {
    private static final String TAG = "PushService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, "onStartCommand:" + startId);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
