package com.torvotro.bookshelf.documents.ebooks;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBFootnote;
import com.torvotro.bookshelf.documents.ebooks.paginator.PaginatorService;
import com.torvotro.bookshelf.utils.EBookPageInfo;
import com.belvinix.bookshelf.v4.WaitingScreenshotBuilder;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Finishes a document load: it positions the view, refreshes the UI state and starts pagination.
 */
public class EBookPostLoadHandler implements EBookPostLoadInterface{
    public EBookFragment host;

    public EBookPostLoadHandler(EBookFragment self){
        this.host = self;
    }

    /**
     * The overlay content spans 100 screens along the reading axis: width for paginated books,
     * height for scroll books. A 1080 px wide web view gives 108000 px of paginated width.
     */
    public void configureAnnotationsAndSelectionViewSizes() {
        if (!host.mBook.isScrollBook()) {
            //only in case of paginated book
            host.mAnnotationsView.setContentWidth(host.mWebView.getWidth() * 100);
            host.mAnnotationsView.setContentHeight(host.mWebView.getHeight());
            //this is selection view
            host.mSelectionView.setContentWidth(host.mWebView.getWidth() * 100);
            host.mSelectionView.setContentHeight(host.mWebView.getHeight());
        }else {
            host.mAnnotationsView.setContentHeight(host.mWebView.getHeight() * 100);
            host.mAnnotationsView.setContentWidth(host.mWebView.getWidth());
            //this is selection view
            host.mSelectionView.setContentHeight(host.mWebView.getHeight() * 100);
            host.mSelectionView.setContentWidth(host.mWebView.getWidth());
        }
    }

    // This method is called at the end of the document load and needs to finalize
    // the process to show the UI
    public final void postLoad(final ValueCallback<Object> callPointForBlrCallback){
        host.mIsDocumentLoaded = true;
        // Exactly one positioning path runs, in priority order: rotation BLR, then verse, then
        // anchor. The page or scroll default runs only when none of these is set.
        if (host.getmRotationBLR() == null && !host.mGotoVerse && host.mJumpToAnchor == null) {
            postLoadGotoPageOrScrollPosition(callPointForBlrCallback);
        }else {
            if (host.getmRotationBLR() != null) {
                postLoadGotoBLR(callPointForBlrCallback);
            }else if(host.mGotoVerse){
                postLoadGotoScripture(callPointForBlrCallback);
            }else if (host.mJumpToAnchor != null){
                postLoadGotoAnchor(callPointForBlrCallback);
            }
        }
        // Paginated books clear the stored offset here; scroll books clear it in the subscriber of
        // postLoadGotoPageOrScrollPosition.
        if(!host.mBook.isScrollBook()){
            host.mScrollToOffsetAfterLoad = 0;
        }
        // The study plan controller is created on first load and rebuilt only when this fragment
        // now shows a different book.
        if(host.getController().getStudyPlanController()==null) {
            host.getController().getStudyPlanControllerOrCreateIfNull().startReadingForAllWeeklyStudyPlansForOpenBook();
        }else if (host.getController().getStudyPlanController().getBookId() != host.mBook.getBookID()) {
            host.getController().recreateStudyPlanControllerForSameEbookFragment();
            host.getController().getStudyPlanControllerOrCreateIfNull().startReadingForAllWeeklyStudyPlansForOpenBook();
        }
    }

