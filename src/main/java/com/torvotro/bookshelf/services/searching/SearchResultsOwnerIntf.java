/*
 * Callback contract for search results: results per book, a final notification when a run ends,
 * and access to the collected results.
 */
package com.torvotro.bookshelf.services.searching;

import android.os.AsyncTask;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBSearchContent;

import java.util.List;

public interface SearchResultsOwnerIntf {

    AsyncTask onSearchResults(List<DBSearchContent> results, DBBook searchInBook);

    void onSearchEnded(List<DBSearchContent> results);

    List<DBSearchContent> getSearchResults();
}
