/*
 * Carries one boolean choice that the constructor fixes; it is read back through its getter and
 * has no setter.
 */
package com.torvotro.bookshelf.events;

public class EvtMarkupsSortFilter {

	private boolean isAlphabeticalSearch;



	public EvtMarkupsSortFilter(boolean isAlphabeticalSearch) {
		super();
		this.isAlphabeticalSearch = isAlphabeticalSearch;
	}



	public boolean isAlphabeticalSearch() {
		return isAlphabeticalSearch;
	}



}
