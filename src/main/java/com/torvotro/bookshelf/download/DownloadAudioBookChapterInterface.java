/*
 * The pair of callbacks through which each chapter-file download reports its result, handing back
 * the caller's userData unchanged.
 */
package com.torvotro.bookshelf.download;

import com.torvotro.bookshelf.datamodel.DBAudioFiles;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;

public interface DownloadAudioBookChapterInterface {
    /**
     * Called from the runnable's catch with the thrown exception, before the runnable leaves the
     * operations list.
     */
    public abstract void onAudioFileDownloadFailure(Exception e, DBAudioManifestItem manifestItem, DBAudioFiles documentFile, Object userData);
    /**
     * Called after the file is written and its local name saved.
     */
    public abstract void onAudioFileDownloadSuccess(DBAudioManifestItem manifestItem, DBAudioFiles ebookFile, Object userData);

}
