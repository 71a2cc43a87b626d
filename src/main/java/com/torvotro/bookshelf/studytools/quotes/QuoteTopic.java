/*
 * Wraps one quote topic and answers how many, and which, quotes it links to, in three views: all
 * visible quotes, favorites and user-added ones. The constructor loads the topic's link rows once.
 * When there are any, it runs the three count queries at once, so the counts are fixed snapshots
 * while the list methods query the quote table afresh on each call. Every query builds an IN list
 * from the linked quote ids and leaves out deleted rows. The all and favorite views also require a
 * publish date up to today, or a null date on a user-added quote. Errors are printed and give 0 or
 * the quotes gathered so far.
 */
package com.torvotro.bookshelf.studytools.quotes;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvotro.bookshelf.datamodel.DBLinkTopicToQuote;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.datamodel.DBSQLiteHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class QuoteTopic {
    /**
     * Dates are compared as text, so today's date is formatted in this pattern with Locale.US,
     * which gives ASCII digits whatever the device locale.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private DBQuoteTopic topic;
    private List<DBLinkTopicToQuote> linksArray;
    /**
     * The counts default to 0 and stay 0 for a topic with no links, because the constructor then
     * skips the queries.
     */
    private int quotesCount = 0;
    private int favoriteQuotesCount = 0;
    private int userQuotesCount = 0;

    public QuoteTopic(DBQuoteTopic topic) {
        this.topic = topic;

        linksArray = DBLinkTopicToQuote.getLinksTopicsById(topic.getId());
        // The size check matters to the count helpers, which expect at least one link when they
        // trim the trailing comma from the id list.
        if (linksArray != null && linksArray.size() > 0) {
            this.quotesCount = findQuotesCount();
            this.favoriteQuotesCount = getFavoriteQotesCount();
            this.userQuotesCount = getUserAddedQuotesCount();
        }
    }

    /**
     * Returns the number of linked quotes that are not deleted and are either published by today
     * or user-added with no date. The id list is built by quoting each id and trimming the last
     * comma: links to quotes 5 and 9 give ('5','9').
     */
    private int findQuotesCount() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        StringBuilder stringBuilder = new StringBuilder();
        int count = 0;
        stringBuilder.append("(");
        for (DBLinkTopicToQuote linkTopicToQuote : linksArray) {
            stringBuilder.append("'");
            stringBuilder.append(linkTopicToQuote.getQuoteId());
            stringBuilder.append("',");
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append(")");

        SQLiteDatabase quotes = DBSQLiteHelper.getInstance().getReadableDatabase();

        // Today's date is taken at call time, so a quote whose publishDate is after today is left
        // out of this count until that day.
        String selectQuotesQuery = "SELECT count(*) FROM quote" +
                " WHERE (quote.publishDate <= " +
                "'" + format.format(new Date()) + "'" + " OR (quote.publishDate is null AND quote.userAdded == 1)) AND quote.id IN " + stringBuilder.toString() + " AND quote.deleted == 0";
        try {
            Cursor cursor = quotes.rawQuery(selectQuotesQuery, null);
            if (cursor == null) {
                return 0;
            }
            // In SQLite, count(*) without GROUP BY yields one row, so the empty-cursor branch is a
            // fallback; column 0 holds the count.
            if (cursor.getCount() == 0) {
                cursor.close();
                return 0;
            }
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return count;
    }

    /**
     * Loads the full rows for the same filter as findQuotesCount and builds each DBQuote from the
     * current cursor row. Returns an empty list when there are no links or no matches, null if
     * rawQuery gives no cursor, and the rows read so far if an exception occurs.
     */
    public List<DBQuote> getQuotesListForTopic() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        List<DBQuote> quotes = new ArrayList<>();
        if (linksArray == null) return quotes;
        if (linksArray.size() == 0) return quotes;

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("(");
        for (DBLinkTopicToQuote linkTopicToQuote : linksArray) {
            stringBuilder.append("'");
            stringBuilder.append(linkTopicToQuote.getQuoteId());
            stringBuilder.append("',");
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append(")");

        SQLiteDatabase quotesDB = DBSQLiteHelper.getInstance().getReadableDatabase();

        String selectQuotesQuery = "SELECT * FROM quote" +
                " WHERE (quote.publishDate <= " +
                "'" + format.format(new Date()) + "'" + " OR (quote.publishDate is null AND quote.userAdded == 1)) AND quote.id IN " + stringBuilder.toString() + " AND quote.deleted == 0";
        Cursor cursor = null;

        try {
            cursor = quotesDB.rawQuery(selectQuotesQuery, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                cursor.close();
                return quotes;
            }
            if (cursor.moveToFirst()) {
                do {
                    DBQuote quote = new DBQuote(cursor);
                    quotes.add(quote);

                } while (cursor.moveToNext());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            // The finally block closes the cursor on every path out of the try block, including
            // after an exception while reading rows.
            if (cursor != null)
                cursor.close();
        }
        return quotes;
    }

    /**
     * Uses the same filter as findQuotesCount plus favorite == 1, so on the same day this count is
     * never larger than the one findQuotesCount gives.
     */
    private int getFavoriteQotesCount() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        StringBuilder stringBuilder = new StringBuilder();
        int count = 0;
        stringBuilder.append("(");
        for (DBLinkTopicToQuote linkTopicToQuote : linksArray) {
            stringBuilder.append("'");
            stringBuilder.append(linkTopicToQuote.getQuoteId());
            stringBuilder.append("',");
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append(")");

        SQLiteDatabase quotes = DBSQLiteHelper.getInstance().getReadableDatabase();

        String selectQuotesQuery = "SELECT count(*) FROM quote WHERE quote.favorite == 1 AND " +
                "(quote.publishDate <= " +
                "'" + format.format(new Date()) + "'" + " OR (quote.publishDate is null AND quote.userAdded == 1)) AND quote.id IN " + stringBuilder.toString() + " AND quote.deleted == 0";
        try {
            Cursor cursor = quotes.rawQuery(selectQuotesQuery, null);
            if (cursor == null) {
                return 0;
            }
            if (cursor.getCount() == 0) {
                cursor.close();
                return 0;
            }
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return count;
    }

    /**
     * Returns the favorite quotes that pass the date rule, one DBQuote per row; an empty list when
     * linksArray is null, null if rawQuery gives no cursor.
     */
    public List<DBQuote> getFavoriteQuotesListForTopic() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        List<DBQuote> quotes = new ArrayList<>();
        if (linksArray == null) return quotes;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("(");
        for (DBLinkTopicToQuote linkTopicToQuote : linksArray) {
            stringBuilder.append("'");
            stringBuilder.append(linkTopicToQuote.getQuoteId());
            stringBuilder.append("',");
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append(")");

        SQLiteDatabase quotesDB = DBSQLiteHelper.getInstance().getReadableDatabase();

        String selectQuotesQuery = "SELECT * FROM quote WHERE quote.favorite == 1 AND " +
                "(quote.publishDate <= " +
                "'" + format.format(new Date()) + "'" + " OR (quote.publishDate is null AND quote.userAdded == 1)) AND quote.id IN " + stringBuilder.toString() + " AND quote.deleted == 0";
        Cursor cursor = null;
        try {
            cursor = quotesDB.rawQuery(selectQuotesQuery, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                cursor.close();
                return quotes;
            }
            if (cursor.moveToFirst()) {
                do {
                    DBQuote quote = new DBQuote(cursor);
                    quotes.add(quote);

                } while (cursor.moveToNext());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return quotes;
    }

    /**
     * Counts linked quotes that are user-added and not deleted, with no publish-date condition. A
     * user quote dated in the future is therefore counted here but not in quotesCount.
     */
    private int getUserAddedQuotesCount() {
        StringBuilder stringBuilder = new StringBuilder();
        int count = 0;
        stringBuilder.append("(");
        for (DBLinkTopicToQuote linkTopicToQuote : linksArray) {
            stringBuilder.append("'");
            stringBuilder.append(linkTopicToQuote.getQuoteId());
            stringBuilder.append("',");
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append(")");

        SQLiteDatabase quotes = DBSQLiteHelper.getInstance().getReadableDatabase();

        String selectQuotesQuery = "SELECT count(*) FROM quote" +
                " WHERE quote.userAdded == 1 AND quote.id IN " + stringBuilder.toString() + " AND quote.deleted == 0";
        try {
            Cursor cursor = quotes.rawQuery(selectQuotesQuery, null);
            if (cursor == null) {
                return 0;
            }
            if (cursor.getCount() == 0) {
                cursor.close();
                return 0;
            }
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return count;
    }

    /**
     * Lists the quotes behind getUserAddedQuotesCount, using the same date-free filter; the list
     * is rebuilt from the database on each call.
     */
    public List<DBQuote> getUserAddedQuotesListForTopic() {
        List<DBQuote> quotes = new ArrayList<>();
        if (linksArray == null) return quotes;

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("(");
        for (DBLinkTopicToQuote linkTopicToQuote : linksArray) {
            stringBuilder.append("'");
            stringBuilder.append(linkTopicToQuote.getQuoteId());
            stringBuilder.append("',");
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append(")");

        SQLiteDatabase quotesDB = DBSQLiteHelper.getInstance().getReadableDatabase();

        String selectQuotesQuery = "SELECT * FROM quote" +
                " WHERE quote.userAdded == 1 AND quote.id IN " + stringBuilder.toString() + " AND quote.deleted == 0";
        Cursor cursor = null;
        try {
            cursor = quotesDB.rawQuery(selectQuotesQuery, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                cursor.close();
                return quotes;
            }
            if (cursor.moveToFirst()) {
                do {
                    DBQuote quote = new DBQuote(cursor);
                    quotes.add(quote);
                } while (cursor.moveToNext());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return quotes;
    }

    public DBQuoteTopic getQuoteTopic() {
        return topic;
    }

    /**
     * These getters return the values computed in the constructor and do not reflect quotes added,
     * favorited or deleted later, whereas the list methods do.
     */
    public int getQuotesCount() {
        return quotesCount;
    }

    public int getFavQuotesCount() {
        return favoriteQuotesCount;
    }

    public int getUserAddedCount() {
        return userQuotesCount;
    }
}
