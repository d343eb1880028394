/*
 * Tests the app-update check that ValroVanSdk.init starts: server settings choose between no
 * update, a full update shown in UpdateDialogActivity and a patch update shown in
 * DiffUpdateDialogActivity. The update callback stores each state the manager reports in states.
 * setUp clears static update responses and, by reflection, AppUpdateManager's singleton, so each
 * test runs like a fresh start of the app. The patch tests write random old and new APK files and
 * either a real bsdiff patch or a corrupt one, then point the installed package's sourceDir at the
 * old file.
 */
package com.valrovan.sdk.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrovan.activity.DiffUpdateDialogActivity;
import com.valrovan.activity.UpdateDialogActivity;
import com.valrovan.lmcq.R;
import com.valrovan.sdk.common.Constant;
import com.valrovan.sdk.common.FusionSdkContext;
import com.valrovan.sdk.open.CallbackHandler;
import com.valrovan.sdk.open.ValroVanSdk;
import com.valrovan.sdk.open.Waits;
import com.valrovan.sdk.util.Md5Util;
import com.valrovan.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** AppUpdateManager after ValroVanSdk init, with the stand-in server announcing full or patch updates. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * This same Properties object is handed to the server, and tests change it after setUp but
     * before init.
     */
    private final Properties settings = new Properties();
    /**
     * A thread-safe list, so the callback can add to it while Waits.until reads it, whichever
     * thread the callback runs on.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<Integer>();
    private StandInServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // AppUpdateManager and FusionSdkContext are process-wide: start each test as a fresh app
        FusionSdkContext.checkUpdateRsp = null;
        FusionSdkContext.checkDiffUpdateRsp = null;
        // Clearing sInstance makes getInstance build a new manager with no download state. The
        // lookup depends on the field keeping this exact name.
        Field instance = AppUpdateManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        states.clear();
        // A version code of 2, above the manifest's 1, makes the server announce a newer version
        // unless a test overrides it.
        settings.setProperty("update_version_code", "2"); // the app's manifest says 1
        server = StandInServer.start(StandInServer.DEFAULT_PORT, settings);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback is set before init so that the first state reported is recorded.
        AppUpdateManager.getInstance().setUpdateCallback(states::add);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** ValroVanSdk.init, which checks for updates once init succeeds; returns the update state. */
    private int initGame() throws Exception {
        ValroVanSdk.init(game, new CallbackHandler.OnInitListener() {
            public void onSuccess() {
            }

            public void onFailure(int code, String msg) {
                fail("init failed: " + code + " " + msg);
            }
        });
        Waits.until("update state", () -> !states.isEmpty());
        // Only the first state is returned, because a later retry or user action could add more.
        return states.get(0);
    }

    private UpdateDialogActivity fullUpdate(String isUpdate) throws Exception {
        settings.setProperty("fusion_is_update", "1");
        settings.setProperty("update_is_update", isUpdate);
        // The title carries HTML, and the dialog shows "Version 2", so the markup is rendered
        // rather than shown as text.
        settings.setProperty("update_title", "Version <b>2</b>");
        settings.setProperty("update_remark", "Faster loading");
        settings.setProperty("update_url", "http://127.0.0.1:18180/lmcq-2.apk");
        // The update_is_update value "2" means a forced update, and any other value gives
        // HAS_UPDATE.
        assertEquals("2".equals(isUpdate) ? AppUpdateManager.FORCE_UPDATE : AppUpdateManager.HAS_UPDATE, initGame());
        UpdateDialogActivity dialog = Robolectric.buildActivity(UpdateDialogActivity.class,
                Waits.started(game, UpdateDialogActivity.class)).setup().get();
        assertEquals("Version 2", ((TextView) dialog.findViewById(R.id.ln_fusion_notice_title_txt)).getText().toString());
        assertEquals("Faster loading", ((TextView) dialog.findViewById(R.id.ln_fusion_notice_content_txt)).getText().toString());
        return dialog;
    }

    @Test
    public void updateShowsServersNoticeWhoseOkOpensTheUrl() throws Exception {
        UpdateDialogActivity dialog = fullUpdate("1");
        dialog.findViewById(R.id.ln_fusion_notice_ok_btn).performClick();
        // OK opens the update URL with ACTION_VIEW. Exit then closes the dialog, because the
        // update is not forced.
        Intent view = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:18180/lmcq-2.apk", view.getDataString());
        dialog.findViewById(R.id.ln_fusion_notice_exit_btn).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void exitUnderForcedUpdateEndsTheApp() throws Exception {
        UpdateDialogActivity dialog = fullUpdate("2");
        // Under a forced update, back does nothing, and exit sends the user to the home screen and
        // kills the process.
        dialog.onBackPressed();
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.ln_fusion_notice_exit_btn).performClick();
        assertTrue(shadowOf(dialog).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void currentVersionGetsNoUpdateAndNoDialog() throws Exception {
        settings.setProperty("fusion_is_update", "1");
        // Equal version codes mean no update, but the check request is still made.
        settings.setProperty("update_version_code", "1");
        assertEquals(AppUpdateManager.NO_UPDATE, initGame());
        assertTrue(server.calls().contains("/sdk/check/update"));
        assertNull(Waits.started(game, UpdateDialogActivity.class));
    }

    @Test
    public void failingUpdateCheckIsTriedTwiceMoreThenAnswersNoUpdate() throws Exception {
        settings.setProperty("fusion_is_update", "1");
        settings.setProperty("update_version_code", "none"); // the server fails every check
        assertEquals(AppUpdateManager.NO_UPDATE, initGame());
        // Three calls means the first check plus two retries, after which the state is NO_UPDATE.
        assertEquals(3, Collections.frequency(server.calls(), "/sdk/check/update"));
        assertNull(Waits.started(game, UpdateDialogActivity.class));
    }

    /** Whether this process holds a file descriptor on file (Linux's /proc/self/fd). */
    private static boolean heldOpen(File file) throws Exception {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Each entry in /proc/self/fd is a link; canonicalising it resolves the link to
                // the file it has open.
                if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
                    return true;
                }
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return false;
    }

    // ---- patch updates: the installed APK (old), the server's new APK and the bsdiff patch between them

    private File oldApk;
    private File newApk;

    private File file(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    private void diffSettings(boolean patchFromBsdiff) throws Exception {
        // The fixed seed makes the files and the patch identical on every run.
        Random random = new Random(7);
        byte[] old = new byte[64 * 1024];
        random.nextBytes(old);
        // Old is 64 KiB and new is 88 KiB. New bytes 0–32 KiB copy old 0–32 KiB, bytes 56–88 KiB
        // copy old 32–64 KiB, and the random 24 KiB between them is new content.
        byte[] fresh = new byte[old.length + 24 * 1024];
        random.nextBytes(fresh);
        System.arraycopy(old, 0, fresh, 0, 32 * 1024); // new = old's first half, new bytes, old's second half
        System.arraycopy(old, 32 * 1024, fresh, 56 * 1024, 32 * 1024);
        oldApk = file("old.apk", old);
        newApk = file("new.apk", fresh);
        File patch = new File(tmp.getRoot(), "update.patch");
        if (patchFromBsdiff) {
            // This needs the bsdiff tool on the PATH; a non-zero exit code fails the test.
            Process bsdiff = new ProcessBuilder("bsdiff", oldApk.getPath(), newApk.getPath(), patch.getPath())
                    .inheritIO().start();
            assertEquals(0, bsdiff.waitFor());
        } else {
            // The file starts like a bsdiff header but is not a valid patch, so the merge must
            // fail.
            Files.write(patch.toPath(), "BSDIFF40 but not a patch".getBytes("UTF-8"));
        }
        settings.setProperty("fusion_is_diff_update", "1");
        settings.setProperty("update_remark", "Patch update");
        settings.setProperty("update_diff_old_apk", oldApk.getPath());
        settings.setProperty("update_diff_new_apk", newApk.getPath());
        settings.setProperty("update_diff_patch", patch.getPath());
        // The chunk size and per-chunk delay for the server's patch transfer; the pause step needs
        // the download still running after progress passes 10.
        settings.setProperty("update_patch_chunk", "1024");
        settings.setProperty("update_patch_delay_ms", "25");
        // This makes the old file the installed APK whose hash the patch update checks.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.sourceDir = oldApk.getPath();
    }

    private DiffUpdateDialogActivity diffDialog() throws Exception {
        assertEquals(AppUpdateManager.HAS_UPDATE, initGame());
        Intent intent = Waits.started(game, DiffUpdateDialogActivity.class);
        assertNotNull("no patch update dialog", intent);
        return Robolectric.buildActivity(DiffUpdateDialogActivity.class, intent).setup().get();
    }

    @Test
    public void patchDownloadsPausesResumesMergesAndOpensTheInstaller() throws Exception {
        diffSettings(true);
        DiffUpdateDialogActivity dialog = diffDialog();
        Button update = dialog.findViewById(R.id.ln_fusion_diffupdate_ok_btn);
        ProgressBar progress = dialog.findViewById(R.id.ln_fusion_diffupdate_progressbar);
        // The partial download is written here, so its length is the number of bytes received so
        // far.
        File patch = new File(dialog.getExternalCacheDir(), dialog.getPackageName() + ".patch");

        update.performClick();
        assertEquals(dialog.getString(R.string.lnfusion_update_pause), update.getText().toString());
        Waits.until("some progress", () -> progress.getProgress() > 10);
        update.performClick(); // pause
        assertEquals(dialog.getString(R.string.lnfusion_update_submit), update.getText().toString());
        // An unchanged length after 300 ms shows that the pause stopped writing.
        long stoppedAt = patch.length();
        Thread.sleep(300);
        assertEquals(stoppedAt, patch.length());
        assertTrue(progress.getProgress() < 100);

        update.performClick(); // resume
        Waits.until("installer", () -> {
            Intent next = shadowOf(dialog).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        // The resumed request asks only for the missing bytes; for example, a pause at 5120 bytes
        // sends "bytes=5120-".
        assertEquals("bytes=" + stoppedAt + "-", settings.getProperty("update_patch_range"));
        assertEquals(100, progress.getProgress());
        Intent install = shadowOf(dialog).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file", install.getData().getScheme());
        assertTrue(dialog.getApplicationInfo().targetSdkVersion < 24); // a file:// URI may leave the app only below 24
        File merged = new File(install.getData().getPath());
        assertFalse(heldOpen(merged) || heldOpen(oldApk)); // both hashed by the update
        assertFalse(AppUpdateManager.getInstance().isDownloading());
        // Equal MD5s show that the merge rebuilt the new APK exactly.
        assertEquals(Md5Util.getMd5(newApk), Md5Util.getMd5(merged));
        assertEquals(dialog.getString(R.string.lnfusion_update_start), update.getText().toString());
    }

    @Test
    public void installedApkOfAnotherBuildGetsNoPatchDialog() throws Exception {
        diffSettings(true);
        // The expected old APK is now a different build, so verification fails: the state stays
        // HAS_UPDATE, but only the verify-fail toast appears.
        settings.setProperty("update_diff_old_apk", newApk.getPath());
        assertEquals(AppUpdateManager.HAS_UPDATE, initGame());
        assertNull(Waits.started(game, DiffUpdateDialogActivity.class));
        assertEquals(Constant.Message.UPDATE_VERIFY_FAIL, ShadowToast.getTextOfLatestToast());
    }

    private void updateFails() throws Exception {
        DiffUpdateDialogActivity dialog = diffDialog();
        dialog.findViewById(R.id.ln_fusion_diffupdate_ok_btn).performClick();
        Waits.until("merge failure", () -> Constant.Message.UPDATE_PATCH_FAIL.equals(ShadowToast.getTextOfLatestToast()));
        // After the merge fails, no installer intent is started.
        assertNull(shadowOf(dialog).getNextStartedActivity());
    }

    @Test
    public void corruptPatchOrWrongNewMd5FailsTheMerge() throws Exception {
        diffSettings(false);
        updateFails();

        // Stopping the server frees its port, and setUp then resets the static state as if the app
        // had started again.
        tearDown();
        setUp(); // a second app run, now with a good patch but another new APK md5
        diffSettings(true);
        // The patch is valid, but the expected new-APK MD5 is now the old file's, so the merged
        // result does not match.
        settings.setProperty("update_diff_new_apk", oldApk.getPath());
        updateFails();
    }
}
