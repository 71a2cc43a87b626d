package com.torvotro.bookshelf.documents.ebooks;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.torvotro.bookshelf.datamodel.DBAbstractMediaHolder;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBCategory;
import com.torvotro.bookshelf.datamodel.DBGenre;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.datamodel.MetadataUpdate;
import com.torvotro.bookshelf.documents.ebooks.paginator.PaginatorService;
import com.torvotro.bookshelf.events.EvtCloseEnhancedDialog;
import com.torvotro.bookshelf.events.EvtShowBookmarks;
import com.torvotro.bookshelf.events.v4.EvtGetSingleMediaDataForMediaInfoScreen;
import com.torvotro.bookshelf.events.v4.EvtOpenDiscoveryBookInfoScreenFromSearch;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.bookmarks.v4.BookmarksDialogFragment;
import com.torvotro.bookshelf.utils.EBookPageInfo;
import com.torvotro.bookshelf.utils.JavascriptResponse;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.search.searchResultObjects.SingleMediaData;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;
import java.util.List;
import org.json.JSONObject;

public class EBookFragmentController {
    private EBookFragment host;

    public void onEvent(EvtGetSingleMediaDataForMediaInfoScreen event) {
        // The enhanced dialog for the open book is closed before the info screen request is
        // handled.
        if (host.mBook != null) {
            EventBus.getDefault().post(new EvtCloseEnhancedDialog(host.mBook.getBookID()));
        }
        if (event.getSingleMediaData() != null) {
            setSingleMediaDataForMediaInfoScreen(event.getSingleMediaData(),  event.isAudioBook());
        }
    }
    /**
     * The audiobook data wins only when the event asks for an audiobook and that data exists.
     * Otherwise the ebook data is used. With neither, no info screen is opened.
     */
    private void setSingleMediaDataForMediaInfoScreen(SingleMediaData smd, boolean audioBook) {
        DBMedia mediaData = SingleMediaData.getMediaData(smd);
        List<DBMediaAuthors> mediaAuthorsData = SingleMediaData.getMediaAuthorsData(smd);
        DBBook eBookData = SingleMediaData.getEbookData(smd);
        DBAudioBook audioBookData = SingleMediaData.getAudioBookData(smd);
        List<DBGenre> genresData = SingleMediaData.getGenresData(smd);
        List<DBCategory> categoriesData = SingleMediaData.getCategoriesData(smd);

        JSONObject jsonObjectFromSingleMediaData = SingleMediaData.getJSONObjectFromSingleMediaData(smd);
        DBAbstractMediaHolder holder = null;
        boolean isArchived = false;
        boolean isFavorite = false;
        boolean isSubscriber = false;
        boolean isOwned = false;
        boolean hasPurchased = false;
        String sKU = null;
        boolean sample = false;
        boolean sampleAvailable = false;
        float price = 0f;
        boolean canBuyNow = false;

        if (audioBook && audioBookData != null) {
            holder = audioBookData;
            // Audiobooks are always passed as archived, regardless of their own data.
            isArchived = true; //For Audiobook we consider it as archived
            isFavorite = audioBookData.isFavorite();
            isSubscriber = audioBookData.isSubscribable();
            isOwned = audioBookData.isInLibrary();
            hasPurchased = audioBookData.isPurchased();
            sKU = audioBookData.getSku();
            sample = audioBookData.isSample();
            sampleAvailable = audioBookData.isSampleAvailable();
            price = audioBookData.getPrice();
            canBuyNow = audioBookData.canBuyNow();
        } else if (eBookData != null) {
            holder = eBookData;
            isArchived = eBookData.isArchived();
            isFavorite = eBookData.isFavorite();
            isSubscriber = eBookData.isSubscribable();
            isOwned = eBookData.isInLibrary();
            hasPurchased = eBookData.isPurchased();
            sKU = eBookData.getSku();
            sample = eBookData.isSample();
            sampleAvailable = eBookData.isSampleAvailable();
            price = eBookData.getPrice();
            canBuyNow = eBookData.canBuyNow();
        } else {
            return;
        }


        DiscoveryItem discoveryItem = new DiscoveryItem(mediaData, mediaAuthorsData, holder, isArchived, isFavorite,
                audioBook, isSubscriber, -1, genresData, categoriesData, isOwned, sKU, jsonObjectFromSingleMediaData, hasPurchased, sample, sampleAvailable, price, canBuyNow);
        EventBus.getDefault().post(new EvtOpenDiscoveryBookInfoScreenFromSearch(discoveryItem));

    }

