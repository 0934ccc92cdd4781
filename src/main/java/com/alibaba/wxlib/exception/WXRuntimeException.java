/*
 * Unchecked exception carrying only a message, so callers need not declare or catch it.
 */
package com.alibaba.wxlib.exception;

/**
 * Thrown when the SDK is used against its rules (wrong thread, bad argument, missing setup).
 */
public class WXRuntimeException extends RuntimeException {

    public WXRuntimeException(String message) {
        super(message);
    }
}
