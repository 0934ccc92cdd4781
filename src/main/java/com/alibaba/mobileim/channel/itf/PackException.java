/*
 * Checked exception that carries a numeric error code with its message, so an unpack failure can
 * be returned as that code.
 */
package com.alibaba.mobileim.channel.itf;

/**
 * Raised by PackData while reading a buffer. The error code is the one the beans return from
 * unpackData: 3 count or length error, 5 field type error, 7 other error.
 */
public class PackException extends Exception {

	private final int errcode;

	public PackException(int errcode, String message) {
		super(message);
		this.errcode = errcode;
	}

	public int getErrcode() {
		return errcode;
	}
}
