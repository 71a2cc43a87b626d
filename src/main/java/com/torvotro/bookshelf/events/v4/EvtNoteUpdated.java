/*
 * Holds a DBAnnotation reference passed in; getAnnotation returns that same object, so edits made
 * to it afterwards show through.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBAnnotation;

public class EvtNoteUpdated {

    private DBAnnotation mAnnotation;

    public EvtNoteUpdated(DBAnnotation annotation) {
        this.mAnnotation = annotation;
    }

    public DBAnnotation getAnnotation() {
        return mAnnotation;
    }
}
