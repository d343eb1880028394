package com.valrovan.hotfix;

import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Opens the resources of a patch APK: a new AssetManager given the APK through its hidden addAssetPath,
 * wrapped in Resources with the host's display metrics and configuration.
 */
public class ResourceInstaller {

    public static Resources install(File apk) throws Exception {
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
        addAssetPath.setAccessible(true);
        int cookie = (Integer) addAssetPath.invoke(assets, apk.getAbsolutePath());
        if (cookie == 0) {
            throw new IOException("Cannot add asset path: " + apk);
        }
        Resources host = LnPatchContext.getContext().getResources();
        return new Resources(assets, host.getDisplayMetrics(), host.getConfiguration());
    }
}
