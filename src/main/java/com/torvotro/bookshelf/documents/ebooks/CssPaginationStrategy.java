/*
 * Turns the JavaScript pagination response for an e-book document into a list of page records,
 * trims and numbers them, and hands them to a fragment or to a whole-book list. Each entry point
 * first picks the one- or two-column chapter start. It then builds pages through
 * applyPaginationOperations and filters them with adjustChapterPageCount. The single-chapter path
 * then stores the pages on the fragment, numbers them relative to the whole book and sets the
 * current page. Column mode is read from the static BookshelfApp.DOCUMENT_COLUMNS, so all entry
 * points see the same setting at call time.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.app.Activity;
import android.webkit.WebView;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.documents.ebooks.paginator.PaginatorOperation;
import com.torvotro.bookshelf.utils.EBookPageInfo;
import com.belvinix.bookshelf.BookshelfApp;

import java.util.Vector;

import rx.Observable;
import rx.Observer;
import rx.functions.Func1;

public class CssPaginationStrategy {

    /**
     * Whole-book variant: instead of replacing a fragment's pages, it appends this chapter's pages
     * to the shared pages vector the caller owns. Page numbers stay as produced until
     * renumerateWholeBookPages is run over the full list.
     */
    public static void cssCalculateChapterPagesInJavaWhenPaginatingWholeBook(
            Vector<EBookPageInfo> pages,
            Activity activity,
            WebView webView,
            DBBook book,
            DBDocument document,
            String eBookDocumentContent,
            String chapterStart,
            String chapterStartCol2,
            String pageHeight,
            String pageThreshold,
            String linkPointsJSON,
            String imagePointsJSON,
            String stickyPositionPointsJSON,
            Runnable postAction
    ) {
        // Any column count other than 1 switches to the second-column start value, so later cutoff
        // calculations use that position.
        if (BookshelfApp.DOCUMENT_COLUMNS != 1) {
            chapterStart = chapterStartCol2;
        }
        Vector<EBookPageInfo> receivedPages = applyPaginationOperations(activity, webView.getWidth(), eBookDocumentContent, document);
        // A null result from the paginator ends the call here, and postAction is then not run
        // either. A caller that waits on postAction must allow for it never firing.
        if (receivedPages != null) {
            receivedPages = adjustChapterPageCount(activity, webView, book, receivedPages, chapterStart, pageHeight, pageThreshold,
                    linkPointsJSON, imagePointsJSON, stickyPositionPointsJSON);

            if (receivedPages != null) {
                pages.addAll(receivedPages);
            }

            if(postAction != null) {
                postAction.run();
            }
        }
    }

    /**
     * Sets each page's number to its position plus one, so a list of three pages becomes 1, 2, 3
     * whatever numbers the chapters gave them. The loop runs backwards, but the result is the same
     * as a forward pass.
     */
    public static void renumerateWholeBookPages(Vector<EBookPageInfo> pages) {
        for( int i = pages.size() - 1; i >= 0; --i ) {
            pages.get(i).setPageNumber(i + 1);
        }
    }

    public static void cssCalculatePagesInJava(
            EBookFragment ebookFragment,
            EBookWebView webView,
            String eBookDocumentContent,
            String chapterStart,
            String chapterStartCol2,
            String pageHeight,
            String pageThreshold,
            String linkPointsJSON,
            String imagePointsJSON,
            String stickyPositionPointsJSON,
            Runnable postAction
    ) {
        // Same column rule as the whole-book path; the swap must happen before the cutoff is
        // computed below.
        if (BookshelfApp.DOCUMENT_COLUMNS != 1) {
            chapterStart = chapterStartCol2;
        }

        Vector<EBookPageInfo> receivedPages = applyPaginationOperations(ebookFragment.getActivity(), webView.getWidth(), eBookDocumentContent, ebookFragment.mDocument);

        if (receivedPages != null) {
            receivedPages = adjustChapterPageCount(ebookFragment.getActivity(), ebookFragment.mWebView, ebookFragment.mBook, receivedPages, chapterStart, pageHeight, pageThreshold,
                    linkPointsJSON, imagePointsJSON, stickyPositionPointsJSON);

            // The pages must be stored on the fragment before the next two calls, because both
            // read them back through getmPages rather than taking them as arguments.
            ebookFragment.setmPages(receivedPages);

            adjustChapterPageNumbersAsPageNumbersInWholeEBook(ebookFragment);
            adjustChapterCurrentPage(ebookFragment);
            ebookFragment.documentPostLoadHandler.postLoadCheckForPagination();

            if(postAction != null) {
                postAction.run();
            }
        }
    }

    /**
     * Chapter cutoff, in dp. When the page height reaches the threshold, half a page is added to
     * the start; otherwise the start is used as is. Example: start 1000, page height 800,
     * threshold 600 gives 1000 + 400 = 1400 px, then converted by pxToDp. Any argument that is not
     * a float literal makes Float.parseFloat throw.
     */
    public static float calculateRealChapterEndForPageMode(String chapterStart,
                                                           String pageHeight,
                                                           String pageThreshold) {
        float pageHeightFloat = Float.parseFloat(pageHeight);
        float realChapterEndForPageMode = 0;
        float pageHeightThreshold = Float.parseFloat(pageThreshold);

        if(pageHeightFloat >= pageHeightThreshold) {
            // extend the chapter end by half a page height
            realChapterEndForPageMode = Float.parseFloat(chapterStart) + (pageHeightFloat / 2);
        } else {
            realChapterEndForPageMode = Float.parseFloat(chapterStart);
        }

        return BookshelfApp.pxToDp(realChapterEndForPageMode);
    }

    /**
     * Only books flagged by isAdjustForPageWidthAdded are filtered. For any other book the input
     * vector is returned unchanged, so the caller always gets a non-null list when it passes one
     * in.
     */
    public static Vector<EBookPageInfo> adjustChapterPageCount(Activity activity,
                                                               WebView webView, DBBook book,
                                                               Vector<EBookPageInfo> receivedPages,
                                                               String chapterStart, String pageHeight,
                                                               String pageThreshold,
                                                               String linkPointsJSON,
                                                         String imagePointsJSON,
                                                         String stickyPItinHeightJSON) {
        if(book.isAdjustForPageWidthAdded()) {

            // Collector for the pages that survive the filter. It is final so the anonymous
            // Observer can add to it.
            final Vector<EBookPageInfo> realPages = new Vector<>();
            final float realContentEndFinal;

            if(BookshelfApp.DOCUMENT_COLUMNS == 1) {
                realContentEndFinal = calculateRealChapterEndForPageMode(chapterStart, linkPointsJSON, imagePointsJSON);
            } else {
                realContentEndFinal = calculateRealChapterEndForPageMode(chapterStart, linkPointsJSON, imagePointsJSON);
            }
            // keep only the pages that start before the chapter end
            Observable
                    .from(receivedPages)
                    .filter(new Func1<EBookPageInfo, Boolean>() {
                        @Override
                        public Boolean call(EBookPageInfo ebookPageInfo) {
                            if (BookshelfApp.DOCUMENT_COLUMNS == 1) {
                                // A page is kept when its top is at or above the cutoff value. A
                                // page whose top equals the cutoff is kept.
                                if (ebookPageInfo.getPageTop() <= realContentEndFinal) {
                                    return true;
                                }
                                return false;
                            } else {
                                if (ebookPageInfo.getPageTop() <= realContentEndFinal) {
                                    return true;
                                }
                                return false;
                            }
                        }
                    })
                    .subscribe(new Observer<EBookPageInfo>() {
                        @Override
                        public void onCompleted() {
                            // do nothing
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On an error the stream stops, and realPages keeps only the pages
                            // added before it.
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(EBookPageInfo ebookPageInfo) {
                            realPages.add(ebookPageInfo);
                        }
                    });

            // Observable.from with no scheduler emits on the calling thread, so the subscription
            // has completed and realPages is fully filled by this point.
            receivedPages = realPages;
        }
        return receivedPages;
    }

    /**
     * Gives each page a visible number counted across the whole book. If the controller finds the
     * first page of the current document, the visible numbers are consecutive from there; first
     * page 12 with three pages gives 12, 13, 14. On -1 (not found), each page shows its own page
     * number.
     */
    public static void adjustChapterPageNumbersAsPageNumbersInWholeEBook(EBookFragment controller) {
        int firstPageNumberForCurrentDocument = controller.controller.findFirstPageForCurrentDocument();
        if (firstPageNumberForCurrentDocument != -1) {
            for (EBookPageInfo eBookPageInfo : controller.getmPages()) {
                eBookPageInfo.setPageNumberVisible(firstPageNumberForCurrentDocument);
                ++firstPageNumberForCurrentDocument;
            }
        } else {
            for (EBookPageInfo eBookPageInfo : controller.getmPages()) {
                eBookPageInfo.setPageNumberVisible(eBookPageInfo.getPageNumber());
            }
        }
    }

    /**
     * After a backward page turn, the current page becomes the last page of the chapter; otherwise
     * it becomes the first. An empty page list sets the current page to 0 in both cases.
     */
    public static void adjustChapterCurrentPage(EBookFragment fragmentController) {
        if (!fragmentController.mPageTurnPrevious) {
            if (fragmentController.getmPages().size() > 0) {
                fragmentController.setmCurrentPage(fragmentController.getmPages().get(0).getPageNumber());
            } else {
                fragmentController.setmCurrentPage(0);
            }
        }
        if (fragmentController.mPageTurnPrevious) {
            if (fragmentController.getmPages().size() > 0) {
                fragmentController.setmCurrentPage(fragmentController.getmPages().get(fragmentController.getmPages().size() - 1).getPageNumber());
            } else {
                fragmentController.setmCurrentPage(0);
            }
        }
    }

    /**
     * The view width is turned into pixels with dpToPxNew before parsing the response.
     * processJavascriptResultsNew may return null, which both callers check.
     */
    public static Vector<EBookPageInfo> applyPaginationOperations(Activity activity, int webViewWidth, String eBookDocumentContent, DBDocument document) {
        String operation = PaginatorOperation.parseJavaScriptPaginationResponse(eBookDocumentContent, (int) BookshelfApp.dpToPxNew(webViewWidth, 2), false);
        return PaginatorOperation.processJavascriptResultsNew(operation, activity, document);
    }
}
