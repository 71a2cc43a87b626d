/*
 * Bundles everything one asynchronous search needs: the context, the book to search, the phrase,
 * the object that receives results, the match type, the scope and an int ticket value. The
 * constructor stores each value once, and the class exposes them only through getters.
 */
package com.torvotro.bookshelf.services.indexing;

import android.content.Context;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.services.searching.SearchResultsOwnerIntf;

public class AsyncSearchParams {

    public enum SEARCH_TYPE {
        PHRASE,
        ALLWORDS,
        ANYWORD
    }

    public enum SEARCH_SCOPE {
        CURRENT_BOOK,
        ALL_BOOKS,
        DESERET_BOOK
    }

    private Context ctx;
    private DBBook searchInBook;
    private String phrase;
    private SearchResultsOwnerIntf resultsOwner;
    private SEARCH_TYPE searchType;
    private SEARCH_SCOPE searchScope;
    /**
     * Kept as given and returned unchanged by getSearchUIAcceptResultsTicket.
     */
    private int searchUIAcceptResultsTicket;

    public AsyncSearchParams(
            Context ctx,
            DBBook searchInBook,
            String phrase,
            SearchResultsOwnerIntf callBack,
            SEARCH_TYPE searchType,
            SEARCH_SCOPE searchScope,
            int searchUIAcceptResultsTicket) {
        this.ctx = ctx;
        this.searchInBook = searchInBook;
        // The phrase is trimmed, and null becomes an empty string, so getPhrase never returns null
        // or surrounding whitespace; for example, "  faith " is stored as "faith".
        if(phrase != null)
            this.phrase = phrase.trim();
        else
            this.phrase = "";
        this.resultsOwner = callBack;
        this.searchType = searchType;
        this.searchScope = searchScope;
        this.searchUIAcceptResultsTicket = searchUIAcceptResultsTicket;
    }

    public DBBook getSearchInBook() {
        return searchInBook;
    }

    public String getPhrase() {
        return phrase;
    }

    public Context getCtx() {
        return ctx;
    }

    public SearchResultsOwnerIntf getResultsOwner() {
        return resultsOwner;
    }

    public SEARCH_TYPE getSearchType() {
        return searchType;
    }

    public SEARCH_SCOPE getSearchScope() {
        return searchScope;
    }

    public int getSearchUIAcceptResultsTicket() {
        return searchUIAcceptResultsTicket;
    }
}
