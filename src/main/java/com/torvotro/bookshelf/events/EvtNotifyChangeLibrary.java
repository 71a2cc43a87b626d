/*
 * An empty type whose class alone distinguishes it from others.
 */
package com.torvotro.bookshelf.events;

public class EvtNotifyChangeLibrary {
	
}
