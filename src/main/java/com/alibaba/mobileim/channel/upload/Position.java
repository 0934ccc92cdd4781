/*
 * Plain record passed between UploadManager and a ChunkPosition store; its fields are public and
 * filled directly.
 */
package com.alibaba.mobileim.channel.upload;

/**
 * One upload record (a row of the position table): the local file, the id the file service gave
 * it, the bytes uploaded so far and the number of blocks sent. Unset fields are null.
 */
public class Position {
    public int id;
    public String filePath;
    public String fileId;
    public Long position;
    public Integer blockOrder;
}
