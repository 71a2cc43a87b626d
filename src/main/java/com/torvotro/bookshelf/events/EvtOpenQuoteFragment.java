/*
 * Carries a selected quote, the quote list that comes with it, and a flag for whether it was
 * opened from search. All three are read-only after construction, though the list itself is shared
 * by reference.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBQuote;

import java.util.List;

public class EvtOpenQuoteFragment {

	private DBQuote dbQuote;
	private boolean isOpenedFromSearch;
	private List<DBQuote> quoteList;

	public EvtOpenQuoteFragment(DBQuote dbQuote, List<DBQuote> quoteList, boolean isOpenedFromSearch) {
		super();
		this.dbQuote = dbQuote;
		this.isOpenedFromSearch = isOpenedFromSearch;
		this.quoteList = quoteList;
	}

	public DBQuote getDbQuote() {
		return dbQuote;
	}

	public boolean isOpenedFromSearch() {
		return isOpenedFromSearch;
	}

	public List<DBQuote> getQuoteList() {
		return quoteList;
	}

}
