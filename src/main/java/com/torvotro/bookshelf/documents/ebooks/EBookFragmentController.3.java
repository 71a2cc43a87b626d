package com.torvotro.bookshelf.documents.ebooks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.events.EvtReloadHighlightsFromDB;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.EBookSettings;
import com.torvotro.bookshelf.share.ShareController;
import com.torvotro.bookshelf.share.ShareItem;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.JavascriptResponse;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.WaitingScreenshotBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

/**
 * Carries out reader actions for an EBookFragment. All state is read from and written to the host
 * fragment's fields, so every method expects host to be set and its view created.
 */
public class EBookFragmentController {
    private EBookFragment host;
    /**
     * Goes back one history entry. The reader's position is resolved asynchronously, so the
     * document load happens in a later callback, while the verse selection view is hidden right
     * away.
     */
    public void goBackInHistory() {
        if (!host.mHistoryStack.canGoBack()) return;

        // Records the last-read position before the asynchronous lookup, so the place being left
        // is in history before any step back.
        host.mHistoryStack.addBLRToHistory(host.mBook.getLastReadBLR());

        getBlrAtPoint00(new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String s) {
                // The UI work is posted to the UI thread because the value callback may arrive on
                // another thread.
                host.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // History entries are "bookID|documentIdentifier|location", so this builds
                        // the reader's current spot in the same form and can compare it directly
                        // with the stored entry.
                        String lastPositionBLR = String.format("%s|%s|%s", String.valueOf(host.mBook.getBookID()), host.mDocument.getIdentifier(), s);
                        if (host.mHistoryStack.getCurrentHistoryBLR() != null) {
                            if (!host.mHistoryStack.getCurrentHistoryBLR().equalsIgnoreCase(lastPositionBLR)) {
                                // The stored current entry does not match where the reader
                                // actually is, or there is no current entry. The position steps
                                // down one extra place so goBack() lands on the entry before it.
                                host.mHistoryStack.setCurrentPosition(host.mHistoryStack.getCurrentPosition() - 1);
                            }
                        } else {
                            host.mHistoryStack.setCurrentPosition(host.mHistoryStack.getCurrentPosition() - 1);
                        }

                        String historyItem = host.mHistoryStack.goBack();
                        DBBook book = null;
                        String[] blrs = null;
                        if (historyItem != null) {
                            // For an entry such as "42|doc7|x", blrs[0] is "42" and blrs[1] is
                            // "doc7". The first field must be a decimal book ID, or parseInt
                            // throws NumberFormatException.
                            blrs = historyItem.split("\\|");
                            if (blrs != null) {
                                String boookID = blrs[0];
                                if (boookID != null) {
                                    book = DBBook.findBookByBookID(Integer.parseInt(boookID));
                                }
                            }
                        }
                        // Archived books are not reopened from history.
                        if (book != null && !book.isArchived()) {
                            DBDocument doc = null;

                            if (blrs[1] != null) {
                                doc = DBDocument.findDocumentByIdentifierInBook(book.getBookID(), blrs[1]);
                            }
                            if (doc != null) {
                                // The full entry, location included, is stored on the host before
                                // loading, so the load can restore that spot.
                                host.setmRotationBLR(historyItem);

                                WaitingScreenshotBuilder.getInstance().setWaitingScreenShotForMovingInHistoryConsideringDocSize(DBBook.inspectDocumentFileSize(book.rootPath(), doc));
                                loadDocument(doc);
                                // Button states are refreshed after the move, because the stack
                                // position has changed.
                                host.btnPrevHistory.setEnabled(host.mHistoryStack.canGoBack());
                                host.btnNextHistory.setEnabled(host.mHistoryStack.canGoForward());
                                host.updateNavigationArrowsVisibility();
                            }
                        }
                    }
                });
            }
        });

        hideVerseSelectionView();
    }

    /**
     * Forward works like back but synchronously. The stack's own entry is used as is, with no
     * check against the reader's current position.
     */
    public void goForwardInHistory() {
        if (!host.mHistoryStack.canGoForward()) return;

        String historyItem = host.mHistoryStack.goForward();

        String[] blrs = historyItem.split("\\|");
        DBBook book = DBBook.findBookByBookID(Integer.parseInt(blrs[0]));
        if (book == null) return;

        DBDocument doc = DBDocument.findDocumentByIdentifierInBook(book.getBookID(),blrs[1]);

        if (doc != null) {
            host.setmRotationBLR(historyItem);
            WaitingScreenshotBuilder.getInstance().setWaitingScreenShotForMovingInHistoryConsideringDocSize(DBBook.inspectDocumentFileSize(book.rootPath(), doc));
            loadDocument(doc);
            host.btnPrevHistory.setEnabled(host.mHistoryStack.canGoBack());
            host.btnNextHistory.setEnabled(host.mHistoryStack.canGoForward());
            host.updateNavigationArrowsVisibility();
        }
        hideVerseSelectionView();
    }


    /**
     * Opens the highlight color and style picker for the selected annotation and places it near
     * the last touch point. It does nothing when no annotation is selected.
     */
    void modifyHighlight() {
        if (host.mSelectionAnnotation == null) return;

        FrameLayout mRoot = (FrameLayout) host.getView().findViewById(R.id.flDimableLayout);

        host.mConfigureHighlightView = ConfigureHighlightView.inflate(host.getActivity(), mRoot);

        // The picker has ten color buttons, indices 0 to 9. Any whose color equals the
        // annotation's color starts selected, and the block and underline buttons take on that
        // color.
        for (int i=0; i<10; i++) {
            CircleButton cb = host.mConfigureHighlightView.getCircleButton(i);
            if (cb.getColor() == host.mSelectionAnnotation.getHighlightColor()) {
                cb.setSelected(true);

                host.mConfigureHighlightView.getBlockButton().setColor(cb.getColor());
                host.mConfigureHighlightView.getUnderlineButton().setColor(cb.getColor());
            }
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CircleButton cb = (CircleButton) v;
                    //select just one circle button

                    for (int i=0; i<10; i++) {
                        // Skips the loop when the picker has been closed or the host is gone
                        // before the click arrives.
                        if (host == null || host.mConfigureHighlightView == null) continue;
                        final CircleButton cb2 = host.mConfigureHighlightView.getCircleButton(i);
                        if (cb != cb2) {
                            cb2.setSelected(false);
                        }
                    }

                    cb.setSelected(true);

                    if (host.mSelectionAnnotation != null) {
                        host.mSelectionAnnotation.setHighlightColor(cb.getColor());
                        // The chosen color also becomes the default for new highlights, not only
                        // this annotation.
                        AppSettings.getInstance().getEBookSettings().setHighlightColorInt(cb.getColor());
                        host.mAnnotationsView.updateAnnotation(host.mSelectionAnnotation);

                        try {
                            host.mSelectionAnnotation.update();
                            // The reload event is posted only when the database update did not
                            // throw.
                            EventBus.getDefault().post(new EvtReloadHighlightsFromDB(host.mBook.getBookID()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Analytics is logged only when the current document maps to a
                        // table-of-contents item.
                        if (host.mBook != null  && host.mDocument != null) {
                            DBTOCItem currentTOCItem = DBTOCItem.findTOCItemForDocument(host.mBook.getBookID(), host.mDocument.getHref());
                            if (currentTOCItem != null) {
                                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_CHANGEHIGHLIGHT(currentTOCItem.getLabel(), host.mBook.getTitle());
                            }
                        }
                    }

                    host.mConfigureHighlightView.getBlockButton().setColor(cb.getColor());
                    host.mConfigureHighlightView.getUnderlineButton().setColor(cb.getColor());
                }
            });
        }

        host.mConfigureHighlightView.getBlockButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host.mSelectionAnnotation != null) {
                    host.mSelectionAnnotation.setHighlightStyle(EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_BLOCK.intValue());
                    host.mAnnotationsView.updateAnnotation(host.mSelectionAnnotation);
                    host.mConfigureHighlightView.animateStyleToBlock();
                    // The chosen style is also saved as the default for new highlights.
                    AppSettings.getInstance().getEBookSettings().setHighlightStyle(EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_BLOCK);

                    try {
                        host.mSelectionAnnotation.update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (host.mBook != null  && host.mDocument != null) {
                        DBTOCItem currentTOCItem = DBTOCItem.findTOCItemForDocument(host.mBook.getBookID(), host.mDocument.getHref());
                        if (currentTOCItem != null) {
                            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_CHANGEHIGHLIGHT(currentTOCItem.getLabel(), host.mBook.getTitle());
                        }
                    }
                }
            }
        });

        host.mConfigureHighlightView.getUnderlineButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the block button, this only acts when the style actually changes, so
                // tapping underline twice does not update or log again.
                if (host.mSelectionAnnotation != null && host.mSelectionAnnotation.getHighlightStyle() != EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_UNDERLINE.intValue()) {
                    host.mSelectionAnnotation.setHighlightStyle(EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_UNDERLINE.intValue());
                    host.mAnnotationsView.updateAnnotation(host.mSelectionAnnotation);
                    host.mConfigureHighlightView.animateStyleToUnderline();
                    AppSettings.getInstance().getEBookSettings().setHighlightStyle(EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_UNDERLINE);

                    try {
                        host.mSelectionAnnotation.update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (host.mBook != null  && host.mDocument != null) {
                        DBTOCItem currentTOCItem = DBTOCItem.findTOCItemForDocument(host.mBook.getBookID(), host.mDocument.getHref());
                        if (currentTOCItem != null) {
                            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_CHANGEHIGHLIGHT(currentTOCItem.getLabel(), host.mBook.getTitle());
                        }
                    }
                }
            }
        });

        // Shows the annotation's current style when the picker opens.
        if (host.mSelectionAnnotation.getHighlightStyle() == EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_BLOCK.intValue()) {
            host.mConfigureHighlightView.animateStyleToBlock();
        } else {
            host.mConfigureHighlightView.animateStyleToUnderline();
        }



        // The picker is 236 x 172 dp (173+63 by 168+4), converted to pixels.
        float w = BookshelfApp.convertDPToPixels(173.0f+63.0f);
        float h = BookshelfApp.convertDPToPixels(168.0f+4.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) w, (int) h, 0);

        // Centers the picker horizontally on the touch point, then clamps it. A negative margin
        // becomes 0, and a picker that would pass the right edge is pinned flush to it.
        int leftMargin = (int) (pxToDp(host.mLastPoint.x) - w/2f);
        if (leftMargin < 0) {
            leftMargin = 0;
        } else {
            if ((int)(leftMargin + w) > host.getView().getWidth()) {
                leftMargin = host.getView().getWidth() - (int) w;
            }
        }
        // Places the picker above the touch point. If there is no room above, it goes below the
        // point, offset by 50.
        int topMargin = (int) (pxToDp(host.mLastPoint.y) - h);
        if (topMargin < 0) {
            topMargin = (int) pxToDp(host.mLastPoint.y +50);
        }
        params.setMargins(leftMargin, topMargin ,0,0);
        mRoot.addView(host.mConfigureHighlightView, params);
    }

    /**
     * Copies the selected text to the clipboard. The text comes from the web view's script, so the
     * copy happens in its callback.
     */
    void copySelection() {
        if (host.mSelectionView.isSelectionActive() == false) return;

        String script;
        // A saved annotation's stored range takes priority over the live selection range.
        if (host.mSelectionAnnotation != null) {
            script = String.format("textForBLR('%s','%s')", host.mSelectionAnnotation.getStartBLR(), host.mSelectionAnnotation.getEndBLR());
        } else {
            script = String.format("textForBLR('%s','%s')", host.mSelectionStartBLR, host.mSelectionEndBLR);
        }
        host.mJavascriptHandler.getJSValue(host.mWebView, script, null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(String response, Object webView) {
                // An empty or null script result copies nothing.
                if (response != null && response.length() > 0) {
                    ClipboardManager clipboard = (ClipboardManager) host.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Creates a new text clip to put on the clipboard
                    String resText = "";
                    // The title-and-author attribution is added only when both are known.
                    // Otherwise the plain text is copied.
                    if (host.mBook.getTitle() != null && host.mBook.getAuthor() != null)
                        resText = String.format("\u201c%s\u201d \n\n \u201c%s\u201d by %s \n", response, host.mBook.getTitle(), host.mBook.getAuthor());
                    else
                        resText = response;
                    ClipData clip = ClipData.newPlainText(host.getString(me.drakeet.materialdialog.R.string.app_name), resText);
                    clipboard.setPrimaryClip(clip);
                }
            }
        });
    }

    /**
     * Opens the share sheet for the selected text with the book's cover. Both the text and the
     * cover arrive asynchronously.
     */
    void shareSelection() {
        if (host.mSelectionView.isSelectionActive() == false) return;

        String script;

        if (host.mSelectionAnnotation != null) {
            script = String.format("textForBLR('%s','%s')", host.mSelectionAnnotation.getStartBLR(), host.mSelectionAnnotation.getEndBLR());
        } else {
            script = String.format("textForBLR('%s','%s')",host.mSelectionStartBLR, host.mSelectionEndBLR);
        }

        host.mJavascriptHandler.getJSValue(host.mWebView, script, null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(final String response, Object webView) {
                if (response != null && response.length() > 0) {
                    final String url = "http://bookshelf.example/book/" + host.mBook.getBookID();
                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHAREITEMINFO(true, host.mBook.getTitle(), host.mBook.getBookID(), host.mBook.getMediaId());

                    final DBMedia media = DBMedia.findMediaById(host.mBook.getMediaId());
                    Handler h = new Handler(Looper.getMainLooper());

                    // Picasso loads are started from the main thread, so the cover request is
                    // posted to the main looper.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            MediaCoverProvider.getCover(host.getActivity(), media.getCoverGridURL(), new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    Drawable img = new BitmapDrawable(host.getResources(), bitmap);
                                    showShareOptions(response, url, media,  img);
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    // A failed cover load still opens the share sheet, using the
                                    // error drawable in place of the cover.
                                    showShareOptions(response, url, media,  errorDrawable);
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Authors are joined into one comma-separated string for the share item.
     */
    private void showShareOptions(String response, String url, DBMedia media, Drawable img) {
        String authors = DBMediaAuthors.getCommaSeparatedAuthors(DBMediaAuthors.findAuthorsByMediaId(host.mBook.getMediaId()));
        ShareItem shareItem = new ShareItem(host.getActivity(), response, url, host.getString(R.string.share_ebook_subject), authors, media.getTitle(), img,  null);
        ShareController.openSharingOptions(shareItem, host.getView(), host.getView(), 0,0);
    }

    /**
     * Scrolls the web view to an anchor. postLoadInterface, when not null, must be an
     * EBookPostLoadInterface and is notified in every outcome.
     */
    void gotoAnchor(String anchorToJumpTo, final Object postLoadInterface) {
        final String script = String.format("PointForAnchor('%s')", anchorToJumpTo);

        host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, script, null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(String response, Object webView) {
                // An empty response means no point was found for the anchor. The post-load
                // animation still runs so the caller is not left waiting.
                if (response.length() == 0) {
                    if (postLoadInterface != null) {
                        ((EBookPostLoadInterface) postLoadInterface).postLoadAnimation();
                    }
                    return;
                }
                Point point = Utils.pointFromString(response);

                // Scroll books, and books without pages, move vertically to the anchor's y. Paged
                // books move horizontally to its x.
                if (host.mBook.isScrollBook() || host.getmPages() == null) {
                    host.webViewScrollToCustom(0, point.y);

                } else {
                    scrollWebViewToXYPosition(point.x);
                }

                if (postLoadInterface != null) {
                    ((EBookPostLoadInterface) postLoadInterface).postLoadAnimation();
                }
            }
        });

        // The pending anchor is cleared as soon as the request is sent, before the response
        // arrives.
        host.mJumpToAnchor = null;
    }




}
