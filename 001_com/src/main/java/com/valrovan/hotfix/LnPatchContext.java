/*
 * Static holder for patch state: the host context set by LnPatch.install, plus the package name,
 * resources and version filled in when a patch loads. The public getters for package name and
 * resources fall back to the host context's own values when no patch supplied them.
 */
package com.valrovan.hotfix;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;

public class LnPatchContext {

    protected static final int PATCH_LIMIT = 3;

    protected static final String PATCH_PREFIX = "lnpatch-";

    protected static final String DIR_DEX = "lnpatch"; // Under the app's files dir

    private static Context sContext;

    static String packageName = null;
    static Resources resources = null;
    static String version = null;

    /**
     * Throws until setContext has been called, so getDexDir and the getters with a null field fail
     * if used before install.
     */
    static Context getContext() {
        if (!isPatchInstalled())
            throw new RuntimeException("LnPatch not install!");
        return sContext;
    }

    static void setContext(Context c) {
        sContext = c;
    }

    public static boolean isPatchInstalled() {
        return sContext != null;
    }

    public static String getPatchPackageName() {
        return (packageName == null ? getContext().getPackageName() : packageName);
    }

    public static Resources getPatchResources() {
        return (resources == null ? getContext().getResources() : resources);
    }

    public static String getPatchVersion() {
        return (version == null ? "" : version);
    }

    static File getDexDir() {
        // Points to the lnpatch directory under the app's files dir, which is created if missing
        // on every call.
        File file = new File(getContext().getFilesDir(), DIR_DEX);
        FileUtils.createDir(file);
        return file;
    }
}
