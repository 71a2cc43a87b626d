/*
 * Holds one public, mutable book id given to the constructor.
 */
package com.torvotro.bookshelf.events;

public class EvtNewBookmarkOnTop {

	public int bookdID; 
	
	public EvtNewBookmarkOnTop(int bookdID) {
		this.bookdID = bookdID;
	}
	
}
