/*
 * A plain three-value enum with no fields or behaviour of its own.
 */
package com.alibaba.mobileim.lib.presenter.contact.callback;

/**
 * Outcome of a contact or group list request.
 */
public enum CONTACTS_STATE {
    STATE_INIT, STATE_SUCCESS, STATE_FAILED
}
