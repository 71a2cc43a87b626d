/*
 * Routes touches on the ebook web view first to a gesture detector and, when the detector does not
 * consume them, into dragging the start or end handle of an existing text selection. A press on a
 * handle marks the host fragment as in selection. Moves and the final lift then ask the page,
 * through SelectionInformationForPoint, where the selection would reach at that point. The
 * asynchronous reply either moves the dragged handle or, on lift, commits the new range to the
 * annotation being edited. All selection state (BLRs, flags, last point, views) lives on the host
 * and is shared with it.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.torvotro.bookshelf.utils.JavascriptResponse;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import java.util.Date;

public class WebViewTouchListener implements View.OnTouchListener {
    EBookFragment host;

    public WebViewTouchListener(EBookFragment host) {
        this.host = host;
        // The detector gets the first look at every event in onTouch, and a gesture it consumes
        // never reaches the selection-handle logic.
        mDetector =  new GestureDetectorCompat(BookshelfApp.getAppContext(), new GestureListenerImpl(host));
    }

    public static final String TAG = "WebViewTouchListener";
    private GestureDetectorCompat mDetector;

    /**
     * Expects a reply shaped as "blrPart:rectList", with rectList separated by pipes; any reply
     * that does not split into exactly two colon parts is ignored.
     */
    private void performHighlightHandlersUpdateWhileMouseMove(final String SelectInfoForPoint){
        String[] parts = SelectInfoForPoint.split("\\:");
        if(parts != null && parts.length == 2){
            //get blr
            String blr = Integer.toString(host.mBook.getBookID()) + "|" + host.mDocument.getIdentifier() + "|" + parts[0];
            // When dragging the start handle, the first rect is the new start position; the update
            // is skipped if it would fall after the end handle, so start never passes end.
            if(host.mSelectionView.getSelectionType() == SelectionViewWithBiDiScroll.SelectionType.START){
                String startHandlerRectString = parts[1].split("\\|")[0];
                Rect strHandlerRect = Utils.rectFromString(startHandlerRectString);
                if(!host.mSelectionView.isRectAfterEndHandle(host.mWebView.getWidth(), strHandlerRect)){
                    host.mSelectionStartBLR = blr;
                    host.mAnnotationsView.createSelectionView(parts[1]);
                    host.mSelectionView.updateStartSelectHandle(strHandlerRect);
                }
            }else{
                //place end handler in place
                String[] rects = parts[1].split("\\|");
                // When dragging the end handle, the last rect in the list is its position.
                String endHandlerRectString = rects[rects.length - 1];
                // A trailing double quote left on the reply is cut off so the rect string can be
                // parsed.
                if(endHandlerRectString.lastIndexOf("\"") == endHandlerRectString.length() - 1){
                    endHandlerRectString = endHandlerRectString.substring(0, endHandlerRectString.lastIndexOf("\""));
                }
                Rect endHandler = Utils.rectFromString(endHandlerRectString);
                // Mirror of the start case: the end handle is not allowed to move before the start
                // handle.
                if(!host.mSelectionView.isRectBeforeStartHandle(host.mWebView.getWidth(), endHandler)) {
                    host.mSelectionEndBLR = blr;
                    host.mAnnotationsView.createSelectionView(parts[1]);
                    host.mSelectionView.updateEndSelectHandle(endHandler);
                }
            }
        }
    }

    private void performHighlightHandlersUpdateWhenMouseUp(){

        // Posted to the UI thread because it changes views and is reached from a JavaScript result
        // callback.
        host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the flags here means a later lift does nothing until a new press grabs
                // a handle again.
                if(host.mInSelection){
                    host.mInSelection = false;
                    host.mOverHandle = false;
                    host.mSelectionView.setSelectionType(SelectionViewWithBiDiScroll.SelectionType.NONE);
                    // Only an existing annotation being edited is rewritten; the menu switches to
                    // the change-highlight variant.
                    if(host.mSelectionAnnotation != null){
                        host.mActionBarMenuId = R.menu.ebook_changehighlight;
                        host.mSelectionAnnotation.setEndBLR(host.mSelectionEndBLR);
                        host.mSelectionAnnotation.setStartBLR(host.mSelectionStartBLR);
                        host.mSelectionAnnotation.setDateChanged(new Date());
                        // Asks the page for the text between the new start and end BLRs; that text
                        // becomes the highlight content.
                        String funct = String.format("textForBLR('%s','%s')", host.mSelectionStartBLR, host.mSelectionEndBLR);
                        host.mJavascriptHandler.getJSValue(host.mWebView, funct, null, new JavascriptResponse() {
                            @Override
                            public void onJavascriptCall(String result, Object state) {
                                // The old annotation view is removed before the update, then
                                // annotations are reread and the highlight redrawn on the UI
                                // thread.
                                host.mAnnotationsView.deleteAnnotationView(host.mSelectionAnnotation, false, null);
                                host.mSelectionAnnotation.setHighlightContent(result);
                                try {
                                    host.mSelectionAnnotation.update();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                host.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        host.mAnnotationsView.readAnnotationsForDocument(host.mBook.getBookID(), host.mDocument.getIdentifier(), host.mDocument.getHref());
                                        AnnotationViewCoordinatesCalculator.getInstance().handleHighlightAnnotation(host.mAnnotationsView, host.mSelectionAnnotation, host.mWebView, true);
                                    }
                                });
                            }
                        });
                    }
                    // The action bar is shown whether or not an annotation was being edited.
                    host.mWebView.showActionBar();
                }
            }
        });
    }

    /**
     * The action is read before the asynchronous call; a null or empty reply is dropped, leaving
     * the handles where they were.
     */
    private void moveHighlightHandlersOld(final String funcString, final MotionEvent mouseEvent){
        final int action = mouseEvent.getAction();
        host.mJavascriptHandler.getJSValue(host.mWebView, funcString, null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(String result, Object state) {
                if(result != null && result.length() > 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        performHighlightHandlersUpdateWhenMouseUp();
                    } else {
                        performHighlightHandlersUpdateWhileMouseMove(result);
                    }
                }
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(mDetector == null){
            return false;
        }
        synchronized (WebViewTouchListener.class) {
            if (mDetector != null && event != null && mDetector.onTouchEvent(event)) {
                return true;
            }
        }
        // The y value also depends on whether the finger is currently over a handle.
        int x = host.mSelectionView.calculateMotioneventX(host, event);
        int yAdjusted = host.mSelectionView.calculateMotionEventY(host, event, host.mOverHandle);

        // mLastPoint is created once and then updated in place on every event that gets past the
        // detector.
        if(host.mLastPoint == null){
            host.mLastPoint = new Point(x, yAdjusted);
        }
        else{
            host.mLastPoint.x = x;
            host.mLastPoint.y = yAdjusted;
        }

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Raw event coordinates are stored here, not the adjusted x and y computed above.
                host.mSelectionX = (int)event.getX();
                host.mSelectionY = (int)event.getY();
                // A handle can be grabbed only when no drag is active and a selection with both
                // BLRs exists.
                if(!host.mInSelection && host.mSelectionStartBLR != null && host.mSelectionEndBLR != null){
                    Point p = new Point((int)event.getX(), (int)event.getY());
                    if(host.mSelectionView.isPointOverStartHandler(p)){
                        host.mInSelection = true;
                        host.mOverHandle = true;
                        host.mSelectionView.setSelectionType(SelectionViewWithBiDiScroll.SelectionType.START);
                    }else if(host.mSelectionView.isPointOverEndHandler(p)){
                        host.mInSelection = true;
                        host.mOverHandle = true;
                        host.mSelectionView.setSelectionType(SelectionViewWithBiDiScroll.SelectionType.END);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if(host.mInSelection) {
                    // Lift sends the same query as a move; with ACTION_UP the callback commits
                    // instead of moving. For example, dragging the end handle to (120, 340) with
                    // start BLR s gives SelectionInformationForPoint(120,340,1,'s','').
                    moveHighlightHandlersOld(host.mSelectionView.getSelectionType() == SelectionViewWithBiDiScroll.SelectionType.START ?
                                            String.format("SelectionInformationForPoint(%s,%s,1,'','%s')", Integer.toString(x), Integer.toString(yAdjusted), host.mSelectionEndBLR) :
                                            String.format("SelectionInformationForPoint(%s,%s,1,'%s','')", Integer.toString(x), Integer.toString(yAdjusted), host.mSelectionStartBLR), event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // paged books consume moves outside of a selection
                if(!host.mInSelection && host.mBook != null && !host.mBook.isScrollBook()) {
                    // Returning true here also skips the final return.
                    return true;
                }
                if(host.mInSelection) {
                    moveHighlightHandlersOld(host.mSelectionView.getSelectionType() == SelectionViewWithBiDiScroll.SelectionType.START ?
                                                String.format("SelectionInformationForPoint(%s,%s,1,'','%s')", Integer.toString(x), Integer.toString(yAdjusted),host.mSelectionEndBLR) :
                                                String.format("SelectionInformationForPoint(%s,%s,1,'%s','')", Integer.toString(x), Integer.toString(yAdjusted), host.mSelectionStartBLR), event);
                }
                break;
        }
        // The event is reported as consumed only while a handle drag is active.
        return host.mInSelection;
    }
}
