/*
 * Holds a public DBBook reference that the constructor sets and that can be freely reassigned.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBBook;

public class EvtReloadAnnotationsForBook {

	public DBBook book;
	
	public EvtReloadAnnotationsForBook(DBBook book) {
		this.book = book;
	}
	
}