    /**
     * Strips letters and the listed symbols, then splits on commas, else on a hyphen, else returns
     * the single verse paired with "0". For example "12-15" gives ["12","15"], "3,5,9" gives
     * ["3","5","9"], and "7" gives ["7","0"]. Null or empty input returns null.
     */
    String[] setVerseParts(String versePosition) {
        String selectedVerse = "-1";
        String[] versePositionParts  = null;
        if (versePosition != null && versePosition.length() != 0) {
            selectedVerse = versePosition.replaceAll("[A-Za-z*/+.?!=()#%@]", "").trim();
        }
        if (!selectedVerse.equals("-1")) {
            // The length check sends a lone "," or "-" to the single-verse branch, so it is never
            // split.
            if (selectedVerse.contains(",") && selectedVerse.length() > 1) {
                versePositionParts = selectedVerse.split(",");
                // Only comma lists mark the host as a multiple-verse selection and store the parts
                // there.
                host.isLinkForMultipleVerseSelections = true;
                host.finalVersesParts = versePositionParts;
            } else if (selectedVerse.contains("-") && selectedVerse.length() > 1) {
                versePositionParts = selectedVerse.split("-");
                // Anything from a double quote onward is cut off each end of the range.
                if (versePositionParts[0] != null && versePositionParts[0].contains("\"")) {
                    versePositionParts[0] = versePositionParts[0].split("\"")[0];
                }if (versePositionParts.length > 1) {
                    if (versePositionParts[1] != null && versePositionParts[1].contains("\"")) {
                        versePositionParts[1] = versePositionParts[1].split("\"")[0];
                    }
                }
            }
            else {
                if (selectedVerse != null && selectedVerse.contains("\"")) {
                    selectedVerse = selectedVerse.split("\"")[0];
                }
                versePositionParts = new String[2];
                versePositionParts[0] = selectedVerse;
                versePositionParts[1] = "0";
            }
            return versePositionParts;
        } else {
            return null;
        }
    }
    public void setViewDragListener(final View toBeDraged, final boolean isDragAndDropComesFromDialog, final BookmarksDialogFragment previousFragment) {
        toBeDraged.setOnDragListener(new View.OnDragListener(){
            private boolean enteredInDragZone = false;
            private float lastY;

            @Override
            public boolean onDrag(View bookmarkLocation, DragEvent event) {

                switch (event.getAction()) {

                    case DragEvent.ACTION_DRAG_STARTED:
                        break;

                    case DragEvent.ACTION_DRAG_ENTERED:
                        enteredInDragZone = true;
                        host.rlRedLine.setVisibility(View.VISIBLE);
                        host.rlRedLine.bringToFront();
                        host.rlRedLine.setY(event.getY());
                        host.rlRedLine.setX(event.getX());

                        break;

                    case DragEvent.ACTION_DRAG_LOCATION:
                        // lastY only follows the drag below the top 50 px, so the red line never
                        // moves into that band. The drop position subtracts the same 50 again.
                        if (event.getY() > 50) {
                            lastY = event.getY();
                        }
                        host.rlRedLine.setY(lastY);

                        if (host.mBook.isScrollBook()) {
                            ((FrameLayout.LayoutParams) host.rlRedLine.getLayoutParams()).width = host.mWebView.getWidth();
                        } else if (BookshelfApp.DOCUMENT_COLUMNS == 2) {
                            ((FrameLayout.LayoutParams) host.rlRedLine.getLayoutParams()).width = host.mWebView.getWidth() / 2;
                            // In two-column mode X follows the drag only within 100 px right of
                            // the middle or 100 px from the left edge. Elsewhere the line keeps
                            // its last X.
                            if ((event.getX() > host.mWebView.getWidth() / 2 && event.getX() < host.mWebView.getWidth() / 2 + 100 ) || (event.getX() < host.mWebView.getWidth() / 2 && event.getX() < 100)) {
                                host.rlRedLine.setX(event.getX());
                            }
                        } else if (BookshelfApp.DOCUMENT_COLUMNS == 1) {
                            ((FrameLayout.LayoutParams) host.rlRedLine.getLayoutParams()).width = host.mWebView.getWidth();
                        }
                        break;

                    case DragEvent.ACTION_DRAG_ENDED:
                        if (enteredInDragZone) {
                            enteredInDragZone = false;
                            host.rlRedLine.setVisibility(View.INVISIBLE);

                            // dpToPx(30) is added to the converted line X. For example, with lastY
                            // = 250 the Y sent to the script is dpToPx(200).
                            int x = (int) dpToPx(30) + (int) dpToPx(host.rlRedLine.getX());
                            int y = (int) dpToPx(this.lastY - 50);

                            // On Android N and later, a drag that started in the bookmarks dialog
                            // takes Y from the event minus the source view height instead of from
                            // lastY.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isDragAndDropComesFromDialog) {
                                y = getYPositionForAndroidN(event.getY(), bookmarkLocation);
                            }


                            String callbackFunction = String.format("StartStopBLRAtPointForBookmark(%s,%s,1)", Integer.toString(x), Integer.toString(y));
                            host.mJavascriptHandler.getJSValue(host.mWebView, callbackFunction, null, new JavascriptResponse() {
                                public void onJavascriptCall(final String result, Object requestData) {
                                    if (result != null && result.length() != 0) {
                                        // The script result must have exactly three
                                        // colon-separated parts, and only the first is used. The
                                        // bookmark BLR becomes
                                        // "bookID|documentIdentifier|firstPart". Any other shape
                                        // leaves the bookmark untouched.
                                        final String[] split = result.split("\\:");
                                        if (split.length != 3) {
                                            return;
                                        }
                                            final String blr;
                                            blr =  Integer.toString(host.mBook.getBookID()) + "|" + host.mDocument.getIdentifier() + "|" + split[0];
                                            host.bmHandler.removeDraggableBookmarkInitialView();
                                            host.bmHandler.updateDragableBookmarkProps(blr);
                                            // The annotation reload and the bookmarks event are
                                            // run on the UI thread, after the draggable bookmark's
                                            // props are updated.
                                            host.getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    host.mAnnotationsView.readAnnotationsForDocument(host.mBook.getBookID(), host.mDocument.getIdentifier(),host.mDocument.getHref());
                                                    host.mAnnotationsView.handleBookmarkAnnotation(host.mBook, host.bmHandler.getDraggableBookmark(), host.mWebView, true, null);
                                                    EventBus.getDefault().post(new EvtShowBookmarks());
                                                }
                                            });
                                    }

                                }
                            });
                        }
                        // The dialog is dismissed on every drag end, whether or not the drag
                        // entered this view.
                        if (previousFragment != null) {
                            previousFragment.dismiss();
                        }
                        break;

                    case DragEvent.ACTION_DROP:
                        break;

                    case DragEvent.ACTION_DRAG_EXITED:
                        host.rlRedLine.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }
                // Returning true for every action, including ACTION_DRAG_STARTED, keeps this view
                // receiving the rest of the drag events.
                return true;
            }
        });
    }

    private int getYPositionForAndroidN(float yPos, View sourceView) {
        return (int) dpToPx(yPos - sourceView.getHeight());
    }

    public void scrollWebViewToXYPosition(float y) {
        if (host == null
                || host.mDocument == null) {
            return;
        }
        // A paged book with no current page is not scrolled at all.
        if(host.getmCurrentPage() == -1
                && !host.mBook.isScrollBook()) {
            return;
        }
        if(host.mBook.isScrollBook()
                || host.getmPages() == null
                || host.getmPages().isEmpty()) { //In scrolling mode
            // In scroll mode the target is clamped so the view cannot scroll past the converted
            // content height minus the visible height.
            float maxY = Math.round(pxToDp(host.mWebView.getContentHeight())) - host.mWebView.getHeight();

            if(y > maxY) {
                y = maxY;
            }
                host.webViewScrollToCustom(0, (int) y);

            host.mSelectionView.hideBottomHiderView();
        }else{
            // In paged mode y selects a page index rather than a pixel offset.
            host.setmCurrentPage(EBookPageInfo.pageNumberForDocument(host.mDocument, y, host.getmPages()));
            if(host.getmCurrentPage() == -1
                    || host.mWebView == null
                    || host.mSelectionView == null
                    || host.mAnnotationsView == null) { //If the view's aren't added yet
                // The title is still refreshed when the page lookup fails or the views are not
                // ready.
                updateChapterTitleView();
                return;
            }

            EBookPageInfo pageInfo = host.getmPages().get(host.getmCurrentPage());

            if(host.mBook.isScrollBook()) { //In scrolling mode
                host.webViewScrollToCustom(0,(int)pageInfo.getPageTop());
                host.mSelectionView.scrollTo(0, (int) pageInfo.getPageTop());
                host.mAnnotationsView.scrollTo(0, (int) pageInfo.getPageTop());
            }else{ //In columns mode
                host.webViewScrollToCustom(pageInfo.getPageTop(), 0.0);
            }
            // Show bottom view if it's the last page of the document
            if (host.getmCurrentPage() == host.getmPages().size()-1) {
                host.mSelectionView.createBottomHiderView(null);
                return;
            }
            updateChapterTitleView();
        }

    }

    private void updateMetadataWithLastReadBlrWhenInScrollMode() {
        if(host.mBook == null
                || !host.mBook.isScrollBook()){
            return;
        }

        // The BLR update flag is set only when a last-read BLR exists. Failures of update() are
        // printed and swallowed.
        if(host.mBook.getLastReadBLR() != null){
            host.mBook.setMetadataUpdated(MetadataUpdate.BLR);
        }

        try {
            host.mBook.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkForYoutubeVideo(final MotionEvent event) {
        if (host.isAdded()) {
            int x = (int) dpToPx(event.getX());
            int y = (int) dpToPx(event.getY());
            String javascript = String.format("getYoutubeElement(%s,%s)", Integer.toString(x), Integer.toString(y));
            host.mWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
                public void onReceiveValue(String str) {
                    // evaluateJavascript delivers a JSON-encoded value, so no element arrives as
                    // "null" or as a quoted empty string. In that case the touch goes back to the
                    // web view.
                    if (str == null || str.isEmpty() || str.contains("null") || str.equals("\"\"")) {
                        host.mWebView.onInterceptTouchEvent(event);
                        return;
                    }
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On Android O and later the "db-" prefix is removed before the value is
                        // passed to the player.
                        str = str.replace("db-", "");
                    }
                    Intent intent = new Intent(host.getActivity(), PlayYoutubeActivity.class);
                    intent.putExtra("youtube_content", str);
                    host.startActivity(intent);

                }
            });
        }
    }

    public final void updateChapterTitleView() {
        if (host.isAdded()) {
            if (host.mDocument != null) {
                // Scroll books show the label of the TOC entry whose content matches the document
                // href. Paged books show the "page of" text instead.
                if (host.mBook.isScrollBook()) {
                    hidePagingViews();

                    String chapterName = "";
                    try {
                        String href = host.mDocument.getHref();
                        DBTOCItem referencingItem = DBTOCItem.findTOCItemByContentInBook(host.mDocument.getBookID(), href);
                        if (referencingItem != null) {
                            chapterName = referencingItem.getLabel();
                            if(chapterName != null) {
                                host.tvChapterName.setText(Utils.fromHtml(chapterName));
                            }
                        }
                    } catch (Exception e) {
                        // On a lookup failure the title gets whatever label was reached, or "" if
                        // none was.
                        if (host.tvChapterName != null) {
                            host.tvChapterName.setText(Utils.fromHtml(chapterName));
                        }
                    }
                } else {
                    showBottomPageInfoBasedOnHostMPagesForWholeBook();
                }
            } else {
                // With no document the title is cleared.
                host.tvChapterName.setText("");
            }
        }
    }

    private boolean checkPagesInfoAvailable() {
        return host.mPagesForWholeBook != null && host.getmPages() != null && host.getmPages().size() > 0 && host.mPagesForWholeBook.size() > 0;
    }

    private void showBottomPageInfoBasedOnHostMPagesForWholeBook() {
        if (checkPagesInfoAvailable()) {
            String format = host.getResources().getString(R.string.ebook_fragment_pageof_formatter);
            // An out-of-range current page, whether too high or negative, is reset to 0 before
            // indexing.
            if (host.getmCurrentPage() >= host.getmPages().size()) {
                host.setmCurrentPage(0);
            }
            if (host.getmCurrentPage() < 0) {
                host.setmCurrentPage(0);
            }
            EBookPageInfo pageInfo = host.getmPages().get(host.getmCurrentPage());
            // Percentage is the visible page number over the whole-book page count, truncated. For
            // example, page 45 of 300 gives 15.
            int percentage = (int) ((float) pageInfo.getPageNumberVisible() * 100.0 / (float) host.mPagesForWholeBook.size());
            // The seek bar and pages-left label update after 200 ms. isAdded is checked again at
            // each hop because the fragment may be gone by then.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (host.isAdded()) {
                        host.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (host.isAdded()) {
                                    updateBottomPageControlsV4();
                                }
                            }
                        });
                    }
                }
            }, 200);
            String formattedString = String.format(format, pageInfo.getPageNumberVisible(), host.mPagesForWholeBook.size(), percentage);
            host.tvChapterName.setText(formattedString);
        }
    }

    private void updateBottomPageControlsV4() {
        if (!host.isAdded()) {
            return;
        }
        if (host.mBook == null || host.mBook.isScrollBook()) {
            host.mTvChapterPageLeft.setText("");
            host.mTvChapterPageLeft.setVisibility(View.INVISIBLE);
            return;
        }
        if (host.mPageScroller == null) {
            return;
        }
        if (host.mPageScroller.getVisibility() != View.VISIBLE) {
            return;
        }
        // Controls are not touched while the book is still being paginated or has no page lists
        // yet.
        if (PaginatorService.getInstance().isBookPaginating(host.mBook)) {
            return;
        }
        if (host.mPagesForWholeBook == null || host.mPagesForWholeBook.size() == 0 || host.getmPages() == null || host.getmPages().size() == 0) { //no pages available
            return;
        }
        showPageScrollerPosition();
        showNumberOfPagesLeftInChapterBasedOnMPages(new Runnable() { //When there are pages left
            @Override
            public void run() {
                host.mTvChapterPageLeft.setVisibility(View.VISIBLE);
                host.mPageScroller.setVisibility(View.VISIBLE);
            }
        }, new Runnable() { //When no pages are left
            @Override
            public void run() {
                host.mTvChapterPageLeft.setText("");
                host.mTvChapterPageLeft.setVisibility(View.INVISIBLE);
            }
        });

    }

    private int calculateNumberOfPagesLeftInChapterBasedOnMPages() {
        if (host.getmPages() != null && host.getmPages().size() > 0) {
            // Pages left in the chapter equals chapter page count minus current index minus one.
            // For example, 10 pages at index 7 gives 2.
            return host.getmPages().size() - host.getmCurrentPage() - 1;
        }
        return 0;
    }

    void showNumberOfPagesLeftInChapterBasedOnMPages(Runnable runnableForPagesLeft, Runnable runnableForNoPagesLeft) {
        int numberOfPagesLeft = calculateNumberOfPagesLeftInChapterBasedOnMPages();
        // Zero or fewer pages left runs the no-pages runnable, which clears and hides the label.
        if (numberOfPagesLeft > 0) {
            if (host.isDetached()) {
                return;
            }

            // Tablets use the in-chapter plural string, and other devices use the shorter one.
            if (AppSettings.getInstance().isTablet()) {
                if (host.isAdded()) {
                    host.mTvChapterPageLeft.setText(host.getResources().getQuantityString(R.plurals.page_left_inChapter, numberOfPagesLeft, numberOfPagesLeft));
                }

            } else {
                if (host.isAdded()) {
                    host.mTvChapterPageLeft.setText(host.getResources().getQuantityString(R.plurals.page_left, numberOfPagesLeft, numberOfPagesLeft));
                }
            }
            if (runnableForPagesLeft != null) {
                runnableForPagesLeft.run();
            }
        } else {
            if (!host.isAdded()) {
                return;
            }

            //Run blocking task when no pages left
            if (runnableForNoPagesLeft != null) {
                runnableForNoPagesLeft.run();
            }
        }
    }

    private EBookPageInfo calculatePageScrollerPosition() {
        // The listener is detached before setMax and setProgress so that programmatic moves do not
        // reach pageSeekBarListener. showPageScrollerPosition reattaches it only when a page is
        // found.
        host.mPageScroller.setOnSeekBarChangeListener(null);
        if (host.mPagesForWholeBook != null && host.mPagesForWholeBook.size() > 0) {
            // Max is the whole-book page count minus one. For example, 300 pages gives 0..299.
            host.mPageScroller.setMax(host.mPagesForWholeBook.size() - 1);
        }
        if (host.getmPages() != null && host.getmCurrentPage() < host.getmPages().size() && host.getmCurrentPage() >= 0) {
            return host.getmPages().get(host.getmCurrentPage());
        }
        return null;
    }

    void showPageScrollerPosition() {
        EBookPageInfo pageInfo = calculatePageScrollerPosition();
        if (pageInfo != null) {
            host.mPageScroller.setProgress(pageInfo.getPageNumberVisible());
            host.mPageScroller.setOnSeekBarChangeListener(host.pageSeekBarListener);
        }
    }

    public void showPagingViews() {
        // Posted to the UI thread so callers on other threads can show the scroller and label.
        // Each view is null-checked because it may not exist yet.
        if (host == null || host.getActivity() == null) {
            return;
        }

        host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (host.mPageScroller != null) {
                    host.mPageScroller.setVisibility(View.VISIBLE);
                }
                if (host.mTvChapterPageLeft != null) {
                    host.mTvChapterPageLeft.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
