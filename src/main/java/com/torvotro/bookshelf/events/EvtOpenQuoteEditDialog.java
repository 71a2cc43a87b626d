/*
 * Holds a public edit flag and a quote id, both set by the constructor.
 */
package com.torvotro.bookshelf.events;

public class EvtOpenQuoteEditDialog {

	public boolean editQuote;
	public int quoteId;
	
	public EvtOpenQuoteEditDialog(boolean editQuote, int quoteId) {
		super();
		this.editQuote = editQuote;
		this.quoteId = quoteId;
	}
	
}
