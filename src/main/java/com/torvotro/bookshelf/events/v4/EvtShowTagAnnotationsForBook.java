/*
 * Holds a list of DBAnnotation entries as the caller's own reference, without copying, so changes
 * the caller makes later remain visible through the getter.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBAnnotation;

import java.util.List;

public class EvtShowTagAnnotationsForBook {
    private List<DBAnnotation> tagAnnotationsList;

    public EvtShowTagAnnotationsForBook(List<DBAnnotation> tagAnnotationsList) {
        this.tagAnnotationsList = tagAnnotationsList;
    }

    public List<DBAnnotation> getTagAnnotationsList() {
        return tagAnnotationsList;
    }
}
