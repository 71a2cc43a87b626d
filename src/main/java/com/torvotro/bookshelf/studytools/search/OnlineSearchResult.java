/*
 * Carries one online search hit: its text and an attributed form of it, the book and document it
 * came from, title, author, reference and verse, plus the raw result map and content items. Only
 * the text and book id are set at construction. Every other field is filled through its setter and
 * stays null or 0 until then.
 */
package com.torvotro.bookshelf.studytools.search;

import java.util.List;
import java.util.Map;

public class OnlineSearchResult{

	private String text;
	private String attributedText;
	
	private int bookId;
	private int documentId;
	private String bookTitle;
	private String author;
	private String blr;
	private String reference;
	private int verse;
	/**
	 * Untyped list, like the map below, so callers must cast the elements they read; this class
	 * does not check what they hold.
	 */
	private List contentItems;
	
	private Map onlineResult;
	/**
	 * A plain counter kept for the caller; only its setter changes it.
	 */
	private int numberShowing;
	
	public OnlineSearchResult(String text, int bookId){
		this.text = text;
		this.bookId = bookId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getAttributedText() {
		return attributedText;
	}

	public void setAttributedText(String attributedText) {
		this.attributedText = attributedText;
	}

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public int getDocumentId() {
		return documentId;
	}

	public void setDocumentId(int documentId) {
		this.documentId = documentId;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getBlr() {
		return blr;
	}

	public void setBlr(String blr) {
		this.blr = blr;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public int getVerse() {
		return verse;
	}

	public void setVerse(int verse) {
		this.verse = verse;
	}

	public List getContentItems() {
		return contentItems;
	}

	public void setContentItems(List contentItems) {
		this.contentItems = contentItems;
	}

	public Map getOnlineResult() {
		return onlineResult;
	}

	public void setOnlineResult(Map onlineResult) {
		this.onlineResult = onlineResult;
	}

	public int getNumberShowing() {
		return numberShowing;
	}

	public void setNumberShowing(int numberShowing) {
		this.numberShowing = numberShowing;
	}
	
}
