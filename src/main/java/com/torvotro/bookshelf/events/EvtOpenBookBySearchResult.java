/*
 * Wraps one DBSearchContent given to the constructor and exposes it read-only through
 * getSearchContent. The same object is shared, not copied.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBSearchContent;

public class EvtOpenBookBySearchResult {

	private DBSearchContent searchContent;
	
	public EvtOpenBookBySearchResult(DBSearchContent searchContent) {
		super();
		this.searchContent = searchContent;
	}

	public DBSearchContent getSearchContent() {
		return searchContent;
	}
	
}
