/*
 * Configures a RecyclerView to show browse channels in one of two ways. setMultiChannelAdapter
 * stacks a list of channels vertically under one adapter, which receives the see-all callback and
 * the image loader. setSingleChannelAdapter lays out one channel's items as a grid. getSpanCount
 * derives the grid's column count from screen width, item width and spacing, and the leftover
 * width is then spread as even gaps through an item decoration. The helper keeps no state, and
 * each call works only on the RecyclerView passed in.
 */
package com.torvotro.browse

import android.content.res.Resources
import android.util.TypedValue
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvotro.browse.channel.BrowseChannelAdapter
import com.torvotro.browse.channel.BrowseItemDecoration
import com.torvotro.browse.data.IBrowseChannelItem
import com.torvotro.browse.multichannel.BrowseChannelWithSubChannelsAdapter
import com.torvotro.browse.multichannel.DisplayChannel

class BrowseChannelHelper() {
    fun setMultiChannelAdapter(
        recyclerView: RecyclerView,
        items: List<DisplayChannel>,
        seeAllClickCallback: ISeeAllClickCallback,
        imageLoader: ImageLoader
    ) {
        val browseChannelWithSubChannelsAdapter = BrowseChannelWithSubChannelsAdapter(
            items,
            seeAllClickCallback,
            imageLoader
        )
        recyclerView.adapter = browseChannelWithSubChannelsAdapter
        recyclerView.layoutManager = LinearLayoutManager(
            recyclerView.context,
            RecyclerView.VERTICAL, false
        )
    }

    fun setSingleChannelAdapter(
        recyclerView: RecyclerView,
        channelItem: IBrowseChannelItem,
        imageLoader: ImageLoader
    ) {
        val resources = recyclerView.context.resources
        val spanCount = getSpanCount(resources, channelItem)


        recyclerView.layoutManager = GridLayoutManager(
            recyclerView.context,
            spanCount
        )
        val adapter =
            BrowseChannelAdapter(
                recyclerView.context,
                channelItem,
                channelItem.itemsToDisplay,
                channelItem.itemsToDisplay.size,
                0,
                imageLoader,
                0,
                channelItem.title ?: "",
                false,
            )
        recyclerView.adapter = adapter

        // The item width is in dp and is converted to pixels here so it can be compared with the
        // screen width.
        val channelItemWidthInPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            channelItem.width.toFloat(), resources.getDisplayMetrics()
        ).toInt()

        // Spread the remaining horizontal space evenly around the grid columns
        val spaceWidthInPx =
            (resources.displayMetrics.widthPixels - channelItemWidthInPx * spanCount).toFloat() / (spanCount + 1)

        // The decoration is added only when the RecyclerView has none, so repeated calls do not
        // stack spacing. A later call with a different span count keeps the first decoration's
        // values.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(BrowseItemDecoration(spanCount, spaceWidthInPx.toInt()))
        }
    }

    private fun getSpanCount(resources: Resources, channelItem: IBrowseChannelItem): Int {
        val channelItemWidthInPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            channelItem.width.toFloat(), resources.getDisplayMetrics()
        )

        val spaceWidthInPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            channelItem.spacing.toFloat(), resources.getDisplayMetrics()
        )

        // For example, at density 3, a width of 100 dp and spacing of 10 dp become 300 px and 30
        // px, so a 1080 px screen gives floor(1080 / 330) = 3 columns.
        val spanCount = Math.floor(
            (resources.displayMetrics.widthPixels / (channelItemWidthInPx + spaceWidthInPx)).toDouble()
        ).toInt()
        return spanCount
    }
}
