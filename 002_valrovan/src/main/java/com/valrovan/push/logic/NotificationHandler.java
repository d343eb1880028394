package com.valrovan.push.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.valrovan.push.receiver.NotifyActionReceiver;
import com.valrovan.push.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Posts the notification for a TimeupReceiver intent (data pushid://ID).
 * <ul>
 * <li>notification id: ID, the authority of the data URI (an int);</li>
 * <li>extra {@link #EXTRA_TITLE} ("title"): the title, extra {@link #EXTRA_CONTENT} ("content"): the text;</li>
 * <li>view: layout lnp_notify_optimize (lnp_icon_img = drawable lnp_icon, lnp_title_txt, lnp_content_txt,
 * lnp_time_txt = time of posting, HH:mm); resources are looked up by name in the app's package;</li>
 * <li>tap: broadcast of NotifyActionReceiver.ACTION with data event://ID to NotifyActionReceiver;</li>
 * <li>channel {@link #CHANNEL_ID}, named after the app, on Android 8 and later.</li>
 * </ul>
 */
public class NotificationHandler {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    static final String CHANNEL_ID = "lnp_push";
    private static final String TAG = "NotificationHandler";

    public static void notify(Context context, Intent intent) {
        int id;
        try {
            id = Integer.parseInt(intent.getData().getAuthority());
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "bad push id: " + intent.getData());
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        String pkg = context.getPackageName();
        int icon = context.getResources().getIdentifier("lnp_icon", "drawable", pkg);

        RemoteViews views = new RemoteViews(pkg, context.getResources().getIdentifier("lnp_notify_optimize", "layout", pkg));
        views.setImageViewResource(viewId(context, "lnp_icon_img"), icon);
        views.setTextViewText(viewId(context, "lnp_title_txt"), title);
        views.setTextViewText(viewId(context, "lnp_content_txt"), content);
        views.setTextViewText(viewId(context, "lnp_time_txt"), new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));

        Intent tap = new Intent(NotifyActionReceiver.ACTION, Uri.parse(NotifyActionReceiver.SCHEME + "://" + id));
        tap.setClass(context, NotifyActionReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(content)
                .setContent(views)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id, tap, flags));
        nm.notify(id, builder.build());
        LogUtil.i(TAG, "notify:" + id);
    }

    private static int viewId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
