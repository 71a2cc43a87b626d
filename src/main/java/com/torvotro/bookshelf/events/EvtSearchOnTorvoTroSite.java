/*
 * Carries a search phrase, which a setter can replace, and an int ticket fixed at construction.
 */
package com.torvotro.bookshelf.events;

public class EvtSearchOnTorvoTroSite {

	private String searchPhrase;
	/**
	 * This field is package-private, so other classes in this package can still assign it
	 * directly.
	 */
	int searchUIAcceptResultsTicket;

	public EvtSearchOnTorvoTroSite(String searchPhrase, int searchUIAcceptResultsTicket) {
		this.searchPhrase = searchPhrase;
		this.searchUIAcceptResultsTicket = searchUIAcceptResultsTicket;
	}

	public String getSearchPhrase() {
		return searchPhrase;
	}
	
	public void setSearchPhrase(String searchPhrase) {
		this.searchPhrase = searchPhrase;
	}
	
	public int getSearchUIAcceptResultsTicket() {
		return searchUIAcceptResultsTicket;
	}

}
