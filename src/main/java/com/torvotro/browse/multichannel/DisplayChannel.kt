/*
 * Pairs a channel item with its row type, separator flag and background drawable, and leaves
 * colours, see-all text and pixel margins to subclasses. The type's ordinal becomes the
 * RecyclerView view type, and the holders read the rest while binding.
 */
package com.torvotro.browse.multichannel

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

import com.torvotro.browse.data.ChannelType
import com.torvotro.browse.data.IBrowseChannelItem

abstract class DisplayChannel(
    val channel: IBrowseChannelItem,
    val type: ChannelType,
    val hasSeparator: Boolean,
    @param:DrawableRes @field:DrawableRes val backgroundResId: Int,
) {
    @ColorInt
    abstract fun getSeparatorColorInt(): Int

    abstract fun hasSeeAllButton(): Boolean

    abstract fun getSeeAllTextString(): String

    @ColorInt
    abstract fun getSeeAllTextColorInt(): Int

    abstract fun getSeparatorMarginInPx(): Int

    abstract fun getTitleStartEndMarginInPx(): Int

    abstract fun getTitleBottomMarginInPx(): Int

    @ColorInt
    abstract fun getTitleTextColorInt(): Int
}
