/*
 * Declares only an empty constructor and carries no data.
 */
package com.torvotro.bookshelf.events;

public class EvtSearchOnTorvoTroSiteFoundNothing {
	
	public EvtSearchOnTorvoTroSiteFoundNothing() {
	}
	
}
