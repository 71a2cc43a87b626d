/*
 * Builds a LogoutFragment and hands it to the activity through AbstractOpenedDocumentFactory,
 * marking it retained so the same instance survives configuration changes.
 */
package com.torvotro.bookshelf.v4.logout;

import com.torvotro.bookshelf.documents.AbstractOpenedDocumentFactory;
import com.belvinix.bookshelf.v4.MainActivity4;

public class LogoutFragmentFactory {

    public static void showLogoutFragment(MainActivity4 activity) {
        LogoutFragment logoutFragment = new LogoutFragment();
        logoutFragment.setRetainInstance(true);
        AbstractOpenedDocumentFactory.showNonDocumentFragment4NEW(activity, logoutFragment, "");
    }
}
