/*
 * Carries one DBSearchContent, stored by reference in the constructor and returned by its getter.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBSearchContent;

public class EvtShowSearchResultPopup {
    private DBSearchContent searchContent;

    public EvtShowSearchResultPopup(DBSearchContent searchContent) {
        this.searchContent = searchContent;
    }

    public DBSearchContent getSearchContent() {
        return searchContent;
    }
}
