/*
 * Describes one row of a search result list: book title, found phrase, reference, row type and
 * click handler, of which only the handler can be replaced after construction.
 */
package com.torvotro.bookshelf.studytools.search;

import android.view.View;

public class SearchResultViewItem {
	
	public enum SEARCH_RESULT_TYPE{
		BOOK_NAME,
		SEARCH_RESULT,
		LINK_TO_MORE,
		LINK_TO_OLD_SEARCHES,
		EMPTY_ITEM;
	}

	private String bookTitle;
	private String phraseFound;
	private String reference;
	private SEARCH_RESULT_TYPE itemType;
	private View.OnClickListener clickListener;
	
	public SearchResultViewItem(String bookTitle, String phraseFound, String reference, SEARCH_RESULT_TYPE itemType, View.OnClickListener clickListener){
		this.bookTitle = bookTitle;
		this.phraseFound = phraseFound;
		// A space is appended to every reference, so "Gen 1" is stored as "Gen 1 " and a null
		// reference as "null ".
		this.reference = reference + " ";
		this.itemType = itemType;
		this.clickListener = clickListener;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public String getPhraseFound() {
		return phraseFound;
	}

	public SEARCH_RESULT_TYPE getItemType() {
		return itemType;
	}

	public String getReference() {
		return reference;
	}

	public View.OnClickListener getClickListener() {
		return clickListener;
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
}
