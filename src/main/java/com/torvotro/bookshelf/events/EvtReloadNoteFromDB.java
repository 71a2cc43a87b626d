/*
 * Holds one public DBBook field set by its constructor.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBBook;

public class EvtReloadNoteFromDB {

	public DBBook book;
	
	public EvtReloadNoteFromDB(DBBook book) {
		this.book = book;
	}
	
}
