/*
 * Binds a channel laid out as two pages. It styles both separators from the DisplayChannel, then
 * arranges the pages according to the current screen orientation. In portrait the pages are
 * stacked and split by the horizontal separator. In every other orientation they sit side by side
 * with the vertical separator between them. Nothing here scrolls, so the reported scroll position
 * is a constant.
 */
package com.torvotro.browse.multichannel

import android.content.res.Configuration
import android.view.View
import android.widget.LinearLayout

import com.torvotro.browse.ImageLoader
import com.torvotro.dbcoreandroid.R

class TwoPageViewHolder(
    view: View,
    private val imageLoader: ImageLoader
) : ChannelViewHolder(view) {

    private val mainParenView = view.findViewById<LinearLayout>(R.id.main_parent_view)
    private val pageOne = view.findViewById<View>(R.id.firstPageLayout)
    private val pageTwo = view.findViewById<View>(R.id.secondPageLayout)
    private val verticalSeparator = view.findViewById<View>(R.id.vertical_separator)
    private val horizontalSeparator = view.findViewById<View>(R.id.horizontal_separator)

    override fun bind(displayChannel: DisplayChannel, position: Int, scrollPosition: Int) {

        // Only the horizontal separator gets the start and end margins. The vertical one only gets
        // the color.
        val separatorMargin = displayChannel.getSeparatorMarginInPx()
        (horizontalSeparator.layoutParams as LinearLayout.LayoutParams)
            .setMargins(separatorMargin, 0, separatorMargin, 0)
        horizontalSeparator.setBackgroundColor(displayChannel.getSeparatorColorInt())
        verticalSeparator.setBackgroundColor(displayChannel.getSeparatorColorInt())

        // The orientation is read on each bind, so the arrangement follows a rotation only when
        // the row is bound again. Landscape and undefined values both take the side-by-side
        // branch.
        val newOrientation = itemView.context.resources.configuration.orientation
        when (newOrientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                mainParenView.orientation = LinearLayout.VERTICAL
                verticalSeparator.visibility = View.GONE
                horizontalSeparator.visibility = View.VISIBLE
            }
            else -> {
                mainParenView.orientation = LinearLayout.HORIZONTAL
                verticalSeparator.visibility = View.VISIBLE
                horizontalSeparator.visibility = View.GONE
            }
        }
    }

    /**
     * Always 0, so nothing is saved or restored between binds.
     */
    override val scrollPosition: Int get() = 0

}
