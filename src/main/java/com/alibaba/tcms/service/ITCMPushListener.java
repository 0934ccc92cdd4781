/*
 * Receives pushed data with its signature, plus connection and xpush status changes, from the
 * native channel.
 */
package com.alibaba.tcms.service;

/**
 * Callbacks of the native push channel (TCMPush). status 0 means connected / enabled.
 */
public interface ITCMPushListener {

    void onPushData(long msgId, String appKey, String data, String sign, boolean isOnline);

    void onStatus(int status, String data);

    void onXpushStatus(int status, String data);
}
