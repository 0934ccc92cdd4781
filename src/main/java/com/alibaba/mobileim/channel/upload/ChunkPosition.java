/*
 * Storage contract for upload records. UploadManager fetches a file's record before sending, then
 * after a successful upload deletes the old record by its file id and saves a new one.
 */
package com.alibaba.mobileim.channel.upload;

import java.io.File;

/**
 * Where the upload of a file stands, kept across sends and restarts (one record per file path,
 * keyed by the file id the service gave it).
 */
public interface ChunkPosition {

    /** The record of file, or null when none is kept. */
    Position fetchPosition(File file);

    boolean updatePosition(Position position);

    boolean savePosition(Position position);

    boolean deletePosition(String fileId);
}
