/*
 * Two package helpers: finding where an installed package's APK lives, and handing an APK file to
 * the system installer.
 */
package com.valrovan.sdk.patch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

public class ApkUtils {

    /**
     * 已安装包的apk路径（applicationInfo.sourceDir），找不到该包时为null
     */
    public static String getSourceApkPath(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package prints the stack trace and returns null, which callers must check
            // before use.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 打开系统安装界面安装给定apk
     */
    public static void installApk(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // NEW_TASK lets a non-Activity context start the installer.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
