/*
 * Contains nothing; only its type is meaningful.
 */
package com.torvotro.bookshelf.events;

public class EvtRefreshAnnPageData {
	
}
