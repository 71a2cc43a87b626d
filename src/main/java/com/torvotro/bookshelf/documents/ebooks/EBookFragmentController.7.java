package com.torvotro.bookshelf.documents.ebooks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBFootnote;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.datamodel.MetadataUpdate;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.events.EvtCloseEnhancedDialog;
import com.torvotro.bookshelf.events.EvtHandleExternalLinksFromEnhancedPopup;
import com.torvotro.bookshelf.events.EvtHandleScripturesLinkFromEnhancedBookDialog;
import com.torvotro.bookshelf.events.EvtNewLastBLRAfterSync;
import com.torvotro.bookshelf.events.EvtShowBookmarks;
import com.torvotro.bookshelf.events.EvtShowBottomBarSeparator;
import com.torvotro.bookshelf.events.EvtSingleBookSyncFinished;
import com.torvotro.bookshelf.events.v4.EvtCreateNewBookmark;
import com.torvotro.bookshelf.events.v4.EvtOpenTocDialogFragment;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.toc.TOCStudyToolFragment;
import com.torvotro.bookshelf.useractivitytracker.Tracker;
import com.torvotro.bookshelf.utils.EBookFragmentUtils;
import com.torvotro.bookshelf.utils.EBookPageInfo;
import com.torvotro.bookshelf.utils.JavascriptResponse;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.WaitingScreenshotBuilder;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Per-fragment controller that keeps reading-position and dialog state for its EBookFragment host.
 * The onEvent methods follow the EventBus naming convention, so each one runs for every posted
 * event of its type and must check for itself whether the event belongs to this host.
 */
public class EBookFragmentController {

