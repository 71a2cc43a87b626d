/*
 * Stateless class with an explicit, empty public constructor.
 */
package com.torvotro.bookshelf.events;

public class EvtSearchOnTorvoTroSiteBySubjectFoundNothing {
	
	public EvtSearchOnTorvoTroSiteBySubjectFoundNothing() {
	}
	
}