    // This method is called at the end of the document load and sets the fragment and UI to display
    public final void postLoadFinal(ValueCallback<Object> callPointForBlrCallback) {
        // Reset the search and settings flags.
        checkAndUpdateTocAndSendEvtReloadAnnotationsForBook();

        //Check if there are verses/anchors to highlight
        checkAndHighlightVerse();

        //check if the current document has footnotes to set
        checkAndGetDocumentFootnotes();

        checkAndSetHistoryButtons();
        // This is skipped when the fragment has no activity, which leaves mInPageTurn unchanged.
        if (host != null && host.getActivity() != null)
            host.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Sets the title in the header bar.
                    host.controller.updateChapterTitleView();
                    host.mInPageTurn = false;
                }
            });
        WaitingScreenshotBuilder.getInstance().removeWaitingScreenshot();
        if(callPointForBlrCallback!=null)
            callPointForBlrCallback.onReceiveValue(null);
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    // SECTION: Methods that handle various post-load options
    //------------------------------------------------------------------------------------------------------------------------------------

    // This methods are called by the overall post load method to handle the option of goto where was (wi) requested
    private void postLoadGotoBLR(final ValueCallback<Object> callPointForBlrCallback) {
        // Without a web view, the rotation BLR and initialBLR stay set.
        if (host.mWebView == null) {
            return;
        }
        //execute the goto BLR from rotations/skins changes
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because the BLR can change during the 10 ms delay.
                if(host!=null&&host.getmRotationBLR()!=null)
                    host.controller.callPointForBLR(new String(host.getmRotationBLR()), EBookPostLoadHandler.this, callPointForBlrCallback);
                // Both are cleared after the jump so the next load doesn't repeat it.
                if (host != null) {
                    host.setmRotationBLR(null);
                    host.initialBLR = null;
                }
            }
        }, 10);
    }

    // This methods are called by the overall post load method to handle the option of goto has scripture set
    private void postLoadGotoScripture(ValueCallback<Object> callback) {
        host.controller.gotoVerse(EBookPostLoadHandler.this);
        // Cleared right away so the next load falls through to the default path.
        host.mGotoVerse = false;
        if (callback != null) {
            callback.onReceiveValue(null);
        }
    }

    // This methods are called by the overall post load method to handle the option of goto has a jump to anchor set
    private void postLoadGotoAnchor(ValueCallback<Object> callback) {
        host.controller.gotoAnchor(host.mJumpToAnchor, EBookPostLoadHandler.this);
        host.mJumpToAnchor = null;
        if (callback != null) {
            callback.onReceiveValue(null);
        }
    }

    // This methods are called by the overall post load method to handle the default paging or scrollling action items
    private void postLoadGotoPageOrScrollPosition(final ValueCallback<Object> callPointForBlrCallback) {
        // doOnSubscribe does the positioning on subscription, and the Action1 then clears the
        // offset and fires the callback. In the scroll branch, Single.just captures the offset
        // when built, so the 300 ms delayed scroll still gets it.
        Observable.just(null).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                // Check if we were searching and if we need to highlight text.
                if (host.mSearchContent != null) {
                    host.controller.highlightSearch();
                } else if (host.mBook != null && !host.mBook.isScrollBook()) {
                    //only in case of paginator
                    //if we have pages, scroll to the right page offset
                    if (host.getmPages() != null && host.getmCurrentPage() != -1 && host.getmCurrentPage() < host.getmPages().size()) {
                        EBookPageInfo pageInfo = host.getmPages().get(host.getmCurrentPage());
                        host.controller.scrollWebViewToXYPosition(pageInfo.getPageTop());
                    }
                    if (host.getmCurrentPage() == -1) {
                        host.setmCurrentPage(host.controller.findFirstPageForCurrentDocument());
                    }
                } else {
                    Single.just(host.mScrollToOffsetAfterLoad).delay(300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleSubscriber<Integer>() {
                        @Override
                        public void onSuccess(Integer integer) {
                            host.controller.scrollWebViewToXYPosition(integer);
                            unsubscribe();
                        }

                        @Override
                        public void onError(Throwable t) {
                            if (t != null) t.printStackTrace();
                            unsubscribe();
                        }
                    });
                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                host.mScrollToOffsetAfterLoad = 0;
                if (host != null && host.getActivity() != null)
                    host.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callPointForBlrCallback != null)
                                callPointForBlrCallback.onReceiveValue(null);
                        // The callback fires before the page-turn animation starts.
                        postLoadAnimation();
                        }
                    });
            }
        });
    }



    // This method checks the pagination cache. If there is no cache, it calls the paginator service to paginate.
    public void postLoadCheckForPagination() {
        if (host.mWebView == null || host.mBook == null || host.mDocument == null) {
            return;
        }
        if (host.mBook.isScrollBook()) {
            //if it is continuous scroll - there is no pagination
            return;
        } else {
            // A cached pagination result skips the paginator service entirely.
            if (host.controller.readPaginationCache() != null) {
                // We have a cache, no pagination is needed
                return;
            }

            Log.e("reading", "starting pagination...");
            Rect rect = new Rect(0, 0, host.mWebView.getWidth(), host.mWebView.getHeight());
            // A book that is already paginating is not started again.
            boolean running = PaginatorService.getInstance().isBookPaginating(host.mBook);
            if (!running){
                PaginatorService.getInstance().paginateEBook(host.getActivity(), DBBook.findBookByBookID(host.mBook.getBookID()), this, rect, null);
            }
        }
    }





    //------------------------------------------------------------------------------------------------------------------------------------
    // SECTION: Methods that handle post-document load UI refreshes from completed actions
    //------------------------------------------------------------------------------------------------------------------------------------

    final public void postLoadAnimation() {
        if(host!=null&&host.getActivity()!=null)
            host.controller.pageTurnAnimationController.animateEBookContainerScreenshot(-1);
    }


    private void checkAndSetHistoryButtons() {
        host.btnPrevHistory.setEnabled(host.mHistoryStack.canGoBack());
        host.btnNextHistory.setEnabled(host.mHistoryStack.canGoForward());
        host.updateNavigationArrowsVisibility();
    }

    private void checkAndGetDocumentFootnotes() {
        if (host.mDocument != null && host.mDocument.getFootnoteHref() != null) {
            // Clearing the footnote when there is no href keeps the previous document's footnote
            // from showing.
            host.mFootnoteView.setFootnote(DBFootnote.findFootnoteByHRefInDocument(host.mDocument.getId(), host.mDocument.getFootnoteHref()));
        } else {
            host.mFootnoteView.setFootnote(null);
        }
    }


    private void checkAndHighlightVerse() {
        // A footnote URL takes precedence, so highlightVerse(null) runs instead of the shortcut
        // search verse.
        if (host.mFootnoteView.getFootnoteUrl() != null) {
            host.controller.highlightVerse(null);
        } else if (host.shortcutSearchVerseUrl != null) {
            host.controller.highlightVerse(host.shortcutSearchVerseUrl);
        }
    }

    /**
     * Resets the search and settings updated flags
     */
    private void checkAndUpdateTocAndSendEvtReloadAnnotationsForBook() {
        // Only these two flags are cleared here.
        if (host.mSearchPressed || host.settingsUpdated) {
            host.mSearchPressed = false;
            host.settingsUpdated = false;
        }
    }
}
