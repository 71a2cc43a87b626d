/*
 * Reports a document fragment loaded from a bundle, together with a MainActivity4 reference; both
 * are fixed at construction and read through getters.
 */
package com.torvotro.bookshelf.events;

import androidx.fragment.app.Fragment;

import com.belvinix.bookshelf.v4.MainActivity4;

public class EvtLoadSingleEBookDocumentFromBundleFinished {

    private Fragment fragment;
    private MainActivity4 mainActivity;

    public EvtLoadSingleEBookDocumentFromBundleFinished(Fragment fragment, MainActivity4 mainActivity) {
        this.fragment = fragment;
        this.mainActivity = mainActivity;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public MainActivity4 getMainActivity() {
        return mainActivity;
    }
}
