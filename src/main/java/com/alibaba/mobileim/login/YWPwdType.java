/*
 * Account sends the ordinal (0, 1, 2) to the channel, so the declaration order matters.
 */
package com.alibaba.mobileim.login;

/**
 * What the credential given at login is: a plain password or a token of an outside login.
 */
public enum YWPwdType {
    password, token, havana_token
}
