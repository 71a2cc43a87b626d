package com.torvotro.bookshelf.events.v4;

/**
 * Same as EvtBookRemovedFromLibrary unless it does not include a sku string. That means it
 * notifies all responders regardless of the contents.
 */
public class EvtBooksRemovedFromLibraryFinished {
}
