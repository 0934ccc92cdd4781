/*
 * Builds a report: a header with time, device and process, then every registered dump from
 * DumpCenter with the argument "all", then the current file log copied line by line.
 * checkUploadFile only picks files in SysUtil.getLogPath() whose names start with log_, so a
 * report is found only if the caller named and placed it that way. It moves that file out of the
 * log folder, so the report must be written first.
 */
package com.alibaba.wxlib.log;

import android.os.Build;

import com.alibaba.wxlib.util.SysUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Log reports asked for by the server: writeFileOfDumpAndLog gathers the components' dumps and
 * the file log into one log_*.txt file under SysUtil.getLogPath(); checkUploadFile files the
 * newest of them under the name the server asked for, in the upload/ folder next to them, where
 * the log collector picks it up.
 */
public class LogUpload {

    public static void writeFileOfDumpAndLog(String fileName) {
        PrintWriter writer = null;
        try {
            // FileWriter truncates an existing file of the same name.
            writer = new PrintWriter(new FileWriter(fileName));
            writer.println("time:" + new Date());
            writer.println("device:" + Build.BRAND + " " + Build.MODEL + " sdk " + Build.VERSION.SDK_INT);
            writer.println("process:" + SysUtil.getCurProcessName(SysUtil.sApp));
            // Listeners get a null FileDescriptor, so only the writer is usable to them.
            DumpCenter.dump(null, writer, new String[]{"all"});
            File log = LogHelper.getLogFile();
            if (log.exists()) {
                writer.println("---- log ----");
                // Lines still queued on the log thread at this moment are not in the copy.
                BufferedReader reader = new BufferedReader(new FileReader(log));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        writer.println(line);
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (IOException e) {
            // An IOException from opening the report or reading the log ends the report there.
            // What was already written is kept and closed in finally.
            BaseLog.e("LogUpload", e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Files the newest log_*.txt as upload/&lt;name&gt;.txt. False when there is none.
     */
    public static boolean checkUploadFile(String name) {
        File[] files = new File(SysUtil.getLogPath()).listFiles();
        File newest = null;
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().startsWith("log_")
                        && (newest == null || f.lastModified() >= newest.lastModified())) {
                    newest = f;
                }
            }
        }
        if (newest == null) {
            return false;
        }
        File dir = new File(SysUtil.getLogPath(), "upload");
        dir.mkdirs();
        // renameTo moves rather than copies, so the report leaves the log folder. On false the
        // file stays where it was.
        return newest.renameTo(new File(dir, name + ".txt"));
    }

    public static boolean uploadLogFileWithCmd(String clientId) {
        // Example: clientId "42" targets upload/uploadLog_42.txt.
        return checkUploadFile("uploadLog_" + clientId);
    }
}
