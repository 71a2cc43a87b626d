/*
 * Slides a cursor view in from the left or the right whenever the pager's selected page changes,
 * choosing the direction from the previous page index. The other two listener callbacks do
 * nothing.
 */
package com.torvotro.bookshelf.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.viewpager.widget.ViewPager;

public class BookshelfPageChangeListener implements ViewPager.OnPageChangeListener
{
	/**
	 * Last selected page index, compared against each new selection to pick the slide direction.
	 */
	private int currIndex = 0;
	private View cursor;
	/**
	 * Picks the slide direction when the page selected equals the current one.
	 */
	private boolean goingBack;

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * @param startIndex Sets the current/starting tab index.
	 */
	public BookshelfPageChangeListener(View cursor, int startIndex, boolean goingBack)
	{
		this.cursor = cursor;
		currIndex = startIndex;
		this.goingBack = goingBack;
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
	public void onPageScrolled(int i, float v, int i1)
	{
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
	public void onPageSelected(int index)
	{
		// The cursor's own width is the slide distance, so it enters from exactly one cursor width
		// away.
		int screenW = cursor.getWidth();
		Animation anim = null;

		// A positive start offset slides the cursor in from the right; for example, with width 300
		// it moves from x=300 to 0.
		if (index > currIndex) {
			// going to the right

			anim = new TranslateAnimation(screenW, 0, 0, 0);
		} else if (index == currIndex) {
			// the same page

			if (goingBack) {
				// going to the left
				anim = new TranslateAnimation(-screenW, 0, 0, 0);
			} else {
				// side fade to left
				anim = new TranslateAnimation(screenW, 0, 0, 0);
			}

		} else if (index <= currIndex) {
			// going to the left

			anim = new TranslateAnimation(-screenW, 0, 0, 0);
		}

		// Stored before animating so that the next selection is compared against this page.
		currIndex = index;

		// fillAfter keeps the cursor at its end position once the 450 ms animation stops.
		anim.setFillAfter(true);
		anim.setDuration(450);
		cursor.startAnimation(anim);
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
	public void onPageScrollStateChanged(int i)
	{
	}
}
