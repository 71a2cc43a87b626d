package com.torvotro.bookshelf.events;

/**
 * This event should show the last non document fragment.
  */
public class EvtAppShowLastNonDocumentFragment {

    /**
     * Set once in the constructor; tells subscribers whether to use a new tab.
     */
    private boolean shouldLoadInNewTab;
    public EvtAppShowLastNonDocumentFragment(boolean loadInNewTab) {
        shouldLoadInNewTab = loadInNewTab;
    }

    public boolean isShouldLoadInNewTab() {
        return shouldLoadInNewTab;
    }
}
