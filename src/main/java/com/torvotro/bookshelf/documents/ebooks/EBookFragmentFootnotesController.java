/*
 * When a footnote link opens another document, this records the reading position at the last touch
 * point in the host fragment's history, then loads the target. The host's controller supplies the
 * BLR through an asynchronous callback.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.app.Activity;
import android.webkit.ValueCallback;

import com.torvotro.bookshelf.datamodel.DBDocument;

public class EBookFragmentFootnotesController implements FootnotesViewInterface{
    private EBookFragment host;

    public EBookFragmentFootnotesController(EBookFragment self){
        this.host = self;
    }
    @Override
    public void loadDocumentFromFootnote(final DBDocument doc) {
        host.mFootnoteView.hideFootnotes();
        //when we don't have the mLastPoint - we return the height - nothing was touched
        int yPos = host.mWebView.getHeight();
        int xPos = 0;
        if (host != null && host.getmLastPoint() != null) {
            yPos = host.getmLastPoint().y;
            xPos = host.getmLastPoint().x;
        }
        // The position arrives asynchronously. If the fragment has lost its activity, the callback
        // returns and neither the history update nor the load happens.
        host.controller.getBlrAtPoint00WithYCoordinate(xPos, yPos, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String offsetDataPoint) {
                Activity activity = host.getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The history entry is "bookID|identifier|offset"; book 7 and identifier
                        // "intro" give "7|intro|" followed by the returned offset.
                        String BLR =String.format("%s|%s|%s", String.valueOf(host.mBook.getBookID()),
                                host.mDocument.getIdentifier(), offsetDataPoint);
                        host.mHistoryStack.addBLRToHistory(BLR);
                        host.startChapterRenderingTimerAndDisableDeviceRotation();
                        host.controller.loadDocument(doc);
                    }
                });
            }
        });

    }

    /**
     * The shown and hidden callbacks are required by FootnotesViewInterface and do nothing here.
     */
    @Override
    public void footnoteViewShown() {

    }

    @Override
    public void footnoteViewHidden() {
    }
}
