/*
 * Two Android helpers: leaving the app by showing the home screen and killing the process, and
 * naming the active network type.
 */
package com.valrovan.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AndroidUtil {

    /**
     * 退出应用：回到桌面，结束当前Activity，再结束本进程
     */
    public static void exitApp(Context context) {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK lets this start from a non-Activity context; the home screen is shown before
        // the process is killed.
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 当前网络类型（如 WIFI、MOBILE），无网络时为 NONE
     */
    public static String getNetWorkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing ConnectivityManager, no active network, or one not yet connected all give
        // "NONE".
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getTypeName();
    }
}
