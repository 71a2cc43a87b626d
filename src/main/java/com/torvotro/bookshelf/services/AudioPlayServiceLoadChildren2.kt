package com.torvotro.bookshelf.services

import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import com.torvotro.bookshelf.audioengine.AudioBooksLibrary

fun AudioPlayService.loadChildrenForParent2(parentId: String,
                                             result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {

    // parentId must parse as an integer; a non-numeric id throws NumberFormatException here,
    // before any items are built.
    mediaId = (parentId).toInt()

    AudioBooksLibrary.buildPlayableMediaItemsFromAudiobookManifestItems(result, parentId)
}
