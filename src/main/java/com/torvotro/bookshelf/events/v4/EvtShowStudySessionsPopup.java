/*
 * Carries one Android View as the anchor, stored as passed and returned by getAnchor.
 */
package com.torvotro.bookshelf.events.v4;

import android.view.View;

public class EvtShowStudySessionsPopup {
    private View anchor;

    public EvtShowStudySessionsPopup(View anchor) {
        this.anchor = anchor;
    }

    public View getAnchor() {
        return anchor;
    }
}
