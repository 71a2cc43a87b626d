package com.torvotro.bookshelf.events.v4;

/**
 * Sent when the BookshelfSearchFragment should be hidden so AppFragments can be visible again
 */

public class EvtHideSearchFragment {
}
