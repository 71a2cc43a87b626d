/*
 * Holds one search phrase that the constructor sets and that no setter can change.
 */
package com.torvotro.bookshelf.events;

public class EvtSearchOnTorvoTroSiteBySubject {

	private String searchPhrase;

	public EvtSearchOnTorvoTroSiteBySubject(String searchPhrase) {
		this.searchPhrase = searchPhrase;
	}

	public String getSearchPhrase() {
		return searchPhrase;
	}
	
}
