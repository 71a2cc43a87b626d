/*
 * Carries one quote in a public field that the constructor sets.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBQuote;

public class EvtRefreshQuotesFragment {

	public DBQuote quote;

	public EvtRefreshQuotesFragment(DBQuote quote) {
		super();
		this.quote = quote;
	}
	
}
