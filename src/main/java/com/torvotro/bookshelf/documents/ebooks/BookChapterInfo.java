/*
 * Holds a book ID with a document offset and a content offset. Values are fixed at construction
 * because there are no setters, and the getters are visible only within the package.
 */
package com.torvotro.bookshelf.documents.ebooks;

/**
 * Simple class to keep book ID and position
 */
public class BookChapterInfo {

    private int mBookID;
    private int mDocumentOffset;
    private int mContentOffset;

    public BookChapterInfo(int bookID, int documentOffset, int contentOffset) {
        mContentOffset = contentOffset;
        mBookID = bookID;
        mDocumentOffset = documentOffset;
    }

    int getBookID() {
        return mBookID;
    }

    int getDocumentOffset() {
        return mDocumentOffset;
    }


    int getContentOffset() {
        return mContentOffset;
    }
}
