/*
 * Holds the shared state of one search: the phrase, its type and scope, the result events from
 * each local and online search, the authors found, recent searches and the special shortcut
 * strings. The constructor starts with phrase search over all books and empty collections, so
 * callers can add to them without null checks. The event fields, the phrase and the category begin
 * as null until something assigns them.
 */
package com.torvotro.bookshelf.studytools.search;

import com.torvotro.bookshelf.events.EvtSearchOnLocalBookTitlesFinished;
import com.torvotro.bookshelf.events.EvtSearchOnLocalQuotesFinished;
import com.torvotro.bookshelf.events.v4.EvtOnlineServerSearchResults;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalHighlightsFinished;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalMediaAuthorsFinished;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalNotesFinished;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalTagsFinished;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalTopicsQuotesFinished;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BookshelfAppSearchModel {

	/**
	 * Kinds of shortcut search; the scripture suggestion code builds its per-book suggestion list
	 * only when given REFERENCES.
	 */
	public enum SHORTCUT_SEARCH_TYPE{
		REFERENCES, 
		AUTHORS, 
		QUOTES,
		ALL;
	}
	
	public ArrayList<String> indexesAvailable;
	public EvtOnlineServerSearchResults evtOnlineServerSearchResults;
	public EvtSearchOnLocalBookTitlesFinished evtSearchOnLocalBookTitlesFinished;
	public EvtSearchOnLocalMediaAuthorsFinished evtSearchOnLocalMediaAuthorsFinished;
	public EvtSearchOnLocalHighlightsFinished evtSearchOnLocalHighlightsFinished;
	public EvtSearchOnLocalNotesFinished evtSearchOnLocalNotesFinished;
	public EvtSearchOnLocalTagsFinished evtSearchOnLocalTagsFinished;
	public EvtSearchOnLocalTopicsQuotesFinished evtSearchOnLocalTopicsQuotesFinished;
	public EvtSearchOnLocalQuotesFinished evtSearchOnLocalQuotesFinished;
	
	public String searchPhrase;
	
	public AsyncSearchParams.SEARCH_TYPE searchType;
	public AsyncSearchParams.SEARCH_SCOPE searchScope;
	public String mainSearchCategory;
	public List<SiteSearchResult> authorsFoundList;
	/**
	 * A set, so repeating the same search adds no second entry.
	 */
	public HashSet<String> recentSearches;
	
	/**
	 * Maps a lower-case key to a replacement text. The scripture suggestion code walks the keys in
	 * sorted order, since this is a TreeMap, and swaps in the value of the first key that the
	 * lower-cased input starts with.
	 */
	public Map<String, String> specialSearchStrings;
	
	//========= CONSTRUCTOR =====================================================================================
	public BookshelfAppSearchModel(){
		searchType = AsyncSearchParams.SEARCH_TYPE.PHRASE;
		searchScope = AsyncSearchParams.SEARCH_SCOPE.ALL_BOOKS;
		authorsFoundList = new ArrayList<SiteSearchResult>();
		recentSearches = new HashSet<String>();
		specialSearchStrings = new TreeMap<String, String>();
	}
	
}
