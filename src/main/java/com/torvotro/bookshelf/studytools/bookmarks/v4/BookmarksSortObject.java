/*
 * Pairs an annotations item with a bookmark count; both are fixed at construction and read back
 * only through getters.
 */
package com.torvotro.bookshelf.studytools.bookmarks.v4;

public class BookmarksSortObject {
    private AnnotationsItem item;
    private int amountOfBookmarks;

    public BookmarksSortObject(AnnotationsItem item, int amountOfBookmarks) {
        this.item = item;
        this.amountOfBookmarks = amountOfBookmarks;
    }

    public AnnotationsItem getItem() {
        return item;
    }

    public int getAmountOfBookmarks() {
        return amountOfBookmarks;
    }
}
