/*
 * Carries one boolean locked flag, fixed at construction with no setter.
 */
package com.torvotro.bookshelf.events;

public class EvtUpdateStudyToolsButton {
    private boolean isLocked;

    public EvtUpdateStudyToolsButton(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public boolean isLocked() {
        return isLocked;
    }
}
