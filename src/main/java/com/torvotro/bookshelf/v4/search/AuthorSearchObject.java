/*
 * Immutable pairing of an integer id with one DBMediaAuthors record; both are set once in the
 * constructor and only read afterwards.
 */
package com.torvotro.bookshelf.v4.search;

import com.torvotro.bookshelf.datamodel.DBMediaAuthors;

public class AuthorSearchObject {

    private int id;
    private DBMediaAuthors mediaAuthor;

    public AuthorSearchObject(int id, DBMediaAuthors mediaAuthor) {
        this.id = id;
        this.mediaAuthor = mediaAuthor;
    }

    public int getId() {
        return id;
    }

    public DBMediaAuthors getMediaAuthor() {
        return mediaAuthor;
    }
}
