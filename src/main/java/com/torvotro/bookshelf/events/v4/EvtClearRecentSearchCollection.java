package com.torvotro.bookshelf.events.v4;

/**
 * Sent by a RecentSearchRemover when the Recent Search Collection has been cleared
 */

public class EvtClearRecentSearchCollection {
}
