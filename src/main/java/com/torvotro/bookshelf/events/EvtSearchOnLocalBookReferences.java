/*
 * Stores a single search phrase at construction and exposes it through a getter only.
 */
package com.torvotro.bookshelf.events;

public class EvtSearchOnLocalBookReferences {

	private String searchPhrase;

	public EvtSearchOnLocalBookReferences(String searchPhrase) {
		this.searchPhrase = searchPhrase;
	}

	public String getSearchPhrase() {
		return searchPhrase;
	}
	
}
