/*
 * Base for every channel row holder: the adapter binds each one with a saved scroll position and
 * reads scrollPosition back on detach.
 */
package com.torvotro.browse.multichannel

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract val scrollPosition: Int

    abstract fun bind(displayChannel: DisplayChannel, position: Int, scrollPosition: Int)
}
