/*
 * Carries an AnnotationsItem together with a shouldSwitchViews flag, both set once in the
 * constructor.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.studytools.bookmarks.v4.AnnotationsItem;

public class EvtOpenBookmarksForBook {

    private AnnotationsItem annotationsItem;
    private boolean shouldSwitchViews;

    public EvtOpenBookmarksForBook(AnnotationsItem annotationsItem, boolean shouldSwitchViews) {
        this.annotationsItem = annotationsItem;
        this.shouldSwitchViews = shouldSwitchViews;
    }

    /**
     * Returns the annotationsItem field under a different name; the stored reference is handed
     * back as is.
     */
    public AnnotationsItem getItemToOpen() {
        return annotationsItem;
    }

    public boolean shouldSwitchViews() {
        return shouldSwitchViews;
    }
}
