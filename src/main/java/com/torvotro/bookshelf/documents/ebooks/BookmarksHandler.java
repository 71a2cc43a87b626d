/*
 * Creates bookmark annotations, moves them by drag and drop, and opens their popup, all working
 * through the host fragment's web view, book, document and annotations view. createBookmark gets a
 * BLR either from page Javascript (asynchronously) or from its caller, then setBookmarkProps fills
 * in the IDs, dates and name, saves the annotation, reloads the document's annotations and shows
 * the popup after a delay. startBookmarkFreeDragDrop records the dragged annotation, its starting
 * document and its current view. That call must come before updateDragableBookmarkProps, which
 * writes the drop position into the same annotation.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.content.ClipData;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.bookmarks.v4.BookmarksDialogFragment;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.JavascriptResponse;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class BookmarksHandler {

    /**
     * Set only by startBookmarkFreeDragDrop and null before the first drag;
     * updateDragableBookmarkProps dereferences it without a check.
     */
    private DBAnnotation draggableBookmark;
    private View draggableBookmarkInitialView;
    /**
     * The second |-separated field of the dragged bookmark's start BLR, captured when the drag
     * begins.
     */
    String documentIdentifierOfCurrentBookmark;
    private EBookFragment host;

    public BookmarksHandler(EBookFragment host) {
        this.host = host;
    }

    /**
     * When atTopOfScreen is true, the BLR comes from Javascript at x,y and blr is ignored;
     * otherwise blr is used directly and x,y are ignored. Analytics are logged at once, before the
     * asynchronous path finishes.
     */
    public void createBookmark(boolean atTopOfScreen, String blr, int x, int y) {
        final DBAnnotation newAnnotation = new DBAnnotation(true);
        if(atTopOfScreen) {
            // For example, x=120 and y=40 give "BLRAtPoint(120, 40, 1)".
            String JSCommand = String.format("BLRAtPoint(%s, %s, 1)", x, y);
            host.mJavascriptHandler.getJSValue(host.mWebView, JSCommand, null, new JavascriptResponse() {
                @Override
                public void onJavascriptCall(String result, Object callbackTag) {
                    /* ****************************************************
                     * The Javascript returns a BLR relative to the document;
                     * prefix it with the book ID and document identifier.
                     */
                    final String startEndBLR = String.format(Locale.getDefault(),"%s|%s|%s", Integer.toString(host.mBook.getBookID()), host.mDocument.getIdentifier(), result);
                    // A Handler built without a looper binds to the calling thread's Looper. The
                    // delayed work is still pushed onto the UI thread, and it is dropped if the
                    // fragment has lost its activity.
                    android.os.Handler handler = new android.os.Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(host.getActivity() != null) {
                                host.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Start and end are the same BLR, so the bookmark marks a
                                        // single point.
                                        newAnnotation.setStartBLR(startEndBLR);
                                        newAnnotation.setEndBLR(startEndBLR);
                                        setBookmarkProps(newAnnotation, atTopOfScreen);
                                    }
                                });
                            }
                        }
                    }, 100);
                }
            });

        } else {
            newAnnotation.setStartBLR(blr);
            newAnnotation.setEndBLR(blr);
            setBookmarkProps(newAnnotation, atTopOfScreen);
        }
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_CREATEBOOKMARK(host.mBook);
    }

    /**
     * Each call assigns a new random UUID and sets both dates to now, so a bookmark that was
     * created twice is stored as two distinct bookmarks.
     */
    private void setBookmarkProps(final DBAnnotation newAnnotation, final boolean atTopOfScreen) {
        newAnnotation.setBookID(host.mBook.getBookID());
        newAnnotation.setDocumentID(host.mDocument.getIdentifier());
        newAnnotation.setBookmarkID(UUID.randomUUID().toString());
        newAnnotation.setDateCreated(new Date());
        newAnnotation.setDateChanged(new Date());

        // The name is the label of the TOC entry whose content matches the document href; it is an
        // empty string when there is no such entry or the label is null.
        DBTOCItem item = DBTOCItem.findTOCItemByContentInBook(host.mBook.getBookID(),host.mDocument.getHref());
        if (item != null && item.getLabel() != null) {
            newAnnotation.setBookmarkName(item.getLabel());
        } else {
            newAnnotation.setBookmarkName("");
        }
        // A failed save is only printed; the annotations are still reloaded and the bookmark
        // displayed.
        try
        {
            newAnnotation.update();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reload the annotations of the current document.
        host.mAnnotationsView.readAnnotationsForDocument(host.mBook.getBookID(), host.mDocument.getIdentifier(), host.mDocument.getHref());

        host.mAnnotationsView.handleBookmarkAnnotation(host.mBook, newAnnotation, host.mWebView, true, new BookshelfApp.IObjectCallbackRunnable()
        {
            @Override
            public Object runWithParameter (Object value){
                // Without layout params there is no position to show the popup at
                if (value == null){
                    return null;
                }
                android.os.Handler handler = new android.os.Handler();
                // The popup point is leftMargin modulo the web view width, plus the view width;
                // topMargin plus height gives y. For example, leftMargin 2500, web view width 1000
                // and bookmark width 40 give x = 540.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (host.getActivity() != null) host.getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run ()
                            {
                                /* **************************************
                                 * Open the popup for the annotation at the X and Y position
                                 * taken from the bookmark view's LayoutParams.
                                 */

                                showBookmarkPopup
                                        (
                                                newAnnotation,
                                                ((FrameLayout.LayoutParams) value).leftMargin % host.mWebView.getWidth() + ((FrameLayout.LayoutParams) value).width,
                                                ((FrameLayout.LayoutParams) value).topMargin + ((FrameLayout.LayoutParams) value).height,
                                                atTopOfScreen
                                        );
                            }
                        });
                    }
                }, 200);
                return null;
            }

        }); //Display the annotation

    }

    /**
     * Requires a prior startBookmarkFreeDragDrop, and bookmarkBLR needs at least two |-separated
     * fields.
     */
    public void updateDragableBookmarkProps(String bookmarkBLR) {
        if (host.mBook.getBookID() != draggableBookmark.getBookID()) {
            draggableBookmark.setBookID(host.mBook.getBookID());
        }

        String[] startingPieces = bookmarkBLR.split("\\|");
        // When the drop lands in a different document, the name is replaced only if the current
        // name matches a TOC label (a null name is looked up as " "). It takes the label of the
        // current document's TOC entry. Any other name is kept.
        if (!startingPieces[1].equals(documentIdentifierOfCurrentBookmark)) {
            DBTOCItem item = DBTOCItem.findTOCItemByLabelInBook(host.mBook.getBookID(),(draggableBookmark.getBookmarkName() != null? draggableBookmark.getBookmarkName() : " "));
            if (item != null) {
                item = DBTOCItem.findTOCItemByContentInBook(host.mBook.getBookID(), host.mDocument.getHref());
                if (item != null) draggableBookmark.setBookmarkName(item.getLabel());
            }
        }

        // The document ID is taken from the host's current document, not parsed from the BLR.
        draggableBookmark.setDocumentID(host.mDocument.getIdentifier());
        draggableBookmark.setStartBLR(bookmarkBLR);
        draggableBookmark.setEndBLR(bookmarkBLR);
        draggableBookmark.setDateChanged(new Date());
        // A failed save is only printed; the in-memory annotation keeps its new values.
        try {
            draggableBookmark.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The app-wide showing-popup flag makes this a no-op while it is set; this method sets the
     * flag before opening the popup.
     */
    public void showBookmarkPopup(DBAnnotation a, int viewX, int viewY, boolean atTopOfScreen) {
        if (!AppSettings.getInstance().isShowingPopup()) {
            AppSettings.getInstance().setShowingPopup(true);

            /* ****************************************************
             * Move the popup down by its height when it would sit
             * too high in the web view.
             */
            viewY = viewY > (host.mWebView.getHeight() / 2) - (int) host.getActivity().getResources().getDimension(R.dimen.bookmarks_popup_hiehgt) ? viewY : viewY + (int) host.getActivity().getResources().getDimension(R.dimen.bookmarks_popup_hiehgt);
            // viewY was shifted above. For example, with a web view height of 1000 and a popup
            // height of 300 the threshold is 200, so viewY 150 becomes 450 while 250 stays
            // unchanged.
            OpenBookmarkPopup openBookmarkPopup = new OpenBookmarkPopup(host, null, host.mBook, a, viewX, viewY);
            openBookmarkPopup.show(host.flDimLayout);
        }
    }

    /**
     * Makes the button visible, then drags the whole container view, with no dialog to dismiss.
     */
    public void setUpBookmarkDrag(DBAnnotation annotation, ImageView draggableButton, RelativeLayout containerRelativeLayout) {
        draggableButton.setVisibility(View.VISIBLE);
        startBookmarkFreeDragDrop(containerRelativeLayout, annotation, null);
    }

    /**
     * Posted to the main looper so any thread may call it. The null check runs when the post
     * executes, covering the case where no drag has recorded a view.
     */
    public void removeDraggableBookmarkInitialView() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (draggableBookmarkInitialView != null) {
                    draggableBookmarkInitialView.setVisibility(View.INVISIBLE);
                    host.mAnnotationsView.removeBookmarkView(draggableBookmarkInitialView);
                }
            }
        });
    }

    /**
     * The drag is started before the dialog goes away. On N and later the dialog is only hidden,
     * and the fragment is passed on to the drag listener.
     */
    public void setUpBookmarkSideMenuDrag(View viewToDrag, DBAnnotation bookmarkAnnotation, BookmarksDialogFragment fragmentToDismiss) {
        startBookmarkFreeDragDrop(viewToDrag, bookmarkAnnotation, fragmentToDismiss);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            fragmentToDismiss.dismiss();
        } else {
            fragmentToDismiss.getDialog().getWindow().getDecorView().setVisibility(View.GONE);
        }
    }
    /**
     * The start BLR must have at least two |-separated fields. The bookmark's current view is
     * looked up by annotation ID, so it can be removed after the drop.
     */
    public void startBookmarkFreeDragDrop(View viewToDrag, DBAnnotation bookmarkAnnotation, BookmarksDialogFragment fragmentToDismiss) {
        draggableBookmark = bookmarkAnnotation;
        String[] startingPieces = draggableBookmark.getStartBLR().split("\\|");
        documentIdentifierOfCurrentBookmark = startingPieces[1];
        draggableBookmarkInitialView = host.mAnnotationsView.getBookmarkView(draggableBookmark.getId());

        // An empty plain-text clip is used. The dragged view itself is passed as the drag's local
        // state, so drop handling can retrieve it.
        ClipData dragData = ClipData.newPlainText("", "");

        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(viewToDrag);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            viewToDrag.startDrag(dragData, shadowBuilder, viewToDrag, 5);
        } else {
            host.controller.setViewDragListener(viewToDrag, true, fragmentToDismiss);
            viewToDrag.startDragAndDrop(dragData, shadowBuilder, viewToDrag, 0);
        }
    }

    /**
     * Returns the annotation from the most recent drag start, or null if no drag has started.
     */
    public DBAnnotation getDraggableBookmark() {
        return draggableBookmark;
    }
}
