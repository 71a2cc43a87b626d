/*
 * Each view holder is built with the channel's dp cell size converted to pixels and an optional
 * bottom-margin dimension. Binding fills the cover, the two text lines and any marker views the
 * layout has from the item and the channel. It also attaches click listeners that report to the
 * item's own listener. In a carousel, positions wrap around the item list.
 */
package com.torvotro.browse.channel

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.torvotro.browse.ImageLoader
import com.torvotro.browse.data.IBrowseChannelItem
import com.torvotro.browse.data.IBrowseItem

/**
 * Shows the items of one channel, each in the channel's grid item layout. The channel gives the
 * cell size (dp), the text settings and the marker views; each item gives its cover, title and
 * markers. A carousel is given more positions (totalSize) than items: position p shows item
 * p modulo the item count.
 */
class BrowseChannelAdapter(
    private val context: Context,
    private val channelItem: IBrowseChannelItem,
    private val items: List<IBrowseItem>,
    private val totalSize: Int,
    private val spacing: Int,
    private val imageLoader: ImageLoader,
    private val channelPosition: Int,
    private val channelTitle: String,
    private val isCarousel: Boolean,
) : RecyclerView.Adapter<ChannelPlaceHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelPlaceHolder {
        // Inflating with the parent but without attaching gives the view the parent's layout
        // params, and RecyclerView adds it itself.
        val view = LayoutInflater.from(context).inflate(channelItem.gridItemLayoutId, parent, false)
        val metrics = context.resources.displayMetrics
        // For example, a width of 120dp at density 2.0 becomes 240 pixels, and toInt truncates any
        // fraction.
        val width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, channelItem.width.toFloat(), metrics
        ).toInt()
        val height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, channelItem.height.toFloat(), metrics
        ).toInt()
        // A resource id of 0 is read as "no margin"; 0 is never a valid resource id, and looking
        // it up would throw.
        val marginBottom = if (channelItem.marginBottomId != 0) {
            context.resources.getDimensionPixelSize(channelItem.marginBottomId)
        } else {
            0
        }
        return ChannelPlaceHolder(view, channelItem, width, height, spacing, marginBottom)
    }

    override fun onBindViewHolder(holder: ChannelPlaceHolder, position: Int) {
        // For example, with 5 items position 12 shows item 2. Without a carousel the position
        // indexes items directly, so totalSize must not exceed the item count.
        val itemIndex = if (isCarousel) position % items.size else position
        val item = items[itemIndex]

        // The scale type is set only when the item gives one; otherwise the cover keeps the scale
        // type the holder already has.
        item.scaleType?.let { holder.cover.scaleType = it }
        holder.noCoverTitle?.text = item.title
        holder.noCoverTitle?.visibility = View.VISIBLE
        // An item without a cover URL passes an empty string. The no-cover title is filled and
        // shown first and handed to the loader together with the cover view.
        imageLoader.loadImage(holder.cover, item.discoverCoverUrl ?: "", channelItem.shape, holder.noCoverTitle)

        holder.firstLineText.text = item.title
        holder.firstLineText.setTextColor(channelItem.firstLineTextColor)
        holder.firstLineText.maxLines = channelItem.firstLineTextLineCount
        holder.firstLineText.gravity = channelItem.textAlignmentGravity
        // Visibility comes from the channel, so every cell of a channel shows or hides this line
        // alike.
        holder.firstLineText.visibility = if (channelItem.isShowFirstLineText()) View.VISIBLE else View.GONE

        // The second line is the channel's text, identical for every item.
        holder.secondLineText.text = channelItem.secondLineText
        holder.secondLineText.setTextColor(channelItem.secondLineTextColor)
        holder.secondLineText.maxLines = channelItem.secondLineTextLineCount
        holder.secondLineText.gravity = channelItem.textAlignmentGravity
        holder.secondLineText.visibility = if (channelItem.isShowSecondLineText()) View.VISIBLE else View.GONE

        // Marker views exist only in some grid layouts, so each nullable view is skipped when the
        // layout lacks it.
        holder.watchProgress?.let {
            it.max = item.maxWatchDuration
            it.progress = item.watchProgress
            it.visibility = if (item.showWatchProgress()) View.VISIBLE else View.GONE
        }
        holder.favorite?.visibility = if (item.isFavorite()) View.VISIBLE else View.GONE
        holder.audioView?.visibility = if (item.hasAudioBookMarker()) View.VISIBLE else View.GONE
        holder.plusView?.visibility = if (item.isPlusItem()) View.VISIBLE else View.GONE
        holder.sampleView?.visibility = if (item.isSampleItem()) View.VISIBLE else View.GONE
        holder.downloadView?.visibility = if (item.isArchivedItem()) View.VISIBLE else View.GONE
        holder.buttonBelowImage?.let {
            it.visibility = if (item.hasButtonBelowImage()) View.VISIBLE else View.GONE
            // The listener is replaced on every bind, so a recycled view reports the item it now
            // shows.
            it.setOnClickListener { view -> item.itemClickListener?.onItemBelowImageButtonClickListener(view, item) }
        }

        holder.itemView.setOnClickListener {
            // itemIndex is passed rather than position, so a carousel click reports the item's
            // real index in the list.
            item.itemClickListener?.onItemClickListener(it, item, itemIndex, channelTitle, channelPosition)
        }
        holder.itemView.setOnLongClickListener {
            // Without a listener this returns false, so the long click is not consumed.
            item.itemClickListener?.onItemLongClickListener(it, item) ?: false
        }
    }

    /**
     * An empty list gives 0 whatever totalSize is, so onBindViewHolder never takes a modulo by
     * zero.
     */
    override fun getItemCount(): Int = if (items.isEmpty()) 0 else totalSize
}
