/*
 * Pairs a search result with a category string. The result can be replaced through its setter, but
 * the category stays as the constructor received it.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBSearchContent;

public class EvtMoveUIToStateShowInfoAboutBookNotInLibrary {

	private DBSearchContent dbSearchContent;
	private String searchCategory;

	public EvtMoveUIToStateShowInfoAboutBookNotInLibrary(
			DBSearchContent dbSearchContent, String searchCategory) {
		super();
		this.dbSearchContent = dbSearchContent;
		this.searchCategory = searchCategory;
	}

	public DBSearchContent getDbSearchContent() {
		return dbSearchContent;
	}

	/**
	 * Replaces the stored result, so later getDbSearchContent calls return this value instead of
	 * the constructor's one.
	 */
	public void setDbSearchContent(DBSearchContent dbSearchContent) {
		this.dbSearchContent = dbSearchContent;
	}

	public String getSearchCategory() {
		return searchCategory;
	}

}
