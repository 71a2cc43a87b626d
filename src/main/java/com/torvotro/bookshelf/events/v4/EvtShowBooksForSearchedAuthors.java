/*
 * Carries one AuthorSearchObject, stored by reference and handed back by getAuthor without
 * copying.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.v4.search.AuthorSearchObject;

public class EvtShowBooksForSearchedAuthors {
    private AuthorSearchObject author;

    public EvtShowBooksForSearchedAuthors(AuthorSearchObject author) {
        this.author = author;
    }

    public AuthorSearchObject getAuthor() {
        return author;
    }
}
