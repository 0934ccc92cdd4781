/*
 * Checks whether external storage is mounted, and copies or writes whole files with plain streams.
 * Each write first creates any missing parent folders and overwrites an existing file. Any
 * IOException is reported as false, and the streams are always closed through a helper that
 * ignores close errors.
 */
package com.alibaba.wxlib.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WXFileTools {

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Copies src over dest (creating dest's folder); false on any I/O error.
     */
    public static boolean copyFile(File src, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File parent = dest.getParentFile();
            // A dest with no parent, such as a bare relative name, skips folder creation.
            if (parent != null) {
                parent.mkdirs();
            }
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            // Reads in 8 KB chunks until read returns -1, writing only the bytes read each time,
            // so the last partial chunk is not padded.
            for (int len = in.read(buf); len != -1; len = in.read(buf)) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Writes data as dir/fileName, replacing the file; false on any I/O error.
     */
    public static boolean writeFile(String dir, String fileName, byte[] data) {
        OutputStream out = null;
        try {
            // The result of mkdirs is ignored; it is false when the folder already exists, and a
            // real failure surfaces as the IOException on open.
            new File(dir).mkdirs();
            out = new FileOutputStream(new File(dir, fileName));
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close(out);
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
