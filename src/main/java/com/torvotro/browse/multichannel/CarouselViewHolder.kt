/*
 * Binds one channel as an endless horizontal carousel. The channel's items are repeated until they
 * overfill the screen width, and the inner adapter is told to show twice that count plus one
 * positions. The list opens near the middle, with one item centred by a computed offset. A scroll
 * listener jumps back to a fixed position near either end, so scrolling appears to loop. size and
 * offset are set in bind and read by that listener, and scrollPosition lets the outer adapter
 * restore the place on the next bind.
 */
package com.torvotro.browse.multichannel

import android.app.Activity
import android.content.Context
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
import com.torvotro.utils.Utils

internal class CarouselViewHolder(
    view: View,
    private val seeAllClickCallback: ISeeAllClickCallback,
    private val imageLoader: ImageLoader,
) : ChannelViewHolder(view) {
    private val recyclerView: RecyclerView
    private val channelName: TextView
    private val separator: View
    private val channelTitleBar: View
    private val channelContentLayout: View
    private val seeAllButton: TextView
    private var displayChannel: DisplayChannel? = null
    private val linearLayoutManager: LinearLayoutManager
    /**
     * Item width in pixels, converted from the channel's dp width in bind.
     */
    private var itemWidth: Int = 0
    /**
     * Count of items after repetition. It stays 0 for an empty channel, which skips the modulo
     * jump below.
     */
    private var size: Int = 0
    /**
     * Left offset in pixels that centres an item; bind sets it and the scroll listener reuses it.
     */
    private var offset: Int = 0
    private val onScrollListener: RecyclerView.OnScrollListener

    init {
        recyclerView = view.findViewById(R.id.channel_recycler_view)
        channelName = view.findViewById(R.id.channel_name)
        separator = view.findViewById(R.id.discovery_separator)
        channelTitleBar = view.findViewById(R.id.channel_title_bar)
        channelContentLayout = view.findViewById(R.id.channel_container_layout)
        seeAllButton = view.findViewById(R.id.channel_see_all_button)
        linearLayoutManager = LinearLayoutManager(itemView.context)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        // Keeps the carousel endless by jumping back when either end of the duplicated list is reached
        onScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A first visible position that is a later copy of position 1 snaps back to 1 at
                // the same offset. For example, with size 6, a first visible position of 7 or 13
                // gives 7 % 6 = 1. The check against 1 keeps the jump from firing again once it
                // lands there.
                val currentPosition = linearLayoutManager.findFirstVisibleItemPosition()
                if (currentPosition != 1 && size > 0) {
                    val position = currentPosition % size
                    if (position == 1) {
                        linearLayoutManager.scrollToPositionWithOffset(1, offset)
                    }
                }
                // Once position 0 is fully in view, the list jumps ahead by one whole copy, to
                // position size.
                if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    linearLayoutManager.scrollToPositionWithOffset(size, offset)
                }
            }
        }
    }

    override fun bind(displayChannel: DisplayChannel, position: Int, scrollPosition: Int) {
        val resources = itemView.context.resources

        this.seeAllButton.setOnClickListener {
            this.seeAllClickCallback.onClick(displayChannel.channel.channelId)
        }
        this.seeAllButton.setTextColor(displayChannel.getSeeAllTextColorInt())
        this.seeAllButton.text = displayChannel.getSeeAllTextString()
        this.seeAllButton.visibility = if (displayChannel.hasSeeAllButton()) View.VISIBLE else View.GONE

        val separatorMargin = displayChannel.getSeparatorMarginInPx()
        this.separator.visibility = if (displayChannel.hasSeparator) View.VISIBLE else View.GONE
        (this.separator.layoutParams as LinearLayout.LayoutParams).setMargins(
            separatorMargin,
            0,
            separatorMargin,
            0
        )
        this.separator.setBackgroundColor(displayChannel.getSeparatorColorInt())

        this.displayChannel = displayChannel

        val title = displayChannel.channel.title
        this.channelName.text = title
        this.channelName.setTextColor(displayChannel.getTitleTextColorInt())

        val contentLayoutTopMargin: Int
        val channelTitleVisibility: Int

        // The title shows only if it is non-null, non-empty, not the text "null" in any case, and
        // the channel allows it. The content's top margin then comes from the with-title dimension
        // instead.
        if (title != null &&
            title.isNotEmpty() &&
            !title.equals("null", ignoreCase = true) &&
            displayChannel.channel.isShowChannelTitle()
        ) {
            channelTitleVisibility = View.VISIBLE
            val channelTitleStartEndMargin = displayChannel.getTitleStartEndMarginInPx()
            val channelTitleBottomMargin = displayChannel.getTitleBottomMarginInPx()
            (this.channelTitleBar.layoutParams as LinearLayout.LayoutParams)
                .setMargins(
                    channelTitleStartEndMargin,
                    0,
                    channelTitleStartEndMargin,
                    channelTitleBottomMargin
                )
            contentLayoutTopMargin =
                resources.getDimensionPixelSize(displayChannel.channel.marginTopWithTitleId)
        } else {
            channelTitleVisibility = View.GONE
            contentLayoutTopMargin =
                resources.getDimensionPixelSize(displayChannel.channel.marginTopId)
        }

        this.channelTitleBar.visibility = channelTitleVisibility
        this.channelContentLayout.setBackgroundResource(displayChannel.backgroundResId)
        (this.channelContentLayout.layoutParams as RecyclerView.LayoutParams).setMargins(
            0,
            contentLayoutTopMargin,
            0,
            0
        )

        // Converts dp to pixels: a width of 120 dp at density 2.0 gives 240 px.
        this.itemWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            displayChannel.channel.width.toFloat(),
            resources.displayMetrics
        ).toInt()

        // Half the spacing in pixels: 16 dp at density 2.0 is 32 px, halved to 16.
        val spacing = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            displayChannel.channel.spacing.toFloat(),
            resources.displayMetrics
        ).toInt() / 2

        this.recyclerView.layoutManager = this.linearLayoutManager

        // A copy, so repeating items below leaves the channel's own list unchanged.
        val itemsToDisplay = java.util.ArrayList(displayChannel.channel.itemsToDisplay)

        // Guarded because appending an empty list would never raise the size, and the loop would
        // not end.
        if (displayChannel.channel.itemsToDisplay.isNotEmpty()) {
            val minDisplayedItems =
                calculateMinDisplayedItems(itemView.context, this.itemWidth)

            // Whole copies are appended until the size reaches the minimum: 3 items with a minimum
            // of 5 end at 6.
            while (itemsToDisplay.size < minDisplayedItems) {
                itemsToDisplay.addAll(displayChannel.channel.itemsToDisplay)
            }
        }

        this.size = itemsToDisplay.size
        // Twice the repeated count plus one: a size of 6 gives 13 positions.
        val totalSize = if (size > 0) {
            size * 2 + 1
        } else {
            size
        }
        this.recyclerView.adapter = BrowseChannelAdapter(
            itemView.context, displayChannel.channel, itemsToDisplay, totalSize, spacing,
            imageLoader, position, title ?: "", true
        )

        // middleItem always equals size here, because (2 × size + 1) / 2 rounds down to size. size
        // is a whole multiple of the original count, so the default start also works out to size.
        // For example, 3 items repeated to 6 give a total of 13, a middle of 6, and a start of 6 −
        // 0 = 6.
        val middleItem = totalSize / 2
        val startPosition: Int
        if (displayChannel.channel.itemsToDisplay.isNotEmpty()) {
            startPosition = if (scrollPosition == -1) {
                middleItem - middleItem % displayChannel.channel
                    .itemsToDisplay.size
            } else {
                scrollPosition
            }
        } else {
            startPosition = middleItem
        }

        // The snap helper is attached only while the RecyclerView has no fling listener, so
        // rebinding the same holder attaches it just once.
        if (this.recyclerView.onFlingListener == null) {
            val scrollOneByOneSnapHelper = ScrollOneByOneSnapHelper()
            scrollOneByOneSnapHelper.attachToRecyclerView(this.recyclerView)
        }

        val rm = itemView.context.resources.displayMetrics
        // Centres one item on the screen: a 1080 px screen and a 240 px item give 420 px, and
        // subtracting half-spacing 16 leaves 404.
        this.offset = (rm.widthPixels - itemWidth) / 2 - spacing
        this.linearLayoutManager.scrollToPositionWithOffset(startPosition, offset)
        // The same scroll is queued again with post, so it runs after the new adapter has been
        // applied.
        this.recyclerView.post {
            linearLayoutManager.scrollToPositionWithOffset(
                startPosition,
                offset
            )
        }
        // Removes this holder's scroll listener from this RecyclerView, so rebinding never stacks a
        // second copy.
        this.recyclerView.removeOnScrollListener(onScrollListener)
        this.recyclerView.addOnScrollListener(onScrollListener)
    }

    /**
     * First fully visible position, or -1 when no item is fully visible. The outer adapter later
     * hands -1 back, and bind reads it as no saved position. It falls back to 0 if the layout
     * manager is not linear.
     */
    override val scrollPosition: Int
        get() {
            val layoutManager = this.recyclerView.layoutManager
            var scrollPosition = 0
            if (layoutManager is LinearLayoutManager) {
                scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
            }
            return scrollPosition
        }

    private fun calculateMinDisplayedItems(context: Context, itemWidth: Int): Int {
        // Screen width divided by item width, plus two: 1080 px over 240 px is 4, so 6. The
        // context must be an Activity for the cast to succeed.
        return Utils.getDisplayMetrics(context as Activity).widthPixels / itemWidth + 2
    }
}
