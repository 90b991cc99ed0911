/*
 * Copies streams and recursively empties a folder.
 */
package com.cytalin.libcommon.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File helpers of the SDK. */
public class FileUtil {
    /** Copies the stream to the end and closes both. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            // With a non-empty buffer, read never returns 0, so the loop ends only at the stream's
            // end (-1).
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** Deletes everything inside the folder, leaving the folder itself. */
    public static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a folder or cannot be read, and then nothing is
        // deleted.
        if (files == null) return;
        for (File f : files) {
            // Subfolders are emptied first so that the delete below can remove them; delete
            // results are ignored.
            if (f.isDirectory()) deleteContents(f);
            f.delete();
        }
    }
}
