/*
 * Holds one annotation query result together with its annotation count, as an immutable pair that
 * is set once in the constructor and then only read through its getters.
 */
package com.torvotro.bookshelf.studytools.annotations.v4;

import com.torvotro.bookshelf.datamodel.DBAnnotationQuery;

public class AnnotationSortObject {

    private DBAnnotationQuery bookItem;
    private int numberOfAnnotations;

    public AnnotationSortObject(DBAnnotationQuery bookItem, int numberOfAnnotations) {
        this.bookItem = bookItem;
        this.numberOfAnnotations = numberOfAnnotations;
    }

    public DBAnnotationQuery getBookItem() {
        return bookItem;
    }

    public int getNumberOfAnnotations() {
        return numberOfAnnotations;
    }
}
