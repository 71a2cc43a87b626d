/*
 * Adds grid spacing around each RecyclerView item so that the outer edges and the gaps between
 * columns all get the same width. It also sets a separate top inset for the first row and a bottom
 * inset for every row, using pixel sizes read once from dimension resources at construction.
 */
package com.torvotro.bookshelf.v4.studytools.library;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.R;

class LibraryItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;
    private final int firstRowTopValue;
    private final int topValue;

    LibraryItemDecoration(Context context, int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.firstRowTopValue = context.getResources().getDimensionPixelSize(R.dimen.library_recycler_view_first_row_top);
        this.topValue = context.getResources().getDimensionPixelSize(R.dimen.library_recycler_view_top);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        // Splits the spacing between neighbouring items. With spanCount 3 and spacing 30, columns
        // 0, 1 and 2 get left/right insets of 30/10, 20/20 and 10/30, so every inner gap and both
        // outer edges are 30.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;

        // Only adapter positions 0 to spanCount-1 form the first row and get the first-row top
        // inset.
        if (position < spanCount) {
            outRect.top = firstRowTopValue;
        }
        outRect.bottom = topValue;
    }

}   // class LibraryItemDecoration
