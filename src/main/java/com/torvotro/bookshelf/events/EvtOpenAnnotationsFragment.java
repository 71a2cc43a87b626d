/*
 * Holds no data and declares no members beyond the default.
 */
package com.torvotro.bookshelf.events;

public class EvtOpenAnnotationsFragment {
	
}
