package com.torvotro.bookshelf.events;

/**
 * Event to send to listeners that the sort order on the shelf has changed
 */
public class EvtChangeBooksSortOrder {
    /**
     * Sort order is a free-form string; the constructor does not validate it.
     */
    public String sortOrder;

    public EvtChangeBooksSortOrder(String order) {
        this.sortOrder = order;
    }
}
