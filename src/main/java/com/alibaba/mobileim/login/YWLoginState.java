/*
 * Account keeps this in loginState; only success counts as online.
 */
package com.alibaba.mobileim.login;

/**
 * Login state of an IM account.
 */
public enum YWLoginState {
    idle, logining, success, fail, disconnect
}
