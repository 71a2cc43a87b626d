/*
 * Declares nothing; only the class identity carries information.
 */
package com.torvotro.bookshelf.events;

public class EvtOpenLibrary {
	
}
