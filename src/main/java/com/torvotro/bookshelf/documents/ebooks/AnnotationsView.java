/*
 * Overlays annotation visuals on a scrolling view. Child views for highlights, bookmarks, notes,
 * tags and text selection sit inside one FrameLayout, placed at pixel positions given by their
 * margins. The FrameLayout is looked up in onFinishInflate, so every method that touches it needs
 * the view to have been inflated from a layout. Highlight and selection rectangles arrive as
 * '|'-separated strings from JavaScript, and their tops are shifted by the current scroll offset
 * so they sit in content coordinates. Lookups and removals match children by exact class and by an
 * annotation key, and a generation counter discards highlight replies from superseded loads.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.utils.JavascriptHandler;
import com.torvotro.bookshelf.utils.JavascriptResponse;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class AnnotationsView extends ScrollView {
    /**
     * Id of the one kind of child that clearAnnotations leaves in place.
     */
    public static final int VERSEHIGHLIGHTVIEWID = 1050;
    /**
     * Views of the current text selection; null until the first createSelectionView, then emptied
     * and refilled on each later call.
     */
    public Vector<SelectionView> mSelectionViews;

    private FrameLayout mFrameLayout;
    /**
     * Incremented by each loadHighlights call; replies tagged with an older value are dropped.
     */
    private int mHighlightsGeneration;

    public FrameLayout getFrameLayout() {
        return mFrameLayout;
    }

    public AnnotationsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AnnotationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnnotationsView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflated children can be found only once inflation is done; mFrameLayout stays null when
        // the view is not inflated from a layout.
        mFrameLayout = (FrameLayout) findViewById(R.id.annotationsLayout);
    }
    public void setContentHeight(int y) {
        ViewGroup.LayoutParams params = getFrameLayout().getLayoutParams();
        params.height = (int)BookshelfApp.convertDPToPixels(y);
        getFrameLayout().setLayoutParams(params);
    }

    public void clearAnnotations() {
        // Walks backwards so that removing a child does not shift the children still to be
        // visited.
        for(int i = mFrameLayout.getChildCount() - 1; i >= 0; i--){
            View childView = mFrameLayout.getChildAt(i);
            if (childView.getId() != VERSEHIGHLIGHTVIEWID) {
                mFrameLayout.removeView(childView);
            }
        }
    }

    public ArrayList<Rect> getRectsForHighlightAnnotation(DBAnnotation annotation)
    {
        ArrayList<Rect> rects = new ArrayList<Rect>();
        for(int i=0; i<mFrameLayout.getChildCount(); i++) {
            View view = mFrameLayout.getChildAt(i);
            // getClass().equals matches HighlightView exactly, so subclasses are ignored here and
            // in the methods below.
            if (!view.getClass().equals(HighlightView.class)) {
                continue;
            }
            HighlightView highlightView = (HighlightView)view;
            if(highlightView.getAnnotation().getId() == annotation.getId()) {
                // Rebuilt from the child's layout bounds, in FrameLayout coordinates, one per
                // highlight child of that annotation.
                Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                rects.add(rect);
            }
        }
        return rects;
    }


    public void deleteAnnotation(DBAnnotation annotation)
    {
        // Iterate backwards so removing a child does not skip the next one
        for(int i = mFrameLayout.getChildCount() - 1; i >= 0; i--) {
            View view = mFrameLayout.getChildAt(i);
            // Delete bookmark button view
            if (view.getClass().equals(BookmarkButtonView.class)) {
                BookmarkButtonView viewAnnotation = ((BookmarkButtonView) view);
                if (viewAnnotation.getAnnotation().getBookmarkID().equals(annotation.getBookmarkID())) {
                     mFrameLayout.removeViewAt(i);
                }
                continue;
            }
            // Delete note button view
            if (view.getClass().equals(NoteButtonView.class)) {
                NoteButtonView viewAnnotation = ((NoteButtonView) view);
                if (viewAnnotation.getAnnotation().getNoteID().equals(annotation.getNoteID())) {
                    mFrameLayout.removeViewAt(i);
                }
                continue;
            }
            // Delete highlight view
            if (view.getClass().equals(HighlightView.class)) {
                HighlightView viewAnnotation = ((HighlightView) view);
                // Matching by content removes every highlight view whose annotation has equal
                // highlight content, not only the views of this annotation.
                if (viewAnnotation.getAnnotation().getHighlightContent().equals(annotation.getHighlightContent())) {
                    mFrameLayout.removeViewAt(i);
                }
                continue;
            }

            // Delete tags view
            if (view.getClass().equals(TagsButtonView.class)) {
                TagsButtonView viewAnnotation = ((TagsButtonView) view);
                if (viewAnnotation.getAnnotation().getId() == annotation.getId()) {
                    mFrameLayout.removeViewAt(i);
                }
                continue;
            }
        }
    }

    /**
     * x and y are in FrameLayout coordinates, since getHitRect reports a child's bounds in its
     * parent. Among highlight and bookmark views containing the point, the narrowest wins; e.g. a
     * 200-pixel highlight and a 40-pixel bookmark both under the point give the bookmark. Equal
     * widths keep the earlier child, and the result is null when nothing contains the point.
     */
    public DBAnnotation getAnnotationAtPoint(int x, int y)
    {
        DBAnnotation returnAnnotation = null;
        Rect rect = new Rect();
        Rect returnRect = new Rect();

        for(int i=0; i<mFrameLayout.getChildCount(); i++) {
            View view = mFrameLayout.getChildAt(i);
            if (view.getClass().equals(HighlightView.class)) {
                view.getHitRect(rect);
                if (rect.contains(x, y)) {
                    if (returnAnnotation != null) {
                        if (rect.width() < returnRect.width()) {
                            returnRect.set(rect);
                            returnAnnotation = ((HighlightView) view).getAnnotation();
                        }
                    } else {
                        returnAnnotation = ((HighlightView) view).getAnnotation();
                        returnRect.set(rect);
                    }
                }
            }

            if (view.getClass().equals(BookmarkButtonView.class)) {
                view.getHitRect(rect);
                if (rect.contains(x, y)) {
                    if (returnAnnotation != null) {
                        if (rect.width() < returnRect.width()) {
                            returnRect.set(rect);
                            returnAnnotation = ((BookmarkButtonView) view).getAnnotation();
                        }
                    } else {
                        returnAnnotation = ((BookmarkButtonView) view).getAnnotation();
                        returnRect.set(rect);
                    }
                }
            }
        }
        return returnAnnotation;
    }

    /**
     * Only HighlightView children with the same id get the new annotation object; their positions
     * are not recalculated.
     */
    public void updateAnnotation(DBAnnotation annotation)
    {
        for(int i=0; i<mFrameLayout.getChildCount(); i++) {
            View view = mFrameLayout.getChildAt(i);
            if (view.getClass().equals(HighlightView.class)) {
                HighlightView viewAnnotation = ((HighlightView)view);
                if (viewAnnotation.getAnnotation().getId() == annotation.getId()) {
                    viewAnnotation.setAnnotation(annotation);
                }
            }
        }
    }

    public void createSelectionView(final String rectsString)
    {
        // Each parsed rect is shifted down by the scroll offset read now, on the calling thread,
        // which moves it from visible to content coordinates; e.g. top 40 at scrollY 300 becomes
        // 340.
        String[] rectStrings = rectsString.split("\\|");

        final ArrayList<Rect> rects = new ArrayList<Rect>();
        for (String rectString : rectStrings)
        {
            Rect rect = Utils.rectFromString(rectString);
            int yOffset = getScrollY();
            rect.top += yOffset;
            rect.bottom += yOffset;
            rects.add(rect);
        }

        // The view changes are posted to the main looper, so this method may be called from a
        // non-UI thread; the previous selection views are removed before the new ones are added.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mSelectionViews == null) {
                    mSelectionViews = new Vector<SelectionView>();
                } else {
                    for (SelectionView view : mSelectionViews) {
                        mFrameLayout.removeView(view);
                    }
                    mSelectionViews.clear();
                }

                for (Rect rect : rects) {
                    SelectionView selectionView = new SelectionView(getActivityContext(getContext()));
                    // The rect gives the size and the margins give the place, so each view's
                    // top-left corner equals the rect's.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rect.width(), rect.height(), 0);
                    layoutParams.setMargins(rect.left, rect.top, 0, 0);
                    mFrameLayout.addView(selectionView, layoutParams);
                    mSelectionViews.add(selectionView);
                }
            }
        });
    }

    /**
     * Follows the ContextWrapper chain through getBaseContext until it finds an Activity; returns
     * null if the chain ends without one.
     */
    private Activity getActivityContext(Context context)
    {
        if(context == null){
            return null;
        } else if(context instanceof ContextWrapper){
            if(context instanceof Activity){
                return (Activity) context;
            } else {
                return getActivityContext(((ContextWrapper) context).getBaseContext());
            }
        }
        return null;

    }

    /**
     * Unlike createSelectionView, this changes views directly, so it must be called on the UI
     * thread.
     */
    public void clearSelection() {
        if (mSelectionViews == null || mSelectionViews.size() == 0) {
            return;
        }

        for (SelectionView view : mSelectionViews) {
            mFrameLayout.removeView(view);
        }
        mSelectionViews.clear();
    }

    public void loadHighlights(List<DBAnnotation> annotations, EBookWebView webView, JavascriptHandler javascriptHandler)
    {
        clearAnnotations();
        // This call's generation is captured here; each callback compares it with the field when
        // it runs, e.g. a late reply from generation 1 arriving after a second load (generation 2)
        // returns without drawing.
        final int generation = ++mHighlightsGeneration;
        for(final DBAnnotation annotation : annotations)
        {
            if (annotation.getHighlightColor() !=0) // has highlights
            {
                javascriptHandler.getJSValueOnMainThread(webView, String.format("RectsForBLRRange('%s','%s')", annotation.getStartBLR(), annotation.getEndBLR()), annotation, new JavascriptResponse() {
                    @Override
                    public void onJavascriptCall(String returnValue, Object object) {
                        // Results from an earlier loadHighlights call add nothing.
                        if (generation != mHighlightsGeneration) {
                            return;
                        }
                        // Empty replies, or a call that comes back without an object, add nothing.
                        if (returnValue == null || returnValue.length() <= 0 || object == null) {
                            return;
                        }

                        final DBAnnotation currentAnnotation = (DBAnnotation) object;

                        String[] rectStrings = returnValue.split("\\|");
                        final ArrayList<Rect> rects = new ArrayList<Rect>();
                        for (String rectString : rectStrings) {
                            Rect rect = Utils.rectFromString(rectString);
                            rects.add(rect);
                        }

                        for (Rect rect : rects) {
                            // One HighlightView per rectangle, all bound to the same annotation so
                            // that lookups by id find every piece.
                            HighlightView highlightView = new HighlightView(getActivityContext(getContext()), currentAnnotation);
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rect.width(), rect.height(), 0);
                            // The scroll offset added to the top is read when the reply is
                            // handled, not when the request was made.
                            layoutParams.setMargins(rect.left, rect.top + getScrollY(), 0, 0);
                            mFrameLayout.addView(highlightView, layoutParams);
                        }
                    }
                });

            }
        }
    }
}
