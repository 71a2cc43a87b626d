/*
 * Helpers for placing selection popups over an ebook page: one picks a horizontal offset, the
 * other turns a view's window position into shifted coordinates.
 */
package com.torvotro.bookshelf.utils;

import android.app.Activity;
import android.view.View;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

public class EBookFragmentUtils
{
	public static int calculateSelectionXOffsetNew(Activity activity, int selectionXPos, DBBook ebook, int docWidth)
	{
		// Starts from the dimension resource's pixel value.
		int xOffset = (int)activity.getResources().getDimension(R.dimen.bookmarks_popup_x_offset);
		final boolean isScrollBook = ebook.isScrollBook();
		// In a two-column paged book, a selection in the right half moves to the right column. For
		// example, with docWidth 1000, selectionXPos 700 and a 20 px dimension, the result is 500
		// + 20 = 520.
		if (!isScrollBook && (BookshelfApp.DOCUMENT_COLUMNS == 2)) {
			if (selectionXPos > (docWidth / 2)) {
				xOffset = docWidth / 2;
				xOffset += (int)activity.getResources().getDimension(R.dimen.bookmarks_popup_x_offset);
			}
		}
		return xOffset;
	}

	public static int[] calculateViewCoordinatesInWindow(int xOffset, int yOffset, View view)
	{
		// Returns a new array of x and y in window coordinates with the offsets added.
		int windowCoords[] = new int[2];
		view.getLocationInWindow(windowCoords);
		windowCoords[0] = windowCoords[0] + xOffset;
		windowCoords[1] = windowCoords[1] + yOffset;

		return windowCoords;
	}
}
