/*
 * Shows one piece of enhanced book HTML in a dialog-styled web view, where the reader can select
 * text and create, restyle, delete, copy and share highlights. Stylesheet links are inserted into
 * the content's head before loading. Once the page finishes, a delayed setup step loads saved
 * highlights, scrolls to a requested location or search hit, and only then allows scrolling.
 * Touches pass first through a gesture detector (a long press starts a selection, a single tap
 * picks an existing highlight) and then through a touch listener that drags the selection handles;
 * every text or geometry question goes to page JavaScript and is answered asynchronously through
 * callbacks. Selection state sits in shared fields that the action mode menu, the style popup and
 * those callbacks all read and reset, and BLRs are converted between the stored prefixed form and
 * the page's HTML|BODY form at each boundary.
 */
package com.torvotro.bookshelf.documents.ebooks.enhancedcontent;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.documents.ebooks.AnnotationsView;
import com.torvotro.bookshelf.documents.ebooks.CircleButton;
import com.torvotro.bookshelf.documents.ebooks.ConfigureHighlightView;
import com.torvotro.bookshelf.documents.ebooks.EBookWebChromeClient;
import com.torvotro.bookshelf.documents.ebooks.EBookWebView;
import com.torvotro.bookshelf.documents.ebooks.SelectionScrollView;
import com.torvotro.bookshelf.events.EvtAnnotationRemoved;
import com.torvotro.bookshelf.events.EvtCloseEnhancedDialog;
import com.torvotro.bookshelf.events.EvtHandleExternalLinksFromEnhancedPopup;
import com.torvotro.bookshelf.events.EvtHandleScripturesLinkFromEnhancedBookDialog;
import com.torvotro.bookshelf.events.EvtReloadHighlightsFromDB;
import com.torvotro.bookshelf.events.v4.EvtCloseOpenedPopups;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.EBookSettings;
import com.torvotro.bookshelf.share.ShareController;
import com.torvotro.bookshelf.share.ShareItem;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.JavascriptHandler;
import com.torvotro.bookshelf.utils.JavascriptResponse;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class EnhancedDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Prefix that stored BLRs for this content carry where the page itself uses HTML|BODY;
     * replacePrefixWithHTMLTag and insertPrefixInString swap one for the other, and
     * loadAnnotations keeps only annotations whose start BLR contains it.
     */
    private String blrPrefix;
    /**
     * Base URL for loadDataWithBaseURL, so relative references in the content resolve against it;
     * it is also forwarded with scripture-link events.
     */
    private String documentPath;
    /**
     * Document ID used to look up and save annotations; loadAnnotations returns early when it is
     * null, and it forms the middle part of every selection BLR built here
     * (bookId|documentIdentifier|part).
     */
    private String documentIdentifier;
    /**
     * Location to scroll to once the page has loaded; also the fallback return target for
     * scripture links when no last read BLR has been recorded.
     */
    private String goToBLR;
    private int bookId;
    /**
     * The HTML after addCSS has inserted its stylesheet links; loaded into the web view and
     * forwarded unchanged with scripture-link events.
     */
    private String content;
    /**
     * Search hit to highlight after load; highlightSearch sets it to null inside its JavaScript
     * callback, so onPageFinished does not run the search highlighting a second time.
     */
    private DBSearchContent mSearchContent;
    /**
     * Pipe-separated block ID; highlightSearch reads its second component as the page number, so
     * it must contain at least one pipe when a search is shown.
     */
    private String blockId ;

    // set when a touch starts on a link, so the following tap is not handled as a selection tap
    private boolean mIgnoreTap;

    /**
     * Starts true so that finger moves outside a selection are consumed and the web view cannot
     * scroll while the delayed page setup runs; that setup clears it as its last step.
     */
    private boolean shouldPreventScroll = true;

    /**
     * Latest answer of BLRAtPoint(0,0,1) after a small scroll step; it stays null until the first
     * answer arrives, and scripture links then fall back to goToBLR.
     */
    private String enhancedDialogLastReadBLR;

    /**
     * Delay in milliseconds before asking the page for the last read BLR after a scroll.
     */
    private static final int ANIMATION_DURATION = 300;

    // scroll distance below which the last read BLR gets refreshed
    private static final int GET_LAST_READ_BLR_SCROLLING_TRESHOLD = 250;

    /******Java-Web comm*****/
    private EBookWebView mWebView;
    /**
     * Bridge object registered as a JavaScript interface in onCreateView; each getJSValue call
     * below evaluates a statement in the page and returns its result to a JavascriptResponse.
     */
    private JavascriptHandler mJavascriptHandler;

    /******Annotation*****/
	private ActionMode mActionMode;
	/**
	 * Menu resource inflated when an action mode is created: the plain highlight menu for a fresh
	 * selection, the change-highlight menu once a highlight is selected. Callers set it just
	 * before showActionBar so that onCreateActionMode inflates the intended menu.
	 */
	private int mActionBarMenuId;
	/**
	 * Color and style popup added to the root FrameLayout by modifyHighlight; clearSelection
	 * removes it from the view and nulls this field.
	 */
	private ConfigureHighlightView mConfigureHighlightView;

	/**
	 * Selection bounds as full BLRs. When they come from the page they are built as
	 * bookId|documentIdentifier|part; when they come from a tapped highlight they keep the
	 * HTML|BODY form that loadAnnotations gave them.
	 */
	private String mSelectionStartBLR;
	private String mSelectionEndBLR;
    /**
     * Highlight the current selection belongs to, or null for a fresh text selection; copy, share,
     * trash and style choose their behaviour by it.
     */
    private DBAnnotation mSelectionAnnotation;
    /**
     * True while a selection handle is being dragged; the touch listener then consumes events and
     * subtracts the handle height from the touch y.
     */
    private boolean mInSelection;
	/**
	 * Latest touch position after conversion, updated on every touch event; modifyHighlight places
	 * its popup relative to it, so a touch must have happened before the style action runs.
	 */
	private Point mLastPoint;
	/**
	 * Overlay that draws saved highlights and the live selection; it is scrolled in step with the
	 * web view.
	 */
	private AnnotationsView mAnnotationsView;
	/**
	 * Overlay holding the selection handles; also scrolled with the web view, and its
	 * isSelectionActive check gates copy, share and single taps.
	 */
	private SelectionScrollView mSelectionView;

    /**
     * Builds the fragment by assigning fields directly. The HTML gets its stylesheet links here,
     * so the theme in effect at creation decides which sheets are inserted.
     */
    public static EnhancedDialogFragment newInstance(int bookId, String documentIdentifier, String htmlContent, String blrPrefix, String documentPath, String goToBLR, DBSearchContent searchContent, String pBlockId) {
        EnhancedDialogFragment f = new EnhancedDialogFragment();

        f.blrPrefix = blrPrefix;
        f.documentPath = documentPath;
        f.bookId = bookId;
        f.documentIdentifier = documentIdentifier;
        f.goToBLR = goToBLR;
        f.content = f.addCSS(htmlContent);
        f.mSearchContent = searchContent;
        f.blockId = pBlockId;

		f.mActionMode =  null;
		f.mActionBarMenuId = R.menu.enhanced_content_menu;
        f.mSelectionAnnotation = null;
        f.mInSelection = false;
        f.mIgnoreTap = false;
		f.mLastPoint = null;

        f.enhancedDialogLastReadBLR = null;

        return f;
    }

    /**
     * No-title style, so the dialog shows only the inflated layout with its own close button.
     */
    public EnhancedDialogFragment(){
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscribes for the fragment's lifetime; the isRegistered guard in registerForEvents
        // keeps a second registration from reaching the bus.
        registerForEvents();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterForEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.enhanced_dialog_fragment, container, false);

        // A new handler is made for each created view and registered under its own interface name,
        // so page JavaScript can hand results back to it.
        mJavascriptHandler = new JavascriptHandler();
        mWebView = (EBookWebView) view.findViewById(R.id.webView);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setWebViewClient(new EnhancedWebViewClient());
        mWebView.setWebChromeClient(new EBookWebChromeClient());

        WebSettings mWebViewSettings = mWebView.getSettings();
        // JavaScript is required for every BLR, text and rectangle query below; LOAD_NO_CACHE
        // makes each load read its resources fresh instead of from the web cache.
        mWebViewSettings.setJavaScriptEnabled(true);
        mWebViewSettings.setUseWideViewPort(false);
        mWebViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.addJavascriptInterface(mJavascriptHandler, mJavascriptHandler.getInterfaceName());
		// The action mode callback supplies the highlight, copy, share, style and trash menu; the
		// touch listener sees events before the web view does.
		mWebView.setActionModeCallback(new EnhancedActionCallback());
		mWebView.setOnTouchListener(new EnhancedDialogFragmentTouchListener());
        mWebView.setOnScrollChangedCallback(new EBookWebView.OnScrollChangedCallback() {

            private int previousScrollY;

            // Keeps both overlays aligned with the page on every scroll step.
            public void onScroll(int x, int y){
                mAnnotationsView.scrollTo(x, y);
                mSelectionView.scrollTo(x, y);

                // check how far we scrolled
                if(Math.abs(y - previousScrollY) < GET_LAST_READ_BLR_SCROLLING_TRESHOLD) {
                    // Only steps smaller than 250 refresh the last read BLR: going from 1000 to
                    // 1100 (difference 100) triggers a refresh, while a jump from 0 to 600 does
                    // not.
                    updateEnhancedDialogLastReadBLR();
                }

                // Stored after the check so the next event compares against this position.
                previousScrollY = y;
            }
        });
        // Long clicks are consumed so the web view's own long-press selection never starts; long
        // presses are handled by the gesture detector inside the touch listener instead.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        mWebView.setLongClickable(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // onPageFinished of EnhancedWebViewClient runs the delayed setup once this load completes.
        mWebView.loadDataWithBaseURL(documentPath, content, "text/html", "UTF-8", "");

        mAnnotationsView = (AnnotationsView) view.findViewById(R.id.annotationsScrollView);
        mSelectionView = (SelectionScrollView) view.findViewById(R.id.SelectionScrollView);

        view.findViewById(R.id.close_button).setOnClickListener(this);

        // Picks the container background shape from the current theme: night, sepia or the
        // default.
        applyTheme(view);
        return view;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.close_button) {
            this.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // 500 dp wide on tablets and 320 dp otherwise, at full height; the transparent window
        // background lets the themed container shape show its own edges.
        int dialogWidth = (int) (AppSettings.getInstance().isTablet() ? BookshelfApp.convertDPToPixels(500) : BookshelfApp.convertDPToPixels(320));
        getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Inserts stylesheet links just before </head>: a night or sepia sheet when that theme is
     * active, then db.css from the app path. Every insert uses the same index, so each new tag
     * lands before the previous one; with the sepia theme the head ends with the db.css link
     * followed by the SepiaMode.css link. The content must contain </head> because the index comes
     * from indexOf. The time query gives every load a distinct URL.
     */
    private String addCSS(String htmlContent){
        int headTagPos = htmlContent.indexOf("</head>");

        StringBuilder contentBuilder = new StringBuilder(htmlContent);

        if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_BLACK.getValue()) == 0) {
            String cssTag = String.format("<link type=\"text/css\" href=\"%s?time=%s\" rel=\"stylesheet\" />",
                    "file:///android_asset/NightMode.css",
                    Long.toString(System.currentTimeMillis()));

            contentBuilder.insert(headTagPos, cssTag);
        }
        if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_SEPIA.getValue()) == 0) {
            String cssTag = String.format("<link type=\"text/css\" href=\"%s?time=%s\" rel=\"stylesheet\" />",
                    "file:///android_asset/SepiaMode.css",
                    Long.toString(System.currentTimeMillis()));

            contentBuilder.insert(headTagPos, cssTag);
        }
        // always add the app's db.css
        String cssPatchPath = BookshelfApp.getAppPath() + "db.css";
        String cssTagPatch = String.format("<link type=\"text/css\" href=\"%s?time=%s\" rel=\"stylesheet\" />",
                cssPatchPath,
                Long.toString(System.currentTimeMillis()));
        contentBuilder.insert(headTagPos, cssTagPatch);

        return contentBuilder.toString();
    }

    private void applyTheme(View currentView){
        if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_BLACK.getValue()) == 0) {
            currentView.findViewById(R.id.container_view).setBackgroundResource(R.drawable.study_session_dialog_shape_night);
        } else if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_SEPIA.getValue()) == 0) {
            currentView.findViewById(R.id.container_view).setBackgroundResource(R.drawable.study_session_dialog_shape_sepia);
        } else {
            currentView.findViewById(R.id.container_view).setBackgroundResource(R.drawable.study_session_dialog_shape);
        }
    }

	/**
	 * Finishing the mode calls onDestroyActionMode, which sets mActionMode to null; the local copy
	 * keeps the reference for this call.
	 */
	private void dismissActionBar(){
		ActionMode am = mActionMode;
		if(am !=null){
			am.finish();
		}
	}

    /**
     * This method clears all the selections.
     *
     */
    private void clearSelection(){
        if(mSelectionView != null){
            mSelectionView.clearSelection();
        }

        if (mAnnotationsView != null){
            mAnnotationsView.clearSelection();
        }

        // Resets every selection field so the next tap or long press starts from an empty state.
        mInSelection = false;
        mSelectionStartBLR = null;
        mSelectionEndBLR = null;
        mSelectionAnnotation = null;

        // Don't want to keep this around anymore
        if(mConfigureHighlightView != null){
            ((FrameLayout)getView()).removeView(mConfigureHighlightView);
            mConfigureHighlightView = null;
        }

		if(mActionMode !=null){
			dismissActionBar();
		}

        // want to be able to touch again
        mIgnoreTap = false;
    }

    /**
     * This method handles the deletion of a highlight. After the highlight is deleted, the selection
     * is cleared.
     *
     */
    private void deleteHighlight(){
        try{
            // Callers check mSelectionAnnotation for null before calling. A failed delete is only
            // printed, and the selection is still cleared and the annotations reloaded.
            mSelectionAnnotation.delete();
            EventBus.getDefault().post(new EvtReloadHighlightsFromDB(bookId));
        }catch (Exception e){
            e.printStackTrace();
        }
		clearSelection();
        // logs the deleted highlight to analytics
        DBBook currentBook = DBBook.findBookByBookID(bookId);
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_DELETEHIGHLIGHT(documentIdentifier, currentBook.getTitle());
		
		// Re-reads annotations from the database so the deleted highlight disappears from the
		// overlay.
		loadAnnotations();
    }

    /**
     * This method handles the creation of a highlight. A javascriptResponse object is created so
     * we can get information from the webview. The javascript request is passed so that way,
     * we can handle responses from the webview asynchronously.
     *
     */
    private void createHighlight(){
        // Both bounds come from a long press or a dragged handle; without both of them there is
        // nothing to highlight.
        if(mSelectionStartBLR == null || mSelectionEndBLR == null){
            return;
        }

        // Analytics are logged only when the book, the document and its TOC entry are all found,
        // using that entry's label and the book title.
        if(documentIdentifier != null){
            DBBook currentBook = DBBook.findBookByBookID(bookId);
            DBDocument doc = DBDocument.findDocumentByIdentifierInBook(bookId, documentIdentifier);
            if(currentBook != null && doc != null) {
                DBTOCItem toc = DBTOCItem.findTOCItemForDocument(bookId, doc.getHref());
                if(toc != null){
                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_CREATEHIGHLIGHT(toc.getLabel(), currentBook.getTitle());
                }
            }
        }

        // Asks the page for the text between the two BLRs; the answer arrives asynchronously in
        // the response below.
        String selectionText = String.format("textForBLR('%s','%s')", mSelectionStartBLR, mSelectionEndBLR);
        JavascriptResponse selected = new JavascriptResponse(){
            @Override
            public void onJavascriptCall(String str, Object obj) {
                DBAnnotation annotation = new DBAnnotation(true);

                // An empty text result saves nothing and changes no UI.
                if(!str.equals("")){
                    // WebView doesn't know our delimiter prefix so we need to insert it
                    annotation.setStartBLR(insertPrefixInString(mSelectionStartBLR));
                    annotation.setEndBLR(insertPrefixInString(mSelectionEndBLR));
                    annotation.setBookID(bookId);
                    annotation.setDocumentID(documentIdentifier);
                    // Color and style come from the reader settings, which modifyHighlight writes
                    // whenever a color or style is picked, so a new highlight takes the last
                    // chosen look.
                    annotation.setHighlightColor(AppSettings.getInstance().getEBookSettings().getHighlightColor().intValue());
                    annotation.setHighlightStyle(AppSettings.getInstance().getEBookSettings().getHighlightStyle().intValue());
                    annotation.setDateChanged(new Date());
                    annotation.setHighlightContent(str);
                    // update() persists the new annotation; a failure is only printed and the UI
                    // below still treats the highlight as created.
                    try{
                        annotation.setDateChanged(new Date());
                        annotation.update();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // The new annotation becomes the selection, so the change-highlight menu shown
                    // next acts on it.
                    mSelectionAnnotation = annotation;

                    // UI work is posted with runOnUiThread so it runs on the main thread whichever
                    // thread delivers the callback.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadAnnotations();

                            // At this point we have created a new highlight and need to change the current menu
                            mActionBarMenuId = R.menu.enhanced_content_changehighlight;
                            mWebView.showActionBar();

                            // The first rectangle gets both handles, and the end handle moves to
                            // the last rectangle when there are several. Each rectangle is shifted
                            // up by the current scroll offset: with scrollY 400, a rectangle whose
                            // top is 900 is placed at 500.
                            ArrayList<Rect> rects = mAnnotationsView.getRectsForHighlightAnnotation(annotation);

                            if(rects.size() != 0){
                                Rect r = rects.get(0);

                                r.top -= mWebView.getScrollY();
                                r.bottom -= mWebView.getScrollY();

                                mSelectionView.createSelectHandles(r);

                                if(rects.size() > 1){
                                    r = rects.get(rects.size() - 1);

                                    r.top -= mWebView.getScrollY();
                                    r.bottom -= mWebView.getScrollY();

                                }

                                mSelectionView.updateEndSelectHandle(r);
                            }

                            EventBus.getDefault().post(new EvtReloadHighlightsFromDB(bookId));
                        }
                    });
                }
            }
        };

        mJavascriptHandler.getJSValue(mWebView, selectionText, null, selected);
    }

    /**
     * This method creates a floating popup window that allows the user to change the style and color
     * of a highlight.
     *
     */
    private void modifyHighlight(){
        // Needs a selected highlight; mLastPoint is also read below for placement.
        if(mSelectionAnnotation == null){
            return;
        }

        // A fresh popup is inflated on every call and attached at the end of this method;
        // clearSelection is what removes it.
        mConfigureHighlightView = ConfigureHighlightView.inflate(getActivity(), null);

        // The popup is read as ten color buttons, indices 0 to 9. The button matching the
        // highlight's color starts selected and tints the block and underline buttons.
        for (int i = 0; i < 10; i++){
            CircleButton button = mConfigureHighlightView.getCircleButton(i);

            if(button.getColor() == mSelectionAnnotation.getHighlightColor()){
                button.setSelected(true);
                mConfigureHighlightView.getBlockButton().setColor(button.getColor());
                mConfigureHighlightView.getUnderlineButton().setColor(button.getColor());
            }

            // Picking a color deselects the other nine, applies the color to the highlight, stores
            // it as the default for new highlights, redraws and saves the highlight, and retints
            // the style buttons.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CircleButton theButton = (CircleButton) v;

                    for (int i = 0; i < 10; i++){
                        CircleButton theButton2 = mConfigureHighlightView.getCircleButton(i);

                        if(theButton != theButton2){
                            theButton2.setSelected(false);
                        }
                    }

                    theButton.setSelected(true);

                    if(mSelectionAnnotation != null){
                        mSelectionAnnotation.setHighlightColor(theButton.getColor());
                        AppSettings.getInstance().getEBookSettings().setHighlightColorInt(theButton.getColor());
                        mAnnotationsView.updateAnnotation(mSelectionAnnotation);

                        try{
                            mSelectionAnnotation.update();
                            // The reload event lets other views of this book pick up the new
                            // color.
                            EventBus.getDefault().post(new EvtReloadHighlightsFromDB(bookId));
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                        // logs the changed highlight to analytics
                        if(documentIdentifier != null){
                            DBBook currentBook = DBBook.findBookByBookID(bookId);
                            DBDocument doc = DBDocument.findDocumentByIdentifierInBook(bookId, documentIdentifier);
                            if(currentBook != null && doc != null) {
                                    DBTOCItem toc = DBTOCItem.findTOCItemForDocument(bookId, doc.getHref());

                                    if(toc != null){
                                        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_CHANGEHIGHLIGHT(toc.getLabel(), currentBook.getTitle());
                                    }
                            }
                        }
                    }

                    mConfigureHighlightView.getBlockButton().setColor(theButton.getColor());
                    mConfigureHighlightView.getUnderlineButton().setColor(theButton.getColor());
                }
            });
        }

        // Sets block style on every tap, even when it is already block, then redraws, saves and
        // stores block as the default style for new highlights.
        mConfigureHighlightView.getBlockButton().setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                if(mSelectionAnnotation != null){
                    mSelectionAnnotation.setHighlightStyle(EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_BLOCK.intValue());
                    mAnnotationsView.updateAnnotation(mSelectionAnnotation);
                    mConfigureHighlightView.animateStyleToBlock();
                    AppSettings.getInstance().getEBookSettings().setHighlightStyle(EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_BLOCK);
                    try{
                        mSelectionAnnotation.update();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // logs the changed highlight to analytics
                    if(documentIdentifier != null){
                        DBBook currentBook = DBBook.findBookByBookID(bookId);
                        DBDocument doc = DBDocument.findDocumentByIdentifierInBook(bookId, documentIdentifier);

                        if(currentBook != null && doc != null) {
                                DBTOCItem toc = DBTOCItem.findTOCItemForDocument(bookId, doc.getHref());

                                if(toc != null) {
                                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_CHANGEHIGHLIGHT(toc.getLabel(), currentBook.getTitle());
                                }
                            }
                         }
                }

            }
        });

        // Same steps as the block button but for underline; a tap on a highlight that is already
        // underlined does nothing.
        mConfigureHighlightView.getUnderlineButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSelectionAnnotation != null){
                    // only act when the style is not already underline
                    if(mSelectionAnnotation.getHighlightStyle() != EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_UNDERLINE.intValue()){
                        mSelectionAnnotation.setHighlightStyle(EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_UNDERLINE.intValue());
                        mAnnotationsView.updateAnnotation(mSelectionAnnotation);
                        mConfigureHighlightView.animateStyleToUnderline();
                        AppSettings.getInstance().getEBookSettings().setHighlightStyle(EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_UNDERLINE);
                        try{
                            mSelectionAnnotation.update();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                          // logs the changed highlight to analytics
                          if(documentIdentifier != null){
                              DBBook currentBook = DBBook.findBookByBookID(bookId);
                              DBDocument doc = DBDocument.findDocumentByIdentifierInBook(bookId, documentIdentifier);
                              if(currentBook != null && doc != null) {
                                      DBTOCItem toc = DBTOCItem.findTOCItemForDocument(bookId, doc.getHref());

                                      if(toc != null) {
                                          AnalyticsAgentDbWrapper.logANALYTICS_EVENT_CHANGEHIGHLIGHT(toc.getLabel(), currentBook.getTitle());
                                      }
                                  }
                              }
                      }
                }
            }
        });

        // Shows the style the highlight already has; any style other than block is shown as
        // underline.
        if(mSelectionAnnotation.getHighlightStyle() == EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_BLOCK.intValue()){
            mConfigureHighlightView.animateStyleToBlock();
        }else{
            mConfigureHighlightView.animateStyleToUnderline();
        }

        // size of the view
        float righWidthDp = BookshelfApp.convertDPToPixels(236);
        float rightHeightDp = BookshelfApp.convertDPToPixels(172);

        // The popup is 236 by 172 dp, converted to pixels for the layout params.
        int rightWidthPx = (int) righWidthDp;
        int rightHeightPx = (int) rightHeightDp;

        // no gravity by default, positioning is done with margins below
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(rightWidthPx, rightHeightPx, Gravity.NO_GRAVITY);

        // First lets figure out our horizontal positioning. The default is to just put it where the last point was
        int rightX = (int) (BookshelfApp.pxToDp(mLastPoint.x) - (righWidthDp/2.0f));
        // Centered on the last touch x and then clamped to the view: with a converted x of 50 and
        // a popup 472 wide, 50 minus 236 gives -186, which becomes 0; a position past the right
        // edge is pulled back so the popup ends at the view's width.
        if(rightX < 0){
            rightX = 0;
        } else if ((int) (rightX + righWidthDp) > getView().getWidth()){
            rightX = getView().getWidth() - rightWidthPx;
        }

        // Now lets try to put our view directly above the last selection.
        int rightY = (int) (BookshelfApp.pxToDp(mLastPoint.y) - rightHeightDp);
        // Without room above the touch, the popup goes below it instead, at the touch y plus 50
        // before conversion.
        if(rightY < 0) {
            rightY = (int) BookshelfApp.pxToDp(mLastPoint.y + 50);
        }

        // Margins do all the positioning because the params carry no gravity.
        lps.setMargins(rightX, rightY, 0, 0);

        ((FrameLayout)getView()).addView(mConfigureHighlightView, lps);
    }
	
	/**
	 * Called by the event bus for removed annotations. Only this book's removals matter; a removed
	 * highlight with content triggers a full reload from the database, otherwise only that
	 * annotation is dropped from the overlay.
	 */
	public void onEvent(EvtAnnotationRemoved event){
		DBAnnotation deletedAnnotation = event.annotation;
		if(deletedAnnotation.getBookID() == bookId){
			if(deletedAnnotation.getHighlightContent() != null){
				loadAnnotations();
			}else{
				mAnnotationsView.deleteAnnotation(deletedAnnotation);
			}
		}
	}

    /**
     * Closes only when the event names the book shown here.
     */
    public void onEvent(EvtCloseEnhancedDialog evt) {
        if (evt.getBookID() == bookId) {
            EnhancedDialogFragment.this.dismiss();
        }
    }

    /**
     * This method shares a selection.
     *
     */
    private void shareSelection(){
        // Acts only while the handle overlay reports an active selection. A selected highlight's
        // stored BLRs are converted to the page's HTML|BODY form; a fresh selection's BLRs are
        // used as built.
        if(mSelectionView.isSelectionActive()){
            String selectionText = null;

			if(mSelectionAnnotation != null){
                selectionText = String.format("textForBLR('%s','%s')",
										replacePrefixWithHTMLTag(mSelectionAnnotation.getStartBLR()),
										replacePrefixWithHTMLTag(mSelectionAnnotation.getEndBLR()));
            } else {
                selectionText = String.format("textForBLR('%s','%s')", mSelectionStartBLR, mSelectionEndBLR);
            }

            JavascriptResponse openShare = new JavascriptResponse() {
				@Override
                public void onJavascriptCall(String javascriptReturnValue, Object extraData) {
					// A null or empty text opens nothing. Otherwise the share item combines the
					// text, a web link built from the book ID, the share subject string, the
					// authors joined by commas and the media title.
					if(javascriptReturnValue != null && javascriptReturnValue.length() > 0){
						String webLink = "http://shelf.example/book/" + bookId;
						DBBook currentBook = DBBook.findBookByBookID(bookId);
						DBMedia currentMedia = DBMedia.findMediaById(currentBook.getMediaId());
						List<DBMediaAuthors> authors = DBMediaAuthors.findAuthorsByMediaId(currentMedia.getMediaId());

						// log the share to analytics
						AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHAREITEMINFO(true, currentBook.getTitle(), bookId, currentBook.getMediaId());

						ShareItem shareItem = new ShareItem(EnhancedDialogFragment.this.getActivity(),
                                javascriptReturnValue, webLink,
                                getString(R.string.share_ebook_subject), DBMediaAuthors.getCommaSeparatedAuthors(authors),
								currentMedia.getTitle(), null, null);

                        ShareController.openSharingOptions(shareItem, getView(), mWebView, 0, 0);
					}
				}
            };

            mJavascriptHandler.getJSValue(mWebView, selectionText, null, openShare);
        }
    }

    /**
     * Gets the text the same way as shareSelection and puts it on the clipboard as plain text
     * labelled with the app name string. The action callback clears the selection right after
     * calling this, but the statement has already been built from the fields by then, so the
     * clearing does not change what is copied.
     */
    private void copySelection(){
        if(mSelectionView.isSelectionActive()){
            String selectionText = null;

			if(mSelectionAnnotation != null){
                selectionText = String.format("textForBLR('%s','%s')", replacePrefixWithHTMLTag(mSelectionAnnotation.getStartBLR()), replacePrefixWithHTMLTag(mSelectionAnnotation.getEndBLR()));
            } else {
                selectionText = String.format("textForBLR('%s','%s')", mSelectionStartBLR, mSelectionEndBLR);
            }

            JavascriptResponse copyResponse = new JavascriptResponse() {
				@Override
                public void onJavascriptCall(String javascriptReturnValue, Object extraData) {
					if(javascriptReturnValue != null && javascriptReturnValue.length() > 0){
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(getString(me.drakeet.materialdialog.R.string.app_name), javascriptReturnValue);
                        clipboard.setPrimaryClip(clip);
					}
				}
            };

            mJavascriptHandler.getJSValue(mWebView, selectionText, null, copyResponse);
        }
    }

    // Keeps track of the last read BLR while scrolling; it is passed on when a scripture link is opened
    private void updateEnhancedDialogLastReadBLR(){
        // The handler is bound to the calling thread's looper. Each small scroll posts its own
        // delayed query, so several can be pending, and each answer overwrites the field. The page
        // is asked for the BLR at point 0,0, and a null answer is stored as the text null because
        // it passes through String.format.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                mJavascriptHandler.getJSValueOnMainThread(mWebView, "BLRAtPoint(0,0,1)", null, new JavascriptResponse() {
                    @Override
                    public void onJavascriptCall(String javascriptReturnValue, Object extraData) {
                        enhancedDialogLastReadBLR = String.format(Locale.getDefault(), "%s", javascriptReturnValue);
                    }
                });
            }
        }, ANIMATION_DURATION);
    }

	/**
	 * Reads this document's annotations, drops those with color 0 and those whose start BLR lacks
	 * blrPrefix (ignoring case), and rewrites the rest into the page's HTML|BODY form before
	 * drawing them. The backward loop keeps the indices of unvisited items stable when one is
	 * removed.
	 */
	private void loadAnnotations(){
		String selectedDocumentId = documentIdentifier;
		if(selectedDocumentId == null){
			return;
		}

        List<DBAnnotation> enhPopupAnnotations = DBAnnotation.findAnnotationsForDocumentInBook(bookId, selectedDocumentId);

        // Lets remove the ones that don't belong to this popup.
        for(int i = enhPopupAnnotations.size() - 1; i >= 0; i--){
            DBAnnotation anno = enhPopupAnnotations.get(i);

            boolean shouldDelete = anno.getHighlightColor() == 0;
            if(!shouldDelete){
                shouldDelete = !StringUtils.containsIgnoreCase(anno.getStartBLR(), blrPrefix);
            }

            if(shouldDelete){
                enhPopupAnnotations.remove(i);
                continue;
            }

            // The rewrite changes the annotation objects themselves, which is why code that later
            // saves one of them converts its BLRs back with insertPrefixInString.
            anno.setStartBLR(replacePrefixWithHTMLTag(anno.getStartBLR()));
            anno.setEndBLR(replacePrefixWithHTMLTag(anno.getEndBLR()));
        }

        mAnnotationsView.loadHighlights(enhPopupAnnotations, mWebView, mJavascriptHandler);
	}

    /**
     * Converts a stored BLR to the form the page understands by replacing every occurrence of
     * blrPrefix; a null BLR or a null prefix returns the input unchanged. With prefix A|B,
     * 3|d|A|B|P[2] becomes 3|d|HTML|BODY|P[2].
     */
    private String replacePrefixWithHTMLTag(String blr){
        if(blrPrefix != null && blr != null){
            return blr.replace(blrPrefix, "HTML|BODY");
        }

        return blr;
    }

    /**
     * Reverse of replacePrefixWithHTMLTag, applied before saving. A BLR that already contains the
     * prefix, or has no HTML|BODY, is returned as it is, so a second call returns the same string.
     */
    private String insertPrefixInString(String blr){
        if(blr != null && blr.contains("HTML|BODY") && !blr.contains(blrPrefix)){
            return blr.replace("HTML|BODY", blrPrefix);
		}

		return blr;
	}

    /*****Search*****/
    /**
     * Asks javascript for the point of a BLR and scrolls the webview to it.
     *
     * @param blr  BLR point to send to javascript so we can place the scrollY accordingly.
     */
    private void callPointForBLR(String blr) {
        // Expects a point string from PointForBLR; an empty answer leaves the scroll position
        // unchanged.
        String jsStatement = String.format("PointForBLR('%s')", new String(blr));
        mJavascriptHandler.getJSValueOnMainThread(mWebView, jsStatement, null, new JavascriptResponse() {

            @Override
            public void onJavascriptCall(String javascriptReturnValue, Object extraData) {
                if (!javascriptReturnValue.equals("")) {
                    // The target y is capped at the converted content height minus the view
                    // height: with 2000 and 600 the cap is 1400, so a point at 1800 scrolls to
                    // 1400.
                    float y = Utils.pointFromString(javascriptReturnValue).y;
                    float max = Math.round(BookshelfApp.pxToDp(mWebView.getContentHeight()))
                            - mWebView.getHeight();

                    if (y > max) {
                        y = max;
                    }

                    mWebView.scrollTo(0, (int) y);
                }

            }
        });
    }


    /**
     * Scroll the webview to a Y position.  The Y position does not
     * scroll beyond its limit.
     *
     * @param yPos The BLR Rect[0].top or .bottom property.
     */
    private void scrollWebViewToYPosition(float yPos) {
        float y = yPos;
        float max = Math.round(BookshelfApp.pxToDp(mWebView.getContentHeight()))
                - mWebView.getHeight();

        if (y > max) {
            y = max;
        }
        mWebView.scrollTo(0, (int) y);
        mSelectionView.hideBottomHiderView();
    }

    /**
     * If we're coming to this dialog fragment because we clicked from a search, lets highlight
     * everything that was searched for!
     *
     */
    private void highlightSearch() {
        if (blockId == null) {
            // nothing to do
            return;
        }
        // The search range ends at the page named by blockId: for blockId a|4 and a search BLR
        // x|y|z, the page number is 4, searchFrom is x|y and searchTo is x|y|P[4]|[0].
        String[] component = blockId.split("\\|");
        String pageNumber = component[1];
        String blrEnd = "|P[" + pageNumber + "]|[0]";
        String lastPipe = "|";
        String searchFrom = mSearchContent.getBlr().substring(0, mSearchContent.getBlr().lastIndexOf(lastPipe));
        String searchTo = searchFrom + blrEnd;

        String searchText = mSearchContent.getSearchText();
        if (searchText != null) {
            // escape for a single-quoted javascript string
            searchText = searchText.replace("\\", "\\\\").replace("'", "\\'");
        }

        String jsStatement;

        // Phrase searches use getRectsForSearchPhraseInBLR; every other search type uses
        // getRectsForSearchAllInBLR.
        if (mSearchContent.getSearchType() == AsyncSearchParams.SEARCH_TYPE.PHRASE) {
            jsStatement = String.format("getRectsForSearchPhraseInBLR('%s','%s')", searchText, searchTo);
        } else {
            jsStatement = String.format("getRectsForSearchAllInBLR('%s','%s')", searchText, searchTo);
        }

        final String javascript = jsStatement;

        mJavascriptHandler.getJSValueOnMainThread(mWebView, jsStatement, null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(String rectStringSetOrWebkitZero, Object extraData) {
                // Cleared on the first answer, so a later run of the page setup does not repeat
                // the search.
                mSearchContent = null;
                ArrayList<Rect> searchRects = null;
                // The answer holds one rectangle, or several separated by |; the view scrolls so
                // the first match's top is at the top of the view, capped at the maximum scroll.
                if (rectStringSetOrWebkitZero != null && !rectStringSetOrWebkitZero.isEmpty()) {
                    searchRects = new ArrayList<Rect>();
                    // search result

                    if (rectStringSetOrWebkitZero.indexOf("|") > -1) {
                        String[] rectStrings = rectStringSetOrWebkitZero.split("\\|");

                        for (String rectString : rectStrings) {
                            Rect rect = Utils.rectFromString(rectString);
                            searchRects.add(rect);
                        }
                    } else {
                        String[] rectStrings = new String[1];
                        rectStrings[0] = rectStringSetOrWebkitZero;
                        Rect rect = Utils.rectFromString(rectStringSetOrWebkitZero);
                        searchRects.add(rect);
                    }

                    Rect firstRect = searchRects.get(0);
                    scrollWebViewToYPosition(firstRect.top);
                }

                // After 450 ms the same statement is evaluated again, whether or not the first
                // answer was empty, and its raw answer is drawn as the selection overlay.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    public void run() {
                        mJavascriptHandler.getJSValueOnMainThread(mWebView, javascript, null, new JavascriptResponse() {
                            @Override
                            public void onJavascriptCall(String rectStringSetOrWebkitZero, Object extraData) {
                                mAnnotationsView.createSelectionView(rectStringSetOrWebkitZero);
                            }
                        });
                    }
                }, 450);


            }
        });
    }

    /*******DialogFunctionality*****/

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        unregisterForEvents();
    }

    /**
     * Any request to close open popups dismisses this dialog, whichever book it shows.
     */
    public void onEvent(EvtCloseOpenedPopups event)
    {
        dismiss();
    }

    private void registerForEvents()
    {
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * onDestroy and onDismiss both call this; the isRegistered guard makes the second call do
     * nothing.
     */
    private void unregisterForEvents()
    {
        if (EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Menu handling for the web view's action mode; the menu shown is whichever resource
     * mActionBarMenuId names when the mode is created.
     */
    private class EnhancedActionCallback implements ActionMode.Callback{

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(mActionBarMenuId, menu);
            mActionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Copy and share clear the selection right after sending their text request. Highlight
            // and style keep it for the new menu or the popup, and trash clears it inside
            // deleteHighlight when a highlight is selected.
            int itemId = item.getItemId();
            if(itemId == R.id.ebook_fragment_menu_highlight){
                createHighlight();
            } else if(itemId == R.id.ebook_fragment_menu_copy){
                copySelection();
				clearSelection();
            } else if(itemId == R.id.ebook_fragment_menu_share){
                shareSelection();
				clearSelection();
            } else if(itemId == R.id.ebook_fragment_menu_style){
                modifyHighlight();
            } else if(itemId == R.id.ebook_fragment_menu_trash){
                if(mSelectionAnnotation != null){
                    deleteHighlight();
                }
            }

            // Every item finishes the mode; after a highlight is created, the highlight callback
            // shows the bar again with the change-highlight menu.
            mode.finish();
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
			// Cleared so that dismissActionBar does not try to finish a mode that has already
			// ended.
			mActionMode = null;
            mWebView.clearFocus();
        }
    }


    /**
     * Runs the gesture detector first and then tracks handle drags. It consumes events while a
     * handle is being dragged and before setup ends lets no move through; otherwise it returns
     * false so the web view handles the event.
     */
    private class EnhancedDialogFragmentTouchListener implements View.OnTouchListener{

        private GestureDetectorCompat mDetector;

        public EnhancedDialogFragmentTouchListener(){
            mDetector = new GestureDetectorCompat(BookshelfApp.getAppContext(), new EnhancedGestureDetectorImpl());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // An event the detector consumes, such as a single tap on a highlight, goes no
            // further.
            if(mDetector.onTouchEvent(event)){
                return true;
            }

            int tapX;
            int tapY;

            // While dragging, the y sent to the page is the touch y minus the handle height, taken
            // before conversion.
            if(mInSelection){
                tapX = (int) BookshelfApp.dpToPx(event.getX());
                tapY = (int) BookshelfApp.dpToPx(event.getY() - mSelectionView.getHandlerHeight());
            } else {
                tapX = (int) BookshelfApp.dpToPx(event.getX());
                tapY = (int) BookshelfApp.dpToPx(event.getY());
            }

            // A single Point reused across events; modifyHighlight reads it for popup placement.
            if(mLastPoint == null){
                mLastPoint = new Point(tapX, tapY);
            } else {
                mLastPoint.x = tapX;
                mLastPoint.y = tapY;
            }


            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:{
                    // A down over either handle of an existing selection starts a drag of that
                    // handle; the hit test uses the raw touch coordinates.
                    if(!mInSelection && mSelectionStartBLR != null && mSelectionEndBLR != null){
                        Point theTouch = new Point((int)event.getX(), (int)event.getY());

                        if(mSelectionView.isPointOverStartHandler(theTouch)){
                            mSelectionView.setSelectionType(SelectionScrollView.SelectionType.START);
                            mInSelection = true;
                        } else if (mSelectionView.isPointOverEndHandler(theTouch)){
                            mSelectionView.setSelectionType(SelectionScrollView.SelectionType.END);
                            mInSelection = true;
                        }
                    }

                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    // outside a selection, moves are blocked until the page has been set up
                    if(!mInSelection){
                        return shouldPreventScroll;
                    }
                // Moves during a drag fall through into this case, so each move and the final up
                // both ask the page for the selection at the new point; only the up ends the drag.
                case MotionEvent.ACTION_UP: {

                    if(mInSelection){
                        String format = null;

                        // If we're moving the start handle, then we have to make sure that
                        // we're passing an empty string for the start.  Otherwise, put it in there :)
                        if(mSelectionView.getSelectionType() == SelectionScrollView.SelectionType.START){
                            format = String.format("SelectionInformationForPoint(%s,%s,1,'','%s')",
                                    Integer.toString(tapX),
                                    Integer.toString(tapY),
                                    mSelectionEndBLR);
                        } else {
                            format = String.format("SelectionInformationForPoint(%s,%s,1,'%s','')",
                                    Integer.toString(tapX),
                                    Integer.toString(tapY),
                                    mSelectionStartBLR);
                        }

                        // The answer is blrPart:rects, and anything that does not split into
                        // exactly two parts is ignored. The start handle checks the first
                        // rectangle against the end handle, the end handle checks the last
                        // rectangle against the start handle, and a position past the other handle
                        // is refused, leaving the selection as it was.
                        JavascriptResponse moveResponse = new JavascriptResponse() {
                            @Override
                            public void onJavascriptCall(String javascriptReturnValue, Object extraData) {
                                if(javascriptReturnValue != null && javascriptReturnValue.length() > 0) {
                                    String components[] = javascriptReturnValue.split("\\:");

                                    if(components == null || components.length != 2){
                                        return;
                                    }

                                    // Rebuilt as bookId|documentIdentifier|part, the same form the
                                    // long press produces: book 7, document d1 and part P give
                                    // 7|d1|P.
                                    String blr = Integer.toString(bookId) + "|" + documentIdentifier + "|" + components[0];

                                    if(mSelectionView.getSelectionType() == SelectionScrollView.SelectionType.START){
                                        Rect r = Utils.rectFromString(components[1].split("\\|")[0]);

                                        if(!mSelectionView.isRectAfterEndHandle(r)){
                                            mSelectionStartBLR = blr;
                                            mAnnotationsView.createSelectionView(components[1]);
                                            mSelectionView.updateStartSelectHandle(r);
                                        } else {
                                            return;
                                        }
                                    } else {
                                        String[] selectionInfo = components[1].split("\\|");
                                        Rect r = Utils.rectFromString(selectionInfo[selectionInfo.length - 1]);

                                        if(!mSelectionView.isRectBeforeStartHandle(r)){
                                            mSelectionEndBLR = blr;
									        mAnnotationsView.createSelectionView(components[1]);
                                            mSelectionView.updateEndSelectHandle(r);
                                        } else {
                                            return;
                                        }
                                    }
                                }

                                // The up event finishes the drag on the main thread. For an
                                // existing highlight, its BLRs are converted back to the prefixed
                                // form, its text is fetched for the new range, and then it is
                                // saved and the overlay reloaded.
                                if(event.getAction() == MotionEvent.ACTION_UP){
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(mInSelection){
                                                mInSelection = false;
                                                mSelectionView.setSelectionType(SelectionScrollView.SelectionType.NONE);

                                                if(mSelectionAnnotation != null){
                                                    mActionBarMenuId = R.menu.enhanced_content_changehighlight;
                                                    mSelectionAnnotation.setEndBLR(insertPrefixInString(mSelectionEndBLR));
                                                    mSelectionAnnotation.setStartBLR(insertPrefixInString(mSelectionStartBLR));
                                                    mSelectionAnnotation.setDateChanged(new Date());

                                                    String updatedText = String.format("textForBLR('%s','%s')",
                                                            mSelectionStartBLR,
                                                            mSelectionEndBLR);

                                                    JavascriptResponse textResponse = new JavascriptResponse() {
                                                        @Override
                                                        public void onJavascriptCall(String str, Object obj) {
                                                            mSelectionAnnotation.setHighlightContent(str);

                                                            try{
                                                                mSelectionAnnotation.update();
                                                            }catch (Exception e){
                                                                e.printStackTrace();
                                                            }

                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
					                                        		loadAnnotations();
                                                                }
                                                            });
                                                        }
                                                    };

                                                    mJavascriptHandler.getJSValue(mWebView, updatedText, null, textResponse);
                                                }


												// The action bar comes back for both fresh
												// selections and highlights.
												mWebView.showActionBar();
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        mJavascriptHandler.getJSValue(mWebView, format, null, moveResponse);
                    }

                    break;
                }
            }

            // Consuming events only during a drag leaves ordinary taps and, after setup, scrolling
            // to the web view.
            return mInSelection;
        }
    }

    /**
     * Only long press and single tap do any work; onDown returning false leaves the down event to
     * the touch listener and the web view.
     */
    private class EnhancedGestureDetectorImpl extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener{

        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            // Starts a new selection at the pressed point: the old selection is cleared first, and
            // the page answers with a start part, an end part and a rectangle in the form
            // start:end:rect.
            int tapX = (int) BookshelfApp.dpToPx(event.getX());
            int tapY = (int) BookshelfApp.dpToPx(event.getY());

            clearSelection();
            String blrCall = String.format("StartStopBLRAtPoint(%s,%s,1)",
                    Integer.toString(tapX),
                    Integer.toString(tapY));

            JavascriptResponse blrSelection = new JavascriptResponse() {
                @Override
                public void onJavascriptCall(String javascriptReturnValue, Object extraData) {
                    if(javascriptReturnValue == null || javascriptReturnValue.length() == 0){
                        return;
                    }

                    // Always need to get 3 components: start BLR, end BLR and the rect
                    String components[] = javascriptReturnValue.split("\\:");
                    if(components.length != 3){
                        return;
                    }

                    // Javascript only returns a portion of the BLR, so we build the
                    // full BLR with the book and document information we have
                    mSelectionStartBLR = Integer.toString(bookId) + "|" + documentIdentifier + "|" + components[0];
                    mSelectionEndBLR = Integer.toString(bookId) + "|" + documentIdentifier + "|" + components[1];


                    final Rect r = Utils.rectFromString(components[2]);

                    // Both handles start on the same rectangle, and the plain highlight menu is
                    // set before the bar is shown.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSelectionView.createSelectHandles(r);
                            mSelectionView.updateEndSelectHandle(r);
    						mAnnotationsView.createSelectionView(components[2]);
                            mActionBarMenuId = R.menu.enhanced_content_highlight;
							mWebView.showActionBar();
                        }
                    });
                }
            };

            mJavascriptHandler.getJSValue(mWebView, blrCall, null, blrSelection);
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Acts only when the touch did not start on a link and no handles are showing;
            // otherwise the tap just clears the selection and falls through to the web view.
            if(!mIgnoreTap && !mSelectionView.isSelectionActive()){
                clearSelection();
                float tapX = event.getAxisValue(MotionEvent.AXIS_X);
                // Adding scrollY turns the view y into a content y for the hit test; the
                // rectangles are later shifted back by the same amount to place the handles.
                float tapY = event.getAxisValue(MotionEvent.AXIS_Y) + mWebView.getScrollY();

                DBAnnotation anno = mAnnotationsView.getAnnotationAtPoint((int)tapX, (int)tapY);
                if(anno != null){
                    dismissActionBar();
                    // The menu id is set after the old mode is dismissed and before the bar is
                    // shown, so the change-highlight menu is the one inflated.
                    mActionBarMenuId = R.menu.enhanced_content_changehighlight;
                    mWebView.showActionBar();
                    // The annotation came from loadAnnotations in HTML|BODY form; the fields keep
                    // that form for page queries, while the annotation gets its prefix back for
                    // saving.
                    mSelectionStartBLR = anno.getStartBLR();
                    mSelectionEndBLR = anno.getEndBLR();
                    mSelectionAnnotation = anno;

                    mSelectionAnnotation.setStartBLR(insertPrefixInString(mSelectionStartBLR));
                    mSelectionAnnotation.setEndBLR(insertPrefixInString(mSelectionEndBLR));

                    ArrayList<Rect> rects = mAnnotationsView.getRectsForHighlightAnnotation(anno);

                    // A highlight with no rectangles still counts as handled, but no handles are
                    // drawn.
                    if(rects.size() == 0){
                        return true;
                    }

                    Rect r = rects.get(0);

                    r.top -= mWebView.getScrollY();
                    r.bottom -= mWebView.getScrollY();

                    mSelectionView.createSelectHandles(r);

                    if(rects.size() > 1){
                        r = rects.get(rects.size() - 1);

                        r.top -= mWebView.getScrollY();
                        r.bottom -= mWebView.getScrollY();
                    }

                    mSelectionView.updateEndSelectHandle(r);
                } else {
                    // A tap on plain text closes any action bar and returns false so the tap
                    // reaches the web view.
                    dismissActionBar();
                    mActionBarMenuId = R.menu.ebook_highlight;


                    return false;
                }

                return true;
            }

            clearSelection();
            return false;
        }
    }

    /**
     * Page JavaScript reports touches as dbinternal URLs, which are intercepted here; every URL
     * returns true, so the web view never navigates on its own.
     */
    private class EnhancedWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("dbinternal://touchStart?")){
                // A touch that starts on a link sets mIgnoreTap, so the following single tap
                // neither clears the selection nor picks a highlight; any other touchStart resets
                // it.
                mIgnoreTap = url.contains("uri=");
                    return true;
            } else if(url.startsWith("dbinternal://longTouchEnd")){
                if(url.contains("uri")){
                    int startIndex = url.indexOf("uri=") + 4;
                    int endIndex = url.indexOf("&", startIndex);
                    String externalURL = url.substring(startIndex, endIndex);

                    if(externalURL.equalsIgnoreCase("null")){

                    }
                }
            } else if(url.startsWith("dbinternal://touchEnd?")){
                // Touches on BLR links are consumed without action. Other links carry their target
                // between uri={ and the next }.
                if (url.contains("blruri=")){
                    return true;
                } else if(url.contains("uri")){
                    int startIndex = url.indexOf("uri={") + 5;
                    int endIndex = url.indexOf("}", startIndex);
                    String externalURL = url.substring(startIndex, endIndex);
                    // Scripture links are forwarded with the dialog's state and a return BLR, and
                    // then the dialog closes; any other link goes out as an external link event.
                    if (url.contains("scriptures:")) {
                        EventBus.getDefault().post(new EvtHandleScripturesLinkFromEnhancedBookDialog(
                                                                bookId,
                                                                documentIdentifier,
                                                                externalURL,
                                                                url,
                                                                blrPrefix,
                                                                content,
                                                                documentPath,
                                                                createEnhancedPopupBlrForScripturesLinks(enhancedDialogLastReadBLR)));

                        dismiss();
                    } else {
                        EventBus.getDefault().post(new EvtHandleExternalLinksFromEnhancedPopup(externalURL, url));
                    }
                }
            }

            return true;
        }

        /**
         * Chooses the return location: the last read BLR, else goToBLR, else the first span of the
         * first paragraph under the prefix. The result is converted to HTML|BODY form and gets
         * bookId|documentIdentifier| in front when that is missing; with book 7, document d1, no
         * recorded BLR and no goToBLR, the result is 7|d1|HTML|BODY|P[0]|SPAN[0]|0.
         */
        private String createEnhancedPopupBlrForScripturesLinks(String desiredBLR){
            String boundContentBlr = bookId + "|" + documentIdentifier + "|";
            String goToBlrString = desiredBLR;

            if (goToBlrString == null) {

                if(goToBLR != null){
                    goToBlrString = goToBLR;
                }else{
                    String prefixdBlr =  blrPrefix + "|P[0]|SPAN[0]|0";
                    goToBlrString = prefixdBlr;
                }
            }

            goToBlrString = replacePrefixWithHTMLTag(goToBlrString);

            // add content-id + document-id if desiredBlr is without it
            if (!goToBlrString.contains(boundContentBlr)) {
                goToBlrString = boundContentBlr + goToBlrString;
            }

            return goToBlrString;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Setup waits one second after the page reports it has finished. It then resets the
            // overlays, scrolls to the top, sizes both overlays to the content height and draws
            // the saved highlights, all before any jump to goToBLR or to a search hit.
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {

                public void run() {
                    mAnnotationsView.clearAnnotations();
                    mWebView.scrollTo(0, 0);
                    mAnnotationsView.setContentHeight(mWebView.getContentHeight());
                    mSelectionView.setContentSize(mWebView.getContentHeight());
					loadAnnotations();

                    if (goToBLR != null && goToBLR.length() > 0) {
                        // JS works with the HTML|BODY form of the blr
                        String blrToCheck = replacePrefixWithHTMLTag(goToBLR);
                        callPointForBLR(blrToCheck);
                    }

                    if(mSearchContent != null){
                        highlightSearch();
                    }

                    // Unlocked last, so finger moves stay blocked until every setup step above has
                    // been started.
                    shouldPreventScroll = false;
                }
            }, 1000);
        }
    }
}
