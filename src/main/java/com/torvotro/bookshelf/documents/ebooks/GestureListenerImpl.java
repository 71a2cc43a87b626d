/*
 * Turns gestures on the e-book page into reader actions by reading and writing fields of the host
 * fragment and calling its controller, selection view, annotations view and web view. Horizontal
 * flings turn pages. A single tap is hit-tested in turn against highlights, annotation buttons and
 * study-plan buttons, then falls back to edge zones that turn pages or toggle the document
 * controls. Long presses start a selection, and double taps go to the controller's image handling.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBLink;
import com.torvotro.bookshelf.utils.EBookFragmentUtils;
import com.belvinix.bookshelf.R;

import java.util.ArrayList;

public class GestureListenerImpl extends GestureDetector.SimpleOnGestureListener
    implements GestureDetector.OnGestureListener
{
    /**
     * The host must be attached, since handlers call getResources, getActivity or getView on it.
     */
    private EBookFragment host;


    /**
     * This class only stores and returns it through the accessors below.
     */
    private DBAnnotation mTempAnnotation;
    public void setmTempAnnotation(DBAnnotation mTempAnnotation) {
        this.mTempAnnotation = mTempAnnotation;
    }
    public DBAnnotation getmTempAnnotation() {
        return mTempAnnotation;
    }

    public GestureListenerImpl(EBookFragment host)
    {
        this.host = host;

    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
        // Holding a press resets the action bar menu to the plain highlight menu before any long
        // press can begin a selection.
        host.mActionBarMenuId = R.menu.ebook_highlight;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        if (host.isTouchConsumedByLongClick)
        {
            return;
        }

        host.mSelectionView.beginSelectionAfterLongPressOnBookContent(host, e);
    }

    @Override
    public boolean onFling(MotionEvent start, MotionEvent ev, float velocityX, float velocityY)
    {
        // While text is selected, flings are left unhandled so they cannot turn the page.
        if (host.mSelectionView.isSelectionActive())
        {
            return false;
        }

        // Only single-pointer flings turn pages.
        if (ev.getPointerCount() == 1)
        {
            // touchSlop used to not handle flings that are sloppy, purely vertical movements.
            float touchSlop = 100 * host.getResources().getDisplayMetrics().density;

            if (start == null) {
                return false;
            }

            float startXPos = start.getAxisValue(MotionEvent.AXIS_X);
            float startYPos = start.getAxisValue(MotionEvent.AXIS_Y);
            float currentXPos = ev.getAxisValue(MotionEvent.AXIS_X);
            float currentYPos = ev.getAxisValue(MotionEvent.AXIS_Y);

            float xDelta = currentXPos - startXPos;
            float yDelta = currentYPos - startYPos;

            // A gesture counts as horizontal only when it moves further in x than in y. At density
            // 2 the slop is 200 px: a fling from x 600 to 350 with 40 px of vertical drift moves
            // 250 left, which beats 200 and goes to the next page. Moving right by more than 200
            // goes back instead, and shorter moves return false.
            if (Math.abs(yDelta) < Math.abs(xDelta))
            {
                if (startXPos > currentXPos && startXPos > 0)
                {
                    if (startXPos - currentXPos > touchSlop) {
                        host.controller.nextPage();
                        return true;
                    }

                } else  {
                    if (xDelta > touchSlop) {
                        host.controller.previousPage();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev)
    {
        // Every tap path starts by clearing the current selection; ignored taps and taps that only
        // dismiss an active selection stop there and report the tap as unhandled.
        if (host.mIgnoreTap)
        {
            host.controller.clearSelection();
            return false;
        }

        if (host.mSelectionView.isSelectionActive())
        {
            host.controller.clearSelection();
            return false;
        }
        host.controller.clearSelection();
        float xPos = ev.getAxisValue(MotionEvent.AXIS_X);
        // Adding the WebView scroll offsets turns view coordinates into the content coordinates
        // the hit tests take: a tap at (100, 200) with scroll (0, 1500) tests the point (100,
        // 1700).
        float offsetXPos = ev.getAxisValue(MotionEvent.AXIS_X) + host.mWebView.getScrollX();
        float offsetYPos = ev.getAxisValue(MotionEvent.AXIS_Y) + host.mWebView.getScrollY();

        DBAnnotation touchedAnnotation = host.mAnnotationsView.getAnnotationAtPoint((int)offsetXPos, (int)offsetYPos);

        if (touchedAnnotation != null) {

            // Check for bookmark notes
            if (touchedAnnotation.getBookmarkName() != null) {
                // Subtracting the scroll again gives back the tap's view x, which the utility
                // turns into the popup x; the popup y is the raw view y.
                host.mSelectionX = EBookFragmentUtils.calculateSelectionXOffsetNew(host.getActivity(), (int) (offsetXPos - host.mWebView.getScrollX()), host.mBook, host.mWebView.getWidth());

                host.mSelectionY = (int) ev.getY();
                host.bmHandler.showBookmarkPopup(touchedAnnotation, host.mSelectionX, host.mSelectionY, false);
                return true;
            }

            // Any open action bar is dismissed first. The menu id is then set before showActionBar
            // starts a new action mode, and a highlight that starts inside a link gets the variant
            // without the link button.
            host.dismissActionBar();
            // Build the actionbar
            if (DBLink.isAnnotationStartBlrInLink(touchedAnnotation.getStartBLR())) {
                host.mActionBarMenuId = R.menu.ebook_changehighlight_without_link_button;
            } else {
                host.mActionBarMenuId = R.menu.ebook_changehighlight;
            }
            host.mWebView.showActionBar();
            host.mSelectionStartBLR = touchedAnnotation.getStartBLR();
            host.mSelectionEndBLR = touchedAnnotation.getEndBLR();

            host.mSelectionAnnotation = touchedAnnotation;

            // The first and last rectangles place the start and end handles and are shifted from
            // content to view coordinates in place; with one rectangle both handles use it. An
            // empty list leaves the highlight selected with no handles.
            ArrayList<Rect> rects = host.mAnnotationsView.getRectsForHighlightAnnotation(touchedAnnotation);

            if (rects.size() == 0) {
                return true;
            }
            Rect start = null;
            start = rects.get(0);
            start.top -= host.mWebView.getScrollY();
            start.bottom -= host.mWebView.getScrollY();
            start.left -= host.mWebView.getScrollX();
            start.right -= host.mWebView.getScrollX();

            host.mSelectionView.createSelectHandles(start);
            Rect end = start;
            if(rects.size() > 1) {
                end = rects.get(rects.size() - 1);
                end.top -= host.mWebView.getScrollY();
                end.bottom -= host.mWebView.getScrollY();
                end.left -= host.mWebView.getScrollX();
                end.right -= host.mWebView.getScrollX();
            }
            host.mSelectionView.updateEndSelectHandle(end);
            host.mAnnotationsView.selectedAnnotationForDeletion = touchedAnnotation;

            return true;
        }

        // Reached only when no highlight was hit; a button whose flags match none of the branches
        // falls through to the study-plan check.
        AnnotationButtonView touchedAnnotationButton = host.mAnnotationsView.getAnnotationButtonViewAtPoint((int)offsetXPos, (int)offsetYPos);
        if (touchedAnnotationButton != null)
        {
            touchedAnnotationButton.refreshState();
            DBAnnotation touchedAnnotationFromButton = touchedAnnotationButton.getAnnotation();

            // On tap of the annotation button, populate the Tag, Note, and/or Link dialog, based on
            // the saved state of the tags & note as well as the saved link object, if any.
            // The link-only check has to come after the checks that include tags and links.
            if (touchedAnnotationButton.hasTagsHasNoteHasLink()
                    || touchedAnnotationButton.hasTagsHasNoteOnly()
                    || touchedAnnotationButton.hasTagsHasLinkOnly()
                    || touchedAnnotationButton.hasNoteHasLinkOnly()
                    || touchedAnnotationButton.hasLinkOnly()) {
                touchedAnnotationButton.handleTagAnNoteAndLinkIconClick(host, this, touchedAnnotationFromButton);
                return true;
            } else if (touchedAnnotationButton.hasTagsOnly()) {
                touchedAnnotationButton.handleTagIconClick(host, touchedAnnotationFromButton);
                return true;
            } else if (touchedAnnotationButton.hasNoteOnly()) {
                touchedAnnotationButton.handleNoteIconClick(host, touchedAnnotationFromButton);
                return true;
            }

        }

        StudyPlanLogEntryButtonView touchedStudyPlanView = host.mAnnotationsView.getStudyPlanLogEntryButtonViewAtPoint((int)offsetXPos, (int)offsetYPos);
        if (touchedStudyPlanView != null) {
            OpenStudyPlanProgressPopup spPopup = new OpenStudyPlanProgressPopup(host.getActivity(), touchedStudyPlanView.getmStudyPlaLogEntry());
            spPopup.show(touchedStudyPlanView);

            return true;
        }

        return handleDocumentClick(xPos, 40 * host.getResources().getDisplayMetrics().density, 100 * host.getResources().getDisplayMetrics().density, ev);
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev)
    {
        // Double taps during a page turn are ignored, but the event is still reported as handled.
        if (!host.mInPageTurn)
        {
            host.controller.handleOnImageClick(ev);
        }

        return true;
    }

    private boolean handleDocumentClick(float clickX, float pageTurnAreaWidth, float documentControlAreaWidth, MotionEvent event)
    {
        // clickX is a view coordinate measured against the fragment view's width. At density 2 and
        // width 1080 the zones are 80 and 200 px wide: x up to 80 goes back a page, x above 880
        // goes forward, and anything between toggles the controls and checks the tap for a video.
        if (clickX <= pageTurnAreaWidth) {
            host.controller.previousPage();
        } else if (clickX > host.getView().getWidth() - documentControlAreaWidth) {

            host.controller.nextPage();
        } else {
            host.toggleDocumentControlViews();
            host.controller.checkForYoutubeVideo(event);
        }

        return true;
    }
}
