/*
 * Owns a RecyclerView and shows the shared library item list either as a grid or as a vertical
 * list, building a new adapter, layout manager and item decoration each time the mode is switched.
 * Each adapter gets its own copy of the list, so changes to the shared list appear only after
 * notifyDataSetChanged copies it again. showAsGrid or showAsList must run before any other method,
 * because the adapter and layout manager stay null until then. The grid's span and spacing come
 * from the screen width in pixels and the fixed cell width, and are recomputed on configuration
 * changes.
 */
package com.torvotro.bookshelf.v4.studytools.library;

import android.app.Activity;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class ExpandableSectionedAdapterHelper {
    /**
     * Shared with the caller and read live by scrollToBook and updateProgress, while the adapters
     * only see copies of it.
     */
    private final List<LibraryItem> data;
    private RecyclerView recyclerView;
    private LibraryClickListener clickListener;
    private RecyclerView.LayoutManager layoutManager;
    private BaseLibraryAdapter adapter;
    private Activity context;
    private RecyclerView.ItemDecoration libraryItemDecoration;
    private float itemWidth;

    ExpandableSectionedAdapterHelper(Activity context, RecyclerView recyclerView,
                                             List<LibraryItem> data) {
        this.context = context;
        this.clickListener = new LibraryClickListener(context);
        this.recyclerView = recyclerView;
        this.data = data;
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // getDimension returns pixels, so the span and divider maths below is done entirely in
        // pixels.
        this.itemWidth = context.getResources().getDimension(R.dimen.v5_grid_item_cell_width);
    }

    void showAsGrid() {
        // The old adapter and views are cleared first so the new layout manager does not reuse
        // views laid out for the previous mode.
        recyclerView.setAdapter(null);
        recyclerView.removeAllViewsInLayout();
        int span = getSpanCount();

        layoutManager = new GridLayoutManager(context, span);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setPadding(0,0,0,0);
        // A copy is passed, so later edits to data reach the adapter only through
        // notifyDataSetChanged.
        adapter = new ExpandableSectionedGridAdapter(context,
                new CopyOnWriteArrayList<>(data), clickListener, (GridLayoutManager)layoutManager);

        recyclerView.setAdapter(adapter);

        // The previous decoration is removed so that repeated mode switches do not stack spacing.
        if (libraryItemDecoration != null) {
            recyclerView.removeItemDecoration(libraryItemDecoration);
        }

        libraryItemDecoration = getItemDecoration(span);
        recyclerView.addItemDecoration(libraryItemDecoration);
    }

    /**
     * The parameter is used only for the list padding; everything else uses the context given to
     * the constructor.
     */
    void showAsList(Activity context) {
        recyclerView.setAdapter(null);
        recyclerView.removeAllViewsInLayout();
        layoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        int padding = Utils.getListPaddingValue(context);
        recyclerView.setPadding(padding,0,padding,0);
        adapter = new ExpandableSectionedListAdapter(this.context,
                new CopyOnWriteArrayList<>(data), clickListener);
        recyclerView.setAdapter(adapter);

        if (libraryItemDecoration != null) {
            recyclerView.removeItemDecoration(libraryItemDecoration);
        }

        libraryItemDecoration = new LibraryListItemDecoration(this.context);
        recyclerView.addItemDecoration(libraryItemDecoration);
    }

    /**
     * Replaces the adapter's list with a fresh copy and then rebinds every cell.
     */
    public void notifyDataSetChanged() {
        adapter.setNewData(new CopyOnWriteArrayList<>(data));
        adapter.notifyDataSetChanged();
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return layoutManager;
    }

    void scrollToBook(boolean isEbook, int bookID) {
        int position = getItemPosition(isEbook, bookID);
        // An unknown book scrolls to position 0, because the search falls back to it.
        layoutManager.scrollToPosition(position);
    }

    /**
     * Linear search over the shared list that returns the first match, or 0 when nothing matches,
     * which cannot be told apart from a match at index 0.
     */
    private int getItemPosition(boolean isEbook, int bookID) {
        int position = 0;

        for (int i  = 0; i < data.size(); i++) {
            if (data.get(i) != null) {
                LibraryItem item = data.get(i);

                if (item.getMediaHolder() != null) {

                    if (isEbook) {
                        if (item.getItemType() == LibraryItem.ItemType.E_BOOK &&
                                ((DBBook) item.getMediaHolder()).getBookID() == bookID) {
                            position = i;
                            break;
                        }
                    } else {
                        if (item.getItemType() == LibraryItem.ItemType.AUDIOBOOK &&
                                ((DBAudioBook) item.getMediaHolder()).getMediaId() == bookID) {
                            position = i;
                            break;
                        }
                    }
                }
            }
        }
        return position;
    }

    void updateProgress() {
        int firstItem;
        int lastItem;
        if (layoutManager instanceof GridLayoutManager) {
            firstItem = ((GridLayoutManager)layoutManager).findFirstVisibleItemPosition();
            lastItem = ((GridLayoutManager)layoutManager).findLastVisibleItemPosition();
        } else {
            firstItem = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
            lastItem = ((LinearLayoutManager)layoutManager).findLastVisibleItemPosition();
        }

        // Both finders return -1 when no item is visible, so nothing is refreshed in that case.
        if (firstItem >= 0 && lastItem >= 0) {
            for (int i = firstItem; i<= lastItem; i++) {
                // The size check guards against the shared list having shrunk below the visible
                // range; only dirty items with media are rebound.
                if (data.size() > i && data.get(i) != null &&
                        data.get(i).getMediaHolder() != null && data.get(i).isDirty()) {
                    recyclerView.getAdapter().notifyItemChanged(i);
                }
            }
        }
    }

    void updateOnConfigurationChanged(Activity activity) {
        if (layoutManager instanceof GridLayoutManager) {
            int span = getSpanCount();
            ((GridLayoutManager) layoutManager).setSpanCount(span);
            // Only the grid depends on width, so the list branch keeps its decoration and just
            // recomputes padding.
            recyclerView.removeItemDecoration(libraryItemDecoration);
            libraryItemDecoration = getItemDecoration(span);
            recyclerView.addItemDecoration(libraryItemDecoration);
            // Rebinds all cells so they lay out for the new span.
            notifyDataSetChanged();
        } else {
            int padding = Utils.getListPaddingValue(activity);
            recyclerView.setPadding(padding,0,padding,0);
        }
    }

    private LibraryItemDecoration getItemDecoration(int span) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float widthInDp = displayMetrics.widthPixels;

        // For a 1080 px wide screen with 300 px cells and span 3, the remaining (1080 - 900) / 3
        // gives 60 px of spacing per column.
        int dividerWidth = (int)((widthInDp - (itemWidth * span))/ span);
        return new LibraryItemDecoration(context, span, dividerWidth);
    }

    private int getSpanCount() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float widthInDp = displayMetrics.widthPixels;
        // For example, floor(1080 / 300) = 3 columns; the screen must be at least one cell wide,
        // since GridLayoutManager does not accept a span below 1.
        return (int)Math.floor(widthInDp/ itemWidth);
    }
}
