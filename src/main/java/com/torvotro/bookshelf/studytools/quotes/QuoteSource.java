/*
 * Holds one quote source and its quotes, loaded once at construction into three lists: all,
 * favorite and user-added. The lists come from a map keyed by the three public constants, and the
 * counts are read from those lists, so nothing is reloaded afterwards.
 */
package com.torvotro.bookshelf.studytools.quotes;

import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteSource;

import java.util.HashMap;
import java.util.List;

public class QuoteSource {

    public final static int ALL_QUOTES_ARRAY = 0;
    public final static int FAVORITE_QUOTES_ARRAY = 1;
    public final static int USERADDED_QUOTES_ARRAY = 2;
    private DBQuoteSource quoteSource;
    private List<DBQuote> quotesList;
    private List<DBQuote> quotesFavList;
    private List<DBQuote> quotesUserAddedList;
    private int quotesCount;

     QuoteSource(DBQuoteSource source) {
        this.quoteSource = source;
        // If the lookup returns null, all three lists stay null and quotesCount stays 0; for that
        // reason the favorite and user-added counters check for null.
        HashMap<Integer, List<DBQuote>> quotesMap = DBQuote.findQuotesBySourceId(source.getId());
        if (quotesMap != null) {
            quotesList = quotesMap.get(ALL_QUOTES_ARRAY);
            quotesFavList = quotesMap.get(FAVORITE_QUOTES_ARRAY);
            quotesUserAddedList = quotesMap.get(USERADDED_QUOTES_ARRAY);

            quotesCount = quotesList.size();
        }
    }

    List<DBQuote> getUserAddedQuotesList() {
        return quotesUserAddedList;
    }

    List<DBQuote> getFavoriteQuotesList() {
        return quotesFavList;
    }

    DBQuoteSource getQuoteSource() {
        return quoteSource;
    }

    List<DBQuote> getQuotesList() {
         return quotesList;
    }

    int getQuotesCount() {
        return quotesCount;
    }

    int getFavQuotesCount() {
        return quotesFavList != null ? quotesFavList.size() : 0;
    }

    int getUserAddedQuotesCount() {
        return quotesUserAddedList != null ? quotesUserAddedList.size() : 0;
    }
}
