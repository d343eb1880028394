/*
 * Host Application that passes its own lifecycle on to up to four delegate Application objects.
 * Their class names come from manifest meta-data keys. attachBaseContext installs MultiDex and
 * then LnPatch before setReferApplication creates the delegates by reflection, so classes from a
 * secondary dex or a loaded patch can be resolved. Each later callback runs the host's super
 * method first and then forwards to the delegates in a fixed order: game, sdk, push, official. A
 * delegate whose key is absent stays null and is skipped in every callback.
 */
package com.valrovan.application;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.valrovan.hotfix.LnPatch;

import java.lang.reflect.Method;

public class CompatApplication extends Application {

    /**
     * Meta-data key whose string value is the fully qualified class name of a delegate; the three
     * keys below follow the same pattern.
     */
    private static final String META_GAMEAPP = "LN_GAME_APPLICATION";
    private static final String META_SDKAPP = "LN_SDK_APPLICATION";
    private static final String META_PUSHAPP = "LN_PUSH_APPLICATION";
    private static final String META_OFFICIALAPP = "LN_OFFICIAL_APPLICATION";

    /**
     * Filled only by setReferApplication; each field stays null when its key is missing or its
     * class could not be created.
     */
    private Application gameApp;
    private Application sdkApp;
    private Application pushApp;
    private Application officialApp;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The order matters here: delegate classes may live in a secondary dex or in the patch, so
        // both loaders must be set up before setReferApplication calls Class.forName.
        MultiDex.install(this);
        LnPatch.install(this);
        setReferApplication();
        // Each delegate receives the same base context as the host, not the host itself.
        if(gameApp!=null) {
            invokeAttachBaseContext(gameApp,base);
        }
        if(sdkApp!=null){
            invokeAttachBaseContext(sdkApp,base);
        }
        if(pushApp!=null){
            invokeAttachBaseContext(pushApp,base);
        }
        if(officialApp!=null){
            invokeAttachBaseContext(officialApp,base);
        }
    }

    @Override
    public void onCreate() {
        // super runs first, so the host finishes its own setup before any delegate's onCreate.
        super.onCreate();
        if(gameApp!=null){
            invokeOnCreate(gameApp);
        }
        if(sdkApp!=null){
            invokeOnCreate(sdkApp);
        }
        if(pushApp!=null){
            invokeOnCreate(pushApp);
        }
        if(officialApp!=null){
            invokeOnCreate(officialApp);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if(gameApp!=null){
            invokeOnTerminate(gameApp);
        }
        if(sdkApp!=null){
            invokeOnTerminate(sdkApp);
        }
        if(pushApp!=null){
            invokeOnTerminate(pushApp);
        }
        if(officialApp!=null){
            invokeOnTerminate(officialApp);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(gameApp!=null) {
            invokeOnConfigurationChanged(gameApp,newConfig);
        }
        if(sdkApp!=null){
            invokeOnConfigurationChanged(sdkApp,newConfig);
        }
        if(pushApp!=null){
            invokeOnConfigurationChanged(pushApp,newConfig);
        }
        if(officialApp!=null){
            invokeOnConfigurationChanged(officialApp,newConfig);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(gameApp!=null) {
            invokeOnLowMemory(gameApp);
        }
        if(sdkApp!=null){
            invokeOnLowMemory(sdkApp);
        }
        if(pushApp!=null){
            invokeOnLowMemory(pushApp);
        }
        if(officialApp!=null){
            invokeOnLowMemory(officialApp);
        }
    }

    /**
     * Reads the meta-data once and creates each named class through its no-arg constructor. Any
     * exception is printed and ends the whole method, such as missing meta-data, an unknown class,
     * no accessible no-arg constructor, or a type that is not an Application. Delegates created
     * before the failing key are kept, while later ones stay null.
     */
    private void setReferApplication() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData == null)
                throw new Exception("No meta data.");
            if (metaData.containsKey(META_GAMEAPP)) {
                Class<?> gameClass = Class.forName(metaData.getString(META_GAMEAPP));
                gameApp = (Application) gameClass.newInstance();
            }
            if(metaData.containsKey(META_SDKAPP)){
                Class<?> gameClass = Class.forName(metaData.getString(META_SDKAPP));
                sdkApp = (Application) gameClass.newInstance();
            }
            if(metaData.containsKey(META_PUSHAPP)){
                Class<?> gameClass = Class.forName(metaData.getString(META_PUSHAPP));
                pushApp = (Application) gameClass.newInstance();
            }
            if(metaData.containsKey(META_OFFICIALAPP)){
                Class<?> gameClass = Class.forName(metaData.getString(META_OFFICIALAPP));
                officialApp = (Application) gameClass.newInstance();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void invokeAttachBaseContext(Application app, Context baseContext){
        try {
            // attachBaseContext is protected in ContextWrapper, so reflection with setAccessible
            // is needed to call it from here. Without it, the delegate has no base context and
            // Context calls on it would fail.
            Method method = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            method.setAccessible(true);
            method.invoke(app, baseContext);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void invokeOnCreate(Application app){
        app.onCreate();
    }

    private void invokeOnTerminate(Application app){
        app.onTerminate();
    }

    private void invokeOnConfigurationChanged(Application app, Configuration newConfig){
        app.onConfigurationChanged(newConfig);
    }

    private void invokeOnLowMemory(Application app){
        app.onLowMemory();
    }

}
