/*
 * Picks where a horizontal list settles after a fling. A fast fling forward lands on the last
 * visible item, and a fast fling back lands on the first visible item. A slower fling stays on the
 * view that LinearSnapHelper would snap to.
 */
package com.torvotro.browse.multichannel

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

class ScrollOneByOneSnapHelper: LinearSnapHelper() {

    companion object {
        private const val MIN_FLING_VELOCITY = 400
        private const val effectiveDirection = 1
    }

    override fun findTargetSnapPosition(
        layoutManager: RecyclerView.LayoutManager,
        velocityX: Int,
        velocityY: Int
    ): Int {
        // Without a scroll vector provider no target is chosen and no snap happens.
        if (layoutManager !is RecyclerView.SmoothScroller.ScrollVectorProvider) {
            return RecyclerView.NO_POSITION
        }
        val currentView = findSnapView(layoutManager) ?: return RecyclerView.NO_POSITION
        // Requires a LinearLayoutManager. Any other scroll vector provider fails this cast.
        val linearLayoutManager = layoutManager as LinearLayoutManager
        // Only horizontal velocity counts. Above 400 it moves forward, below -400 it moves back,
        // and anything in between stays put.
        val direction = when {
            velocityX > MIN_FLING_VELOCITY -> effectiveDirection
            velocityX < -MIN_FLING_VELOCITY -> -effectiveDirection
            else -> 0
        }

        val minLastVisable = linearLayoutManager.findFirstVisibleItemPosition()
        val maxLastVisable = linearLayoutManager.findLastVisibleItemPosition()
        val currentPosition = layoutManager.getPosition(currentView)
        // With items 3 to 6 visible and item 4 as the snap view: velocityX 900 gives 6, velocityX
        // -900 gives 3, and velocityX 200 gives 4.
        val effectiveItem = when (direction) {
            1 -> {
                maxLastVisable
            }
            0 -> {
                currentPosition
            }
            else -> {
                minLastVisable
            }
        }
        return if(effectiveItem != RecyclerView.NO_POSITION) effectiveItem else RecyclerView.NO_POSITION
    }
}
