/*
 * Contract that every binary protocol bean here implements for encoding and decoding.
 */
package com.alibaba.mobileim.channel.itf;

/**
 * A protocol body that packs itself into bytes and reads itself back; unpackData returns 0 on
 * success, otherwise an error code.
 */
public interface ItfPacker {

	byte[] packData();

	int unpackData(byte[] data);
}
