/*
 * Base class that gives each protocol bean one write buffer and one read buffer, each with its own
 * cursor. A bean's packData allocates a buffer of its own computed size, calls resetOutBuff, then
 * writes the count byte, tags and values in order. unpackData calls resetInBuff and reads them
 * back in the same order. Reads are bounds-checked through need and raise PackException. Writes
 * are not checked, so a size that is too small surfaces as an array index exception.
 */
package com.alibaba.mobileim.channel.itf;

import java.nio.charset.Charset;

/**
 * Binary field codec the protocol beans extend. A body starts with a field-count byte; each field
 * is a type tag followed by its value: 6 int32, 7 int64, 64 string or bytes (4-byte length, then
 * the bytes), 80 list (element type byte, 4-byte element count, then the elements), 9 struct (a
 * field-count byte, then its fields). Numbers are big-endian, strings UTF-8. The beans size their
 * buffers themselves (rounded up to a multiple of 8) and write the tags with packByte.
 */
public abstract class PackData {

	public static final byte FT_INT = 6;
	public static final byte FT_LONG = 7;
	public static final byte FT_STRUCT = 9;
	public static final byte FT_STRING = 64;
	public static final byte FT_VECTOR = 80;

	/** Upper bound for a string or list length read from the wire. */
	public static final int MAX_LENGTH = 10485760;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Type of the field about to be read; for lists elementType_ holds the element type. */
	public static class FieldType {
		public byte baseType_;
		public byte elementType_;
	}

	/**
	 * Write state, set by resetOutBuff. Every pack call advances outCursor by the bytes it wrote.
	 */
	private byte[] outBuff;
	private int outCursor;
	/**
	 * Read state, set by resetInBuff. Every unpack call advances inCursor, so fields must be read
	 * in wire order.
	 */
	private byte[] inBuff;
	private int inCursor;

	public void resetOutBuff(byte[] buff) {
		outBuff = buff;
		outCursor = 0;
	}

	/**
	 * Moves the write position, so a caller can overwrite from a given offset.
	 */
	public void setOutCursor(int cursor) {
		outCursor = cursor;
	}

	public void packByte(byte v) {
		outBuff[outCursor++] = v;
	}

	/**
	 * Big-endian: 0x01020304 is written as the bytes 01 02 03 04.
	 */
	public void packInt(int v) {
		outBuff[outCursor++] = (byte) (v >>> 24);
		outBuff[outCursor++] = (byte) (v >>> 16);
		outBuff[outCursor++] = (byte) (v >>> 8);
		outBuff[outCursor++] = (byte) v;
	}

	public void packLong(long v) {
		// High 32 bits first, so a long is 8 big-endian bytes.
		packInt((int) (v >>> 32));
		packInt((int) v);
	}

	/** Writes the length and the UTF-8 bytes; null is written as an empty string. */
	public void packString(String v) {
		packBytes(v == null ? null : v.getBytes(UTF8));
	}

	/** Same wire form as a string: length, then the raw bytes; null is written as length 0. */
	public void packBytes(byte[] v) {
		if (v == null) {
			packInt(0);
			return;
		}
		packInt(v.length);
		// The value is copied into outBuff, so later changes to v do not alter the packed body.
		System.arraycopy(v, 0, outBuff, outCursor, v.length);
		outCursor += v.length;
	}

	/** Byte length of the string as packString writes it, without the 4-byte length prefix. */
	public static int stringLen(String v) {
		// Must match packString byte for byte, because size() results depend on it: "é" counts as
		// 2, and null counts as 0.
		return v == null ? 0 : v.getBytes(UTF8).length;
	}

	public void resetInBuff(byte[] buff) {
		inBuff = buff;
		inCursor = 0;
	}

	private void need(int n) throws PackException {
		// The negative check catches a length that was read as a negative int. A null buffer also
		// fails with code 3, not with a NullPointerException.
		if (inBuff == null || n < 0 || inCursor + n > inBuff.length) {
			throw new PackException(3, "PACK_LENGTH_ERROR");
		}
	}

	public byte unpackByte() throws PackException {
		need(1);
		return inBuff[inCursor++];
	}

	public int unpackInt() throws PackException {
		need(4);
		// Each byte is masked with 0xff before shifting; otherwise a byte such as 0x80 would
		// sign-extend and set the higher bits.
		int v = ((inBuff[inCursor] & 0xff) << 24) | ((inBuff[inCursor + 1] & 0xff) << 16)
				| ((inBuff[inCursor + 2] & 0xff) << 8) | (inBuff[inCursor + 3] & 0xff);
		inCursor += 4;
		return v;
	}

	public long unpackLong() throws PackException {
		// Both halves are masked to unsigned. Without the mask, a low half of 0xFFFFFFFF would
		// read as -1 and the OR would wipe out the high half.
		long high = unpackInt() & 0xffffffffL;
		long low = unpackInt() & 0xffffffffL;
		return (high << 32) | low;
	}

	public String unpackString() throws PackException {
		// A length of 0 reads back as "", never null, even when null was packed.
		return new String(unpackBytes(), UTF8);
	}

	public byte[] unpackBytes() throws PackException {
		int len = unpackInt();
		// The cap is checked before any allocation, so a corrupt length cannot request a huge
		// array. Negative lengths are rejected by need.
		if (len > MAX_LENGTH) {
			throw new PackException(3, "PACK_LENGTH_ERROR");
		}
		need(len);
		byte[] v = new byte[len];
		System.arraycopy(inBuff, inCursor, v, 0, len);
		inCursor += len;
		return v;
	}

	/** Reads a field's type tag; for a list it also reads the element type that follows. */
	public FieldType unpackFieldType() throws PackException {
		FieldType type = new FieldType();
		type.baseType_ = unpackByte();
		// Only a list carries a second type byte, so this read keeps the cursor aligned for the
		// count that follows.
		if (type.baseType_ == FT_VECTOR) {
			type.elementType_ = unpackByte();
		}
		return type;
	}

	/** Reads a field's type tag and fails with error 5 when it is not the given type. */
	public void checkFieldType(int type) throws PackException {
		if (unpackFieldType().baseType_ != type) {
			throw new PackException(5, "PACK_TYPE_ERROR");
		}
	}

	/** Rounds a body size up to the multiple of 8 the beans allocate. */
	public static int roundSize(int size) {
		// For example, 11 becomes 11 + 5 = 16, while 16 and 0 stay unchanged.
		if ((size % 8) != 0) {
			size += 8 - (size % 8);
		}
		return size;
	}
}
