/*
 * Listener for ebook downloads: success with the book, or failure with the causing exception.
 */
package com.torvotro.bookshelf.download;

import com.torvotro.bookshelf.datamodel.DBBook;

public interface DownloadEBookInterface {
	void onEBookDownloadSuccess( DBBook book, Object userData );
	void onEBookDownloadFailure( Exception ex, DBBook book, Object userData );
}
