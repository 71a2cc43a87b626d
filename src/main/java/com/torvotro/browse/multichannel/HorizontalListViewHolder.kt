/*
 * Binds one channel as a row with a title bar, a "see all" button, a separator and a horizontally
 * scrolling list of its items, all styled from the DisplayChannel values. Each bind call sets up
 * the header views, then the container's top margin, then a new horizontal layout manager and
 * BrowseChannelAdapter. Scrolling is kept across rebinds in two steps: the scrollPosition getter
 * reports the first fully visible item, and a later bind call given that index scrolls back to it
 * once the list has been laid out.
 */
package com.torvotro.browse.multichannel

import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvotro.browse.ISeeAllClickCallback
import com.torvotro.browse.ImageLoader
import com.torvotro.browse.channel.BrowseChannelAdapter
import com.torvotro.dbcoreandroid.R

class HorizontalListViewHolder(
    view: View,
    private val seeAllClickCallback: ISeeAllClickCallback,
    private val imageLoader: ImageLoader
) : ChannelViewHolder(view) {

    private var displayChannel: DisplayChannel? = null
    private var itemWidth = 0
    private val channelName: TextView = view.findViewById(R.id.channel_name)
    private val seeAllButton: TextView = view.findViewById(R.id.channel_see_all_button)
    private val separator: View = view.findViewById(R.id.discovery_separator)
    private val channelTitleBar: View = view.findViewById(R.id.channel_title_bar)
    private val channelContentLayout: View = view.findViewById(R.id.channel_container_layout)
    private val recyclerView: RecyclerView = view.findViewById(R.id.channel_recycler_view)
    private var spacing = 0

    override fun bind(displayChannel: DisplayChannel, position: Int, scrollPosition: Int) {
        val resources = itemView.context.resources

        // The listener captures this call's channelId, so each rebind replaces the one from the
        // previous channel.
        seeAllButton.setOnClickListener { seeAllClickCallback.onClick(displayChannel.channel.channelId) }
        seeAllButton.setTextColor(displayChannel.getSeeAllTextColorInt())
        seeAllButton.text = displayChannel.getSeeAllTextString()
        if (displayChannel.hasSeeAllButton()) {
            seeAllButton.visibility = View.VISIBLE
        } else {
            seeAllButton.visibility = View.GONE
        }

        // The separator margins and color are applied even when the separator is hidden, so a
        // reused view is fully restyled either way.
        val separatorMargin = displayChannel.getSeparatorMarginInPx()
        if (displayChannel.hasSeparator) {
            separator.visibility = View.VISIBLE
        } else {
            separator.visibility = View.GONE
        }
        (separator.layoutParams as LinearLayout.LayoutParams).setMargins(
            separatorMargin,
            0,
            separatorMargin,
            0
        )
        separator.setBackgroundColor(displayChannel.getSeparatorColorInt())

        this.displayChannel = displayChannel

        /* set channel title */
        val channelTitle = displayChannel.channel.title
        channelName.text = channelTitle
        channelName.setTextColor(displayChannel.getTitleTextColorInt())
        val topMargin: Int
        // The title bar shows only when the title is non-null, non-empty, not the literal text
        // "null" in any case, and the channel allows its title. This choice also decides which top
        // margin dimension resource is used below.
        if (!(channelTitle == null || channelTitle.isEmpty() || channelTitle.equals("null", ignoreCase = true) || !displayChannel.channel.isShowChannelTitle())) {
            channelTitleBar.visibility = View.VISIBLE
            val titleMargins = displayChannel.getTitleStartEndMarginInPx()
            val titlebottomMargins = displayChannel.getTitleBottomMarginInPx()
            (channelTitleBar.layoutParams as LinearLayout.LayoutParams).setMargins(
                titleMargins, 0,
                titleMargins, titlebottomMargins
            )
            topMargin = resources.getDimensionPixelSize(displayChannel.channel.marginTopWithTitleId)
        } else {
            channelTitleBar.visibility = View.GONE
            topMargin = resources.getDimensionPixelSize(displayChannel.channel.marginTopId)
        }

        /* set channel background */
        channelContentLayout.setBackgroundResource(displayChannel.backgroundResId)


        /* update layout params */
        (channelContentLayout.layoutParams as RecyclerView.LayoutParams).setMargins(0, topMargin, 0, 0)
        // Converts dp to px and truncates, e.g. a width of 120 dp at density 2.0 gives 240 px.
        itemWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            displayChannel.channel.width.toFloat(),
            resources.displayMetrics
        ).toInt()
        spacing = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            displayChannel.channel.spacing.toFloat(),
            resources.displayMetrics
        ).toInt()

        // Only half of the converted spacing goes to the adapter, e.g. 16 dp at density 2.0
        // becomes 32 px, then 16 px.
        spacing /= 2
        // A new layout manager is created on every bind, which drops any scroll state the reused
        // RecyclerView had, so the list starts at the beginning unless a scroll position is
        // restored below.
        val layoutManager = LinearLayoutManager(itemView.context)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView.layoutManager = layoutManager


        // A null title is passed to the adapter as an empty string.
        recyclerView.adapter = BrowseChannelAdapter(
            itemView.context,
            displayChannel.channel,
            displayChannel.channel.itemsToDisplay,
            displayChannel.channel.itemsToDisplay.size,
            spacing,
            imageLoader,
            position,
            channelTitle ?: "",
            false
        )

        // Removes any fling listener left on this reused RecyclerView, so flings fall back to its
        // default scrolling.
        recyclerView.onFlingListener = null

        if (scrollPosition != RecyclerView.NO_POSITION) {
            // Posted so the scroll runs after the new adapter and layout manager are attached. An
            // offset of 0 lines the item's start up with the list's start.
            recyclerView.post {
                layoutManager.scrollToPositionWithOffset(scrollPosition, 0)
            }
        }
    }

    override val scrollPosition: Int get() {
        val layoutManager = recyclerView.layoutManager
        return if (layoutManager is LinearLayoutManager) {
            // This is NO_POSITION when no item is fully visible, and bind then skips the restore.
            layoutManager.findFirstCompletelyVisibleItemPosition()
        } else {
            0
        }
    }
}
