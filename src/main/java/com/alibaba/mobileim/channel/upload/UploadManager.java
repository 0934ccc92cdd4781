/*
 * Sends one file as a single whole-file upload and returns the service's URL, skipping the upload
 * when a stored record already covers the file. The flow is: look up the record in the
 * ChunkPosition, read the file into memory, call HttpChannel, then replace the record, with
 * progress 0 and 100 reported around the send. A null ChunkPosition turns off both the lookup and
 * the record keeping.
 */
package com.alibaba.mobileim.channel.upload;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads the media files of outgoing messages (images, audio) to the IM's file service through
 * HttpChannel. The upload of each file is recorded in a ChunkPosition (path, the URL the service
 * gave as file id, the bytes sent, the blocks sent), so a file already uploaded by a send that then
 * failed is not uploaded again when the message is resent, even after a restart.
 */
public class UploadManager {
    public static final String TAG = "UploadManager";

    /** Verbose logging of uploads and of the clean-up of local media files after a send. */
    public static boolean UPDEV = false;

    /**
     * The URL of file on the file service, or null when the file cannot be read or the upload
     * fails. Progress in percent goes to progress.
     */
    public static String upload(File file, ChunkPosition chunkPosition, IWxCallback progress) {
        // A record counts as done only when it has a file id and its byte count equals the file's
        // current length, so a 2,048-byte record for a file now 3,000 bytes long is uploaded
        // again.
        Position done = chunkPosition == null ? null : chunkPosition.fetchPosition(file);
        if (done != null && !TextUtils.isEmpty(done.fileId) && done.position != null
                && done.position == file.length()) {
            if (UPDEV) {
                WxLog.d(TAG, file + " already uploaded as " + done.fileId);
            }
            return done.fileId;
        }
        // The whole file is held in memory, since uploadFile takes it as one byte array.
        byte[] data = read(file);
        if (data == null) {
            return null;
        }
        if (progress != null) {
            progress.onProgress(0);
        }
        String url = HttpChannel.getInstance().uploadFile(file.getName(), data);
        if (url == null) {
            WxLog.w(TAG, "upload of " + file + " failed");
            return null;
        }
        if (chunkPosition != null) {
            // The earlier record is removed by its file id before the new one is saved, so the
            // store keeps one record per file.
            if (done != null && !TextUtils.isEmpty(done.fileId)) {
                chunkPosition.deletePosition(done.fileId);
            }
            Position position = new Position();
            position.filePath = file.getAbsolutePath();
            position.fileId = url;
            position.position = (long) data.length;
            // The file goes up in one request, so one block is recorded.
            position.blockOrder = 1;
            chunkPosition.savePosition(position);
        }
        if (progress != null) {
            progress.onProgress(100);
        }
        if (UPDEV) {
            WxLog.d(TAG, file + " >> " + url);
        }
        return url;
    }

    private static byte[] read(File file) {
        if (!file.isFile()) {
            WxLog.w(TAG, "no file " + file);
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            // read may return fewer bytes than asked for, so the loop repeats until the array is
            // full or the stream returns no more.
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) {
                off += n;
            }
            return data;
        } catch (IOException e) {
            WxLog.w(TAG, "cannot read " + file, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }
}
