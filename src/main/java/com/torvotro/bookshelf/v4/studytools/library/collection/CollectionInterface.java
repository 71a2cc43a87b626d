/*
 * Callbacks the collections adapter raises for row taps, delete presses and keyboard Done.
 */
package com.torvotro.bookshelf.v4.studytools.library.collection;

public interface CollectionInterface {

    void onItemSelected(CollectionListItem item);

    void onItemDeletePressed(CollectionListItem item);

    void onKeyboardDonePressed();
}
