/*
 * Carries an annotation and its document in public fields. Callers can read or overwrite these
 * fields directly after construction.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBDocument;

public class EvtOpenBookFromAnnotation {

	public DBAnnotation annotation;
	public DBDocument   document;

	// The String parameter is accepted but not stored.
	public EvtOpenBookFromAnnotation(DBAnnotation annotation, DBDocument document, String url) {
		this.annotation = annotation;
		this.document = document;
	}
	
}
