/*
 * Carries one public int book id, given to the constructor.
 */
package com.torvotro.bookshelf.events;

public class EvtReloadHighlightsFromDB {

	public int bookId;
	
	public EvtReloadHighlightsFromDB(int bookId) {
		super();
		this.bookId = bookId;
	}
	
}
