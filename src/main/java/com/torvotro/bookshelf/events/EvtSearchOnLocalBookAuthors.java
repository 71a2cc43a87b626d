/*
 * Carries one search phrase that the constructor sets and that can only be read afterwards.
 */
package com.torvotro.bookshelf.events;

public class EvtSearchOnLocalBookAuthors {

	private String searchPhrase;

	public EvtSearchOnLocalBookAuthors(String searchPhrase) {
		this.searchPhrase = searchPhrase;
	}

	public String getSearchPhrase() {
		return searchPhrase;
	}
	
}
