/*
 * Holds the list of found books exactly as given to the constructor, with no copy or null check.
 * The list is exposed through a getter only.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBBook;

import java.util.List;

public class EvtSearchOnLocalBookAuthorsFinished {

	private List<DBBook> foundBooks;

	public EvtSearchOnLocalBookAuthorsFinished(List<DBBook> foundBooks) {
		super();
		this.foundBooks = foundBooks;
	}

	public List<DBBook> getFoundBooks() {
		return foundBooks;
	}
	
}
