/*
 * Gives the name under which a contact appears on conversation screens.
 */
package com.alibaba.mobileim.gingko.presenter.contact;

/**
 * A contact as the conversation screens show it.
 */
public interface IContact {
    String getShowName();
}
