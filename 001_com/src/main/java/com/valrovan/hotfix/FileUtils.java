package com.valrovan.hotfix;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers of the patch folder. None throws: failures are logged and reported by the return value.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * @return the whole content of the file; an empty array when it cannot be read.
     */
    public static byte[] read(File file) {
        byte[] data = new byte[(int) file.length()];
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            int off = 0;
            int count;
            while (off < data.length && (count = is.read(data, off, data.length - off)) > 0) {
                off += count;
            }
            return data;
        } catch (IOException e) {
            Log.w(TAG, "read failed: " + file, e);
            return new byte[0];
        } finally {
            close(is);
        }
    }

    /**
     * The direct children of dir; type 0 lists all of them, 1 only folders, 2 only plain files.
     * Empty when dir is no folder.
     */
    public static List<File> listDir(File dir, int type) {
        List<File> list = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files == null) {
            return list;
        }
        for (File file : files) {
            if (type == 0 || (type == 1 && file.isDirectory()) || (type == 2 && file.isFile())) {
                list.add(file);
            }
        }
        return list;
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    /** Creates the folder and its missing parents; true when it exists afterwards. */
    public static boolean createDir(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Creates the (empty) file and its missing parent folders; true when it exists afterwards. */
    public static boolean createFile(File file) {
        try {
            return createDir(file.getParentFile()) && (file.exists() || file.createNewFile());
        } catch (IOException e) {
            Log.w(TAG, "create failed: " + file, e);
            return false;
        }
    }

    /** Deletes the file; true when it is gone afterwards. */
    public static boolean delete(File file) {
        return !file.exists() || file.delete();
    }

    /**
     * Copies from into to (creating to's folder). An existing to is replaced only when overwrite is set.
     *
     * @return true when to holds the copy.
     */
    public static boolean copy(File from, File to, boolean overwrite) {
        if (to.exists() && !overwrite) {
            return false;
        }
        if (!createFile(to)) {
            return false;
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(from);
            os = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "copy failed: " + from + " -> " + to, e);
            return false;
        } finally {
            close(is);
            close(os);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
