/*
 * Extracts the entries of a zip file on disk into a target directory, copying each file through
 * 2048-byte buffers and skipping entries whose canonical path falls outside that directory. Any
 * exception is logged and ends the extraction, leaving files already written in place.
 */
package com.cytalin.libcommon.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
    private static final int BUFFER_SIZE = 2048;

    public static void unzip(String zipInputStreamPath, String unzipTargetPath) {
        try {
            File f = new File(zipInputStreamPath);
            ZipFile zipFile = new ZipFile(f);
            File fileDir = new File(unzipTargetPath);
            // mkdir creates only the last path level, so the target's parent must already exist.
            fileDir.mkdir();
            Enumeration<? extends ZipEntry> em = zipFile.entries();

            while (em.hasMoreElements()) {
                ZipEntry ze = em.nextElement();

                String fileName = ze.getName();
                File f2 = new File(unzipTargetPath, fileName);
                // skip entries that would resolve outside the target directory
                if (!f2.getCanonicalPath().startsWith(fileDir.getCanonicalPath() + File.separator)) {
                    // Because of the trailing separator, an entry that resolves to the target
                    // directory itself is skipped as well.
                    continue;
                }
                // Directory entries only get their parents created here; an empty directory entry
                // such as "a/b/" produces "a" but not "b".
                f2.getParentFile().mkdirs();
                if (!ze.isDirectory()) {
                    BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(ze));
                    byte[] bytes = new byte[BUFFER_SIZE];
                    FileOutputStream fos = new FileOutputStream(f2);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
                    while (true) {
                        // Reads up to BUFFER_SIZE bytes at a time; -1 marks the end of the entry's
                        // data.
                        int count = is.read(bytes, 0, BUFFER_SIZE);
                        if (count == -1) break;
                        bos.write(bytes, 0, count);
                    }
                    bos.flush();
                    bos.close();
                    is.close();
                }
            }
            zipFile.close();
        } catch (Exception e) {
            Logger2.error("ZipUtil", "ERROR: ", e);
        }
    }
}
