/*
 * Carries an android View to anchor a popup to, plus a flag recording whether the popup was opened
 * from the library. Both values are fixed at construction.
 */
package com.torvotro.bookshelf.events;

import android.view.View;

public class EvtShowOpenDocumentsPopup {
    private View anchor;
    private boolean isPopupOpenedFromLibrary;

    public EvtShowOpenDocumentsPopup(View anchor, boolean isPopupOpenedFromLibrary) {
        this.anchor = anchor;
        this.isPopupOpenedFromLibrary = isPopupOpenedFromLibrary;
    }

    public boolean isPopupOpenedFromLibrary() {
        return isPopupOpenedFromLibrary;
    }

    public View getAnchor() {
        return anchor;
    }
}
