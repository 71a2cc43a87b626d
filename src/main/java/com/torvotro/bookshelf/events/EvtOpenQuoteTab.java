/*
 * Carries a public tab value and a sorting flag, both mutable fields.
 */
package com.torvotro.bookshelf.events;

public class EvtOpenQuoteTab {

	public int tab;
	public boolean shouldSwitchsortingOn;

	public EvtOpenQuoteTab(int tab, boolean shouldSwitchsortingOn) {
		this.tab = tab;
		this.shouldSwitchsortingOn = shouldSwitchsortingOn;
	}
}
