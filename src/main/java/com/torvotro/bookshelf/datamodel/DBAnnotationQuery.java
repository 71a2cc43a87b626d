/*
 * Lists books that have notes or highlights by joining the books table with the annotations table,
 * filtered by a text match on title, first name or last name, with archived books optionally left
 * out. Each of the two static list methods picks one of two SQL strings, binds the same LIKE
 * pattern to its three placeholders, and walks the cursor, creating one instance per row and
 * filling it through getValues. The instances are read-only snapshots exposed through getters.
 * Errors are printed rather than thrown, and the cursor is closed in a finally block.
 */
package com.torvotro.bookshelf.datamodel;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * This helper class is used to retrieve book info (title, ....) for books
 * that have notes or highlights
 */
public class DBAnnotationQuery {

    /**
     * Column names that getValues looks up by name, so each must match a column or alias in both
     * select lists; bookPK and bookID are the aliases given to books.id and books.bookID.
     */
    private static final String  KEY_BOOKPK = "bookPK";
    private static final String  KEY_BOOKID = "bookID";
    private static final String  KEY_TITLE = "title";
    private static final String  KEY_AUTHOR = "author";
    private static final String  KEY_FIRSTNAME = "firstName";
    private static final String  KEY_LASTNAME = "lastName";
    private static final String  KEY_COVERGRIDURL = "coverGridURL";
    private static final String  KEY_COVERLISTURL = "coverListURL";
    private static final String  KEY_COVERTHUMBNAILURL = "coverThumbnailURL";
    private static final String  KEY_COVERURL = "coverURL";
    private static final String  KEY_ARCHIVED = "archived";
    private static final String  KEY_SAMPLE = "sample";
    private static final String  KEY_FAVORITE = "favorite";

    /**
     * Row values copied by getValues; any field not reached before an exception keeps its default
     * of 0, false or null.
     */
    private int bookPK;
    private int bookID;
    private boolean archived;
    private String author;
    private String coverGridURL;
    private String coverListURL;
    private String coverThumbnailURL;
    private String coverURL;
    private boolean favorite;
    private String firstName;
    private String lastName;
    private boolean sample;
    private String title;

    public int getBookPK() {
        return bookPK;
    }

    public int getBookID() {
        return bookID;
    }

    public boolean isArchived() {
        return archived;
    }

    public String getAuthor() {
        return author;
    }

    public String getCoverGridURL() {
        return coverGridURL;
    }

    public String getCoverListURL() {
        return coverListURL;
    }

    public String getCoverThumbnailURL() {
        return coverThumbnailURL;
    }

