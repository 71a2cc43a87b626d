package com.torvotro.bookshelf.events.v4;

/**
 * Sent after a search has been completed or after the BookshelfActivity has been restored
 * The BaseSearchFragment handles this event
 * in order to make the last serialized search from the recent searches collection visible
 */

public class EvtDisplayLastSerializedSearchV4 {
}
