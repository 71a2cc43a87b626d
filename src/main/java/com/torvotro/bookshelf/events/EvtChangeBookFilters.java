package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBCategory;

/**
 * This event should refilter the contents of the current active fragment that is listing books
 */
public class EvtChangeBookFilters {
    /**
     * The category is stored as given, with no null check.
     */
    public DBCategory selectedCategory;
    public EvtChangeBookFilters(DBCategory category) {
        selectedCategory = category;

    }
}
