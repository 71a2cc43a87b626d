package com.torvotro.bookshelf.events.v4;

/**
 * Is sent when some line in library is selected or deselected
 */
public class EvtSelectedLibraryItemsCountChanged {
}
