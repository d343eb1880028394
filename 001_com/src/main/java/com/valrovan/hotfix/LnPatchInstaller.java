/*
 * Manages the files in the patch directory. tryLoadBase writes the packaged /lnpatch.dex into
 * lnpatch-base.apk as a classes.dex entry and copies /lnpatch.info beside it as the base version.
 * checkBaseVersion compares that copy with the packaged info and records the result for LnPatch.
 * load copies a downloaded patch in, under a name built from its own lnpatch.info entry. clear and
 * clean delete non-base files: clear removes all of them, and clean keeps the last three by name.
 */
package com.valrovan.hotfix;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LnPatchInstaller {

    protected static final String BASE_PATCH = "lnpatch-base.apk";
    protected static final String BASE_VERSION = "lnpatch-base.version";

    private static final String TAG = "LnPatchInstaller";

    /**
     * Set only inside checkBaseVersion; it keeps its previous value when that method returns early
     * because the packaged info could not be read.
     */
    private static boolean sBaseChanged = false;

    /**
     * Load base patch.
     *
     * @param force The flag that cause base patch to be loaded forcibly.
     */
    protected static boolean tryLoadBase(boolean force) {
        File baseZip = new File(LnPatchContext.getDexDir(), BASE_PATCH);
        File baseVersion = new File(LnPatchContext.getDexDir(), BASE_VERSION);

        // Rebuilds when either file is missing or force is set; the old files are deleted first so
        // stale content is not mixed with the new copy.
        if (!baseZip.exists() || !baseVersion.exists() || force) {
            FileUtils.delete(baseZip);
            FileUtils.delete(baseVersion);

            Log.i(TAG, "Reloading base patch...");
            FileUtils.createFile(baseZip);
            byte buffer[] = new byte[1024];

            InputStream is = null;
            ZipOutputStream zos = null;

            try {
                is = LnPatch.class.getResourceAsStream("/lnpatch.dex");
                // With no packaged dex there is no base to build, so the empty zip created above
                // is removed and the caller skips patching.
                if (is == null) {
                    FileUtils.delete(baseZip);
                    return false;
                }
                zos = new ZipOutputStream(new FileOutputStream(baseZip));
                ZipEntry entry = new ZipEntry("classes.dex");
                zos.putNextEntry(entry);
                int count;
                while ((count = is.read(buffer)) > 0) {
                    zos.write(buffer, 0, count);
                }
                zos.closeEntry();
            } catch (Exception e) {
                e.printStackTrace();

                Log.w(TAG, "Base patch miss");
                FileUtils.delete(baseZip);
                return false;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                if (zos != null) {
                    try {
                        zos.close();
                    } catch (IOException e) {
                    }
                }
            }

            // The version file is written only after the zip succeeded, so its presence marks a
            // finished base.
            FileUtils.createFile(baseVersion);
            is = null;
            FileOutputStream fos = null;
            buffer = new byte[1024];
            try {
                is = LnPatch.class.getResourceAsStream("/lnpatch.info");
                fos = new FileOutputStream(baseVersion);
                int count;
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
            } catch (Exception e) {
                e.printStackTrace();

                Log.w(TAG, "Base version miss");
                FileUtils.delete(baseVersion);
                return false;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // Reached both after a rebuild and when nothing needed rebuilding; the logged version is
        // the stored file's content.
        if (baseZip.exists() && baseVersion.exists()) {
            Log.i(TAG, "Base patch loaded: " + new String(FileUtils.read(baseVersion)));
            return true;
        } else {
            Log.w(TAG, "Base patch miss: " + baseZip.getName());
            return false;
        }
    }

    /**
     * Reads the packaged info line by line, rejoins the lines with newlines and compares the
     * result, trimmed, with the trimmed stored version, so a trailing newline difference does not
     * count as a change. A missing stored file or a different value sets sBaseChanged, starts
     * clean and returns false. Equal values return true.
     */
    protected static boolean checkBaseVersion() {
        String assetsVersion = null;

        InputStream is = null;
        BufferedReader in = null;
        StringBuffer sb = null;
        try {
            is = LnPatch.class.getResourceAsStream("/lnpatch.info");
            in = new BufferedReader(new InputStreamReader(is));
            sb = new StringBuffer();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        if (sb == null) {
            assetsVersion = null;
        } else {
            assetsVersion = sb.toString();
        }

        // If the packaged info cannot be opened, sb stays null and false is returned without
        // touching sBaseChanged.
        if (assetsVersion == null) {
            Log.i(TAG, "CheckVersion = false");
            return false;
        } else {
            File file = new File(LnPatchContext.getDexDir(), BASE_VERSION);
            String base = (file.exists() ? new String(FileUtils.read(file)) : null);
            if (base == null) {
                sBaseChanged = true;
                Log.i(TAG, "CheckVersion = false");
                // clean runs on a new thread, so this method returns before old patch files are
                // removed.
                clean(true);
                return false;
            } else if (base.trim().equals(assetsVersion.trim())) {
                sBaseChanged = false;
                Log.i(TAG, "CheckVersion = true");
                return true;
            } else {
                sBaseChanged = true;
                Log.i(TAG, "CheckVersion = false");
                clean(true);
                return false;
            }
        }
    }

    public static boolean isBaseChanged() {
        return sBaseChanged;
    }

    /**
     * Load patch files.
     *
     * @param patch        The patch file
     * @param asynchronous The flag that cause loading to run asynchronously
     */
    public static void load(final File patch, boolean asynchronous) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                byte info[] = ZipUtils.read(patch, "lnpatch.info");
                if (info == null) {
                    Log.w(TAG, "Patch is bad!");
                    return;
                }
                File dexDir = LnPatchContext.getDexDir();
                // The name comes from the patch's own lnpatch.info entry. For example, info "12-b"
                // yields lnpatch-12-b.apk, which LnPatch.install later chooses when the base
                // version starts with 12 and this name sorts last.
                File target = new File(dexDir, LnPatchContext.PATCH_PREFIX + new String(info) + ".apk");
                // Canonical paths resolve "..", so info text that would place the file outside the
                // patch directory is rejected before anything is copied.
                if (!isInsideDir(dexDir, target)) {
                    Log.w(TAG, "Patch is bad!");
                    return;
                }
                FileUtils.copy(patch, target, true);
                FileUtils.delete(patch);
            }
        };
        if (asynchronous) {
            new Thread(task).start();
        } else {
            task.run();
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The appended separator stops a sibling directory such as lnpatch2 from passing as
            // inside lnpatch; an IOException counts as outside.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Delete the patch files, except the base one under data dir.
     *
     * @param asynchronous The flag that cause deleting to run asynchronously
     */
    public static void clear(boolean asynchronous) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (File file : FileUtils.listDir(LnPatchContext.getDexDir(), 2)) {
                    // Any name starting with lnpatch-base is kept, so both the base zip and its
                    // version file survive.
                    if (!file.getName().startsWith(BASE_PATCH.substring(0, BASE_PATCH.lastIndexOf(".")))) {
                        file.delete();
                    }
                }
            }
        };
        if (asynchronous) {
            new Thread(task).start();
        } else {
            task.run();
        }
    }

    /**
     * Delete the old patch files under data dir.
     *
     * @param asynchronous The flag that cause deleting to run asynchronously
     */
    public static void clean(boolean asynchronous) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<String> list = new ArrayList<String>();
                for (File file : FileUtils.listDir(LnPatchContext.getDexDir(), 2)) {
                    if (!file.getName().startsWith(BASE_PATCH.substring(0, BASE_PATCH.lastIndexOf(".")))) {
                        list.add(file.getName());
                    }
                }
                // sort in alphabet order and keep only the last PATCH_LIMIT names
                Collections.sort(list);
                // With PATCH_LIMIT 3 and five names, limit is 2 and the first two names in sorted
                // order are deleted. With three or fewer names, limit is zero or negative and
                // nothing is removed.
                int limit = list.size() - LnPatchContext.PATCH_LIMIT;
                for (int i = 0; i < limit; i++) {
                    FileUtils.delete(new File(LnPatchContext.getDexDir(), list.get(i)));
                }
            }
        };
        if (asynchronous) {
            new Thread(task).start();
        } else {
            task.run();
        }
    }

}
