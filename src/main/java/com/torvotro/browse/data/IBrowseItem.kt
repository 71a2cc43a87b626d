/*
 * Describes one browse entry through its title, cover URL, type, watch progress with its maximum,
 * display flags and optional click listener. IBrowseChannelItem extends it, so channels are
 * entries too.
 */
package com.torvotro.browse.data

import android.widget.ImageView

interface IBrowseItem {
    val title: String?

    val discoverCoverUrl: String?

    val type: BrowseItemType

    val watchProgress: Int

    val maxWatchDuration: Int

    fun showWatchProgress(): Boolean

    val scaleType: ImageView.ScaleType

    fun isFavorite(): Boolean

    fun hasOutlineProvider(): Boolean

    fun isArchivedItem(): Boolean

    fun isPlusItem(): Boolean

    fun isSampleItem(): Boolean

    fun hasAudioBookMarker(): Boolean

    fun hasButtonBelowImage(): Boolean

    val itemClickListener: IBrowseChannelItemClickListener?
}
