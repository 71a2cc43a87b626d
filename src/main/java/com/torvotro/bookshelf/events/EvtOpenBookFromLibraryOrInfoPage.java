/*
 * Holds a book id, a document id and a current flag, each with a getter and a setter. A receiver
 * can change any of them after the constructor sets them. The flag uses isCurrent and setCurrent
 * accessor names.
 */
package com.torvotro.bookshelf.events;

public class EvtOpenBookFromLibraryOrInfoPage {
	private int bookId;
	private String documentId;
	private boolean isCurrent;
	
	public EvtOpenBookFromLibraryOrInfoPage(int bookId, String documentId, boolean isCurrent) {
		this.bookId = bookId;
		this.documentId = documentId;
		this.isCurrent = isCurrent;
	}
	public int getBookId() {
		return bookId;
	}
	public void setBookId(int bookId) {
		this.bookId = bookId;
	}
	public String getDocumentId() {
		return documentId;
	}
	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}
	public boolean isCurrent() {
		return isCurrent;
	}
	public void setCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}
}
