/*
 * Feeds a fixed list of DisplayChannel rows into a RecyclerView and picks a holder and layout for
 * each row from the ordinal of its channel type. When a holder's view leaves the window, the
 * adapter records that holder's scroll position under its adapter position. The next bind of that
 * position hands the saved value back, so a scrolled row comes back where it was. Expandable rows
 * report through onChange, which makes RecyclerView rebind only that row.
 */
package com.torvotro.browse.multichannel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torvotro.browse.ISeeAllClickCallback
import com.torvotro.browse.ImageLoader
import com.torvotro.browse.data.ChannelType
import com.torvotro.dbcoreandroid.R

internal class BrowseChannelWithSubChannelsAdapter(
    private val items: List<DisplayChannel>,
    private val seeAllClickCallback: ISeeAllClickCallback,
    private val imageLoader: ImageLoader,
) : RecyclerView.Adapter<ChannelViewHolder>(), ExpandableViewHolder.Callback {
    private var recyclerView: RecyclerView? = null
    /**
     * Keys are adapter positions. Positions that were never detached have no key, and no entry is
     * ever removed, so saved values only line up while the item list keeps its order.
     */
    private val scrollMap: HashMap<Int, Int> = HashMap()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view: View
        // View types are the ChannelType ordinals from getItemViewType. Any type other than
        // CAROUSEL, EXPANDABLE and TWO_PAGE gets a horizontal list that uses the same layout as
        // the carousel.
        return when {
            viewType == ChannelType.CAROUSEL.ordinal -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.single_channel_component, parent, false)
                CarouselViewHolder(view, seeAllClickCallback, imageLoader)
            }

            viewType == ChannelType.EXPANDABLE.ordinal -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.expandable_channel_component, parent, false)
                ExpandableViewHolder(view, this, imageLoader)
            }
            viewType == ChannelType.TWO_PAGE.ordinal -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.two_page_channel_component, parent, false)
                TwoPageViewHolder(view, imageLoader)
            }
            else -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.single_channel_component, parent, false)
                HorizontalListViewHolder(view, seeAllClickCallback, imageLoader)
            }
        }
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        // -1 tells the holder that nothing is saved for this position, so it chooses its own
        // start.
        val scrollPosition = if (scrollMap.containsKey(position)) {
            scrollMap[position]!!
        } else {
            -1
        }
        holder.bind(items[position], position, scrollPosition)
    }

    override fun getItemViewType(position: Int): Int {
        val displayChannel = items[position]
        return displayChannel.type.ordinal
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onViewDetachedFromWindow(holder: ChannelViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // NO_POSITION means the holder no longer maps to an adapter item, so nothing is stored for
        // it.
        if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION) {
            scrollMap[holder.bindingAdapterPosition] = holder.scrollPosition
        }
    }

    /**
     * ExpandableViewHolder calls this after flipping the channel's expand state, so only that row
     * rebinds and shows or hides its content.
     */
    override fun onChange(position: Int) {
        notifyItemChanged(position)
    }
}
