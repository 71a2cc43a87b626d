/*
 * Carries a removed annotation in a public, mutable field for event receivers.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBAnnotation;

public class EvtAnnotationRemoved {
    public DBAnnotation annotation;


    public EvtAnnotationRemoved(DBAnnotation mAnn) {
        this.annotation = mAnn;
    }
}
