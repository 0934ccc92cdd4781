/*
 * Single request type; API_TRADE_GOODS_INFO has ordinal 0, so its events carry 0.
 */
package com.milavan.wireless.mvp.model.impl.mtop.common;

/**
 * The mtop requests of the host; the ordinal is the request type carried by error events.
 */
public enum ECNMtopRequestType {
    API_TRADE_GOODS_INFO
}
