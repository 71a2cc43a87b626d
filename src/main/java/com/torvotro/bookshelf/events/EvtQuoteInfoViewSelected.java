/*
 * Carries one public text string given at construction.
 */
package com.torvotro.bookshelf.events;

public class EvtQuoteInfoViewSelected {

	public String text;
	
	public EvtQuoteInfoViewSelected(String text) {
		super();
		this.text = text;
	}
	
}
