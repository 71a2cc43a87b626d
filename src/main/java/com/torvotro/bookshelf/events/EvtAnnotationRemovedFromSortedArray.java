/*
 * Carries an annotation id and its type as public fields for receivers.
 */
package com.torvotro.bookshelf.events;

public class EvtAnnotationRemovedFromSortedArray {
    public int annId;
    public int type;

    public EvtAnnotationRemovedFromSortedArray(int annId, int type) {
        this.annId = annId;
        this.type = type;
    }
}
