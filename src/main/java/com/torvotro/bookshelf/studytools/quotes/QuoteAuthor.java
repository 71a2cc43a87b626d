/*
 * Wraps one quote author and answers questions about that author's quotes by running raw SQL on
 * the shared readable database. The author-to-quote links are loaded once in the constructor. If
 * any exist, the constructor also caches the total, favourite and user-added counts, which the
 * getters return without querying again. Each query rebuilds an IN list from the linked quote ids
 * and skips deleted rows. The favourite queries and the full list also require a publish date on
 * or before today, or no publish date on a user-added quote. The user-added queries ignore publish
 * dates.
 */
package com.torvotro.bookshelf.studytools.quotes;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvotro.bookshelf.datamodel.DBLinkAuthorToQuote;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteAuthor;
import com.torvotro.bookshelf.datamodel.DBSQLiteHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class QuoteAuthor {

    private DBQuoteAuthor quoteAuthor;
    /**
     * Loaded once, and null or empty means the author has no quotes. Every query reads its quote
     * ids.
     */
    private List<DBLinkAuthorToQuote> linksArray;
    /**
     * These counts stay 0 when the author has no links, because the constructor then skips the
     * count queries.
     */
    private int quotesCount = 0;
    private int favoriteQuotesCount = 0;
    private int userQuotesCount = 0;
    /**
     * Zero-padded, so comparing these strings in SQL orders them like dates: month 9 becomes "09"
     * and sorts before "10".
     */
    private final static String DATE_FORMAT = "yyyy-MM-dd";

    public QuoteAuthor(DBQuoteAuthor quoteAuthor) {
        this.quoteAuthor = quoteAuthor;
        this.linksArray = DBLinkAuthorToQuote.getQuoteAuthorsListById(quoteAuthor.getId());
        // The count methods assume at least one link. A null list would throw in their loop, and
        // an empty one would build an id list of just ")".
        if (this.linksArray != null && this.linksArray.size() > 0) {
            // This is the raw link count, so it can include deleted, unpublished or future-dated
            // quotes that the list queries filter out.
            this.quotesCount = this.linksArray.size();
            this.favoriteQuotesCount = getFavoriteQuotesCount();
            this.userQuotesCount = getUserAddedQuotesCount();
        }
    }

    /**
     * Returns the author's visible quotes, meaning not deleted and published by today or
     * user-added with no date. The result is an empty list when there are no links or no rows, and
     * null if the query returns no cursor.
     */
    public List<DBQuote> getQuotesListForAuthor() {

        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        List<DBQuote> quotesArray = new ArrayList<DBQuote>();

        if (linksArray == null) {
            return quotesArray;
        }

        if (linksArray.size() == 0) {
            return quotesArray;
        }

        /* BUILD WHERE PART FOR REQUEST */
        StringBuilder quote_ids = new StringBuilder().append("(");
        // Each id is quoted and followed by a comma, and the trailing comma is then swapped for
        // ")". Example: ids 5 and 9 give "('5','9')".
        for (DBLinkAuthorToQuote element : linksArray) {
            quote_ids.append("'").append(element.getQuoteId()).append("',");
        }
        quote_ids.deleteCharAt(quote_ids.length() - 1).append(")");

        // The date is today's yyyy-MM-dd string, so quotes published today are included.
        String QUERY_QUOTESCOUNT_REQUEST =
                "SELECT * FROM quote WHERE "
                        + "(quote.publishDate <= '" + formatter.format(new Date()) + "'"
                        + " OR (quote.publishDate is null AND quote.userAdded == 1))"
                        + " AND quote.id"
                        + " IN " + quote_ids
                        + " AND quote.deleted == 0";

        SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(QUERY_QUOTESCOUNT_REQUEST, null);
            // Callers must handle a null result here as well as an empty list.
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                cursor.close();
                return quotesArray;
            }

            // Each DBQuote is built from the cursor's current row before it moves on.
            if (cursor.moveToFirst()) {
                do {
                    quotesArray.add(new DBQuote(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return quotesArray;
    }

    /**
     * Public, but it also runs from the constructor, and it relies on linksArray being non-null
     * and non-empty.
     */
    public int getFavoriteQuotesCount() {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);

        /* BUILD WHERE PART FOR REQUEST */
        StringBuilder quote_ids = new StringBuilder().append("(");
        for (DBLinkAuthorToQuote element : linksArray) {
            quote_ids.append("'").append(element.getQuoteId()).append("',");
        }
        quote_ids.deleteCharAt(quote_ids.length() - 1).append(")");

        // count(*) yields exactly one row, and its first column is the number read below.
        String QUERY_QUOTESCOUNT_REQUEST =
                "SELECT count(*) FROM quote WHERE "
                        + "quote.favorite == 1 AND"
                        + " (quote.publishDate <= '" + formatter.format(new Date()) + "'"
                        + " OR (quote.publishDate is null AND quote.userAdded == 1))"
                        + " AND quote.id"
                        + " IN " + quote_ids
                        + " AND quote.deleted == 0";

        SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

        int iFavCount = 0;
        try {
            Cursor queryCursor = db.rawQuery(QUERY_QUOTESCOUNT_REQUEST, null);
            if (queryCursor == null) {
                return 0;
            }
            if (queryCursor.getCount() == 0) {
                queryCursor.close();
                return 0;
            }

            if (queryCursor.moveToFirst()) {
                iFavCount = queryCursor.getInt(0);
            }
            queryCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return iFavCount;
    }

    /**
     * Same as getQuotesListForAuthor with favorite == 1 added, and the same null and empty
     * results.
     */
    public List<DBQuote> getFavoriteQuotesListForAuthor() {

        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        List<DBQuote> quotesArray = new ArrayList<DBQuote>();

        if (linksArray == null || linksArray.size() == 0) {
            return quotesArray;
        }

        /* BUILD WHERE PART FOR REQUEST */
        StringBuilder quote_ids = new StringBuilder().append("(");
        for (DBLinkAuthorToQuote element : linksArray) {
            quote_ids.append("'").append(element.getQuoteId()).append("',");
        }
        quote_ids.deleteCharAt(quote_ids.length() - 1).append(")");

        String QUERY_QUOTESCOUNT_REQUEST =
                "SELECT * FROM quote WHERE "
                        + "quote.favorite == 1 AND"
                        + " (quote.publishDate <= '" + formatter.format(new Date()) + "'"
                        + " OR (quote.publishDate is null AND quote.userAdded == 1))"
                        + " AND quote.id"
                        + " IN " + quote_ids
                        + " AND quote.deleted == 0";

        SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(QUERY_QUOTESCOUNT_REQUEST, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                cursor.close();
                return quotesArray;
            }

            if (cursor.moveToFirst()) {
                do {
                    quotesArray.add(new DBQuote(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return quotesArray;
    }

    /**
     * This counts user-added, non-deleted quotes whatever their publish date, so it can exceed
     * what the dated queries return.
     */
    private int getUserAddedQuotesCount() {

        /* BUILD WHERE PART FOR REQUEST */
        StringBuilder quote_ids = new StringBuilder().append("(");
        for (DBLinkAuthorToQuote element : linksArray) {
            quote_ids.append("'").append(element.getQuoteId()).append("',");
        }
        quote_ids.deleteCharAt(quote_ids.length() - 1).append(")");

        String QUERY_QUOTESCOUNT_REQUEST =
                "SELECT count(*) FROM quote WHERE "
                        + "quote.userAdded == 1"
                        + " AND quote.id"
                        + " IN " + quote_ids
                        + " AND quote.deleted == 0";

        int iUserAddedCount = 0;
        SQLiteDatabase dbUserAdded = DBSQLiteHelper.getInstance().getReadableDatabase();

        try {
            Cursor queryCursor = dbUserAdded.rawQuery(QUERY_QUOTESCOUNT_REQUEST, null);
            if (queryCursor == null) {
                return 0;
            }
            if (queryCursor.getCount() == 0) {
                queryCursor.close();
                return 0;
            }

            if (queryCursor.moveToFirst()) {
                iUserAddedCount = queryCursor.getInt(0);
            }
            queryCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return iUserAddedCount;
    }

    /**
     * Lists the same rows that getUserAddedQuotesCount counts, with no date filter and so no
     * formatter. It returns null if no cursor comes back.
     */
    public List<DBQuote> getUserAddedQuotesListForAuthor() {

        List<DBQuote> quotesArray = new ArrayList<DBQuote>();

        if (linksArray == null || linksArray.size() == 0) {
            return quotesArray;
        }

        /* BUILD WHERE PART FOR REQUEST */
        StringBuilder quote_ids = new StringBuilder().append("(");
        for (DBLinkAuthorToQuote element : linksArray) {
            quote_ids.append("'").append(element.getQuoteId()).append("',");
        }
        quote_ids.deleteCharAt(quote_ids.length() - 1).append(")");

        String QUERY_QUOTESCOUNT_REQUEST =
                "SELECT * FROM quote WHERE "
                        + "quote.userAdded == 1"
                        + " AND quote.id"
                        + " IN " + quote_ids
                        + " AND quote.deleted == 0";

        SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(QUERY_QUOTESCOUNT_REQUEST, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                cursor.close();
                return quotesArray;
            }

            if (cursor.moveToFirst()) {
                do {
                    quotesArray.add(new DBQuote(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return quotesArray;
    }

    public DBQuoteAuthor getQuoteAuthor() {
        return this.quoteAuthor;
    }

    /**
     * Returns the value cached at construction, which is not updated when quotes change later.
     */
    public int getQuotesCount() {
        return this.quotesCount;
    }

    /**
     * Cached from getFavoriteQuotesCount at construction, and 0 when the author has no links.
     */
    public int getFavQuotesCount() {
        return this.favoriteQuotesCount;
    }

    /**
     * Cached from getUserAddedQuotesCount at construction, and 0 when the author has no links.
     */
    public int getUserAddedCount() {
        return this.userQuotesCount;
    }
}
