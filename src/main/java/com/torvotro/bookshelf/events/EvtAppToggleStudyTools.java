/*
 * Carries one flag, set at construction, saying whether receivers should load in a new tab.
 */
package com.torvotro.bookshelf.events;

public class EvtAppToggleStudyTools {
    private boolean shouldLoadInNewTab;

    public EvtAppToggleStudyTools(boolean loadInNewTab) {
        shouldLoadInNewTab = loadInNewTab;
    }

    public boolean isShouldLoadInNewTab() {
        return shouldLoadInNewTab;
    }
}
