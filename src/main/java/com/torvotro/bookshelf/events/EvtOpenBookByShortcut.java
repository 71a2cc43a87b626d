/*
 * Bundles a book id, a document identifier and a verse URL. The constructor fixes each one and
 * each has its own getter; no field can change after construction.
 */
package com.torvotro.bookshelf.events;

public class EvtOpenBookByShortcut {

	private int bookId;
	private String documentIdentifier;
	private String verseUrl;
	
	public EvtOpenBookByShortcut(int bookId, String documentIdentifier, String verseUrl) {
		this.bookId = bookId;
		this.documentIdentifier = documentIdentifier;
		this.verseUrl = verseUrl;
	}

	public String getDocumentIdentifier() {
		return documentIdentifier;
	}
	
	public int getBookId() {
		return bookId;
	}

	public String getVerseUrl() {
		return verseUrl;
	}
	
}
