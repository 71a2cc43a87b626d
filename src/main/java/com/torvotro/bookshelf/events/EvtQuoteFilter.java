/*
 * Holds one public int filter choice, set by the constructor.
 */
package com.torvotro.bookshelf.events;

public class EvtQuoteFilter {

	public int chosenFilter;
	
	public EvtQuoteFilter(int chosenFilter) {
		super();
		this.chosenFilter = chosenFilter;
	}
	
}
