/*
 * Write-only counterpart of IMsg, limited to sub type, content and the third extra string.
 */
package com.alibaba.mobileim.channel.message;

/**
 * Lets a packer rewrite a message before packing it again; setExtraStr3 holds a file transfer
 * message's meta.
 */
public interface IMsgSetter {

	void setSubType(int subType);

	void setContent(String content);

	void setExtraStr3(String extraStr3);
}
