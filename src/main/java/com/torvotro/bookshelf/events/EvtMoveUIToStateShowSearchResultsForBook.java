/*
 * Holds a title and a list of search results, both set only by the constructor. The list is stored
 * and returned as the same object, so changes made to it elsewhere show through getSearchResults.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBSearchContent;

import java.util.List;

public class EvtMoveUIToStateShowSearchResultsForBook {

	private String bookTitle;
	private List<DBSearchContent> searchResults;
	
	public EvtMoveUIToStateShowSearchResultsForBook(String bookTitle, List<DBSearchContent> searchResults) {
		super();
		this.bookTitle = bookTitle;
		this.searchResults = searchResults;
	}

	public String getBookTitle() {
		return bookTitle;
	}
	
	public List<DBSearchContent> getSearchResults() {
		return searchResults;
	}
	
}
