package com.torvotro.bookshelf.services

import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import com.torvotro.bookshelf.audioengine.AudioBooksLibrary

fun AudioPlayService.loadChildrenForParent1(parentId: String,
                                             result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {

    // parentId must be a decimal integer; otherwise toInt throws NumberFormatException before the
    // result is filled.
    mediaId = (parentId).toInt()

    AudioBooksLibrary.buildPlayableMediaItemsFromAudiobookManifestItems(result, parentId)
}
