/*
 * Only GET and POST exist, and each constant's name is the wire string.
 */
package com.alibaba.tcms.request;

/**
 * HTTP methods BaseRequest can send; name() is the method string given to the connection.
 */
public enum HttpMethod {
    GET, POST
}
