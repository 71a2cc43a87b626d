/*
 * Pairs a DBTag with a list of DBAnnotation objects, both stored by reference at construction.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBTag;

import java.util.ArrayList;
import java.util.List;

public class EvtRedrawAnnotationsAndTagsAFterTagColorChanged {

    private DBTag tag;
    private List<DBAnnotation> tagAnnotations;

    /**
     * Accepts only an ArrayList, yet the field and getTagAnnotations expose it as a plain List.
     */
    public EvtRedrawAnnotationsAndTagsAFterTagColorChanged(DBTag tag, ArrayList<DBAnnotation> tagAnnotations) {
        this.tag = tag;
        this.tagAnnotations = tagAnnotations;
    }

    public DBTag getTag() {
        return tag;
    }

    public List<DBAnnotation> getTagAnnotations() {
        return tagAnnotations;
    }
}
