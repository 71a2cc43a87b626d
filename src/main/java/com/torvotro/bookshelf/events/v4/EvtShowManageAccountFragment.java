/*
 * Exposes the given FragmentActivity through a public field; there is no getter.
 */
package com.torvotro.bookshelf.events.v4;

import androidx.fragment.app.FragmentActivity;

public class EvtShowManageAccountFragment {

    public FragmentActivity activity;

    public EvtShowManageAccountFragment(FragmentActivity activity) {
        this.activity = activity;
    }
}
