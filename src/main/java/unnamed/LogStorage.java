/*
 * Appends tracking records to per-type log files under the app's files directory and rotates them
 * by size. init must run first, or saveLog drops the record. Each save writes one line. Once the
 * file has passed the size limit, it is renamed with a timestamp and the oldest rotated files of
 * that type are pruned. Both public methods synchronize on the instance, so writes and rotation
 * never interleave.
 */
package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Event records of LogTracker, one line each, in files/tcms_log/track_<type>.log. A file over
 * MAX_FILE_SIZE is renamed track_<type>_<millis>.log; of those, only the newest MAX_OLD_FILES are kept.
 */
public class LogStorage extends FileSorter {
    /**
     * 256 KB, checked after each write, so a file can grow past it by up to one record before it
     * is rotated.
     */
    private static final long MAX_FILE_SIZE = 256 * 1024;
    private static final int MAX_OLD_FILES = 5;
    private static final LogStorage INSTANCE = new LogStorage();
    private File dir;

    public static LogStorage getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        dir = new File(context.getFilesDir(), "tcms_log");
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Dropped when init has not run.
     */
    public synchronized void saveLog(String record, int type) {
        if (dir == null) {
            return;
        }
        File file = new File(dir, "track_" + type + ".log");
        FileLogUtil.writeLine(file, record);
        if (file.length() > MAX_FILE_SIZE) {
            // The millisecond suffix keeps the rotated names of one type distinct.
            FileLogUtil.renameFile(file, "track_" + type + "_" + System.currentTimeMillis() + ".log");
            removeOldFiles(type);
        }
    }

    private void removeOldFiles(int type) {
        // The trailing underscore stops type 1 from matching type 12's files, and the live
        // track_<type>.log never matches.
        final String prefix = "track_" + type + "_";
        File[] old = dir.listFiles(new java.io.FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().startsWith(prefix);
            }
        });
        // listFiles returns null on an I/O error, and then nothing is removed. Example: seven
        // rotated files lead to the first two after sorting being deleted.
        if (old == null || old.length <= MAX_OLD_FILES) {
            return;
        }
        // oldest first
        sort(old);
        for (int i = 0; i < old.length - MAX_OLD_FILES; i++) {
            old[i].delete();
        }
    }
}
