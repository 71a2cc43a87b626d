/*
 * Carries one BaseMyAccountDetails reference, stored as passed; an instance of any subclass can be
 * given, and getDetails returns it typed as the base class.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.v4.studytools.myAccount.BaseMyAccountDetails;

public class EvtShowMyAccountDetailsInformation {
    private BaseMyAccountDetails details;

    public EvtShowMyAccountDetailsInformation(BaseMyAccountDetails details) {
        this.details = details;
    }

    public BaseMyAccountDetails getDetails() {
        return details;
    }
}
