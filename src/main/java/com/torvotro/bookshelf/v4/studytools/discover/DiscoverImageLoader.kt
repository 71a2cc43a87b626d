/*
 * Adapts the browse library's ImageLoader to MediaCoverProvider's discovery cover loading, passing
 * the target, URL, shape and optional no-cover text view straight through.
 */
package com.torvotro.bookshelf.v4.studytools.discover

import android.widget.ImageView
import android.widget.TextView
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider
import com.torvotro.browse.ImageLoader
import com.torvotro.browse.data.ImageShape

class DiscoverImageLoader : ImageLoader {

    override fun loadImage(
        target: ImageView,
        url: String,
        shape: ImageShape,
        noCoverTextView: TextView?
    ) {

        MediaCoverProvider.loadCoverIntoImageViewForDiscovery(
            target, null, url, noCoverTextView, shape
        )
    }
}
