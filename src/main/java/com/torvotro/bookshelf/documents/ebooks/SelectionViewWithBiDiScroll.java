/*
 * Overlays an e-book page with two image handles that mark where a text selection starts and ends,
 * and can hold one "bottom hider" view. A long press goes through
 * beginSelectionAfterLongPressOnBookContent. It either starts a bookmark drag or asks the host's
 * controller for the selection at the touch point, then places the handles and shows the action
 * bar. createHighlight and getSelectedTextBySelectedBLRs read the host's start and end BLR strings
 * and run a textForBLR JavaScript query in the web view. createHighlight also stores a
 * DBAnnotation and places the handles again from the annotation's drawn rectangles. Handles are
 * placed through their left and top margins plus this view's scroll, and the hit tests compare
 * points against the handles' laid-out bounds. onFinishInflate must have run before any handle
 * method, because it is what looks up the child views.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBLink;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.events.EvtReloadHighlightsFromDB;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.EBookSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.JavascriptResponse;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;

public class SelectionViewWithBiDiScroll extends FrameLayout {

    /**
     * Child looked up as selectionLayout. setContentWidth and setContentHeight keep its size equal
     * to this view's, and the hider view is added to it.
     */
    private FrameLayout mFrameLayout;
    private ImageView mSelectEndImage;
    private ImageView mSelectStartImage;
    /**
     * NONE after inflation and after clearSelection, and END once createSelectHandles runs;
     * setSelectionType lets callers set any value, including START.
     */
    private SelectionType mSelectionType;
    /**
     * Background colour for the hider view built by createBottomHiderView; it must be set before
     * that call to take effect.
     */
    public int mBackgroundColorForBottomView;

    public SelectionViewWithBiDiScroll(Context context) {
        super(context);
    }

    public SelectionViewWithBiDiScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectionViewWithBiDiScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both handles start hidden, so isSelectionActive reports false until createSelectHandles
        // makes them visible.
        mSelectionType = SelectionType.NONE;

        mFrameLayout = (FrameLayout) findViewById(R.id.selectionLayout);

        mSelectStartImage = (ImageView) findViewById(R.id.selectHandleLeft);
        mSelectStartImage.setVisibility(View.INVISIBLE);

        mSelectEndImage = (ImageView) findViewById(R.id.selectHandleRight);
        mSelectEndImage.setVisibility(View.INVISIBLE);
    }

    public static enum SelectionType
    {
        NONE,
        START,
        END
    }


    public SelectionType getSelectionType() {
        return mSelectionType;
    }

    public void setSelectionType(SelectionType selectionType) {
        mSelectionType = selectionType;
    }

    /*
        ========================
        METHODS FOR HANDLING THIS CUSTOM VIEW LAYOUT PARAMS BEHAVIOR
        ========================
     */


    public void setContentWidth(int width) {
        // The argument is in dp and is converted to pixels once; the same pixel width is then
        // copied to this view's own params so the two stay the same size.
        ViewGroup.LayoutParams vlp = mFrameLayout.getLayoutParams();
        vlp.width = (int) BookshelfApp.convertDPToPixels(width);
        mFrameLayout.setLayoutParams(vlp);

        ViewGroup.LayoutParams svlp = getLayoutParams();
        svlp.width = vlp.width;
        setLayoutParams(svlp);
    }

    public void setContentHeight(int height) {
        // Same as setContentWidth but for height: the dp value becomes pixels, and both the child
        // and this view get that value.
        ViewGroup.LayoutParams vlp = mFrameLayout.getLayoutParams();
        vlp.height = (int) BookshelfApp.convertDPToPixels(height);
        mFrameLayout.setLayoutParams(vlp);

        ViewGroup.LayoutParams svlp = getLayoutParams();
        svlp.height = vlp.height;
        setLayoutParams(svlp);
    }

    public int calculateMotioneventX(EBookFragment host, MotionEvent ev) {
        // The event's x is relative to this view and is passed through the controller's dpToPx
        // before being used as a screen coordinate.
        float x = ev.getX();
        return (int) host.controller.dpToPx(x);
    }

    public int calculateMotionEventY(EBookFragment host, MotionEvent ev, boolean DPtoPX) {
        float y = ev.getY();
        if (DPtoPX) {
            return (int) host.controller.dpToPx(y);
        } else {
            return (int) host.controller.dpToPx(y);
        }
    }

    /*
        ========================
        METHODS FOR HANDLING THE INTERACTION WITH THE BOOK IN ORDER TO CREATE THE SELECTION RECTS,
        COMPUTE THE HIGHLIGHTED TEXT AND ALSO FOR CREATING THE HIGHLIGHT INTO THE APP DB.
        ========================
     */



    public void beginSelectionAfterLongPressOnBookContent(final EBookFragment host, MotionEvent ev) {
        //get coordinates in screen for this point
        final int screenX = calculateMotioneventX(host, ev);
        final int screenY;
        screenY = calculateMotionEventY(host, ev, false);

        //get coordinates in document for this point
        if (host.mWebView == null) {
            // Without a web view neither a bookmark drag nor a selection is started.
            return;
        }
        // Document coordinates are the web view's scroll plus the raw axis value, so the
        // annotation lookup works in content space; for example, scrollY 1200 and a touch at y 300
        // give docPointY 1500.
        float docPointX = host.mWebView.getScrollX() + ev.getAxisValue(MotionEvent.AXIS_X);
        float docPointY = host.mWebView.getScrollY() + ev.getAxisValue(MotionEvent.AXIS_Y);


        //try to get a DBAnnotation for this point
        // for bookmarks we need to treat in a different manner.
        DBAnnotation annotAtPoint = host.mAnnotationsView.getAnnotationAtPoint((int) (docPointX), (int) (docPointY));

        // A hit annotation that has a bookmark name turns the long press into a bookmark drag
        // instead of a text selection.
        if (annotAtPoint != null && annotAtPoint.getBookmarkName() != null) {// this is a bookmark
            //set the y position to the y that the user used to drag.
            host.rlInvisibleDrag.setY(screenY);
            // The bookmark handler receives the annotation, the marker line and the invisible drag
            // layer, which was just moved to the touch's y.
            host.bmHandler.setUpBookmarkDrag(annotAtPoint, host.bmMarkerLine, host.rlInvisibleDrag);
        } else {//we do a normal selection
            // Any earlier selection is cleared before a new one is requested.
            host.controller.clearSelection();
            //Save the xy of the selection origin.
            host.mSelectionX = (int) ev.getX();
            // mSelectionX and mSelectionY keep the raw event coordinates, without the dpToPx
            // conversion used for screenX and screenY.
            host.mSelectionY = (int) ev.getY();
            // The start/stop BLR lookup for the converted point is asynchronous; all later work
            // happens inside this callback.
            host.controller.getStartStopBlr(screenX, screenY, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                    final String[] strings;

                    // The result goes to the controller's parser before the length check, so it is
                    // parsed even when no selection rectangle follows.
                    host.controller.parseStartStopBlrResult(result);

                    // The result is expected as three colon-separated parts, with the rectangle
                    // string in the third; for "a:b:r", strings[2] is "r", and any other part
                    // count ends the method.
                    strings = result.split("\\:");
                    if (strings.length != 3) {
                        return; //there was no selection/we should pass to the next listeners.
                    }
                    String selectionRectString = strings[2];

                    if (selectionRectString != null) {
                        final Rect rect = Utils.rectFromString(selectionRectString);

                        // Handle placement, the selection overlay and the action bar are all
                        // changed on the activity's UI thread.
                        host.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // createSelectHandles places both handles from this rectangle,
                                // then updateEndSelectHandle shifts the end handle by a quarter of
                                // the handle width. Both post to the main looper, so the shift is
                                // applied after the initial placement.
                                host.mSelectionView.createSelectHandles(rect);
                                host.mSelectionView.updateEndSelectHandle(rect);
                                host.mAnnotationsView.createSelectionView(strings[2]);

                                // If the selection starts inside a link, the menu without the link
                                // button is chosen; otherwise the standard highlight menu is used.
                                if (DBLink.isAnnotationStartBlrInLink(host.mSelectionStartBLR)) {
                                    host.mActionBarMenuId = R.menu.ebook_highlight_without_link_button;
                                } else {
                                    host.mActionBarMenuId = R.menu.ebook_highlight;
                                }

                                host.mWebView.showActionBar();
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * The start handle's left margin is rect.left plus scrollX minus three quarters of the handle
     * width, computed in integer steps. For a width of 42 that is 42/4 = 10, times 3 = 30; with
     * rect.left 100 and scrollX 0 the margin is 70. The end handle starts at rect.right plus
     * scrollX.
     */
    public void createSelectHandles(final Rect rect) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams lpl = (FrameLayout.LayoutParams) mSelectStartImage.getLayoutParams();
                lpl.setMargins((rect.left + getScrollX()) - getHandlerWidth() / 4 * 3, rect.top + getScrollY(), 0, 0);
                mSelectStartImage.setLayoutParams(lpl);

                FrameLayout.LayoutParams lpr = (FrameLayout.LayoutParams) mSelectEndImage.getLayoutParams();
                lpr.setMargins(rect.right + getScrollX(), rect.top + getScrollY(), 0, 0);
                mSelectEndImage.setLayoutParams(lpr);

                mSelectStartImage.setVisibility(View.VISIBLE);
                mSelectEndImage.setVisibility(View.VISIBLE);


            }
        });

        // The type becomes END right away, before the posted layout change has run.
        mSelectionType = SelectionType.END;
    }

    public void updateStartSelectHandle(final Rect rect) {
        if (mSelectStartImage == null || mSelectEndImage == null) {
            return;
        }
        // Activity.runOnUiThread runs the block at once when called on the UI thread, and posts it
        // otherwise; this method relies on the context resolving to an Activity.
        Activity activity = getActivityContext(getContext());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams lpl = (FrameLayout.LayoutParams) mSelectStartImage.getLayoutParams();
                lpl.setMargins((rect.left + getScrollX()) - getHandlerWidth() / 4 * 3, rect.top + getScrollY(), 0, 0);
                mSelectStartImage.setLayoutParams(lpl);
            }
        });
    }

    /**
     * The end handle's left margin is rect.right plus scrollX minus a quarter of the handle width;
     * for example, width 40, right 300 and scrollX 0 give 290.
     */
    public void updateEndSelectHandle(final Rect rect) {
        if (mSelectStartImage == null || mSelectEndImage == null) {
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams lpr = (FrameLayout.LayoutParams) mSelectEndImage.getLayoutParams();
                lpr.setMargins((rect.right + getScrollX()) - getHandlerWidth() / 4, rect.top + getScrollY(), 0, 0);

                mSelectEndImage.setLayoutParams(lpr);
            }
        });
    }


    public void createHighlight(final EBookFragment host, final boolean shouldShowActionBar, final Runnable afterAction) {
        // Nothing is logged, queried or stored unless both selection BLRs are set.
        if (host.mSelectionStartBLR == null || host.mSelectionEndBLR == null) {
            return;
        }

        if (host.mBook != null && host.mDocument != null) {
            // The analytics event is logged only when the current document maps to a TOC item, and
            // it is logged before the text is known.
            DBTOCItem chap = DBTOCItem.findTOCItemForDocument(host.mBook.getBookID(), host.mDocument.getHref());
            if (chap != null) {
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_CREATEHIGHLIGHT(chap.getLabel(), host.mBook.getTitle());
            }
        }


        // Both BLRs are inserted between single quotes into the JavaScript call that returns the
        // text between them.
        String str = String.format(
                "textForBLR('%s','%s')", host.mSelectionStartBLR, host.mSelectionEndBLR);

        //retrieve the highlighted text content by executing javascript.
        host.mJavascriptHandler.getJSValue(host.mWebView, str, null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(String result, Object userData) {
                // The annotation is built before the result is checked, but it is filled in and
                // used only when the returned text is non-empty.
                final DBAnnotation annotation = new DBAnnotation(true);

                //We have a selection
                if (!result.equals("")) {
                    //generate the annotation
                    annotation.setStartBLR(host.mSelectionStartBLR);
                    annotation.setEndBLR(host.mSelectionEndBLR);
                    annotation.setBookID(host.mBook.getBookID());
                    annotation.setDocumentID(host.mDocument.getIdentifier());
                    // Colour and style come from the current e-book settings at the time the
                    // highlight is made.
                    EBookSettings bookSettings = AppSettings.getInstance().getEBookSettings();
                    annotation.setHighlightColor(bookSettings.getHighlightColor().intValue());
                    annotation.setHighlightStyle(bookSettings.getHighlightStyle().intValue());
                    annotation.setDateChanged(new Date());
                    annotation.setHighlightContent(result);
                    // A failing save is only printed. The host still receives the annotation and
                    // the UI is still updated afterwards.
                    try {
                        annotation.setDateChanged(new Date());
                        annotation.update();//save the annotation to the App DB
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //update selection BLRs according with what was actually stored for the highlight
                    host.mSelectionStartBLR = annotation.getStartBLR();
                    host.mSelectionEndBLR = annotation.getEndBLR();

                    //assign the new created annotation to the host
                    host.mSelectionAnnotation = annotation;

                    //Run the selected action passed as argument
                    if (afterAction != null)
                        afterAction.run();


                    //run updates on UI thread

                    host.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            //this will update the annotations drawn at UI once the annotation is established.
                            AnnotationViewCoordinatesCalculator.getInstance().handleHighlightAnnotation(host.mAnnotationsView, annotation, host.mWebView, true);

                            //now show the action bar
                            if (shouldShowActionBar) {


                                // The same link check as for a new selection picks between the two
                                // change-highlight menus.
                                if (DBLink.isAnnotationStartBlrInLink(annotation.getStartBLR())) {
                                    host.mActionBarMenuId = R.menu.ebook_changehighlight_without_link_button;
                                } else {
                                    host.mActionBarMenuId = R.menu.ebook_changehighlight;
                                }

                                // The action bar is shown only when the caller asked for it.
                                host.mWebView.showActionBar();
                            }

                            //Update the select Range
                            ArrayList<Rect> rectangles = host.mAnnotationsView.getRectsForHighlightAnnotation(annotation);
                            // The rectangles are in document coordinates. Their top and bottom are
                            // shifted by the web view's scrollY to screen coordinates before the
                            // handles are placed; for example, scrollY 800 turns a top of 950 into
                            // 150. Left and right are not shifted, and an empty list leaves the
                            // handles where they are.
                            if (rectangles.size() != 0) {
                                Rect startRect = rectangles.get(0);

                                startRect.top -= host.mWebView.getScrollY();
                                startRect.bottom -= host.mWebView.getScrollY();
                                host.mSelectionView.createSelectHandles(startRect);

                                // With a single rectangle both handles come from it. With more
                                // than one, the end handle moves to the last rectangle.
                                if (rectangles.size() > 1) {
                                    Rect endRect = rectangles.get(rectangles.size() - 1);
                                    endRect.top -= host.mWebView.getScrollY();
                                    endRect.bottom -= host.mWebView.getScrollY();
                                    host.mSelectionView.updateEndSelectHandle(endRect);
                                }
                            }


                            // Posted with the book id so that listeners reload that book's
                            // highlights from the database.
                            EventBus.getDefault().post(new EvtReloadHighlightsFromDB(host.mBook.getBookID()));

                        }
                    });
                }
            }
        });
    }


    /**
     * Uses the same textForBLR query as createHighlight but stores nothing. The callback and then
     * afterAction run only for a non-empty result, and an empty result runs neither.
     */
    public void getSelectedTextBySelectedBLRs(final EBookFragment host, final Runnable afterAction, final ValueCallback callback) {
        if (host.mSelectionStartBLR == null || host.mSelectionEndBLR == null) {
            return;
        }


        String str = String.format(
                "textForBLR('%s','%s')", host.mSelectionStartBLR, host.mSelectionEndBLR);

        //retrieve the highlighted text content by executing javascript.
        host.mJavascriptHandler.getJSValue(host.mWebView, str, null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(String result, Object userData) {

                //We have a selection
                if (!result.equals("")) {
                    if (callback != null)
                        callback.onReceiveValue(result);

                    //Run the selected action passed as argument
                    if (afterAction != null) {
                        afterAction.run();
                    }
                }
            }
        });
    }


    /*
         ========================
        * selection handlers
         ======================
    */

    public void clearSelection() {
        // Hides both handles, resets the type to NONE and zeroes both margin sets, so a later
        // placement starts from the view's origin.
        mSelectEndImage.setVisibility(View.INVISIBLE);
        mSelectStartImage.setVisibility(View.INVISIBLE);
        mSelectionType = SelectionType.NONE;

        FrameLayout.LayoutParams lpl = (FrameLayout.LayoutParams) mSelectStartImage.getLayoutParams();
        lpl.setMargins(0, 0, 0, 0);
        mSelectStartImage.setLayoutParams(lpl);

        FrameLayout.LayoutParams lpr = (FrameLayout.LayoutParams) mSelectEndImage.getLayoutParams();
        lpr.setMargins(0, 0, 0, 0);
        mSelectEndImage.setLayoutParams(lpr);
    }

    /**
     * The rectangle's vertical edges are shifted by scrollY to match the handle's layout bounds.
     * In multi-column mode, a rectangle whose left edge lies in the left half of docWidth is never
     * after the handle; for example, with docWidth 1000, left 300 and scrollX 0, the result is
     * false. Otherwise it is after when its bottom lies below the handle's top, or when it is on
     * the same line and further right.
     */
    public boolean isRectAfterEndHandle(int docWidth, Rect rect) {
        Rect correctedEndSelectionRect = new Rect(rect);
        Rect endHandleRect = new Rect(mSelectEndImage.getLeft(), mSelectEndImage.getTop(), mSelectEndImage.getRight(), mSelectEndImage.getBottom());

        //compute real coordinates
        correctedEndSelectionRect.top += getScrollY();
        correctedEndSelectionRect.bottom += getScrollY();

        //Check if the rect is on the right column
        if(BookshelfApp.DOCUMENT_COLUMNS!=1) {
            int verifiedWidth = correctedEndSelectionRect.left - getScrollX();
            if (verifiedWidth < docWidth / 2 && correctedEndSelectionRect.left < docWidth / 2) {
                return false;
            }
        }

        //It is a bottom rect
        if (correctedEndSelectionRect.bottom > endHandleRect.top) {
            return true;
        }

        //It is the same line but to the right.
        if (correctedEndSelectionRect.left > endHandleRect.left && correctedEndSelectionRect.bottom == endHandleRect.top) {
            return true;
        }

        return false;
    }

    /**
     * Both axes of the rectangle are shifted by the scroll here. In multi-column mode, a start
     * handle in the left half together with a rectangle whose left edge lies in the right half
     * gives false. Otherwise the rectangle is before the handle when its bottom is above the
     * handle's top, or when it is on the same line and ends at or left of the handle's left edge.
     */
    public boolean isRectBeforeStartHandle(int docWidth, Rect rect) {
        Rect correctedEndSelectionRect = new Rect(rect);
        Rect startHandleRect = new Rect(mSelectStartImage.getLeft(), mSelectStartImage.getTop(), mSelectStartImage.getRight(), mSelectStartImage.getBottom());

        //compute real coordinates
        correctedEndSelectionRect.top += getScrollY();
        correctedEndSelectionRect.bottom += getScrollY();

        correctedEndSelectionRect.left += getScrollX();
        correctedEndSelectionRect.right += getScrollX();

        //Check if the rect is on the right column
        if(BookshelfApp.DOCUMENT_COLUMNS!=1) {
            int verifiedWidth = startHandleRect.left - getScrollX();
            if (verifiedWidth < docWidth / 2 && correctedEndSelectionRect.left - getScrollX() > docWidth / 2) {
                return false;
            }
        }

        //It is a top rect
        if (correctedEndSelectionRect.bottom < startHandleRect.top) {
            return true;
        }

        //It is the same line but to the left.
        if (correctedEndSelectionRect.right <= startHandleRect.left && correctedEndSelectionRect.bottom == startHandleRect.top) {
            return true;
        }

        return false;
    }


    //Methods for sending events when the user taps on the selection handles.
    public boolean isPointOverStartHandler(Point point) {
        // The test applies only while the handle is not INVISIBLE. The point has the scroll added
        // to match the handle's layout coordinates, and all four bounds are inclusive.
        if (mSelectStartImage.getVisibility() != View.INVISIBLE) {

            if (point.x + getScrollX() >= mSelectStartImage.getLeft()
                    && point.x + getScrollX() <= mSelectStartImage.getRight()

                    && point.y + getScrollY() >= mSelectStartImage.getTop()
                    && point.y + getScrollY() <= mSelectStartImage.getBottom()) {
                return true;
            }
        }
        return false;
    }

    public boolean isPointOverEndHandler(Point point) {
        // Same inclusive bounds test as for the start handle, applied to the end handle.
        if (mSelectEndImage.getVisibility() != View.INVISIBLE) {

            if (point.x + getScrollX() >= mSelectEndImage.getLeft()
                    && point.x + getScrollX() <= mSelectEndImage.getRight()

                    && point.y + getScrollY() >= mSelectEndImage.getTop()
                    && point.y + getScrollY() <= mSelectEndImage.getBottom()) {
                return true;
            }
        }
        return false;
    }

    public int getHandlerWidth() {
        // Both handle dimensions are read from the start handle. They are zero before layout, and
        // then the margin offsets in the placement methods become zero too.
        return mSelectStartImage.getWidth();
    }

    public int getHandlerHeight() {
        return mSelectStartImage.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        //Not consuming the event lets the touch be passed on to the other views in the layout.
        return false;
    }

    public boolean isSelectionActive() {

        // A selection counts as active only while both handles are VISIBLE.
        return mSelectStartImage.getVisibility() == VISIBLE && mSelectEndImage.getVisibility() == VISIBLE;
    }

    /**
     * At most one hider view exists at a time, found by its fixed id. A null rectangle just
     * removes the current one.
     */
    public void createBottomHiderView(Rect hiderRectangle) {
        //First eliminate any hider view that exists

        View existingHidden = this.mFrameLayout.findViewById(R.id.bottom_hider_view_static_id);

        if (existingHidden != null) {
            this.mFrameLayout.removeView(existingHidden);
        }

        //Create the new hidder view to be shown according to the hiderRectangle
        if (hiderRectangle == null) {
            return;
        }

        View hiderView = new View(getActivityContext(getContext()));

        hiderView.setId(R.id.bottom_hider_view_static_id);
        hiderView.setBackgroundColor(mBackgroundColorForBottomView);

        // The hider takes the rectangle's width and height, and its position is set through left
        // and top margins inside mFrameLayout.
        LayoutParams framelp = new FrameLayout.LayoutParams(hiderRectangle.width(), hiderRectangle.height(), Gravity.NO_GRAVITY);
        framelp.setMargins(hiderRectangle.left, hiderRectangle.top, 0, 0);
        this.mFrameLayout.addView(hiderView, framelp);
    }

    public void hideBottomHiderView() {
        View existingHidden = this.mFrameLayout.findViewById(R.id.bottom_hider_view_static_id);

        if (existingHidden != null) {
            this.mFrameLayout.removeView(existingHidden);
        }
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it finds an Activity. It returns
     * null for a null context or when the chain has no Activity.
     */
    private Activity getActivityContext(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivityContext(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }
}
