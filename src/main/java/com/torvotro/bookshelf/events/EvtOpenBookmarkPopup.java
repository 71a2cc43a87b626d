/*
 * Carries an annotation, its book and an x/y position, all in public mutable fields.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;

public class EvtOpenBookmarkPopup {

	public DBAnnotation annotation;
	public int xLocation;
	public int yLocation;
	public DBBook book;
	
	/**
	 * The arguments come in the order annotation, book, x, y, which is not the order the fields
	 * are declared in.
	 */
	public EvtOpenBookmarkPopup(DBAnnotation annotation, DBBook book, int xLocation, int yLocation) {
		this.annotation = annotation;
		this.yLocation = yLocation;
		this.xLocation = xLocation;
		this.book = book;
	}
	
}
