/*
 * Gives the first item of a single-column RecyclerView a top inset read from a dimension resource,
 * and leaves every other item with no offsets.
 */
package com.torvotro.bookshelf.v4.studytools.library;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.R;

class LibraryListItemDecoration extends RecyclerView.ItemDecoration {

    private final int firstRowTopValue;

    LibraryListItemDecoration(Context context) {
        this.firstRowTopValue = context.getResources().getDimensionPixelSize(R.dimen.library_recycler_view_first_row_top_list);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Position 0 is the only item that gets the top inset; every later item gets zero on every
        // side.
        if (position == 0) {
            outRect.set(0, firstRowTopValue, 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

}   // class LibraryListItemDecoration
