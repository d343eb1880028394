package com.valrovan.sdk.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valrovan.official.activity.IndexActivity;
import com.valrovan.sdk.common.FusionSdkContext;
import com.valrovan.sdk.util.ResourcesUtil;
import com.valrovan.standin.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** An APK whose ZIP comment carries a fusion version: the login goes through the fusion server first. */
@RunWith(RobolectricTestRunner.class)
public class RepackagedLoginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loginReachesTheGameOnlyAfterTheFusionServerAnswered() throws Exception {
        // comment: one byte, version "7", one byte, the version's length, the marker
        File apk = tmp.newFile("game.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.write(1);
        zip.closeEntry();
        zip.setComment("x7x\u0001Valrovan#@!");
        zip.close();

        StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT, new Properties());
        try {
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            game.getApplicationInfo().sourceDir = apk.getPath();
            final List<String> events = new ArrayList<String>();
            ValroVanSdk.init(game, new CallbackHandler.OnInitListener() {
                public void onSuccess() {
                    events.add("init");
                }

                public void onFailure(int code, String msg) {
                    events.add("init fail " + code + " " + msg);
                }
            });
            Waits.until("init", () -> !events.isEmpty());
            assertEquals("init", events.get(0));
            assertTrue(ValroVanSdk.isRepackage);
            assertEquals("7", FusionSdkContext.fusionVer);

            final List<String> callsAtLogin = new ArrayList<String>();
            CallbackHandler.setOnUserListener(new CallbackHandler.OnUserListener() {
                public void onLoginSuccess(String account, String uuid, String token) {
                    callsAtLogin.addAll(server.calls());
                    events.add("login " + uuid);
                }

                public void onLoginFailure(int code, String msg) {
                    events.add("login fail " + code);
                }

                public void onLogout() {
                    events.add("logout");
                }
            });
            ValroVanSdk.login(game);
            Activity screen = Robolectric.buildActivity(IndexActivity.class, Waits.started(game, IndexActivity.class))
                    .setup().get();
            screen.findViewById(ResourcesUtil.getInstance(game).getId("ln4_index_guest_btn")).performClick();
            Waits.until("login", () -> events.size() > 1);
            assertTrue(events.get(1), events.get(1).startsWith("login 1001_"));
            assertEquals("/sdk/user/login", callsAtLogin.get(callsAtLogin.size() - 1));
            assertEquals(FusionSdkContext.curUserId, events.get(1).substring("login ".length()));
        } finally {
            server.stop();
        }
    }
}
