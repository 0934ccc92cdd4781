/*
 * File helpers: writeLine appends one CRLF-terminated line to a file, creating it first if needed,
 * and logs I/O errors instead of throwing them; renameFile moves a file to a new name in the same
 * directory.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogUtil {
    /**
     * If creating the file fails, nothing is written.
     */
    public static void writeLine(File file, String str) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e("LogWriter", "createNewFile cause error:" + e.getMessage());
                return;
            }
        }
        FileWriter pw = null;
        try {
            pw = new FileWriter(file, true);

            pw.write(str);
            pw.write("\r\n");
        } catch (IOException e) {
            Log.e("LogWriter", "write content cause error:" + e.getMessage());
        } finally {
            if (null != pw) {
                try {
                    pw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 重命名文件
     *
     * @param original 原文件
     * @param newName  新的文件名
     * @return 是否重命名成功
     */
    public static boolean renameFile(File original, String newName) {
        // original must have a parent directory; newName is used as a bare file name placed next
        // to it.
        String parent = original.getParentFile().getAbsolutePath();

        return original.renameTo(new File(parent + File.separator + newName));
    }


}
