/*
 * Adds, for a contact of the logged-in account, whether it is blocked and whether it is a seller.
 */
package com.alibaba.mobileim.gingko.presenter.contact;

import unnamed.ExtendedContact;

/**
 * A contact of the logged-in account, with its relation to that account.
 */
public interface IWxContact extends IContact, ExtendedContact {
    boolean isBlocked();

    boolean isSeller();
}
