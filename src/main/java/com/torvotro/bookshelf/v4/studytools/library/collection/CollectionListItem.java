/*
 * Row model for the collection list. The public constructor wraps a stored collection as an
 * editable row. getDefault builds the non-editable built-in row, with id "-1", the localized
 * default name and a count of all books plus all audiobooks. Edit-mode state and the title being
 * typed are kept separately from the saved title, so the adapter can rebuild a row's views from
 * the model at any time.
 */
package com.torvotro.bookshelf.v4.studytools.library.collection;

import android.content.Context;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBMediaCollection;
import com.belvinix.bookshelf.R;

class CollectionListItem implements Comparable<CollectionListItem> {

    private boolean isInEditMode = false;
    /**
     * Holds the text typed in edit mode. It starts empty and never changes collectionTitle.
     */
    private CharSequence newTitle = "";
    private boolean isSelected;
    private DBMediaCollection collection;
    private boolean isEditable;
    private String collectionTitle;
    private String collectionId;
    private boolean isNew;
    private int booksCount;

    CollectionListItem(DBMediaCollection collection, boolean isSelected, boolean isNew, int booksCount) {
        this.collection = collection;
        this.isEditable = true;
        this.isSelected = isSelected;
        this.collectionTitle = collection.getTitle();
        this.collectionId = collection.getId();
        this.isNew = isNew;
        this.booksCount = booksCount;
    }

    private CollectionListItem(Context context, String currentCollectionId) {
        // The built-in row is selected when the current id is "-1"; a null current id leaves it
        // unselected.
        this.isSelected = "-1".equalsIgnoreCase(currentCollectionId);
        // getCollection returns null for this row, so callers must check before using the result.
        this.collection = null;

        this.isEditable = false;
        this.collectionTitle = context.getString(R.string.default_collection_name);
        this.collectionId = "-1";
        // Counts every book and every audiobook, so the built-in row covers the whole library.
        this.booksCount = DBBook.getAllBooks().size() + DBAudioBook.getAllBooks().size();
    }

    public static CollectionListItem getDefault(Context context, String currentCollectionId) {
        return new CollectionListItem(context, currentCollectionId);
    }

    public DBMediaCollection getCollection() {
        return collection;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isInEditMode() {
        return isInEditMode;
    }

    public void setInEditMode(boolean value) {
        this.isInEditMode = value;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setNewTitle(CharSequence newText) {
        this.newTitle = newText;
    }

    public CharSequence getNewTitle() {
        return newTitle;
    }

    public String getCollectionTitle() {
        return collectionTitle;
    }

    public void setCollectionTitle(String collectionTitle) {
        this.collectionTitle = collectionTitle;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    @Override
    public int compareTo(CollectionListItem another) {
        return collectionId.compareTo(another.getCollectionId());
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public int getBooksCount() {
        return booksCount;
    }

}   // class CollectionListItem
