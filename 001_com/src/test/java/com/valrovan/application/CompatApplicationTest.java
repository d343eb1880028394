package com.valrovan.application;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Checks that CompatApplication hands over to the Application class named by the
 * LN_GAME_APPLICATION meta-data. Once that meta-data is set, a new CompatApplication attached to
 * the host context must attach GameApp to the same context and then run its onCreate.
 */
@RunWith(RobolectricTestRunner.class)
public class CompatApplicationTest {

    /** The game's own Application, named by LN_GAME_APPLICATION meta-data. */
    public static class GameApp extends Application {
        /**
         * Static fields, because the test never holds the GameApp instance that CompatApplication
         * creates and can only see its effects here.
         */
        static Context base;
        static boolean created;

        @Override
        protected void attachBaseContext(Context context) {
            super.attachBaseContext(context);
            base = context;
        }

        @Override
        public void onCreate() {
            created = true;
        }
    }

    @Test
    public void handsOnToApplicationNamedByMetaData() {
        // Robolectric started the manifest's CompatApplication with no application named.
        Application host = RuntimeEnvironment.getApplication();
        assertTrue(host instanceof CompatApplication);
        // Still null here, which shows that the application Robolectric started made no GameApp
        // while the meta-data was missing.
        assertNull(GameApp.base);

        Bundle meta = new Bundle();
        meta.putString("LN_GAME_APPLICATION", GameApp.class.getName());
        // The meta-data is written into Robolectric's package info for this package, so a lookup
        // through the package manager sees the game class name.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData = meta;
        CompatApplication app = new CompatApplication();
        // attachBaseContext and onCreate are called by hand in platform order, attach first and
        // create second.
        app.attachBaseContext(host);
        app.onCreate();
        assertSame(host, GameApp.base);
        assertTrue(GameApp.created);
    }
}