    private EBookFragment host;
    private String synchronizedLastBLR;
    public String bookLastReadBLR;
    private AlertDialog updateBLRDialog;
    private boolean hasNewSynchronizedLastBLR = false;
    private void hidePagingViews() {
        if (host != null && host.mPageScroller != null && host.mTvChapterPageLeft != null && host.getActivity() != null) {
            host.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    host.mPageScroller.setVisibility(View.INVISIBLE);
                    host.mTvChapterPageLeft.setVisibility(View.INVISIBLE);
                }
            });
        }
    }


    /**
     * Asynchronous: the JavaScript result arrives later. The stored value has the form
     * "bookID|documentIdentifier|result", for example "12|ch3|" followed by the JS result.
     * host.mDocument is read when the callback runs, not when the query was sent.
     */
    public final void calculatemRotationBLR() {
        if (host != null && host.mBook != null && host.mWebView != null) {
            // Paged books sample the left edge at half the web view height. Scroll books sample
            // the top-left corner instead.
            String query = String.format("BLRAtPoint(0,%s,1)", (int) dpToPx(host.mWebView.getHeight() / 2));

            if(host.mBook.isScrollBook()) {
                query = "BLRAtPoint(0,0,1)" ;
            }

            host.mJavascriptHandler.getJSValue(host.mWebView, query, null, new JavascriptResponse() {
                @Override
                public void onJavascriptCall(String retValue, Object context) {
                    host.setmRotationBLR(String.format(Locale.getDefault(), "%s|%s|%s", Integer.toString(host.mBook.getBookID()), host.mDocument.getIdentifier(), retValue));
                }
            });
        }
    }

    /**
     * Clears load, page and selection state before reload(false), so the reload never sees pages
     * or a page index from the previous document.
     */
    public final void loadDocument(DBDocument contentItem) {
        if (host != null) {
            host.mIsDocumentLoaded = false;
            host.mPageTurnPrevious = false;
            host.dismissActionBar();
            this.fadeView(host.ebookContainer, true);
            this.clearSelection();
            host.isInGetLastReadBLR = false;
            host.setmPages(null);
            host.setmCurrentPage(-1);
            boolean updateAnalytics = false;
            if (contentItem != null) {
                // On a switch to a different book, the old book is tracked with 2 and handed to
                // the registry before host.mBook is replaced. The new book is tracked with 1 once
                // it is loaded.
                if (host.mBook != null && host.mBook.getBookID() != contentItem.getBookID()) {
                    Tracker.getInstance().trackActivity(host.mBook.getBookID(), 2, "");
                    DocumentRegistry.getInstance().handleFragmentBeforeHiding(host);
                    updateAnalytics = true;
                }
            }

            // A null contentItem keeps the current book and document and only reloads.
            if (contentItem != null) {
                host.mBook = DBBook.findBookByBookID(contentItem.getBookID());
                host.mDocument = contentItem;
                host.mBook.setOpened(new Date());

                host.hideBottomPageControls();
                if (updateAnalytics) {
                    Tracker.getInstance().trackActivity(host.mBook.getBookID(), 1, "");
                }
            }

            // Only scroll books show a vertical scroll bar. Paged books, and hosts with no book,
            // hide it.
            if (host.mBook != null) {
                if (host.mBook.isScrollBook()) {
                    if (host.mSelectionView != null) {
                        host.mSelectionView.createBottomHiderView(null);
                    }
                    if (host.mWebView != null) {
                        host.mWebView.setVerticalScrollBarEnabled(true);
                    }
                } else if (host.mWebView != null) {
                    host.mWebView.setVerticalScrollBarEnabled(false);
                }
            } else {
                if (host.mWebView != null) {
                    host.mWebView.setVerticalScrollBarEnabled(false);
                }
            }

            host.reload(false);
        }
    }

    /**
     * Unlike loadDocument, this seeds the rotation BLR from the book's saved last-read BLR, so the
     * reload resumes there. It leaves mIsDocumentLoaded untouched.
     */
    public final void loadDocumentFromLibraryOrInfoPage(DBDocument contentItem, boolean needShowWaitingImage) {
        host.dismissActionBar();
        clearSelection();
        host.isInGetLastReadBLR = false;
        if (contentItem != null) {
            host.mBook = DBBook.findBookByBookID(contentItem.getBookID());
            host.hideBottomPageControls();
            host.mDocument = contentItem;
            host.mBook.setOpened(new Date());
            host.setmPages(null);
            host.setmCurrentPage(-1);
            host.setmRotationBLR(host.mBook.getLastReadBLR());
        }
        if (host != null) {
            if (host.mBook.isScrollBook()) {
                if (host.mSelectionView != null) {
                    host.mSelectionView.createBottomHiderView(null);
                }

            } else {
                if (host != null && host.mWebView != null) {
                    host.mWebView.setVerticalScrollBarEnabled(false);
                }
            }
        }
        if(needShowWaitingImage) {
            // Reloads after 300 ms on the main looper. host is checked again when the runnable
            // fires.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(host != null) {
                        host.reloadFragment();
                    }
                }
            }, 300);

        }

    }

    /**
     * The optional "&point={x,y}" part of bookHref gives the anchor position. Without it the popup
     * is anchored at (0,0).
     */
    private void showOpenLinkPopup(String bookTitle, String bookHref, String appLink, DBDocument document) {
        int xPos = 0, yPos = 0;
        int pointIndexStart = bookHref.indexOf("&point={");

        if (pointIndexStart != -1) {
            int pointIndexEnd = bookHref.indexOf("}", pointIndexStart);
            // 8 is the length of "&point={". For "...&point={120.5,40}" the coordinates become
            // x=120, y=40, because the floats are truncated.
            int actualStart = pointIndexStart + 8;
            String[] point = bookHref.substring(actualStart, pointIndexEnd).split(",");
            xPos = (int) Float.parseFloat(point[0]);
            yPos = (int) Float.parseFloat(point[1]);
        }

        int xCal = (int) pxToDp(xPos);
        int yCal = (int) pxToDp(yPos);
        int[] loc = EBookFragmentUtils.calculateViewCoordinatesInWindow(xCal, yCal, host.mWebView);
        OpenLinkInTabPopup openLinkInTabPopup = new OpenLinkInTabPopup(host, document, bookTitle, appLink);
        // Centers the popup horizontally on the point and places it 10 px below.
        int dx = loc[0] - openLinkInTabPopup.getWidth() / 2;
        int dy = loc[1] + 10;

        openLinkInTabPopup.showAtLocation(host.mAnnotationsView, Gravity.NO_GRAVITY, dx, dy);
    }


    public void reloadAnnotations() {
        host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EvtShowBookmarks());
            }
        });
    }


    public void onEvent(EvtShowBottomBarSeparator evt) {
        if(host != null && host.mFragmentBottomBarSeparator !=  null) {
            host.mFragmentBottomBarSeparator.setVisibility(View.VISIBLE);
        }
    }

    TOCStudyToolFragment tocFragment;

    /**
     * Touch coordinates are passed to imageAtPointAndroid as quoted strings.
     */
    public void handleOnImageClick(MotionEvent event) {
        int x = (int) dpToPx(event.getX());
        int y = (int) dpToPx(event.getY());

        String query = String.format(Locale.getDefault(), "imageAtPointAndroid('%d','%d')", x, y);
        host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, query,
                null, new JavascriptResponse() {
                    @Override
                    public void onJavascriptCall(String value, Object context) {
                        if (value != null && !value.isEmpty()) {
                            // Strips leading non-letter characters from the returned path, so a
                            // value like "\"images/a.png" becomes "images/a.png".
                            while (!Character.isLetter(value.charAt(0))) {
                                value = value.substring(1);
                            }
                            String imagePath;
                            // For this one scripture book, the first segment of the document href
                            // is inserted before the image path. With href "OEBPS/ch1.html" the
                            // path is book folder + inner folder + "/OEBPS/" + value.
                            if (host.mBook.getBookID() == 2934 && host.mBook.isScriptures()) {
                                String[] href = host.mDocument.getHref().split("/");
                                imagePath = BookshelfApp.getPathForBook(host.mBook) + BookshelfApp.detectInnerFolderNameInBookFolder(BookshelfApp.getPathForBook(host.mBook)) + File.separator + href[0] + File.separator + value;
                            } else {
                                imagePath = BookshelfApp.getPathForBook(host.mBook) + BookshelfApp.detectInnerFolderNameInBookFolder(BookshelfApp.getPathForBook(host.mBook)) + File.separator + value;
                            }
                            File ImagePath = new File(imagePath);

                            // The shared popup flag blocks a second image dialog. It is set before
                            // showing.
                            if (ImagePath.exists() && !AppSettings.getInstance().isShowingPopup()) {
                                AppSettings.getInstance().setShowingPopup(true);
                                ZoomableImageDialog.newInstance(host.getActivity(), ImagePath.getAbsolutePath(), host).show(host.getFragmentManager(), "ZoomableImageFragment");
                            }
                        }
                    }
                });
    }

    /**
     * Matches either the loaded book or the resumed book, but only when mBook is non-null. The BLR
     * is always stored, so isNewSynchronizedBlrAvailable can prompt later. The dialog is shown now
     * only if this host is visible and is the current document.
     */
    public void onEvent(EvtNewLastBLRAfterSync evt) {
        if ( host.mBook != null
                && (host.mBook != null && host.mBook.getBookID() == evt.getBookID()
                || (host.mBookResumed != null && host.mBookResumed.getBookID() == evt.getBookID()))) {

                synchronizedLastBLR = evt.getNewBLR();
                hasNewSynchronizedLastBLR = true;
                if (!host.isHidden() && host.equals(DocumentRegistry.getInstance().getCurrentDocument())) {
                    showNewBLRDialog();
                }
        }
    }

    /**
     * Builds the dialog once and reuses it. Showing is posted to the main looper, and is skipped
     * if the activity is finishing or the dialog is already up.
     */
    public  void showNewBLRDialog() {
        if (host.getActivity() == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (updateBLRDialog == null) {
                    updateBLRDialog = getUpdateBLRDialog();
                }
                if (!host.getActivity().isFinishing() && !updateBLRDialog.isShowing()){
                    updateBLRDialog.show();
                }
            }
        });
    }


    public boolean isNewSynchronizedBlrAvailable() {
        return hasNewSynchronizedLastBLR;
    }

    public void onEvent(EvtSingleBookSyncFinished evt) {
        if (host != null && host.mBook != null && host.mBook.getBookID() == evt.getBookID()) {
            host.mBook.setMetadataUpdated(MetadataUpdate.NONE);
        }
    }
    /**
     * Not cancelable, so the user must answer. Both answers clear the pending BLR.
     */
    private AlertDialog getUpdateBLRDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
        builder.setTitle(me.drakeet.materialdialog.R.string.app_name);
        builder.setMessage(R.string.the_reading_position_of_this_book_has_changed_would_you_like_to_go_to_this_new_location_);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EventBus.getDefault().post(new EvtCloseEnhancedDialog(host.mBook.getBookID()));

                DBBook dbBook = DBBook.findBookByBookID(host.mBook.getBookID());
                dbBook.setLastReadBLR(synchronizedLastBLR);
                // The pending BLR is cleared after this block even when update or reload throws.
                try {
                    dbBook.update();
                    bookLastReadBLR = synchronizedLastBLR;
                    host.setmRotationBLR(synchronizedLastBLR);
                    host.mBook = dbBook;
                    // split takes a regex, so the pipe is escaped. Field 1 is the document
                    // identifier. If no document matches, the current document is kept.
                    String[] split = synchronizedLastBLR.split("\\|");
                    String identifier = split[1];
                    DBDocument dbDocument = DBDocument.findDocumentByIdentifierInBook(host.mBook.getBookID(), identifier);
                    if (dbDocument != null) {
                        host.mDocument = dbDocument;
                    }
                    WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenOpeningBookFromLibraryOrInfoPage();
                    host.reload(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                synchronizedLastBLR = null;
                hasNewSynchronizedLastBLR = false;
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                synchronizedLastBLR = null;
                hasNewSynchronizedLastBLR = false;


            }
        });
        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * With no loaded book, falls back to book 5085. Only the current document handles the link.
     */
    public void onEvent(EvtHandleScripturesLinkFromEnhancedBookDialog evt) {
        if (host!= null && host.mBook == null) {
            host.mBook = DBBook.findBookByBookID(5085);
        }
        if (host != null && host.mBook != null) {
            if (evt.getBookId() == host.mBook.getBookID()) {
                if (host.equals(DocumentRegistry.getInstance().getCurrentDocument())) {
                    handleLink(evt.getNewUrl(), false, evt.getUrl());
                }
            }
        }
    }

    /**
     * Unlike the scripture-link event, this has no book or current-document check.
     */
    public void onEvent(EvtHandleExternalLinksFromEnhancedPopup evt) {
        handleLink(evt.getNewUrl(), false, evt.getUrl());
    }

    public void onEvent(EvtOpenTocDialogFragment evt) {
        if (DocumentRegistry.getInstance().getCurrentDocument() == host) {
            openTOCDialogFragment();
        }
    }



    /**
     * Does nothing while any popup flag is set. The active TOC item is chosen in this order: the
     * item for the current document's href, which is also remembered per book; then the last
     * remembered item for the book; then the first root item. An empty root list throws from
     * get(0) and ends in the toast.
     */
    public void openTOCDialogFragment() {
        if( ! AppSettings.getInstance().isShowingPopup()) {
            if(host != null && host.getFragmentManager() != null && host.mBook != null && host.mDocument != null) {
                tocFragment = TOCStudyToolFragment.newInstance();
                try {
                    DBTOCItem displayreadBook = DBTOCItem.findTOCItemByContentInBook(host.mBook.getBookID(), host.mDocument.getHref());
                    DBTOCItem activeItem = null;
                    if (displayreadBook != null) {
                        activeItem = DBTOCItem.findById(displayreadBook.getId());
                        DBTOCItem.recentUserSelectedTocItemPerBook.put(activeItem.getBookID(), activeItem);

                    } else {
                        activeItem = DBTOCItem.recentUserSelectedTocItemPerBook.get(host.mBook.getBookID());
                        if (activeItem == null) {
                            activeItem = (DBTOCItem) DBTOCItem.findTocItemsForRoot(host.mBook.getBookID()).get(0);
                        }
                    }

                    if(activeItem != null) {
                        if (host != null && host.getActivity() != null) {
                            tocFragment.setTOCDialogFragmentData(host.mBook, host.mDocument, activeItem, host.getActivity());
                            tocFragment.setRetainInstance(true);
                            tocFragment.show(host.getFragmentManager(), "TOC");
                            AppSettings.getInstance().setShowingPopup(true);
                            // Clears the popup flag 2000 ms after showing, which blocks repeated
                            // opens during that window. Handler() binds to the calling thread's
                            // looper.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AppSettings.getInstance().setShowingPopup(false);
                                }
                            }, 2000);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(BookshelfApp.getAppContext(), "Cannot Open TOC Dialog", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Clears the footnote view when there is no document or no footnote href.
     */
    public void updateFootnoteView(){
        if (host.mDocument != null && host.mDocument.getFootnoteHref() != null) {
            host.mFootnoteView.setFootnote(DBFootnote.findFootnoteByHRefInDocument(host.mDocument.getId(), host.mDocument.getFootnoteHref()));
        } else {
            host.mFootnoteView.setFootnote(null);
        }
    }

    /**
     * Any theme value other than black or sepia gets white. The same color also goes to the
     * selection view's bottom area, so its hider view matches the page.
     */
    public void applyUITheme(View v){
        if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_BLACK.getValue()) == 0){
            host.getView().setBackgroundColor(0xFF0F0F0F);
            v.setBackgroundColor(0xFF0F0F0F);
            host.docFooterControls.setBackgroundColor(0xFF0F0F0F);
            host.getView().findViewById(R.id.ebook_container).setBackgroundColor(0xFF0F0F0F);

            host.mSelectionView.mBackgroundColorForBottomView = 0xFF0F0F0F;
        }
        else if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_SEPIA.getValue()) == 0){
            host.getView().setBackgroundColor(0xFFF5EFDC);
            v.setBackgroundColor(0xFFF5EFDC);
            host.docFooterControls.setBackgroundColor(0xFFF5EFDC);
            host.getView().findViewById(R.id.ebook_container).setBackgroundColor(0xFFF5EFDC);

            host.mSelectionView.mBackgroundColorForBottomView = 0xFFF5EFDC;
        }
        else{
            host.getView().setBackgroundColor(0xFFFFFFFF);
            v.setBackgroundColor(0xFFFFFFFF);
            host.docFooterControls.setBackgroundColor(0xFFFFFFFF);
            host.getView().findViewById(R.id.ebook_container).setBackgroundColor(0xFFFFFFFF);

            host.mSelectionView.mBackgroundColorForBottomView = 0xFFFFFFFF;
        }
    }

    /**
     * The cache key includes the web view width and height, so each viewport size has its own
     * pagination.
     */
    public Vector<EBookPageInfo> readPaginationCache() {
        String hash = AppSettings.getInstance().getEBookSettings().paginationHashForBook(host.mBook.getBookID(),
                host.mWebView.getWidth(), host.mWebView.getHeight());

        return host.mBook.ReadPageCache(hash);
    }

    /**
     * Returns the first cached page whose document identifier matches the current one, ignoring
     * case. Returns -1 when there is no cache or no match. As a side effect it stores the whole
     * cache in host.mPagesForWholeBook.
     */
    public int findFirstPageForCurrentDocument(){
        int pageForDocument = -1;
        if (host != null && host.mBook != null && host.mWebView != null){
            host.mPagesForWholeBook = readPaginationCache();
            if (host.mPagesForWholeBook == null) return pageForDocument;
            for (EBookPageInfo pageInfo : host.mPagesForWholeBook){
                if (pageInfo.getDocumentIdentifier().equalsIgnoreCase(host.mDocument.getIdentifier())){
                    pageForDocument = pageInfo.getPageNumber();
                    break;
                }
            }
        }
        
        return pageForDocument;
    }

    /**
     * Fades only when this host is the current document. The rotation BLR is set before reload so
     * the reload lands on the saved position.
     */
    private void moveDocumentToLastReadBlr() {
        Fragment currenDocument = DocumentRegistry.getInstance().getCurrentDocument();
        if ((currenDocument instanceof EBookFragment) && currenDocument == host) {
            this.fadeView(host.ebookContainer, true);
        }


        if ((host.mBook != null)) {
            host.setmRotationBLR(host.mBook.getLastReadBLR());
        }
        host.reload(false);

        if (host != null && host.mSelectionView != null) {
            host.mSelectionView.createBottomHiderView(null);
        }
    }

    public void onEvent(EvtCreateNewBookmark evtCreateNewBookmark) {
        Fragment currenDocument = DocumentRegistry.getInstance().getCurrentDocument();
        // Only the current document creates the bookmark. It uses a fixed selection point of (100,
        // 20), then clears the selection.
        if (currenDocument == host) {
            host.mSelectionX = 100;
            host.mSelectionY = 20;

            host.bmHandler.createBookmark(true, null, host.mSelectionX, host.mSelectionY);
            clearSelection() ;
        }
    }
}
