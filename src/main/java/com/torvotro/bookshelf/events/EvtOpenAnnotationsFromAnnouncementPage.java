/*
 * Carries a single public int tab value that can be reassigned after construction.
 */
package com.torvotro.bookshelf.events;

public class EvtOpenAnnotationsFromAnnouncementPage {

	public int tab;

	public EvtOpenAnnotationsFromAnnouncementPage(int tab) {
		this.tab = tab;
	}

}
