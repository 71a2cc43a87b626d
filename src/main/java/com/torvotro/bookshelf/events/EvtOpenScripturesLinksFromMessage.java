/*
 * Carries a document, an array of verse strings and a multiple-selection flag. The array is stored
 * and returned as the same object, so writing to its elements through getVerses changes what every
 * holder sees.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBDocument;

public class EvtOpenScripturesLinksFromMessage {

	private DBDocument document;
	private String[] verses;
	private boolean isSelectionsMultiple;
	
	public EvtOpenScripturesLinksFromMessage(DBDocument document, String[] verses, boolean isSelectionsMultiple) {
		super();
		this.document = document;
		this.verses = verses;
		this.isSelectionsMultiple = isSelectionsMultiple;
	}

	public DBDocument getDocument() {
		return document;
	}

	public String[] getVerses() {
		return verses;
	}

	public boolean isSelectionsMultiple() {
		return isSelectionsMultiple;
	}
}
