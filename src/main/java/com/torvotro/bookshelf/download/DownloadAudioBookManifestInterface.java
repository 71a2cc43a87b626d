/*
 * Listener for manifest download outcomes; each callback receives the book and the caller's
 * userData.
 */
package com.torvotro.bookshelf.download;

import com.torvotro.bookshelf.datamodel.DBAudioBook;

public interface DownloadAudioBookManifestInterface {
	void onAudioBookManifestDownloadSuccess( DBAudioBook book, Object userData );
	void onAudioBookManifestDownloadFail( DBAudioBook book, Object userData );
}
