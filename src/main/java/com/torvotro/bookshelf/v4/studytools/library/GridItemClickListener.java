package com.torvotro.bookshelf.v4.studytools.library;

/**
 * Actions the adapter triggers from row gestures and from the swipe buttons.
 */
interface GridItemClickListener {

    //When User clicks on the tile
    void onGridItemClickListener(LibraryItem libItem);

    //When User long clicks on the tile
    void onLongClickListener(LibraryItem libraryItem);

    //Triggered when Archive/Download button is pressed on a Swiped tile
    void onArchivePressed(LibraryItem libraryItem);

    //Triggered when Fav button is pressed on a Swiped tile
    void onFavoriteClickListener(LibraryItem libraryItem);
}
