/*
 * Callback for browse item clicks, long clicks and below-image button clicks, where the long-click
 * handler returns a Boolean.
 */
package com.torvotro.browse.data

import android.view.View

interface IBrowseChannelItemClickListener {
    fun onItemClickListener(
        view: View,
        item: IBrowseItem,
        itemIndex: Int,
        channelName: String,
        channelIndex: Int
    )

    fun onItemLongClickListener(view: View, item: IBrowseItem): Boolean

    fun onItemBelowImageButtonClickListener(view: View, item: IBrowseItem)
}
