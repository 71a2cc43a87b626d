/*
 * Gives the browse library's DisplayChannel the app's styling. The title and see-all colors, the
 * margins and the see-all label are resolved from resources once, in the constructor, and the
 * overridden getters simply return them. The separator margin reuses the title start and end
 * margin. Whether a see-all button appears comes straight from the constructor flag. The context
 * is used only while the object is being built.
 */
package com.torvotro.bookshelf.v4.studytools.discover

import android.content.Context
import androidx.core.content.ContextCompat
import com.torvotro.browse.data.IBrowseChannelItem
import com.torvotro.browse.multichannel.DisplayChannel
import com.belvinix.bookshelf.R

class DisplayChannelImpl(
    context: Context,
    channel: IBrowseChannelItem,
    hasSeparator: Boolean,
    backgroundResId: Int,
    private val hasSeeAllButton: Boolean
) : DisplayChannel(channel, channel.channelType, hasSeparator, backgroundResId) {

    private var separatorColor: Int = ContextCompat.getColor(context, R.color.list_view_separator)
    private var titleTextColor: Int
    /**
     * Serves as both the title start/end margin and the separator margin, so one dimension
     * controls both.
     */
    private var startEndMargin: Int
    private var titleBottomMargin: Int
    private var seeAllTextColor: Int
    private var seeAllText: String

    init {
        titleTextColor = ContextCompat.getColor(context, R.color.v4_primary_text_color)
        startEndMargin = context.resources.getDimensionPixelSize(R.dimen.browse_separator_margin)
        titleBottomMargin = context.resources.getDimensionPixelSize(R.dimen.discover_title_margin)
        seeAllTextColor = ContextCompat.getColor(context, R.color.db_green)
        seeAllText = context.getString(R.string.see_all)
    }

    override fun getTitleTextColorInt(): Int {
        return titleTextColor
    }

    override fun getTitleBottomMarginInPx(): Int {
        return titleBottomMargin
    }

    override fun getTitleStartEndMarginInPx(): Int {
        return startEndMargin
    }

    override fun hasSeeAllButton(): Boolean {
        return hasSeeAllButton
    }

    override fun getSeeAllTextColorInt(): Int {
        return seeAllTextColor
    }

    override fun getSeeAllTextString(): String {
        return seeAllText
    }

    override fun getSeparatorColorInt(): Int {
        return separatorColor
    }

    override fun getSeparatorMarginInPx(): Int {
        return startEndMargin
    }

}
