/*
 * Wraps one List of AuthorSearchObject, stored by reference; getAuthors returns that same list, so
 * an empty or null list reaches readers as is.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.v4.search.AuthorSearchObject;

import java.util.List;

public class EvtSearchOnLocalMediaAuthorsFinished {

    private List<AuthorSearchObject> authors;

    public EvtSearchOnLocalMediaAuthorsFinished(List<AuthorSearchObject> authors) {
        this.authors = authors;
    }

    public List<AuthorSearchObject> getAuthors() {
        return authors;
    }
}
