/*
 * Carries a response string in a public field set by the constructor.
 */
package com.torvotro.bookshelf.events;

public class EvtQuotesSyncComplete {

	public String response;

	public EvtQuotesSyncComplete(String response) {
		super();
		this.response = response;
	}
}
