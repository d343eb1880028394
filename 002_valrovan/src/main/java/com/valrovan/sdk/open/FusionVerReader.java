/*
 * Reads a version string stored at the end of the app's own APK file, falling back to a given
 * default. The APK path comes from getSourceDir through reflection, and getFusionVerFromComment
 * then checks for the trailing marker and reads the length-prefixed version stored before it.
 */
package com.valrovan.sdk.open;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FusionVerReader {
    private static final String EOF = "Valrovan#@!";

    /**
     * Expected tail layout, from the end: the marker, a length byte, one more byte, then the
     * version bytes. For example, with verLen 5 the version starts EOF.length()+7 bytes from the
     * end, and the ZIP comment length must be EOF.length()+8.
     */
    public static String getFusionVerFromComment(Context context, String defaultValue) {
        RandomAccessFile apkFile = null;

        String fusionVer = defaultValue;
        try {
            String srcDir = getSourceDir(context);
            if (srcDir == null) {
                return defaultValue;
            }
            apkFile = new RandomAccessFile(new File(srcDir), "r");

            byte[] tail = new byte[EOF.length()];
            apkFile.seek(apkFile.length() - EOF.length());
            apkFile.readFully(tail);// 读取末尾标记
            if (EOF.equals(new String(tail))) {
                apkFile.seek(apkFile.length() - EOF.length() - 1);
                // readByte is signed, so a length byte above 127 becomes negative; the array
                // allocation then throws and the default is kept.
                int verLen = apkFile.readByte();// 读取版本号长度
                byte[] version = new byte[verLen];// 获取字节
                apkFile.seek(apkFile.length() - EOF.length() - 2 - verLen);
                apkFile.read(version, 0, verLen);
                String parsedVer = new String(version).trim();

                apkFile.seek(apkFile.length() - EOF.length() - 2 - verLen - 1 - 2);
                int commentLen = apkFile.readByte();
                // Only the low byte of the little-endian comment-length field is compared; a
                // mismatch keeps the default even though the marker was found.
                if (commentLen != EOF.length() + 2 + verLen + 1) {
                    parsedVer = defaultValue;
                }
                fusionVer = parsedVer;
            }

        } catch (Exception e) {
            // Any failure, including a file shorter than the marker, where the seek offset is
            // negative, leaves the default in place.
            e.printStackTrace();

        } finally {
            if (apkFile != null)
                try {
                    apkFile.close();
                } catch (IOException ignored) {
                }
        }

        return fusionVer;
    }

    /**
     * Tries ApplicationInfo.sourceDir, then publicSourceDir, then getPackageCodePath, stopping at
     * the first non-null value. Only a failure to call getApplicationInfo reaches the caller.
     */
    private static String getSourceDir(Context context) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        String sourceDir = null;
        Class<?> contextClazz = Class.forName("android.content.Context");
        Class<?> appInfoClazz = Class.forName("android.content.pm.ApplicationInfo");
        Method getAppInfoMtd = contextClazz.getMethod("getApplicationInfo");
        getAppInfoMtd.setAccessible(true);
        Object appInfo = getAppInfoMtd.invoke(context);

        try {
            Field srcDirFild = appInfoClazz.getField("sourceDir");
            srcDirFild.setAccessible(true);
            sourceDir = (String) srcDirFild.get(appInfo);
        } catch (Exception ignored) {
        }

        if (sourceDir == null) {
            try {
                Field srcDirFild = appInfoClazz.getField("publicSourceDir");
                srcDirFild.setAccessible(true);
                sourceDir = (String) srcDirFild.get(appInfo);
            } catch (Exception ignored) {
            }
        }

        if (sourceDir == null) {
            try {
                Method getSrcDirMtd = contextClazz.getMethod("getPackageCodePath");
                getSrcDirMtd.setAccessible(true);
                sourceDir = (String) getSrcDirMtd.invoke(context);
            } catch (Exception ignored) {
            }
        }

        return sourceDir;
    }
}
