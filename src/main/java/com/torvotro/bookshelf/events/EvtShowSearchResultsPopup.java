package com.torvotro.bookshelf.events;

/**
 * Marker event with no data; subscribers react to its type alone.
 */
public class EvtShowSearchResultsPopup {

    public EvtShowSearchResultsPopup() {
    }

}
