/*
 * Singleton helper for byte-level file storage and hashing. saveFile writes a byte array to a
 * file, replacing any existing one, and read loads a whole file back into memory. md5 hashes a
 * byte array and renders the digest as lowercase hex through toHexString. Failures are logged or
 * swallowed rather than thrown, so callers see them only as a null result or a missing file.
 * SD-card availability is delegated to WXFileTools.
 */
package unnamed;

import android.text.TextUtils;

import com.alibaba.wxlib.util.WXFileTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件读写工具类。 <br>
 * 采用单例模式实现，使用getInstance方法引用对象。
 */
public class FileCacheManager {

    private static final FileCacheManager instance = new FileCacheManager();

    /**
     * 获取实例。
     */
    public static FileCacheManager getInstance() {
        return instance;
    }

    /**
     * 构造方法。
     */
    private FileCacheManager() {
    }

    /**
     * 存储文件。
     *
     * @param path     路径。
     * @param fileName 文件名。
     * @param data     数据。
     */
    public void saveFile(final String path, final String fileName,
                         final byte[] data) {
        // Null or empty data writes nothing, so any existing file at that path is left as it was.
        if (data == null || data.length <= 0) {
            return;
        }
        File dirs = new File(path);

        // If the directories cannot be created, opening the stream below throws
        // FileNotFoundException, which is logged and not rethrown.
        if (!dirs.exists()) {
            dirs.mkdirs();
        }
        File file = new File(path, fileName);
        // The old file is deleted before opening, so if the open then fails no old contents
        // remain.
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
        } catch (FileNotFoundException e) {
            Logger.logWarnWithThrowable("FileCacheManager", "save", e);
        } catch (IOException e) {
            Logger.logWarnWithThrowable("FileCacheManager", "save", e);
        } finally {
            // Close runs whether or not the write succeeded; a failure to close is only printed.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * sdcard是否可用
     */
    public boolean isSdCardAvailable() {
        return WXFileTools.isSdCardAvailable();
    }

    /**
     * 获取文件的byte数组。
     *
     * @param filePath 文件路径。
     */
    public byte[] read(final String filePath) {

        // Stays null when the path is empty, the file does not exist or any read error occurs, so
        // a null result cannot tell these cases apart.
        byte[] data = null;
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        if (file.exists()) {
            InputStream is = null;
            ByteArrayOutputStream os = null;
            try {
                is = new FileInputStream(file);
                os = new ByteArrayOutputStream();
                // Copies in 1024-byte chunks; for example, a 2500-byte file takes reads of 1024,
                // 1024 and 452 bytes before read returns -1.
                byte[] buffer = new byte[1024];
                int length = -1;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                // Assigned only after the whole file has been read, so an exception part way
                // through leaves data null rather than partial.
                data = os.toByteArray();
            } catch (Exception e) {
                /*NOP*/
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {

                    }
                }
            }
        }
        return data;
    }

    /**
     * Lowercase hex digits, indexed by a nibble value from 0 to 15.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String toHexString(byte[] b) {
        // Each byte becomes exactly two characters, so the builder is presized to twice the input
        // length.
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xf0 and shifting by 4 without sign gives the high nibble with no sign
            // extension: byte 0xA7 (-89) yields 'a' and then '7'.
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Feeds the array to MD5 in 1024-byte chunks and returns 32 lowercase hex characters for the
     * 16-byte digest, or null when an exception is caught.
     */
    public String md5(byte[] value) {
        InputStream value2 = null;

        String md5Str = null;
        value2 = new ByteArrayInputStream(value);
        try {
            byte[] buffer = new byte[1024];
            int numRead = 0;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The loop ends when read returns -1 at the end of the array; an empty array returns
            // -1 at once, which gives the MD5 of no input.
            while ((numRead = value2.read(buffer)) > 0) {
                md5.update(buffer, 0, numRead);
            }
            md5Str = toHexString(md5.digest());
        } catch (FileNotFoundException e) {
            Logger.logWarnWithThrowable("FileCacheManager", "md5", e);
        } catch (IOException e) {
            Logger.logWarnWithThrowable("FileCacheManager", "md5", e);
        } catch (NoSuchAlgorithmException e) {
            Logger.logWarnWithThrowable("FileCacheManager", "md5", e);
            e.printStackTrace();
        } finally {
            if (value2 != null) {
                try {
                    value2.close();
                } catch (IOException e) {

                }
            }
            if (value2 != null) {
                try {
                    value2.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md5Str;
    }
}
