/*
 * Reads one entry of a zip archive fully into memory. Every failure is logged and turned into a
 * null result, so callers only have to check for null.
 */
package com.valrovan.hotfix;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
    private static final String TAG = "ZipUtils";

    /**
     * @return the bytes of the entry entryName of the zip file, or null when the entry is missing or the
     * file is no readable zip.
     */
    public static byte[] read(File zip, String entryName) {
        // Declared before the try so the finally block can close the ZipFile. If the ZipFile
        // constructor throws, this stays null and nothing is closed.
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zip);
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            InputStream is = zipFile.getInputStream(entry);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1 at the end of the entry; the output
            // grows to the entry's full uncompressed size.
            while ((count = is.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // On the error path this stream stays open, but closing the ZipFile in the finally
            // block also closes any streams it handed out.
            is.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "read failed: " + zip + "!" + entryName, e);
            return null;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
