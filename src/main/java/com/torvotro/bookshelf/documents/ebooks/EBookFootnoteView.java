/*
 * Shows a single footnote's HTML in a bottom panel built around a WebView. The panel slides up and
 * down, highlights one element once the page has loaded, and passes taps on footnote links to a
 * delegate. init must run first, after the child views are inflated, because it wires the views,
 * the JavaScript bridge and the animations, and it also clears all state. setFootnote then
 * resolves the footnote's document and book. showFootnotes loads the content, and when the page
 * finishes loading, postLoadFootnotes asks the page for the target element's rectangle, draws a
 * temporary highlight and scrolls to it. A FootnoteHighlightView overlay follows the WebView's
 * scroll so the highlight stays aligned with the text.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBFootnote;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.JavascriptHandler;
import com.torvotro.bookshelf.utils.JavascriptResponse;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.WaitingScreenshotBuilder;

import java.util.Map;

public class EBookFootnoteView extends RelativeLayout {

    private DBFootnote mFootnote;
    private Map<String,Object> mFootnoteUrl;
    private DBBook mBook;
    private DBDocument mDocument;
    private JavascriptHandler mJavascriptHandler;
    private FootnoteHighlightView mHighlightView;
    private Animation mSlideDown;
    private Animation mSlideUp;
    private String mFootnoteToHighlight;
    private FootnotesViewInterface mFootnoteDelegate;

    private EBookWebView mWebView;
    /**
     * Set by showFootnotes and cleared on a Handler 1000 ms later, so repeated show requests
     * inside that second are ignored.
     */
    private boolean isAlreadyProcessingFootnode = false;

    public EBookFootnoteView(Context context) {
        super(context);
    }

    public EBookFootnoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EBookFootnoteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must be called before the setters, because it resets the footnote, document, book, delegate
     * and highlight target to null.
     */
    public void init() {

        mJavascriptHandler = new JavascriptHandler();

        // The close button expects a delegate to be set, because footnoteViewHidden is called on
        // it directly.
        findViewById(R.id.ibCloseFootnotes).setOnClickListener(view -> {
            startAnimation(mSlideDown);
            setVisibility(View.GONE);
            mFootnoteDelegate.footnoteViewHidden();
        });

        mHighlightView = (FootnoteHighlightView) findViewById(R.id.footnotesScrollView);

        mWebView = (EBookWebView) findViewById(R.id.wvFootnotes);
        mWebView.setWebViewClient(new FootnotesWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Gives the WebView a transparent background so the panel colour set in showFootnotes
        // shows behind the text.
        mWebView.setBackgroundColor(0x00000000);

        // Mirrors each WebView scroll onto the overlay so highlight rectangles stay over the same
        // words.
        mWebView.setOnScrollChangedCallback(new EBookWebView.OnScrollChangedCallback() {
            public void onScroll(int l, int t) {
                mHighlightView.scrollTo(l, t);
            }
        });

        // postLoadFootnotes receives its JavaScript results through this interface.
        mWebView.addJavascriptInterface(mJavascriptHandler, mJavascriptHandler.getInterfaceName());

        mSlideUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_bottom);
        mSlideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down_bottom);

        mFootnote         = null;
        mDocument         = null;
        mBook             = null;
        mFootnoteDelegate = null;
        mFootnoteToHighlight = null;
    }

    public void setFootnote(DBFootnote footnote) {

        mFootnote = footnote;

        if(mFootnote == null) {

            mBook = null;
            mDocument = null;

        } else {

            // If either lookup fails, the book and the footnote are both cleared, so showFootnotes
            // returns early. mDocument may still hold a document that was already found.
            try {
                mDocument = DBDocument.findDocumentById(mFootnote.getDocumentID());
                mBook = DBBook.findBookByBookID(mDocument.getBookID());
            } catch(Exception ex) {
                ex.printStackTrace();
                mBook = null;
                mFootnote = null;
            }
        }
    }

    public DBFootnote getFootnote() {
        return mFootnote;
    }

    public void setFootnoteToHighlight(String elementId) { mFootnoteToHighlight = elementId; }

    public String getFootnoteToHighlight() { return mFootnoteToHighlight; }

    public void setFootnoteViewInterface(FootnotesViewInterface delegate) {
        this.mFootnoteDelegate = delegate;
    }

    public void setFootnoteUrl(Map<String,Object> url) {
        this.mFootnoteUrl = url;
    }

    public Map<String,Object> getFootnoteUrl(){
       return this.mFootnoteUrl;
    }

    public void showFootnotes() {

        if(mFootnote == null || isAlreadyProcessingFootnode) return;

        isAlreadyProcessingFootnode = true;

        setBackgroundColor(Utils.getColor(getContext(), R.color.footnotebackgroundviewcolor));

        String content;

        if(mFootnote == null) {
            content = "";
        } else {
            // Tablets request footnoteContent(2) and phones request footnoteContent(1).
            if(AppSettings.getInstance().isTablet()) {
                content = mFootnote.footnoteContent(2);
            } else {
                content = mFootnote.footnoteContent(1);
            }
        }

        // Relative links and resources in the footnote HTML resolve against the book's document
        // path.
        String baseUrl = "file://" + mBook.documentPath(mDocument);


        if (content != null) {
            mWebView.loadDataWithBaseURL(baseUrl, content, "text/html", "UTF-8", "");

            // The slide-up animation and the delegate notification happen only on the first show,
            // so a later call while the panel is visible just replaces the content.
            if (getVisibility() != View.VISIBLE) {
                startAnimation(mSlideUp);
                mFootnoteDelegate.footnoteViewShown();
                setVisibility(View.VISIBLE);
            }
            bringToFront();
        }

        // The Handler posts to the calling thread's looper. For example, if a second call arrives
        // 300 ms after the first, it hits the guard and is dropped.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            public void run() {

                isAlreadyProcessingFootnode = false;
            }
        }, 1000);
    }

    public void hideFootnotes() {

        if (getVisibility() == View.VISIBLE) {
            startAnimation(mSlideDown);
            setVisibility(View.GONE);
            mFootnoteDelegate.footnoteViewHidden();
        }
    }

    /**
     * Called from onPageFinished. The script string is built before mFootnoteToHighlight is
     * cleared, so clearing it does not affect this request. A later load without a new id formats
     * the string with "null".
     */
    public void postLoadFootnotes() {

        mHighlightView.scrollTo(0, 0);

        mHighlightView.setContentSize(100000);

        String javascript = String.format("getRectForElementWithID('%s')", mFootnoteToHighlight);
        mJavascriptHandler.getJSValueOnMainThread(mWebView, javascript, null, new JavascriptResponse() {
            public void onJavascriptCall(String result, Object userdata) {
                if (result != null && result.length() != 0) {
                    Rect r = Utils.rectFromString(result);

                    mHighlightView.createTemporaryHighlightViewForRect(r, 3);

                    int wvHeight = mWebView.getHeight();
                    // Converts the content height from dp to pixels and measures how far the
                    // rectangle's top lies above the bottom of the content. If that distance is
                    // less than the view height, the scroll target moves up by the shortfall. For
                    // example, with a view height of 800, content of 1000 px and r.top of 600, the
                    // distance is 400, so the top becomes 200 and the view shows 200 to 1000.
                    int bottomDistance = (int) BookshelfApp.convertDPToPixels(mWebView.getContentHeight()) - r.top;

                    if(bottomDistance < wvHeight) {
                        r.top -= (wvHeight - bottomDistance);
                        r.bottom -= (wvHeight - bottomDistance);
                    }

                    final int nTop = r.top;

                    // The scroll is posted 100 ms later rather than run inside the callback.
                    Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        public void run() {
                            mWebView.scrollTo(0, nTop);
                        }
                    }, 100);
                }
            }
        });

        mFootnoteToHighlight = null;
    }

    class FootnotesWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Internal URLs that do not contain "uri" are only logged.
            if (url.contains("dbinternal:") && !url.contains("uri")) {

                Log.i("Bookshelf", url);

            } else if (mBook != null && (url.contains("dbinternal://touchEnd") || url.startsWith("file:"))) {
              String url2;
                // For a non-file URL containing "..", the text after ".." up to one character
                // before the first "&" (or to the end when there is no "&") is appended to the
                // book's metadata directory.
                if(url.indexOf("file:")!=0 && url.contains("..")){
                    // Rebuild a file URL relative to the book's metadata directory
                    url2 = "file://" + mBook.getMetadataPath().substring(0, mBook.getMetadataPath().lastIndexOf("/")) + url.substring(url.indexOf("..")+2, url.indexOf("&") < 0 ? url.length() : url.indexOf("&") - 1);
                }
                else{
                    url2  = url;
                }
                // Overwrites any map passed to setFootnoteUrl; getFootnoteUrl then returns this
                // parsed result.
                mFootnoteUrl = DBFootnote.parseFootnoteURL(url2);

                // Navigation happens only when the parsed type is "file" and a document was
                // resolved; other links do nothing.
                if ((mFootnoteUrl.get("type").equals("file") && mFootnoteUrl.get("document") != null)) {
                    DBDocument doc = (DBDocument) mFootnoteUrl.get("document");
                    if(mFootnoteDelegate != null) {
                        // The waiting screenshot is prepared before the delegate switches to the
                        // linked document.
                        WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenMovingToInternalLink();
                        mFootnoteDelegate.loadDocumentFromFootnote(doc);
                    }

                }
            }
            // Returning true for every URL keeps the footnote WebView on its current page, so
            // links take effect only through the handling above.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only run the highlight script for footnotes loaded from a file: URL
            if(url.contains("file:")) {
                postLoadFootnotes();
            }


        }
    }
}
