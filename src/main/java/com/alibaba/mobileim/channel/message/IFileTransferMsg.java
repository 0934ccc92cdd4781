/*
 * Adds the file-transfer meta string to the common message contract.
 */
package com.alibaba.mobileim.channel.message;

/**
 * File transfer message; the file meta is the JSON that FileTransferMsg reads.
 */
public interface IFileTransferMsg extends IMsg {

	String getFileMeta();
}