    public String getCoverURL() {
        return coverURL;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean isSample() {
        return sample;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Copies the row the cursor is currently on into this instance, so the caller must position
     * the cursor first. Integer flag columns become booleans through > 0, so a stored 1 gives true
     * and 0 gives false. An exception is only printed, which leaves the remaining fields at their
     * defaults, and the caller still adds the partly filled object to its list.
     */
    private void getValues(Cursor cursor){
        try {
            bookPK = cursor.getInt(cursor.getColumnIndex(KEY_BOOKPK));
            bookID = cursor.getInt(cursor.getColumnIndex(KEY_BOOKID));
            archived = cursor.getInt(cursor.getColumnIndex(KEY_ARCHIVED)) > 0;
            author = cursor.getString(cursor.getColumnIndex(KEY_AUTHOR));
            bookID = cursor.getInt(cursor.getColumnIndex(KEY_BOOKID));
            coverGridURL = cursor.getString(cursor.getColumnIndex(KEY_COVERGRIDURL));
            coverListURL = cursor.getString(cursor.getColumnIndex(KEY_COVERLISTURL));
            coverThumbnailURL = cursor.getString(cursor.getColumnIndex(KEY_COVERTHUMBNAILURL));
            coverURL = cursor.getString(cursor.getColumnIndex(KEY_COVERURL));
            favorite = cursor.getInt(cursor.getColumnIndex(KEY_FAVORITE)) > 0;
            firstName = cursor.getString(cursor.getColumnIndex(KEY_FIRSTNAME));
            lastName = cursor.getString(cursor.getColumnIndex(KEY_LASTNAME));
            sample = cursor.getInt(cursor.getColumnIndex(KEY_SAMPLE)) > 0;
            title = cursor.getString(cursor.getColumnIndex(KEY_TITLE));

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the books that have at least one annotation with a non-empty noteID, ordered by
     * title. Because of distinct, a book with several notes appears once. The returned list is
     * never null: it is empty when nothing matches, and if an exception occurs it holds whatever
     * rows were read before it.
     */
    public static List<DBAnnotationQuery> listBooksWithNotesByTitleOrAuthor(String titleOrAuthor, boolean includeArchived) {
        SQLiteCursor results = null;
        List<DBAnnotationQuery> bookList = new ArrayList<>();
        try {
            final SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            String query = "";
            // includeArchived picks the query; the two differ only in the extra books.archived = 0
            // condition in the second.
            if (includeArchived){
                query = "select distinct " +
                        "books.id as bookPK, " +
                        "books.bookID as bookID, " +
                        "title, " +
                        "author, " +
                        "firstName, " +
                        "lastName, " +
                        "coverGridURL, " +
                        "coverListURL, " +
                        "coverThumbnailURL, " +
                        "coverURL, " +
                        "archived, " +
                        "sample, " +
                        "favorite " +
                        "from books " +
                        "inner join annotations on books.bookID = annotations.bookID " +
                        "where " +
                        "noteID <> '' AND " +
                        "(title like ? OR firstName like ? OR lastName like ?) " +
                        "order by books.title";
            } else {
                query = "select distinct " +
                        "books.id as bookPK, " +
                        "books.bookID as bookID, " +
                        "title, " +
                        "author, " +
                        "firstName, " +
                        "lastName, " +
                        "coverGridURL, " +
                        "coverListURL, " +
                        "coverThumbnailURL, " +
                        "coverURL, " +
                        "archived, " +
                        "sample, " +
                        "favorite " +
                        "from books " +
                        "inner join annotations on books.bookID = annotations.bookID " +
                        "where " +
                        "books.archived = 0 AND noteID <> '' AND " +
                        "(title like ? OR firstName like ? OR lastName like ?) " +
                        "order by books.title";
            }
            // Wraps the search text in % so LIKE matches it anywhere in the field; for example
            // "war" becomes "%war%" and matches the title "Cold War Stories". The same pattern is
            // bound to all three placeholders, so a hit on any one of title, firstName or lastName
            // includes the book.
            String pattern = "%" + titleOrAuthor + "%";
            // The cursor is cast to SQLiteCursor, so the results variable is typed as SQLiteCursor
            // for the checks and the close in finally.
            results = (SQLiteCursor) db.rawQuery(query, new String[]{pattern, pattern, pattern});
            // Rows are read only when the count is non-zero. The do/while then handles the first
            // row after moveToFirst and stops when moveToNext returns false after the last row.
            if (results != null && results.getCount() != 0) {
                if (results.moveToFirst()) {
                    do {
                        // A new instance per row, because getValues stores the row in instance
                        // fields.
                        DBAnnotationQuery book = new DBAnnotationQuery();
                        book.getValues(results);
                        bookList.add(book);
                    } while (results.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the cursor on both the normal and the exception path. The null check covers a
            // failure before rawQuery assigned it.
            if (results != null && !results.isClosed()) {
                results.close();
            }
        }
        return bookList;
    }

    /**
     * Same steps as the note search, but a book qualifies when one of its annotations has a
     * highlightColor other than 0. The result is again distinct per book, ordered by title, and
     * never null.
     */
    public static List<DBAnnotationQuery> listBooksWithHighlightsByTitleOrAuthor(String titleOrAuthor, boolean includeArchived) {
        SQLiteCursor results = null;
        List<DBAnnotationQuery> bookList = new ArrayList<>();
        try {
            final SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            String query = "";
            if (includeArchived){
                query = "select distinct " +
                        "books.id as bookPK, " +
                        "books.bookID as bookID, " +
                        "title, " +
                        "author, " +
                        "firstName, " +
                        "lastName, " +
                        "coverGridURL, " +
                        "coverListURL, " +
                        "coverThumbnailURL, " +
                        "coverURL, " +
                        "archived, " +
                        "sample, " +
                        "favorite " +
                        "from books " +
                        "inner join annotations on books.bookID = annotations.bookID " +
                        "where " +
                        "highlightColor <> 0 AND " +
                        "(title like ? OR firstName like ? OR lastName like ?) " +
                        "order by books.title";
            } else {
                // The non-archived variant adds books.archived = 0, so only books whose flag is 0
                // are returned.
                query = "select distinct " +
                        "books.id as bookPK, " +
                        "books.bookID as bookID, " +
                        "title, " +
                        "author, " +
                        "firstName, " +
                        "lastName, " +
                        "coverGridURL, " +
                        "coverListURL, " +
                        "coverThumbnailURL, " +
                        "coverURL, " +
                        "archived, " +
                        "sample, " +
                        "favorite " +
                        "from books " +
                        "inner join annotations on books.bookID = annotations.bookID " +
                        "where " +
                        "books.archived = 0 AND highlightColor <> 0 AND " +
                        "(title like ? OR firstName like ? OR lastName like ?) " +
                        "order by books.title";
            }
            // The pattern and its three bindings work as in the note search: "%text%" is tested
            // against title, firstName and lastName.
            String pattern = "%" + titleOrAuthor + "%";
            results = (SQLiteCursor) db.rawQuery(query, new String[]{pattern, pattern, pattern});
            // Rows are collected only when the cursor is non-empty and can move to its first row.
            if (results != null && results.getCount() != 0) {
                if (results.moveToFirst()) {
                    do {
                        DBAnnotationQuery book = new DBAnnotationQuery();
                        book.getValues(results);
                        bookList.add(book);
                    } while (results.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the cursor whether the loop finished or an exception was caught.
            if (results != null && !results.isClosed()) {
                results.close();
            }
        }
        // Returns the collected books, or an empty list when the query found nothing or failed
        // before reading any row.
        return bookList;
    }
}
