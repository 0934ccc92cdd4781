/*
 * Callback contract where onSuccess carries any number of results and onError a numeric code with
 * text.
 */
package com.alibaba.wxlib.util;

/**
 * Result of an asynchronous call: one of onSuccess or onError ends it, onProgress may come before.
 */
public interface IWxCallback {

    void onSuccess(Object... result);

    void onError(int code, String info);

    void onProgress(int progress);
}
