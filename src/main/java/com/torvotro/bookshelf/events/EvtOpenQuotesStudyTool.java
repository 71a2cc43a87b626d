/*
 * Groups an id, a tab and three boolean flags in public fields.
 */
package com.torvotro.bookshelf.events;

public class EvtOpenQuotesStudyTool {

	public boolean turnOnSorting;
	public boolean makeFragmentVisible;
	public boolean shouldOpenDrawer;
	public int tab;
	public int id;
	
	/**
	 * Takes id, then tab, then the three flags in the reverse of their field declaration order.
	 */
	public EvtOpenQuotesStudyTool(int id, int tab, boolean shouldOpenDrawer, boolean makeFragmentVisible, boolean turnOnSorting) {
		super();
		this.id = id;
		this.tab = tab;
		this.shouldOpenDrawer = shouldOpenDrawer;
		this.makeFragmentVisible = makeFragmentVisible;
		this.turnOnSorting = turnOnSorting;
	}

	
}
