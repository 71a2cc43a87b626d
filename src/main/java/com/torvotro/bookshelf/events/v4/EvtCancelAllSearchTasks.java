package com.torvotro.bookshelf.events.v4;

/**
 * Sent when the search should be canceled. This event should be handled in order to stop
 * any running tasks opened from search.
 */

public class EvtCancelAllSearchTasks {
}
