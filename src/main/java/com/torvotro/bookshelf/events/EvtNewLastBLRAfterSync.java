/*
 * Pairs a book id with a new BLR string. Both are set once in the constructor and are read-only
 * afterwards.
 */
package com.torvotro.bookshelf.events;

public class EvtNewLastBLRAfterSync {

	private int bookID;
	private String newBLR;
	
	public EvtNewLastBLRAfterSync(int bookID, String newBLR) {
		super();
		this.bookID = bookID;
		this.newBLR = newBLR;
	}

	public int getBookID() {
		return bookID;
	}

	public String getNewBLR() {
		return newBLR;
	}

}
