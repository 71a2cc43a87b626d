/*
 * Lets the host app plug in image loading, given a target view, URL, shape and optional TextView.
 */
package com.torvotro.browse

import android.widget.ImageView
import android.widget.TextView
import com.torvotro.browse.data.ImageShape

interface ImageLoader {
    fun loadImage(
        target: ImageView,
        url: String,
        shape: ImageShape,
        noCoverTextView: TextView?
    )
}
