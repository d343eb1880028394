package com.valrovan.hotfix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Tests LnPatchInstaller on the patch folder given by LnPatchContext.getDexDir. The tests cover
 * copying the base patch and tracking its version file, storing patch zips under the name in their
 * lnpatch.info entry while refusing bad ones, and pruning stored patches with clean and clear.
 */
@RunWith(RobolectricTestRunner.class)
public class LnPatchInstallerTest {
    private File dir;

    @Before
    public void setUp() {
        // The application context is set before each test, and the patch folder is then taken from
        // LnPatchContext.
        LnPatchContext.setContext(RuntimeEnvironment.getApplication());
        dir = LnPatchContext.getDexDir();
    }

    /**
     * Replaces the file's content with the text encoded as UTF-8.
     */
    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** A patch zip holding classes.dex and, unless info is null, lnpatch.info. */
    private File zip(String name, String info) throws Exception {
        // Source zips are built in the cache folder, not the patch folder, so dir.list() shows
        // only what the installer stored.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
        zos.putNextEntry(new ZipEntry("classes.dex"));
        // Three placeholder bytes, not a runnable dex; only where the zip ends up is checked.
        zos.write(new byte[]{1, 2, 3});
        if (info != null) {
            zos.putNextEntry(new ZipEntry("lnpatch.info"));
            zos.write(info.getBytes("UTF-8"));
        }
        zos.close();
        return file;
    }

    private Set<String> names(String... names) {
        return new HashSet<String>(Arrays.asList(names));
    }

    @Test
    public void baseIsCopiedAndVersionChangeNoticed() throws Exception {
        // In a fresh folder there is no version file yet, so the version check fails and the base
        // counts as changed.
        assertFalse(LnPatchInstaller.checkBaseVersion());
        assertTrue(LnPatchInstaller.isBaseChanged());
        // After tryLoadBase(false), the stored base zip's classes.dex must equal the test resource
        // /lnpatch.dex, and the version file must hold "1.0.0-1".
        assertTrue(LnPatchInstaller.tryLoadBase(false));
        File version = new File(dir, LnPatchInstaller.BASE_VERSION);
        byte[] dex = FileUtils.read(new File(getClass().getResource("/lnpatch.dex").toURI()));
        assertArrayEquals(dex, ZipUtils.read(new File(dir, LnPatchInstaller.BASE_PATCH), "classes.dex"));
        assertEquals("1.0.0-1", new String(FileUtils.read(version)));
        assertTrue(LnPatchInstaller.checkBaseVersion());
        assertFalse(LnPatchInstaller.isBaseChanged());

        // Writing an older version text makes the base stale again. tryLoadBase(true) must then
        // write "1.0.0-1" back.
        write(version, "0.9.0-1");
        assertFalse(LnPatchInstaller.checkBaseVersion());
        assertTrue(LnPatchInstaller.isBaseChanged());
        assertTrue(LnPatchInstaller.tryLoadBase(true));
        assertEquals("1.0.0-1", new String(FileUtils.read(version)));
    }

    @Test
    public void loadStoresPatchUnderItsInfoAndRefusesBadOnes() throws Exception {
        File good = zip("good.zip", "1.0.0-2");
        File noInfo = zip("noinfo.zip", null);
        // The info text "1/../../evil" would point outside the patch folder. The test expects it
        // to be refused, with no evil.apk next to the folder.
        File escape = zip("escape.zip", "1/../../evil");
        LnPatchInstaller.load(good, false);
        LnPatchInstaller.load(noInfo, false);
        LnPatchInstaller.load(escape, false);
        // Only the zip with valid info is stored, as lnpatch-<info>.apk. Its source file is gone
        // afterwards, while the refused zips stay where they were.
        assertEquals(names("lnpatch-1.0.0-2.apk"), names(dir.list()));
        assertFalse(good.exists());
        assertTrue(noInfo.exists() && escape.exists());
        assertFalse(new File(dir.getParentFile(), "evil.apk").exists());
    }

    @Test
    public void cleanKeepsLastThreeAndClearKeepsOnlyBase() throws Exception {
        // Base files plus four numbered patches. Each file's content is its own name, so every
        // file is non-empty.
        String[] files = {"lnpatch-base.apk", "lnpatch-base.version", "lnpatch-1.0.0-1.apk", "lnpatch-1.0.0-2.apk",
                "lnpatch-1.0.0-3.apk", "lnpatch-1.0.0-4.apk"};
        for (String name : files) {
            write(new File(dir, name), name);
        }
        // clean(false) must drop only lnpatch-1.0.0-1.apk, keeping the last three numbered patches
        // and both base files.
        LnPatchInstaller.clean(false);
        assertEquals(names("lnpatch-base.apk", "lnpatch-base.version", "lnpatch-1.0.0-2.apk", "lnpatch-1.0.0-3.apk",
                "lnpatch-1.0.0-4.apk"), names(dir.list()));
        // clear(false) must remove every numbered patch and keep only the base apk and its version
        // file.
        LnPatchInstaller.clear(false);
        assertEquals(names("lnpatch-base.apk", "lnpatch-base.version"), names(dir.list()));
    }
}
