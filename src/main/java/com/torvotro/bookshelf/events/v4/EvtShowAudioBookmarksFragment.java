/*
 * Exposes the given FragmentActivity as a public field with no getter, so readers access it
 * directly.
 */
package com.torvotro.bookshelf.events.v4;

import androidx.fragment.app.FragmentActivity;

public class EvtShowAudioBookmarksFragment {

    public FragmentActivity activity;

    public EvtShowAudioBookmarksFragment(FragmentActivity activity) {
        this.activity = activity;
    }
}
