/*
 * Groups a DBBook with a list of its tag DBAnnotation records, both fixed at construction.
 */
package com.torvotro.bookshelf.v4.search;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;

import java.util.List;

public class BooksWithTagAnnotations {

    private DBBook book;
    private List<DBAnnotation> tagAnnotations;

    public BooksWithTagAnnotations(DBBook book, List<DBAnnotation> tagAnnotations) {
        this.book = book;
        this.tagAnnotations = tagAnnotations;
    }

    public DBBook getBook() {
        return book;
    }

    /**
     * Returns the constructor's list itself, not a copy, so edits made through it change this
     * object.
     */
    public List<DBAnnotation> getTagAnnotations() {
        return tagAnnotations;
    }
}
