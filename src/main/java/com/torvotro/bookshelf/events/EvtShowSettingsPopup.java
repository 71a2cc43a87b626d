/*
 * Carries one androidx Fragment reference, set in the constructor and returned by getHostFragment.
 */
package com.torvotro.bookshelf.events;

import androidx.fragment.app.Fragment;

public class EvtShowSettingsPopup {
    private Fragment hostFragment;

    public EvtShowSettingsPopup(Fragment hostFragment) {
        this.hostFragment = hostFragment;
    }

    public Fragment getHostFragment() {
        return hostFragment;
    }
}
