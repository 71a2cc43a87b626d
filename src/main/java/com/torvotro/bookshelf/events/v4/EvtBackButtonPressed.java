package com.torvotro.bookshelf.events.v4;

/**
 * Sent when the BookshelfActivity receives a back press on its onBackPress method
 * Currently used by the base document fragment to capture back presses while the
 * Current Library item is a document. Or around the search overlay.
 */

public class EvtBackButtonPressed {
}
