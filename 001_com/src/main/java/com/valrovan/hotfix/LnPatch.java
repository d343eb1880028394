/*
 * Loads a dex and resource patch into the running app at startup. install stores the context in
 * LnPatchContext and makes sure the base patch, built from the packaged resources, is on disk.
 * When its stored version no longer matches the packaged one, the base is rebuilt and older
 * patches are cleared. install then picks a patch file from the patch directory and hands it to
 * installPatch, which injects the dex into the context class loader and loads resources. The
 * chosen file name, minus prefix and extension, becomes LnPatchContext.version.
 */
package com.valrovan.hotfix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LnPatch {
    private static final String TAG = "LnPatch";

    /**
     * This must run before any patched class is loaded, which is why CompatApplication calls it
     * from attachBaseContext.
     */
    public static void install(Context context) {
        // When the SDK entry class can already be found, patching is skipped, but the context is
        // still stored so the LnPatchContext getters keep working.
        if (checkPatchLoaded()) {
            Log.w(TAG, "LnPatch is disabled");
            LnPatchContext.setContext(context);
            return;
        }

        // A stored context means an earlier call already ran, so a repeat call returns without
        // doing anything.
        if (LnPatchContext.isPatchInstalled()) {
            Log.w(TAG, "LnPatch is installed");
            return;
        }

        LnPatchContext.setContext(context);

        boolean baseLoaded;
        // checkBaseVersion returns false when the stored version is missing or differs from the
        // packaged one. In that case the base is rewritten and every non-base patch is deleted
        // synchronously, because patches built for the old base no longer apply.
        if (LnPatchInstaller.checkBaseVersion()) {
            baseLoaded = LnPatchInstaller.tryLoadBase(false);
        } else {
            baseLoaded = LnPatchInstaller.tryLoadBase(true);
            LnPatchInstaller.clear(false);
        }
        if (!baseLoaded) {
            Log.w(TAG, "Base patch miss. Skip patching.");
            return;
        }

        ClassLoader cl;
        try {
            cl = context.getClassLoader();
        } catch (RuntimeException e) {
            Log.w(TAG, "Failure while trying to obtain Context class loader. Skip patching.");
            return;
        }

        if (cl == null) {
            Log.w(TAG, "Context class loader is null. Skip patching.");
            return;
        }

        File patchFile = null;
        // Only the part of the base version before the first dash forms the prefix. For example,
        // base "12-3" gives "lnpatch-12-", and a version without a dash is used whole.
        String base = new String(FileUtils.read(new File(LnPatchContext.getDexDir(), LnPatchInstaller.BASE_VERSION)));
        int dash = base.indexOf("-");
        String prefix = LnPatchContext.PATCH_PREFIX + (dash < 0 ? base : base.substring(0, dash)) + "-";
        if (!LnPatchInstaller.isBaseChanged()) {
            // Among matching .apk files, the name that sorts last wins, so lnpatch-12-b.apk beats
            // lnpatch-12-a.apk. This is string order, so "10" sorts before "9".
            for (File file : FileUtils.listDir(LnPatchContext.getDexDir(), 2)) {
                if (file.getName().endsWith(".apk") && file.getName().startsWith(prefix)) {
                    if (patchFile == null) {
                        patchFile = file;
                    } else if (file.getName().compareTo(patchFile.getName()) > 0) {
                        patchFile = file;
                    }
                    Log.i(TAG, "Patch found: " + file.getName());
                }
            }
        }
        // Falls back to the base patch when the base changed or no matching patch was found.
        if (patchFile == null) {
            File baseFile = new File(LnPatchContext.getDexDir(), LnPatchInstaller.BASE_PATCH);
            if (FileUtils.exists(baseFile))
                patchFile = baseFile;
        }

        if (patchFile != null && patchFile.exists()) {
            Log.i(TAG, "Patch accepted: " + patchFile.getName());
            LnPatchContext.version = patchFile.getName().substring(0, patchFile.getName().lastIndexOf(".")).replace(LnPatchContext.PATCH_PREFIX, "");
            List<File> patches = new ArrayList<File>();
            patches.add(patchFile);
            // Index 0 is the dex source and index 1 the resource source. The base patch gets null
            // for resources, while any other patch serves as both.
            if (patchFile.getName().startsWith(LnPatchInstaller.BASE_PATCH.substring(0, LnPatchInstaller.BASE_PATCH.lastIndexOf(".")))) {
                patches.add(null);
            } else {
                patches.add(patchFile);
            }
            installPatch(cl, LnPatchContext.getDexDir(), patches);
        } else {
            Log.e(TAG, "No Patch found.");
        }
    }

    /**
     * Load the supplied patch zip.
     *
     * @param cl      The classloader of host context
     * @param dexDir  The directory to store opt-dex
     * @param patches The patch zip
     */
    private static void installPatch(ClassLoader cl, File dexDir, List<File> patches) {
        // Failures are logged and swallowed, so the app keeps running with whatever part had
        // loaded. The final log line falls back to the host package name and an empty version when
        // nothing was set.
        File dex = patches.get(0);
        File res = patches.get(1);
        try {
            if (dex != null && dex.exists()) {
                DexInstaller.install(cl, dexDir, dex);
            }
            if (res != null && res.exists()) {
                LnPatchContext.resources = ResourceInstaller.install(res);
                PackageManager packageManager = LnPatchContext.getContext().getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(res.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                LnPatchContext.packageName = packageInfo.packageName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "Fail to install patch");
        }
        Log.i(TAG, String.format("Loaded patch: %s(%s)", LnPatchContext.getPatchPackageName() , LnPatchContext.getPatchVersion()));
    }

    /**
     * Class.forName either returns a class or throws, so this is true exactly when the class can
     * be found.
     */
    private static boolean checkPatchLoaded() {
        try {
            if (Class.forName("com.valrovan.sdk.open.ValroVanSdk") != null)
                return true;
        } catch (ClassNotFoundException e) {}
        return false;
    }

}
