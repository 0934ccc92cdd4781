/*
 * Text counterpart of ItfPacker, for payloads exchanged as JSON strings.
 */
package com.alibaba.mobileim.channel.itf;

/**
 * A message payload carried as JSON text; unpackData returns 0 on success, otherwise non-zero.
 */
public interface JsonPacker {

	String packData();

	int unpackData(String json);
}
