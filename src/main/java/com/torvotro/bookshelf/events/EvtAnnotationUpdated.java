/*
 * Carries an updated annotation, set once by the constructor and exposed only through a getter.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBAnnotation;

public class EvtAnnotationUpdated {

    private DBAnnotation mAnnotation;
    public EvtAnnotationUpdated(DBAnnotation mAnn) {
        mAnnotation = mAnn;
    }
    public DBAnnotation getAnnotation() {
        return mAnnotation;
    }
}
