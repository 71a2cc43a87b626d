/*
 * Holds the views of one channel cell and sizes them when the holder is created. The view ids and
 * scale factors come from the channel configuration, so one holder class serves any item layout.
 * Width, height, spacing and bottom margin are applied directly as layout pixels. Construction
 * first sets the cell's own width and margins, then sizes the cover area, then sizes each optional
 * marker that the configuration names.
 */
package com.torvotro.browse.channel

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvotro.browse.data.ChannelType
import com.torvotro.browse.data.IBrowseChannelItem

class ChannelPlaceHolder(
    itemView: View,
    browseChannelItem: IBrowseChannelItem,
    width: Int,
    height: Int,
    spacing: Int,
    marginBottom: Int
) : RecyclerView.ViewHolder(itemView) {
    val cover: ImageView = itemView.findViewById(browseChannelItem.coverId)
    val firstLineText: TextView = itemView.findViewById(browseChannelItem.firstLineId)
    val secondLineText: TextView = itemView.findViewById(browseChannelItem.secondLineId)
    /**
     * This is nullable because findViewById returns null when the layout has no view with that id.
     */
    val watchProgress: ProgressBar? = itemView.findViewById(browseChannelItem.watchProgressId)
    var favorite: View? = null
    var noCoverTitle: TextView? = null
    var audioView: View? = null
    var plusView: View? = null
    var sampleView: View? = null
    var downloadView: View? = null
    var buttonBelowImage: View? = null

    init {
        val lp = FrameLayout.LayoutParams(
            width,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Spacing goes on both sides, so neighbouring cells end up 2 × spacing apart, and there is
        // no top margin.
        lp.setMargins(spacing, 0, spacing, marginBottom)

        itemView.layoutParams = lp

        val coverHolderView =
            itemView.findViewById<View>(browseChannelItem.coverHolderViewId)
        if (coverHolderView != null) {
            coverHolderView.layoutParams.width = width

            // Non-carousel channels whose size is not square get a 1.6 ratio cover holder unless
            // forceImageHeight is set, so a width of 200 gives a height of 320. Otherwise the
            // given height is used.
            if (browseChannelItem.channelType != ChannelType.CAROUSEL && height != width &&
                !browseChannelItem.forceImageHeight) {
                coverHolderView.layoutParams.height = (width * 1.6).toInt()
            } else {
                coverHolderView.layoutParams.height = height
            }
        } else {
            // Without a cover holder, the cover image itself takes the exact width and height.
            cover.layoutParams.width = width
            cover.layoutParams.height = height
        }

        favorite = itemView.findViewById(browseChannelItem.favoriteId)
        if (favorite != null) {
            // The favorite marker is a square sized from the shorter side, so width 200, height
            // 320 and factor 4 give 50 × 50.
            favorite!!.layoutParams.width =
                (width.coerceAtMost(height) / browseChannelItem.favoriteScaleFactor).toInt()
            favorite!!.layoutParams.height =
                (width.coerceAtMost(height) / browseChannelItem.favoriteScaleFactor).toInt()
        }


        // An id of 0 or below means the channel has no such view, and the field stays null. A
        // positive id must name a view in the layout, because the !! calls below require one.
        if (browseChannelItem.noCoverTitleId > 0) {
            noCoverTitle = itemView.findViewById(browseChannelItem.noCoverTitleId)
            // This is 70% of the cell width, for example 140 for a 200 px cell.
            noCoverTitle?.setWidth((width * 0.7).toInt())
        }

        if (browseChannelItem.audioBookMarkerId > 0) {
            audioView = itemView.findViewById(browseChannelItem.audioBookMarkerId)
            // The audio marker is a square of width / 2.5, for example 80 when the width is 200.
            audioView!!.layoutParams.height = (width / 2.5).toInt()
            audioView!!.layoutParams.width = (width / 2.5).toInt()
        }

        if (browseChannelItem.plusMarkerId > 0) {
            plusView = itemView.findViewById(browseChannelItem.plusMarkerId)
            plusView!!.layoutParams.width =
                (width.coerceAtMost(height) / browseChannelItem.plusScaleFactor).toInt()
            plusView!!.layoutParams.height =
                (width.coerceAtMost(height) / browseChannelItem.plusScaleFactor).toInt()
        }

        if (browseChannelItem.sampleMarkerId > 0) {
            sampleView = itemView.findViewById(browseChannelItem.sampleMarkerId)
            sampleView!!.layoutParams.width = width
            // The sample marker spans the full width at one sixth of that as its height, using
            // integer division: a width of 200 gives 100 / 3 = 33.
            sampleView!!.layoutParams.height = (width / 2) / 3
        }

        if (browseChannelItem.downloadMarkerId > 0) {
            downloadView = itemView.findViewById(browseChannelItem.downloadMarkerId)
            downloadView!!.layoutParams.width = width / 2
            downloadView!!.layoutParams.height = width / 2
        }

        if (browseChannelItem.buttonBelowImageId > 0) {
            // This view is only looked up, never resized.
            buttonBelowImage = itemView.findViewById(browseChannelItem.buttonBelowImageId)
        }
    }
}
