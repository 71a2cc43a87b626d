/*
 * Wraps one annotation that is fixed at construction and exposed read-only through getAnnotation.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBAnnotation;

public class EvtRefreshNotesList {

	private DBAnnotation annotation;
    
	public EvtRefreshNotesList(DBAnnotation annotation) {
		super();
		this.annotation = annotation;
	}

	public DBAnnotation getAnnotation() {
		return annotation;
	}
    
}
