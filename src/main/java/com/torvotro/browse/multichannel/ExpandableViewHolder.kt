/*
 * Fills the row's container with three numbered text rows, each of which shows its index in a
 * toast when tapped. It then wires the expand button to the channel's expand state. Tapping the
 * button flips the state between EXPANDED and COLLAPSED on the channel item itself and asks the
 * adapter to rebind the row. That rebind shows or hides the container to match the new state.
 * Channels whose state is NOT_SUPPORTED always show the container, and their button gets no
 * listener.
 */
package com.torvotro.browse.multichannel

import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.torvotro.browse.ImageLoader
import com.torvotro.browse.data.ExpandState
import com.torvotro.dbcoreandroid.R

@Suppress("MagicNumber")
internal class ExpandableViewHolder(
    view: View,
    private val callback: Callback,
    imageLoader: ImageLoader,
) : ChannelViewHolder(view) {
    private val expandButton: Button
    private val expandableContainer: LinearLayout

    interface Callback {
        fun onChange(position: Int)
    }

    init {
        expandButton = view.findViewById(R.id.expand_button)
        expandableContainer = view.findViewById(R.id.expandable_content)
    }

    override fun bind(displayChannel: DisplayChannel, position: Int, scrollPosition: Int) {
        // Cleared first because holders are recycled; without this, rows from an earlier bind
        // would pile up.
        expandableContainer.removeAllViews()
        var i = 0
        // Runs for i = 0, 1 and 2, adding one row per pass.
        while (true) {
            val next = i + 1
            val textView = TextView(expandableContainer.context)
            textView.layoutParams = (LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            textView.setTextColor(displayChannel.getSeeAllTextColorInt())
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            textView.text = "ITEM  $i"
            // The tag holds the index, which the click toast formats as text.
            textView.tag = i
            textView.setOnClickListener {
                Toast.makeText(
                    expandableContainer.context,
                    String.format("%s", textView.tag),
                    Toast.LENGTH_SHORT
                ).show()
            }

            expandableContainer.addView(textView)

            // Runs after the third row and then returns. For NOT_SUPPORTED the button gets no
            // listener and the container is shown.
            if (next > 2) {
                if (displayChannel.channel.expandedState !== ExpandState.NOT_SUPPORTED) {
                    expandButton.setOnClickListener {
                        // The state is read when the button is clicked, not when the row was
                        // bound, so each tap flips whatever state the channel holds at that
                        // moment.
                        if (displayChannel.channel.expandedState === ExpandState.EXPANDED) {
                            displayChannel.channel
                                .expandedState = ExpandState.COLLAPSED
                        } else {
                            displayChannel.channel
                                .expandedState = ExpandState.EXPANDED
                        }

                        // Uses the position captured at bind, so the adapter rebinds this row.
                        callback.onChange(position)
                    }

                    if (displayChannel.channel.expandedState === ExpandState.EXPANDED) {
                        expandableContainer.visibility = View.VISIBLE
                    } else {
                        expandableContainer.visibility = View.GONE
                    }
                } else {
                    expandButton.setOnClickListener(null)
                    expandableContainer.visibility = View.VISIBLE
                }

                return
            }
            i = next
        }
    }

    /**
     * Always 0: this row has no horizontal list, and bind ignores the scroll position it is given.
     */
    override val scrollPosition: Int
        get() = 0
}
