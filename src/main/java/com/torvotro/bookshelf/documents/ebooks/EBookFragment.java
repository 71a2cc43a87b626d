package com.torvotro.bookshelf.documents.ebooks;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBOpenedDocuments_v2;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.documents.AbstractOpenedDocument;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.enhancedcontent.EnhancedDialogFragmentFactory;
import com.torvotro.bookshelf.documents.ebooks.paginator.PaginatorService;
import com.torvotro.bookshelf.events.EvtEBookDocumentMakeCurrent;
import com.torvotro.bookshelf.events.EvtReloadAnnotationsForBook;
import com.torvotro.bookshelf.events.EvtShowOpenDocumentsPopup;
import com.torvotro.bookshelf.events.EvtShowSettingsPopup;
import com.torvotro.bookshelf.events.EvtUpdateLastReadBLR;
import com.torvotro.bookshelf.events.v4.EvtCloseLinkCreationBar;
import com.torvotro.bookshelf.events.v4.EvtEBookDocumentMakeCurrentFromOpenDocumentsPopup;
import com.torvotro.bookshelf.events.v4.EvtOpenBookInfoScreen;
import com.torvotro.bookshelf.events.v4.EvtOpenLinkCreationBar;
import com.torvotro.bookshelf.events.v4.EvtReopenSettingsPopup;
import com.torvotro.bookshelf.events.v4.EvtShowStudyTools;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.services.indexing.IndexManager;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.bookmarks.v4.BookmarkItem;
import com.torvotro.bookshelf.studytools.bookmarks.v4.BookmarksDialogFragment;
import com.torvotro.bookshelf.studytools.search.quick_search.QuickSearchPopup;
import com.torvotro.bookshelf.studytools.toc.TOCStudyToolFragment;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.EBookPageInfo;
import com.torvotro.bookshelf.utils.JavascriptHandler;
import com.torvotro.bookshelf.utils.JavascriptResponse;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.utils.asyncoperationsqueue.AndroidOperation;
import com.torvotro.bookshelf.utils.asyncoperationsqueue.AndroidOperationQueue;
import com.torvotro.bookshelf.utils.asyncoperationsqueue.Operation;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.WaitingScreenshotBuilder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;

import timber.log.Timber;

/**
 * Subclass of AbstractOpenedDocument, so DocumentRegistry can list, show, hide and restore it as a
 * tab; the protocol methods near the end supply the tab's two text lines, its icon, and the JSON
 * used to rebuild it.
 */
public class EBookFragment extends AbstractOpenedDocument {
    public static final String TAG = "EBook";
    public static final String BOOKMARKS_DIALOG_TAG="BookmarksDialog";
    /**
     * In scroll books, onScroll posts a last-read update and redraws annotations only when the
     * vertical offset moved by less than this many pixels since the previous scroll event; a
     * single large jump or fling step skips both.
     */
    private static final int GET_LAST_READ_BLR_SCROLLING_TRESHOLD = 250;
    /*
     * Intervals in milliseconds
     * */
    private static final int MASTER_TIME_INTERVAL_NEEDED_FOR_JAVASCRIPT_TO_CALCULATE_BLR_POSITION_IN_MS = 2000;
    /**
     * Upper bound on how long the background step of handleJustLoadedHtmlChapter waits on
     * cdlAnnotationsDrawingFinishedSynchronizer; if the latch is not counted down within 3000 ms,
     * post-load handling runs anyway.
     */
    private static final int MASTER_TIME_INTERVAL_NEEDED_FOR_CALCULATING_AND_DRAWING_ANNOTATIONS_IN_MS = 3000;

    private View fragmentView;

    /*
     * The page index
     */
    private int mCurrentPage = -1;

    /**
     * Saved reading position as a BLR string. onPause and the study-plan button fill it from
     * callBlrAtPoint, and onSaveInstanceState and recreateDocumentState fill it from the book's
     * last-read BLR. It is cleared to null after a resume of a paused tab or after the wake-up
     * animation ends.
     */
    private String mRotationBLR;

    ActionMode mActionMode;
    int mActionBarMenuId = R.menu.ebook_highlight;

    Point mLastPoint;
    public String mSelectionStartBLR;
    String mSelectionEndBLR;
    /**
     * Back/forward stack of link jumps; the history buttons and shouldShowHistoryNavigation only
     * query canGoBack/canGoForward on it, and the controller moves through it.
     */
    EBookHistoryStack mHistoryStack = new EBookHistoryStack();
    boolean mInSelection;
    boolean mOverHandle;
    DBAnnotation mSelectionAnnotation;
    boolean mInPageTurn;
    SelectionViewWithBiDiScroll mSelectionView;
    AnnotationsViewWithBiDiScroll mAnnotationsView;
    int mSelectionX;
    int mSelectionY;
    ConfigureHighlightView mConfigureHighlightView;
    ImageView mScreenShotAnimationView;

    /**
     * Keys of the document-data JSON written by getDocumentData and read by restoreFragmentData,
     * canRestoreFragment and the two sync helpers; changing a key breaks restoring tabs saved
     * under the old one.
     */
    protected static final String DOCUMENT_ID = "documentId";
    protected static final String BOOK_ID = "bookId";
    protected static final String LAST_BLR = "lastBLR";

    static final int ANIMATION_DURATION = 150;
    /**
     * Wait after webViewEnableListeningForOnTouchEvents(true) before the real touch listener
     * replaces the one that swallows every event.
     */
    private static final int WEBVIEW_ON_TOUCH_LISTENER_ENABLING_DELAY = 500;
    static final int ANIMATIONBITMAP_VIEW_ID = 9999;

    /**
     * Passed to the wake-up animator as its first duration and, multiplied by three (900 ms), as
     * its second.
     */
    private final int wakeUpAnimatorAnimationDuration = 300;
    private EBookFragmentControllerPageTurnAnimator wakeUpAnimator;
    public ImageView bmMarkerLine;
    public RelativeLayout rlRedLine;
    public RelativeLayout rlInvisibleDrag;


    EBookWebView mWebView;
    EBookFootnoteView mFootnoteView;

    TextView tvChapterName;
    TextView tvOpenDocumentsCounter;


    /**
     * Set when a longTouchEnd link is handled; the next touchEnd URL sees it, clears it and does
     * nothing else, so a long press is not also handled as a tap.
     */
    boolean isTouchConsumedByLongClick;
    boolean isInGetLastReadBLR;
    TextView tvExplainLinkCreation;
    PercentFrameLayout pflLinkCreationBar;
    ImageView imvBookCoverForLinkBar;

    /**
     * Set on every onPause. onResume and restoreEBookFragmentsStateOnRestore read it to choose
     * between a full reload and only clearing mRotationBLR, and the restore sets it back to false.
     */
    public boolean wasPaused = false;
    /**
     * Document tabs
     */
    private FrameLayout mDocTabs;



    /**
     * Document controls
     */
    public ViewGroup llDocumentControls;
    private ImageView ibStudyPlans;
    private ImageButton ibBookmarksPopup;
    ImageButton ibDocFootnotes;
    public ImageButton navigationDot;
    ImageButton btnPrevHistory;
    ImageButton btnNextHistory;

    ConstraintLayout clStudyPlanMilestoneLogFinished;
    ConstraintLayout clStudyPlanDailySessionFinished;
    ImageView ivStudyPlanMilestoneLogFinishedClose;
    ImageView ivStudyPlanDailySessionFinishedClose;
    RelativeLayout docFooterControls;
    private View arrowsNavigationView;
    public TextView mTvChapterPageLeft;
    public SeekBar mPageScroller;
    boolean mSearchPressed;

    ProgressDialog chapterRenderingProgressDialog;

    public FrameLayout ebookContainer;
    FrameLayout flDimLayout;

    public View mFragmentTopBarSeparator;
    public View mFragmentBottomBarSeparator;
    /**
     * Carried between onPause calls: set when that pause found the dialog visible and dismissed
     * it, so that a later pause in a recreated activity does not clear the "shown" flag that was
     * just saved.
     */
    boolean alreadyHandledBookmarksDialogFragment = false;
    boolean alreadyHandledTocDialogFragment = false;
    /**
     * Main-looper handler used by the width-polling loop in reload and by the rotation-unlock
     * retry loop, so both run on the UI thread and removeCallbacks works on the same queue.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // Used by documents resumed from save state
    DBSearchContent mSearchContent;
    String initialBLR;
    /**
     * Starts at 1 and is counted down only by reloadFromResumed; onDocumentPressed checks
     * getCount() > 0, so a restored tab loads from its resumed data only the first time it is
     * picked.
     */
    public CountDownLatch cdlReloadFromResumed = new CountDownLatch(1);

    public boolean mIsDocumentLoaded;
    public boolean mGotoVerse;
    public boolean isLinkForMultipleVerseSelections;
    public String shortcutSearchVerseUrl;
    public int mScrollToOffsetAfterLoad;
    public String[] finalVersesParts;
    BookChapterInfo mNextChapterInfo = null;
    BookChapterInfo mPreviousChapterInfo = null;

    /**
     * Only the end of a drag does anything. The progress value indexes mPagesForWholeBook:
     * progress 5 picks the sixth entry, whose page number becomes mCurrentPage before the
     * controller scrolls to that entry.
     */
    SeekBar.OnSeekBarChangeListener pageSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mTvChapterPageLeft.setVisibility(View.VISIBLE);

            // If Scroller has Moved
            if (mPagesForWholeBook != null && seekBar != null && (seekBar.getProgress() < mPagesForWholeBook.size())) {

                // Guarded by the size check above; a null list, or progress at or past its size,
                // leaves the page as it was.
                EBookPageInfo pageInfo = mPagesForWholeBook.get(seekBar.getProgress());

                setmCurrentPage(pageInfo.getPageNumber());
                controller.scrollPagingWithHostMPagesForWholeBook(pageInfo);
            }
        }
    };

    public EBookFragmentController controller;
    EBookFragmentFootnotesController footnotesController;
    /**
     * Page layout of the whole book, indexed by seek-bar progress in onStopTrackingTouch.
     */
    public Vector<EBookPageInfo> mPagesForWholeBook;
    public DBBook mBook = null;
    EBookPostLoadHandler documentPostLoadHandler;


    String mJumpToAnchor = null;
    public boolean mPageTurnPrevious;

    /**
     * Set by onConfigurationChanged while the fragment is not visible; onHiddenChanged(false) then
     * rebuilds the document state once and clears it.
     */
    private boolean shouldReloadWhenVisible = false;
    private boolean isBottomPageControlsShown = false;

    JavascriptHandler mJavascriptHandler;

    /**
     * Milliseconds handleJustLoadedHtmlChapter waits before starting, passed by the pagination
     * bridge for page and scroll books.
     */
    public static final int delayToHandleHtmlAfterHtmlIsLoadedInPageMode = 10;
    public static final int delayToHandleHtmlAfterHtmlIsLoadedInScrollMode = 10;

    public static final int delayToHandleHtmlAfterHtmlIsLoadedInPageModeHandlerDelay = 10;
    public static final int delayToHandleHtmlAfterHtmlIsLoadedInScrollModeHandlerDelay = 10;
    public boolean settingsUpdated = false;
    public boolean shouldBeReloadedNextTimeFromOpenDocumentsPopup = false;
    public DBDocument mDocument = null;
    public DBBook mBookResumed;
    public DBDocument mDocumentResumed;
    /**
     * Counts onCreateView calls on this retained instance. Above zero inside onCreateView, or
     * above one in restoreEBookFragmentsStateOnRestore, means the view was rebuilt by rotation or
     * a multi-window switch.
     */
    private int countOfOnCreateViewCalled;
    /**
     * Fallback set up by startChapterRenderingTimerAndDisableDeviceRotation. If not cancelled
     * within 5000 ms it unlocks rotation through the stop method; the stop method cancels whatever
     * timer it is handed.
     */
    Timer emergencyTimerInCaseJavascriptOnLoadWasNotExecuted;

    /*
     * Class Bookmarks Handler
     * */
    public BookmarksHandler bmHandler;
    /*
     * END.
     * */

    public EBookFragment() {
        // The helpers are created before any view exists, each holding this fragment. The
        // controller is registered with EventBus here so it gets events from construction on;
        // onDestroy unregisters it and onCreate registers it again if needed.
        controller = new EBookFragmentController(this);
        footnotesController = new EBookFragmentFootnotesController(this);
        bmHandler = new BookmarksHandler(this);
        documentPostLoadHandler = new EBookPostLoadHandler(this);

        // Register the controller to receive EventBus events
        EventBus.getDefault().register(controller);
    }

    /**
     * Arguments hold 0 for both IDs under the same key names that onSaveInstanceState writes and
     * onActivityCreated reads; onActivityCreated treats 0 as "no saved book or document".
     */
    public static EBookFragment newInstance() {
        EBookFragment f = new EBookFragment();
        Bundle args = new Bundle();
        args.putInt("bookID", 0);
        args.putInt("documentID", 0);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance, and so mBook, mDocument, the helpers and countOfOnCreateViewCalled,
        // survives activity recreation; only the view hierarchy is rebuilt.
        setRetainInstance(true);
        // After onDestroy has unregistered the controller, it must register again. The
        // isRegistered check avoids registering twice while the constructor's registration is
        // still active, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(controller))
            EventBus.getDefault().register(controller);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        fragmentView = null;
        // The layout follows AppSettings' tablet flag; onConfigurationChanged refreshes that flag
        // and repeats the same choice when it swaps the view in place.
        if(AppSettings.getInstance().isTablet()) {
            fragmentView = inflater.inflate(R.layout.v4_fragment_ebook_tablet, container, false);
        } else {
            fragmentView = inflater.inflate(R.layout.v4_fragment_ebook_phone, container, false);
        }

        initViewComponents(fragmentView);

        // True from the second call on: this retained instance has built a view before, so the
        // document has to be loaded again into the new WebView.
        boolean isDeviceRotatedOrMultiWindowSwitched = countOfOnCreateViewCalled > 0;

        // Multi-window mode exists only from API 24, so older devices always count as
        // single-window.
        boolean isMultiWindowMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && getActivity().isInMultiWindowMode();

        if (isDeviceRotatedOrMultiWindowSwitched || isMultiWindowMode) {
            // The view was created again (device rotation or multi-window switch),
            // so the state of the open document has to be recreated

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    recreateDocumentState(BookshelfApp.getAppContext().getResources().getConfiguration());
                }
            }, 200);
        }

        // Incremented after the check above. restoreEBookFragmentsStateOnRestore runs later, so
        // for a rebuilt view it sees a count above one.
        countOfOnCreateViewCalled++;

        //set up study plan button state
        studySessionForBookStarted = isStartedStudySessionInAnotherTab();
        onStudyPlanForBookStartedOrStopped(studySessionForBookStarted);
        // Must come after fragmentView is assigned above, because applyKeepScreenOnSetting sets
        // the flag on that view.
        applyKeepScreenOnSetting();

        return fragmentView;
    }

    /**
     * Finds and wires every view. It is called from onCreateView and again from
     * onConfigurationChanged on a freshly inflated layout, so each time it replaces the WebView,
     * its bridges and all listeners held in fields.
     */
    private void initViewComponents(View view) {
        if (view == null) {
            return;
        }

        rlRedLine = view.findViewById(R.id.rlRedLine);
        bmMarkerLine = view.findViewById(R.id.imvBookmarkMark);
        rlInvisibleDrag = view.findViewById(R.id.rlInvisible);

        mDocTabs = view.findViewById(R.id.doc_tabs);
        // The selection is cleared before the open-documents popup is requested, so no text range
        // stays selected behind it.
        mDocTabs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.clearSelection();

                // Document tabs button pressed
                EventBus.getDefault().post(new EvtShowOpenDocumentsPopup(v, false));
            }
        });

        tvOpenDocumentsCounter = view.findViewById(R.id.doc_counter);
        // Runs right after the counter view is found so the tab count is correct from the first
        // frame.
        updateDocumentsCount();

        flDimLayout = view.findViewById(R.id.flDimableLayout);

        mWebView = view.findViewById(R.id.webView);

        // JavaScript must be on: pagination, BLR lookups, scrolling and annotation placement all
        // call scripts in the page. The cache is off, so every load uses the content produced for
        // the current size.
        mWebView.setWebViewClient(new EBookWebViewClient());
        mWebView.setWebChromeClient(new EBookWebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Colour 0 is fully transparent, so the container behind the WebView shows through.
        mWebView.setBackgroundColor(0);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        controller.setViewDragListener(mWebView,false,null);

        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);

        //intialize javascriptHandler
        mJavascriptHandler = new JavascriptHandler();
        // Registered under the handler's own interface name; every getJSValueOnMainThread call in
        // this fragment goes through this handler.
        mWebView.addJavascriptInterface(mJavascriptHandler, mJavascriptHandler.getInterfaceName());

        // A Runnable is only the carrier object here. The page's script reaches its two
        // @JavascriptInterface methods under the name "cssPaginateJS", and the WebView runs them
        // on its bridge thread, not on the UI thread.
        mWebView.addJavascriptInterface(new Runnable () {

            // Called by the page when it cannot lay out the chapter. Only the current tab acts, by
            // dismissing the rendering progress dialog. Exceptions are caught so they do not
            // escape onto the bridge thread.
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void canNotPaginate() {
                try {
                    Fragment currentDoc = DocumentRegistry.getInstance().getCurrentDocument();
                    if (currentDoc != EBookFragment.this)
                        return;

                    if (chapterRenderingProgressDialog != null && chapterRenderingProgressDialog.isShowing()) {
                        chapterRenderingProgressDialog.dismiss();
                        chapterRenderingProgressDialog = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Entry point after the page has measured itself; every value comes from script as a
            // string. Scroll books skip pagination and start handleJustLoadedHtmlChapter at once.
            // Page books first compute their pages through CssPaginationStrategy, whose completion
            // runnable then starts the same chapter handling. A null mBook takes the page-book
            // path.
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void paginate(String innerHeight, String innerWidth, String documentHeight, String documentWidth,
                                 String currentBLR, String verseBLRs, String lastCharBLR,
                                 String documentAverageCharacterWidth, String documentAverageCharacterHeight) {

                if (mBook != null && mBook.isScrollBook()) {
                    mWebView.setHorizontalScrollBarEnabled(false);
                    mWebView.setVerticalScrollBarEnabled(true);

                    // Put delay to appear webView content at least for 10ms
                    handleJustLoadedHtmlChapter(delayToHandleHtmlAfterHtmlIsLoadedInScrollMode,

                            new Runnable() {
                                @Override
                                public void run() {
                                    int delayToRunJavascriptfunctionsAfterOnLoadingIsFinished = 10;
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAnnotationsView.setVisibility(View.INVISIBLE);
                                            AnnotationsViewWithBiDiScroll.AnnotationsDrawingStrategy.executeAnnotationsDrawingStrategy(0, EBookFragment.this);
                                        }
                                    }, delayToRunJavascriptfunctionsAfterOnLoadingIsFinished);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Fragment currentDoc = DocumentRegistry.getInstance().getCurrentDocument();
                                        // Same current-tab check as inside
                                        // stopChapterRenderingTimerAndEnbleDeviceRotation; a
                                        // background tab that finishes loading leaves rotation as
                                        // it is.
                                        if (currentDoc != EBookFragment.this)
                                            return;

                                        stopChapterRenderingTimerAndEnbleDeviceRotation(500,emergencyTimerInCaseJavascriptOnLoadWasNotExecuted);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }finally {
                                        EBookFragmentHandleYoutubeVideo.callJsToEmbedYoutubeVideos(EBookFragment.this);
                                        displayBottomPageControlsDelayed(300);
                                    }
                                }
                            });

                    // Scroll books end here, so none of the page calculation below runs for them.
                    return;
                }

                mWebView.setVerticalScrollBarEnabled(false);
                // The page's measurements are handed to Java for page calculation, and the
                // runnable runs when that is done. Unlike the scroll path, this path does not
                // schedule the bottom controls after post-load.
                CssPaginationStrategy.cssCalculatePagesInJava(EBookFragment.this, mWebView,
                        innerHeight, innerWidth, documentHeight, documentWidth,
                        currentBLR, verseBLRs, documentAverageCharacterWidth,
                        lastCharBLR,
                        new Runnable() {
                            @Override
                            public void run() {
                                // Put delay of 10 ms
                                handleJustLoadedHtmlChapter(delayToHandleHtmlAfterHtmlIsLoadedInPageMode,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                int delayToRunJavascriptfunctionsAfterOnLoadingIsFinished = 10;
                                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mAnnotationsView.setVisibility(View.INVISIBLE);
                                                        AnnotationsViewWithBiDiScroll.AnnotationsDrawingStrategy.executeAnnotationsDrawingStrategy(0, EBookFragment.this);
                                                    }
                                                }, delayToRunJavascriptfunctionsAfterOnLoadingIsFinished);
                                            }
                                        },

                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The current-tab check here is the one inside the
                                                    // stop method itself.
                                                    stopChapterRenderingTimerAndEnbleDeviceRotation(500,emergencyTimerInCaseJavascriptOnLoadWasNotExecuted);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }finally {
                                                    EBookFragmentHandleYoutubeVideo.callJsToEmbedYoutubeVideos(EBookFragment.this);
                                                }
                                            }
                                        });
                            }
                        });

            }

            // Needed only to satisfy the Runnable type of the bridge object; nothing in this
            // fragment calls it.
            @Override
            public void run() {
            }
        }, "cssPaginateJS");

        // Annotations view
        mAnnotationsView = view.findViewById(R.id.annotationsScrollView);

        // Selection view
        mSelectionView = view.findViewById(R.id.SelectionScrollView);

        // Footnote view
        mFootnoteView = view.findViewById(R.id.rlDocFootnoteView);
        // init runs before the controller is attached as the view's interface, so the view is set
        // up before any callback can reach the controller.
        mFootnoteView.init();
        mFootnoteView.setFootnoteViewInterface(footnotesController);

        tvChapterName = view.findViewById(R.id.tvChapterName);



        btnPrevHistory = view.findViewById(R.id.docPrevBookmark);
        // Both history buttons check the stack first, so a tap with nowhere to go does nothing.
        btnPrevHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Move to previous bookmark
                if (mHistoryStack.canGoBack()) {
                    controller.goBackInHistory();
                }
            }
        });

        btnNextHistory = view.findViewById(R.id.docNextBookmark);
        btnNextHistory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Move to next bookmark
                if (mHistoryStack.canGoForward()) {
                    controller.goForwardInHistory();
                }
            }
        });

        // Document search button pressed
        view.findViewById(R.id.docSearch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Every IndexManager in the starting queue and in the in-progress registry is
                // checked. Observable.from over a collection emits on the subscribing thread, so
                // the merge finishes and canDoLocalSearch is settled before the check below.
                Observable<IndexManager> indexingInProgressRegistrySequence= Observable.from(IndexManager.INDEXING_IN_PROGRESS_REGISTRY);
                Observable<IndexManager> startingIndexingRegistrySequence= Observable.from(IndexManager.INDEXING_STARTING_QUEUE);

                Observable.merge(startingIndexingRegistrySequence,indexingInProgressRegistrySequence).subscribe(new Observer<IndexManager>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(IndexManager iterIndexManager) {
                        // Only a manager whose book ID equals this book's turns local search off;
                        // nulls anywhere in the chain are skipped.
                        if(iterIndexManager!=null && iterIndexManager.getCdBook()!=null && mBook!=null){
                            if(iterIndexManager.getCdBook().getBookID()==mBook.getBookID()){
                                /*
                                 * This book is being indexed,
                                 * so it can't be searched locally.
                                 * */
                                controller.canDoLocalSearch = false;
                            }
                        }
                    }

                });

                // While this book is being indexed, a toast is shown instead of the search popup.
                if (!controller.canDoLocalSearch) {
                    Toast.makeText(getActivity(), R.string.search_while_indexing_message,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Ignored unless this fragment is the registry's current document and has a book.
                Fragment currentDoc = DocumentRegistry.getInstance().getCurrentDocument();
                if (currentDoc != EBookFragment.this) {
                    return;
                }
                if (mBook == null) {
                    return;
                }
                else if (quickSearchPopup == null) {
                    // The popup is created once, bound to the book ID at that time, and reused on
                    // later taps.
                    quickSearchPopup = QuickSearchPopup.createInstance(getActivity(), null, getView(), mBook.getBookID(),
                        new ValueCallback() {               // Receives {"result": <DBSearchContent>, "index": <position>}

                            @Override
                            public void onReceiveValue(Object object) {

                                // Any bad cast or missing key is caught and printed, and no
                                // navigation happens.
                                try {
                                    // Repackage the object
                                    JSONObject jsonObject = (JSONObject)object;
                                    int index = jsonObject.getInt("index");

                                    // Convert to DBSearchContent, document, and anchor for navigation
                                    DBSearchContent dbSearchContent = (DBSearchContent)jsonObject.get("result");
                                    // The search type is set to PHRASE before the result is saved
                                    // with setSearchContent and logged.
                                    dbSearchContent.setSearchType(AsyncSearchParams.SEARCH_TYPE.PHRASE);
                                    // The target document comes from the result's BLR and document
                                    // ID. The waiting screenshot is prepared before loadDocument,
                                    // so it is in place when the switch starts.
                                    DBDocument dbDocument = DBDocument.getDocumentFromBlr(dbSearchContent.getBlr(), dbSearchContent.getDocumentID());

                                    setSearchContent(dbSearchContent);              // Save for restoring UI states

                                    // Load the combination document and anchor
                                    WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenMovingToInternalLink();
                                    controller.loadDocument(dbDocument);


                                    // Log the search result event for analytics
                                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SEARCHINDOCUMENTRESULTSELECTED(dbSearchContent.getBook().getTitle(), dbSearchContent.getSearchText(), index);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                }
                // Shown only while attached, because the anchor view is found through getView().
                if(getActivity()!=null && isAdded()) {
                    quickSearchPopup.show(getView().findViewById(R.id.docSearch));
                }


            }
        });

        ibStudyPlans = view.findViewById(R.id.doc_study_plans);
        ibStudyPlans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current reading BLR is requested asynchronously and stored in mRotationBLR.
                // The popup opens at once without waiting for it.
                controller.callBlrAtPoint(new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        setmRotationBLR(result);
                    }
                });
                // The shared showing-popup flag in AppSettings blocks a second popup; it is set
                // before the popup is shown.
                if (!AppSettings.getInstance().isShowingPopup()) {
                    AppSettings.getInstance().setShowingPopup(true);

                    StudyPlansForOpenBookPopup stdPlansForOpenBookPopup = new StudyPlansForOpenBookPopup(getActivity(), null, EBookFragment.this.getController().getStudyPlanController(), getFragmentBookId());
                    stdPlansForOpenBookPopup.show(v);
                }
            }
        });

        // Table of Contents button pressed
        view.findViewById(R.id.doc_toc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                controller.openTOCDialogFragment();

            }
        });

        docFooterControls = view.findViewById(R.id.documentFooterControls);

        ibDocFootnotes = view.findViewById(R.id.ibDocFootnotes);
        ibDocFootnotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footnote list is not opened in the middle of a page turn.
                if (!mInPageTurn) {
                    mFootnoteView.showFootnotes();
                }
            }
        });

        // Document preferences button pressed
        view.findViewById(R.id.doc_preferences).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                controller.clearSelection();
                EventBus.getDefault().post(new EvtShowSettingsPopup(EBookFragment.this));
            }
        });

        llDocumentControls = view.findViewById(R.id.documentControls);

        ibBookmarksPopup = view.findViewById(R.id.docBookmarkButton);
        ibBookmarksPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //the goal of this listener is to launch Bookmarks Dialog Fragment if it was not already launched (if not showingPopup)
                if(mBook!=null){
                    // Needs the book's media record; when it is missing, or any popup is flagged
                    // as showing, nothing opens. The flag is set before show so a quick second tap
                    // is ignored, and onPause clears it when it dismisses this dialog.
                    DBMedia dbMedia=DBMedia.findMediaById(mBook.getMediaId());

                    if(dbMedia!=null && !AppSettings.getInstance().isShowingPopup()){
                        AppSettings.getInstance().setShowingPopup(true);
                        BookmarksDialogFragment.newInstance(getActivity(),new BookmarkItem(dbMedia,mBook)).show(getActivity().getSupportFragmentManager(),BOOKMARKS_DIALOG_TAG);

                    }
                }
            }
        });


        // Remote WebView debugging follows the app's debuggable flag, so it is on only in
        // debuggable builds. The setting is process-wide, not per view.
        WebView.setWebContentsDebuggingEnabled(
                (BookshelfApp.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        view.findViewById(R.id.studyToolsButton).setOnClickListener(v4StudyToolsOnClickListener);
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Consume long click - do nothing here.
                return true;
            }
        });
        mWebView.setLongClickable(false);

        // Keeps the annotation and selection overlays at the WebView's scroll offset. Page books
        // post a last-read update and redraw annotations with strategy 2 on every scroll. Scroll
        // books do so only for steps below the threshold: from t=1000 to t=1100 (step 100) they
        // post, but a jump to 1400 (step 400) does not, and oldT still becomes 1400.
        mWebView.setOnScrollChangedCallback(new EBookWebView.OnScrollChangedCallback() {
            // Starts at 0 for each new callback, so the first scroll event is compared with offset
            // 0.
            int oldT;     // vertical offset of the previous scroll event
            @Override
            public void onScroll(int l, int t) {
                //adjust scroll locations to keep in sync with webview
                mAnnotationsView.scrollTo(l,t);
                mSelectionView.scrollTo(l,t);
                if (mBook != null) {
                    if(!mBook.isScrollBook()) {
                        EventBus.getDefault().post(new EvtUpdateLastReadBLR(0, 0));
                        AnnotationsViewWithBiDiScroll.AnnotationsDrawingStrategy.executeAnnotationsDrawingStrategy(2, EBookFragment.this);
                    }else if(Math.abs(t-oldT)<GET_LAST_READ_BLR_SCROLLING_TRESHOLD){
                        //avoid to trigger "update blr" too many times per scrolling event!
                        EventBus.getDefault().post(new EvtUpdateLastReadBLR(0, 0));
                        AnnotationsViewWithBiDiScroll.AnnotationsDrawingStrategy.executeAnnotationsDrawingStrategy(2, EBookFragment.this);
                    }

                }
                // Updated on every event, also when nothing was posted, so the threshold always
                // applies to the latest single step.
                oldT=t;
            }

        });


        // Add listener to catch text selection events
        mWebView.setActionModeCallback(new EBookActionModeCallback(this));


        // Default touch handling; webViewEnableListeningForOnTouchEvents later swaps it for a
        // listener that swallows everything and back.
        mWebView.setOnTouchListener(new WebViewTouchListener(this));

        mSearchPressed = false;


        ebookContainer = view.findViewById(R.id.ebook_container);

        mPageScroller = view.findViewById(R.id.seekBar);
        mTvChapterPageLeft = view.findViewById(R.id.tvPageLeft);

        controller.showPagingViews();

        navigationDot = view.findViewById(R.id.docDot);
        mFragmentTopBarSeparator = view.findViewById(R.id.eBookFragmentTopBarSeparator);
        mFragmentBottomBarSeparator = view.findViewById(R.id.fragmentBottomBarSeparator);
        // A newer synced position is offered only when this fragment is shown and is the
        // registry's current document.
        if (!isHidden() && controller.isNewSynchronizedBlrAvailable() && this.equals(DocumentRegistry.getInstance().getCurrentDocument())) {
            // A newer synchronized BLR is available
            controller.showNewBLRDialog();
        }
        // Controls start hidden. In scroll books they are shown again 300 ms after post-load, and
        // toggleDocumentControlViews switches them on demand.
        hideBottomPageControls();
        imvBookCoverForLinkBar = view.findViewById(R.id.imvBookCoverForLinkBar);
        tvExplainLinkCreation = view.findViewById(R.id.tvExplainLinkCreation);
        pflLinkCreationBar = view.findViewById(R.id.flLinkCreationBar);
        // If a link is being built from an annotation, the link bar is opened again in this new
        // view.
        if (BookshelfApp.getLinkCreator().getFromAnnotation() != null && pflLinkCreationBar != null) {
            EventBus.getDefault().post(new EvtOpenLinkCreationBar());
        }

        // Closing the bar also resets the shared link creator, so the next view does not reopen
        // it.
        view.findViewById(R.id.imvLinkBarClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookshelfApp.getLinkCreator().reset();
                EventBus.getDefault().post(new EvtCloseLinkCreationBar());
            }
        });

        arrowsNavigationView = view.findViewById(R.id.bottomViewControlButtons);
        // Places the arrows for the book type at once if a book or resumed book is already known.
        updateNavigationArrowsViewPosition();

        clStudyPlanMilestoneLogFinished = view.findViewById(R.id.cl_study_plan_milestone_log_finished);
        ivStudyPlanMilestoneLogFinishedClose = view.findViewById(R.id.iv_close_study_plan_milestone_read);
        // The banner's tag may hold a CountDownTimer; closing the banner early cancels it and
        // clears the tag, so nothing cancels it twice.
        ivStudyPlanMilestoneLogFinishedClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clStudyPlanMilestoneLogFinished != null) {
                    TransitionManager.beginDelayedTransition((ViewGroup) clStudyPlanMilestoneLogFinished.getRootView(), new Slide().setDuration(500));
                    clStudyPlanMilestoneLogFinished.setVisibility(View.GONE);

                    if (clStudyPlanMilestoneLogFinished.getTag() != null) {
                        ((CountDownTimer)clStudyPlanMilestoneLogFinished.getTag()).cancel();
                        clStudyPlanMilestoneLogFinished.setTag(null);
                    }
                }
            }
        });

        clStudyPlanDailySessionFinished = view.findViewById(R.id.cl_study_plan_daily_finished);
        ivStudyPlanDailySessionFinishedClose = view.findViewById(R.id.iv_close_study_plan_daily_read);
        ivStudyPlanDailySessionFinishedClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clStudyPlanDailySessionFinished != null) {
                    TransitionManager.beginDelayedTransition((ViewGroup)clStudyPlanDailySessionFinished.getRootView(), new Slide().setDuration(500));
                    clStudyPlanDailySessionFinished.setVisibility(View.GONE);

                    if (clStudyPlanDailySessionFinished.getTag() != null) {
                        ((CountDownTimer)clStudyPlanDailySessionFinished.getTag()).cancel();
                        clStudyPlanDailySessionFinished.setTag(null);
                    }

                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The theme is applied only once a book is known; reloadFragment applies it again on each
        // load.
        if(mBook != null && controller != null && llDocumentControls != null) {
            controller.applyUITheme(llDocumentControls);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);

        // Book and document are restored by ID from saved state only when both IDs are non-zero;
        // otherwise the retained fields stay as they are.
        if (savedInstanceState != null) {
            int bookId = savedInstanceState.getInt("bookID", 0);
            int documentId = savedInstanceState.getInt("documentID", 0);

            if (bookId != 0 && documentId != 0) {
                mBook = DBBook.findBookByBookID(bookId);
                mDocument = DBDocument.findDocumentById(documentId);
            }
        }
    }

    /**
     * Runs when the wake-up screenshot animation from onResume ends. If the view was rebuilt or
     * the activity is in multi-window mode, nothing is reloaded here, since onCreateView has
     * already scheduled recreateDocumentState. Otherwise a first resume reloads (unforced), and a
     * resume after onPause only clears mRotationBLR.
     */
    private void restoreEBookFragmentsStateOnRestore() {
        if (mBook != null && mDocument != null) {

            // The threshold is 1 here because onCreateView has already counted the current view.
            boolean deviceWasRotated = countOfOnCreateViewCalled > 1;

            boolean isMultiWindowMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && getActivity() != null
                    && getActivity().isInMultiWindowMode();

            boolean reloadCurrentEBookFragment = deviceWasRotated  || isMultiWindowMode;

            if (!reloadCurrentEBookFragment) {
                if(!wasPaused){
                    // Use the saved state to restore the document
                    reload(false);
                }else {
                    // for handling open tabs state.
                    setmRotationBLR(null);
                }
            }
            // Cleared whenever a book and document exist, whichever branch ran.
            wasPaused=false;
        }
    }


    /**
     * Built once and cached. When the animation ends, touch handling comes back 50 ms later, and
     * mRotationBLR is cleared another 2000 ms after that.
     */
    private EBookFragmentControllerPageTurnAnimator createWakeUpAnimator() {
        if(wakeUpAnimator == null) {
            wakeUpAnimator = new EBookFragmentControllerPageTurnAnimator(this, wakeUpAnimatorAnimationDuration,
                    wakeUpAnimatorAnimationDuration * 3,
                    null,
                    new Runnable() {
                        @Override
                        public void run() {
                            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    webViewEnableListeningForOnTouchEvents(true);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            setmRotationBLR(null);
                                        }
                                    }, 2000);
                                }
                            }, 50);


                        }
                    },
                    null);
        }
        return wakeUpAnimator;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A tab that is not current drops its saved position only if it was paused. The current
        // tab, when visible, is announced to the registry as shown.
        if(DocumentRegistry.getInstance().getCurrentDocument() != this) {
            if (wasPaused) {
                setmRotationBLR(null);
            }
        } else if (!isHidden()) {
            DocumentRegistry.getInstance().handleFragmentAfterShowing(this);
        }

        try {
            // Touch input is blocked first; a screenshot of the container then plays for 1300 ms
            // with the other arguments as given, after which the state is restored. The animator's
            // end runnable turns touch back on. Any exception is printed and resume goes on.
            createWakeUpAnimator();
            if (wakeUpAnimator != null) {
                // reset EBookFragment lifecycle
                webViewEnableListeningForOnTouchEvents(false);
                wakeUpAnimator.createAndShowEBookContainerScreenshot2(mDocument, 1300, -1, false, false
                        , new Runnable() {
                            @Override
                            public void run() {
                                restoreEBookFragmentsStateOnRestore();
                            }
                        }, null);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    private QuickSearchPopup quickSearchPopup;
    /**
     * For the current e-book tab only, whether the TOC and bookmarks dialogs were open is saved to
     * AppSettings and the open ones are dismissed. A hidden dialog leaves the saved flag true only
     * if the activity is being recreated and the previous pause had saved it. The activity's
     * string form is saved as well.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(DocumentRegistry.getInstance().isCurrentDocumentEBook() && DocumentRegistry.getInstance().getCurrentDocument()==this) {
            FragmentManager fragmentManager  = requireActivity().getSupportFragmentManager();
            TOCStudyToolFragment tocFragment = (TOCStudyToolFragment)fragmentManager.findFragmentByTag("TOC");
            if(tocFragment != null && tocFragment.isVisible()) {
                Timber.d("DISMISSED...VISIBLE");
                AppSettings.getInstance().setTocFragmentShown(true);
                tocFragment.dismiss();
                alreadyHandledTocDialogFragment=true;
            }else{
                Timber.d("DISMISSED...NOOOOOOOOOO VISIBLE");
                if(AppSettings.getInstance().activityIsNotRecreated(requireActivity())){
                    AppSettings.getInstance().setTocFragmentShown(false);
                }
                else{
                    if(!alreadyHandledTocDialogFragment) AppSettings.getInstance().setTocFragmentShown(false);
                }
                alreadyHandledTocDialogFragment=false;
            }
            // Dismissing the bookmarks dialog also clears the shared showing-popup flag and stores
            // which book it belonged to.
            BookmarksDialogFragment bookmarksDialogFragment = (BookmarksDialogFragment) fragmentManager.findFragmentByTag(BOOKMARKS_DIALOG_TAG);
            if (bookmarksDialogFragment != null && bookmarksDialogFragment.isVisible()) {
                Timber.d("DISMISSED...BOOKMARKS VISIBLE");
                bookmarksDialogFragment.dismiss();
                alreadyHandledBookmarksDialogFragment=true;
                AppSettings.getInstance().setShowingPopup(false);

                AppSettings.getInstance().setBookmarksFragmentShown(true);
                AppSettings.getInstance().saveBookmarksFragmentBookId(getFragmentBookId());
            }else{

                Timber.d("DISMISSED...BOOKMARKS not VISIBLE I");
                if(AppSettings.getInstance().activityIsNotRecreated(requireActivity())){
                    AppSettings.getInstance().setBookmarksFragmentShown(false);
                }
                else{
                        if(!alreadyHandledBookmarksDialogFragment) {
                            Timber.d("DISMISSED...BOOKMARKS not VISIBLE II");
                            AppSettings.getInstance().setBookmarksFragmentShown(false);
                        }
                }
                alreadyHandledBookmarksDialogFragment=false;
            }
            AppSettings.getInstance().saveMainActivityToStringValue(requireActivity().toString());
        }



        // Every pause, current tab or not, marks wasPaused and tells the registry the fragment is
        // hiding. If the WebView has been laid out (width above 0), the BLR at the reading point
        // is fetched asynchronously into mRotationBLR.
        wasPaused=true;
        DocumentRegistry.getInstance().handleFragmentBeforeHiding(this);
        if(mWebView!=null && mWebView.getWidth()>0) {
            controller.callBlrAtPoint(new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                    setmRotationBLR(result);
                }
            });
        }
    }

    /**
     * Cancels any whole-book pagination running for this book, saves the book and document IDs
     * under the keys onActivityCreated reads, and makes sure mRotationBLR holds something. It
     * tries the controller's calculation first, then the book's last-read BLR, then the
     * controller's stored copy. The document is marked as not loaded; the next render sets
     * mIsDocumentLoaded again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Stop calculating and paginating.
        if(mBook!=null && PaginatorService.getInstance().isBookPaginating(mBook))
            PaginatorService.getInstance().cancelBookPaginating(mBook);

        if (mBook != null)
            outState.putInt("bookID", mBook.getBookID());
        if (mDocument != null)
            outState.putInt("documentID", mDocument.getId());
        if (controller != null)
            controller.calculatemRotationBLR();
        if(getmRotationBLR() == null) {
            if (mBook != null) {
                setmRotationBLR(mBook.getLastReadBLR());
            } else {
                setmRotationBLR(controller.bookLastReadBLR);
            }
        }
        mIsDocumentLoaded = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in the constructor and onCreate; without it the controller
        // would keep getting events after the fragment is gone.
        EventBus.getDefault().unregister(controller);
    }
    /**
     * The WebView is taken off its parent, cleared and destroyed before the view goes, and the
     * field is nulled. Deferred runnables that check mWebView != null then stop.
     */
    @Override
    public void onDestroyView() {

        // Delete the memory taken by webview
        if(mWebView!=null) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        mWebView=null;
        super.onDestroyView();
    }

    /**
     * Handles the configuration change in place, without a rebuilt activity. The tablet flag is
     * refreshed, the root's children removed, the old WebView destroyed, and a new layout inflated
     * into the same root, wired by initViewComponents and added. The reload runs 200 ms later if
     * the fragment is visible, or is put off through shouldReloadWhenVisible until it is shown.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppSettings.getInstance().setIsTablet(getActivity());
        ViewGroup fragmentViewGroup = (ViewGroup)getView();
        fragmentViewGroup.removeAllViewsInLayout();
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        View createdFragmentView;
        if(AppSettings.getInstance().isTablet()) {
            createdFragmentView = getActivity().getLayoutInflater().inflate(R.layout.v4_fragment_ebook_tablet, fragmentViewGroup, false);
        }
        else {
            createdFragmentView = getActivity().getLayoutInflater().inflate(R.layout.v4_fragment_ebook_phone, fragmentViewGroup, false);
        }
        // initViewComponents assigns a new mWebView and new listeners, so everything above that
        // used the old view is gone.
        initViewComponents(createdFragmentView);
        fragmentViewGroup.addView(createdFragmentView);

        // recreate document state now if visible, otherwise when it becomes visible
        if (isVisible()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    recreateDocumentState(newConfig);
                }
            }, 200);
        }else{
            shouldReloadWhenVisible = true;
        }
    }

    /**
     * Needs an attached activity and a book. It takes mRotationBLR from the book's last-read BLR,
     * clears the old annotation overlays, updates the column count for the given configuration,
     * then forces a reload. On a tablet with a popup flagged as showing, it asks for the settings
     * popup to reopen.
     */
    private void recreateDocumentState(Configuration newConfig) {
        if(getActivity()!=null) {


            if (mBook != null) {
                setmRotationBLR(mBook.getLastReadBLR());

                // Clear the annotation views drawn for the previous web view content
                mAnnotationsView.clearAnnotationsViews();

                if(newConfig != null) {
                    BookshelfApp.setupNumberOfDocumentColumns(getActivity(), newConfig);
                }

                reload(true);

                if (AppSettings.getInstance().isShowingPopup() && AppSettings.getInstance().isTablet()) {
                    EventBus.getDefault().post(new EvtReopenSettingsPopup());
                }
            }
        }
    }

    public final void resetHistory() {
        controller.resetHistory();
    }

    public final void dismissActionBar() {
        if (mActionMode != null) {
            // Dismiss the Action Bar
            mActionMode.finish();

        }
    }



    /**
     * Hides and clears the overlays and loads about:blank, then runs the callback at once without
     * waiting for the blank page. onPageFinished ignores about:blank, so this load never starts
     * post-load handling.
     */
    private void clearWebViewScrollItToBeginningAndAfterThatRun(final Runnable afterWebViewClear){
        mAnnotationsView.setVisibility(View.INVISIBLE);
        mAnnotationsView.clearAnnotationsViews();

        mWebView.loadUrl("about:blank");
        if(afterWebViewClear!=null){
            afterWebViewClear.run();
        }
    }
    /**
     * force skips the resumed check. From API 24 an unforced call returns only when the fragment
     * is neither resumed nor in multi-window mode; before that it returns whenever it is not
     * resumed. Example: a background tab, not resumed, in a single window with force=false
     * returns; the same tab in multi-window reloads.
     */
    public final void reload(boolean force) {

        // Dismiss any existing Action Bar
        controller.clearSelection();
        dismissActionBar();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getActivity() != null) {

            boolean isMultiWindowMode = getActivity().isInMultiWindowMode();

            boolean isEligibleToSwitchBetweenTabs = !force && !isMultiWindowMode && !isResumed();

            if (isEligibleToSwitchBetweenTabs) {
                return;
            }
        } else if (!force && !isResumed()) {
            return;
        }



        // Polls every 100 ms after a first 300 ms wait until the WebView has a non-zero width,
        // because the content is produced for that size. If the WebView is destroyed meanwhile,
        // polling stops without reloading.
        if (mWebView != null) {

            // Wait until the web view has a width before reloading
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mWebView != null) {
                        if (mWebView.getWidth() > 0) {
                            reloadFragment();
                            // Drops any other queued copy of this poller so the fragment reloads
                            // once.
                            mHandler.removeCallbacks(this);
                        } else {

                            mHandler.postDelayed(this, 100);
                        }
                    }
                }
            }, 300);
        }
    }

    /**
     * With no book or document, the page list and page index are reset and a blank page loaded.
     * Otherwise footnotes are refreshed and, unless the book is archived, a chapter is produced
     * for the WebView's size and loaded. The chapter title is updated in both book-and-document
     * cases, archived or not.
     */
    final void reloadFragment() {

        View view = getView();
        if( view == null ) return;
        // Get the top control handle
        View docControls = getView().findViewById(R.id.documentControls);

        if(mBook != null) {
            controller.applyUITheme(docControls );
        }
        // Do we have an active document & book?
        if (mDocument == null || mBook == null) {

            // No; clear the entire UI
            mPages = null;
            mCurrentPage = -1;
            mWebView.loadUrl("about:blank");

        } else {

            // Update footnote view based on the the active document
            controller.updateFootnoteView();

            // Load the document content
            if (mWebView != null && !mBook.isArchived()) {
                Rect bounds = new Rect(0, 0,
                        mWebView.getWidth(),
                        mWebView.getHeight());
                // The sizes handed to the content builder are the WebView's size put through
                // controller.dpToPx.
                final int width = (int) controller.dpToPx(bounds.width());
                final int height = (int) controller.dpToPx(bounds.height());

                // Content is requested 100 ms after the WebView is cleared. Page books ask for
                // paginated output (!isScrollBook) with BookshelfApp.DOCUMENT_COLUMNS columns.
                clearWebViewScrollItToBeginningAndAfterThatRun(new Runnable() {
                    @Override
                    public void run() {

                        // Give the cleared web view some time before loading the content
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                mBook.getDocumentContentAsync(mDocument, !mBook.isScrollBook(), width, height, BookshelfApp.DOCUMENT_COLUMNS, new ValueCallback() {

                                    @Override
                                    public void onReceiveValue(Object arg0) {
                                        String content = (String) arg0;
                                        String baseUrl = "file://" + mBook.documentPath(mDocument);

                                        // Arms the once-only latch again for this load:
                                        // onPageFinished counts it down for the first file: URL
                                        // that finishes and returns early on later finishes until
                                        // the next reset here.
                                        if (cdlExecutePostLoadOnlyOnce != null) {
                                            cdlExecutePostLoadOnlyOnce = new CountDownLatch(1);
                                        }

                                        if (mWebView != null) {


                                            // The document supplies the MIME type, the text is
                                            // UTF-8, and the history URL is empty.
                                            mWebView.loadDataWithBaseURL(baseUrl, content, mDocument.getDocumentMIMEType(), "UTF-8", "");
                                        }


                                    }


                                });
                            }
                        }, 100);

                    }
                });
            }


            // Runs right away, not after the asynchronous load, so the title changes before the
            // new content appears.
            controller.updateChapterTitleView();

        }
    }




    //---------------------------------------------------------------------------------------------------------------------------
    // Begin: Enhanced Content Handling
    //---------------------------------------------------------------------------------------------------------------------------

    /*
     * Utility function to show enchanced content for a block
     */
    public void showEnchancedBookHiddenContent(String contentBlockID, final String goToBLR,
                                               final DBSearchContent dbSearchContent, final String blockId) {

        // Create the path to touch.js for the webView
        final String touchJavascript = BookshelfApp.getAppPath() + "touch.js";
        // touch.js and db.js are taken from the app's own folder, not from the book, so every
        // hidden block gets the same scripts.
        final String dbJavascript = BookshelfApp.getAppPath() + "db.js";

        //Call into JS to get the HTML string
        String jsFunc = String.format("htmlForHiddenBlock('%s')", contentBlockID);
        final String jsFunc2 = String.format("BLRPrefixForBlock('%s')", contentBlockID);

        // Two chained script calls. The first returns the hidden block's HTML, and script tags for
        // both files are inserted before its </body>. Both inserts use the same index, so db.js
        // ends up ahead of touch.js. The second returns the block's BLR prefix, and both results
        // go to the enhanced-content dialog with the book, document and optional target BLR,
        // search content and block ID.
        mJavascriptHandler.getJSValueOnMainThread(mWebView, jsFunc, null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(final String hiddenBlockHTML, Object value) {

                //Inject the scripts before the end of the body

                int idx = hiddenBlockHTML.indexOf("</body>");

                StringBuilder builder = new StringBuilder(hiddenBlockHTML);

                builder.insert(idx, String.format("<script src=\"%s\"></script>", touchJavascript));
                builder.insert(idx, String.format("<script src=\"%s\"></script>", dbJavascript));


                // Get the BLR prefix for the block and display the HTML
                mJavascriptHandler.getJSValueOnMainThread(mWebView, jsFunc2, null, new JavascriptResponse() {
                    @Override
                    public void onJavascriptCall(String blrPrefix, Object value) {

                        // Show the dialog
                        String baseURL = "file://" + mBook.documentPath(mDocument);
                        EnhancedDialogFragmentFactory.showEnhancedDialog(getFragmentManager(), mBook.getBookID(), mDocument.getIdentifier(),
                                builder.toString(), blrPrefix, baseURL, null, goToBLR, dbSearchContent, blockId);
                    }

                });
            }
        });
    }
    //---------------------------------------------------------------------------------------------------------------------------
    // End: Enhanced Content Handling
    //---------------------------------------------------------------------------------------------------------------------------




    /**
     * Utility to create the OpenedDocument as a JSONObject
     */
    public static JSONObject getOpenedDocumentSyncJSON(DBOpenedDocuments_v2 openedDocument, int index) throws Exception {

        // Compose return document Object
        JSONObject json = new JSONObject();
        // Turns stored tab data into the sync shape: tab index, blr from LAST_BLR, the
        // controlsView flag, documentID as a string and bookID as an int. Missing keys become ""
        // or 0 through optString/optInt.
        json.put("tab", index);
        json.put("blr", openedDocument.getDocumentData().optString(EBookFragment.LAST_BLR));
        json.put("controlsView", openedDocument.isControlsView());

        // The DocumentProtocol data
        json.put("documentID", openedDocument.getDocumentData().optString(EBookFragment.DOCUMENT_ID));
        json.put("bookID", openedDocument.getDocumentData().optInt(EBookFragment.BOOK_ID));

        return json;
    }

    /**
     * Utility to create the document data from a synchronized OpenedDocument JSONObject
     */
    public static JSONObject getDocumentDataFromSyncJSON(JSONObject openedDocument) {
        // Get data value items
        int bookId = openedDocument.optInt("bookID");
        // Inverse of getOpenedDocumentSyncJSON for the three document keys; tab and controlsView
        // are not carried back. A JSON error is printed and the partly filled object is returned.
        String documentId = openedDocument.optString("documentID");
        String blr = openedDocument.optString("blr");
        // Compose return document Object
        JSONObject documentData = new JSONObject();
        try {
            documentData.put(BOOK_ID, bookId);
            documentData.put(DOCUMENT_ID, documentId);
            documentData.put(LAST_BLR, blr);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return documentData;
    }

    /**
     * Synchronized with the start method, because the emergency timer calls this from a Timer
     * thread. Only the current tab acts, and a negative delay becomes 1500 ms. After the delay on
     * the UI thread, the page-turn flag is cleared, the document marked loaded and the progress
     * dialog removed. Then rotation is unlocked once an activity exists.
     */
    public synchronized void stopChapterRenderingTimerAndEnbleDeviceRotation(int chapterRenderingDelay, final Timer emergencyTimer) {
        Fragment currentDoc = DocumentRegistry.getInstance().getCurrentDocument();
        if (currentDoc !=EBookFragment.this)
            return;

        if(chapterRenderingDelay<0)
            chapterRenderingDelay=1500;
        if(emergencyTimer!=null)
            emergencyTimer.cancel();

        new Handler (Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mInPageTurn=false;
                mIsDocumentLoaded=true;

                hideAndKillChapterRenderingProgressBar();

                //Wait until the activity is available (at most 20 attempts) before enabling rotation
                final AtomicInteger attempts = new AtomicInteger(0);
                // Retries every 100 ms. attempts counts up from 0 and the loop stops when it
                // reaches 20, so with no activity the last check runs about 2100 ms after the
                // first and rotation is left untouched.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ((getActivity() != null) || attempts.intValue() >= 20) {
                            mHandler.removeCallbacks(this);
                            if (getActivity() != null) {
                                if (AppSettings.getInstance().isTablet()) {

                                    // Tablets unlock to any orientation, except while the whole
                                    // book is still paginating; phones are set to portrait.
                                    if(!controller.paginationOfWholeBookIsGoingOn){
                                        getActivity().setRequestedOrientation(
                                                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                    } //else - keep rotation locked while the whole book is paginating

                                } else {
                                    getActivity().setRequestedOrientation(
                                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                }
                            }
                        } else {
                            attempts.set(attempts.intValue() + 1);
                            mHandler.postDelayed(this, 100);
                        }
                    }
                }, 100);

            }
        }, chapterRenderingDelay);

    }
    /**
     * Works only with an activity. Orientation is locked only when no progress dialog exists. Any
     * earlier emergency timer is cancelled and a new 5000 ms one started; it calls the stop method
     * with a 10 ms delay. onLoadResource calls this for each file: resource, so each resource
     * restarts the 5000 ms.
     */
    public synchronized void startChapterRenderingTimerAndDisableDeviceRotation(){

        if(getActivity()!=null){


        if (chapterRenderingProgressDialog == null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }

            if (emergencyTimerInCaseJavascriptOnLoadWasNotExecuted != null)
                emergencyTimerInCaseJavascriptOnLoadWasNotExecuted.cancel();
            emergencyTimerInCaseJavascriptOnLoadWasNotExecuted = new Timer();
            emergencyTimerInCaseJavascriptOnLoadWasNotExecuted.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Reads the field when it fires on the Timer thread, so it passes whichever
                    // timer is current then.
                    stopChapterRenderingTimerAndEnbleDeviceRotation(10,emergencyTimerInCaseJavascriptOnLoadWasNotExecuted);
                }
            },5000);
        }
    }

    /**
     * Dismisses only a dialog that is showing, but always drops the reference so a later lock
     * check sees none.
     */
    private void hideAndKillChapterRenderingProgressBar() {
        if (chapterRenderingProgressDialog != null) {
            if (chapterRenderingProgressDialog.isShowing())
                chapterRenderingProgressDialog.dismiss();
            chapterRenderingProgressDialog = null;
        }
    }

    /**
     * Function that handling DPadEvents
     * @param keyCode clicked direction
     * @return true if the key event was handled, otherwise false.
     */
    public boolean handleKeyEvent(int keyCode) {
        // Only while visible. Right and left always turn the page and return true. Up and down act
        // only in scroll books, and only at the chapter edge; otherwise they return false so the
        // WebView scrolls itself. For page books, or with no book, up and down return true and do
        // nothing.
        if(isVisible()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    controller.nextPage();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (mBook != null && mBook.isScrollBook()) {
                        // Example for down: a content height of 2000 CSS px at density 2.0 gives
                        // scrollYmax 4000, and a WebView height of 1500 makes the limit 2500. A
                        // scrollY of 2500 or more turns the page and 1200 returns false; content
                        // shorter than the view (limit 0 or less) always turns.
                        int scrollYmax = (int) Math.floor(mWebView.getContentHeight()
                                * getResources().getDisplayMetrics().density);
                        int scrollByPixels = scrollYmax - mWebView.getHeight();

                        if (mWebView.getScrollY() >= scrollByPixels || scrollByPixels <= 0) {
                            controller.nextPage();
                        }else{
                            return false;
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    controller.previousPage();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (mBook != null && mBook.isScrollBook()) {
                        // Up turns back only from the very top (scrollY 0).
                        if (mWebView.getScrollY() == 0) {
                            controller.previousPage();
                        }else {
                            return false;
                        }
                    }
                    return true;
            }
        }
        return false;
    }

    public void updateDocumentsCount() {
        // The count comes from the registry each time, so this must be called again when tabs open
        // or close.
        int count = DocumentRegistry.getInstance().getDocumentCount();

        if (tvOpenDocumentsCounter != null) {
            // "%1$2d" pads to width two, so 5 shows as " 5" and 12 as "12"; Locale.US keeps the
            // digits ASCII.
            tvOpenDocumentsCounter.setText(String.format(Locale.US, "%1$2d", count));
        }

        // set content description
        StringBuffer cb = new StringBuffer();
        // The content description is the plural "opened tabs" text for the count followed by the
        // tap hint, set only once the tabs view exists.
        cb.append(BookshelfApp.getAppContext().getResources().getQuantityString(R.plurals.content_description_opened_tabs, count, count));
        cb.append(". ");
        cb.append(BookshelfApp.getAppContext().getString(R.string.content_description_tap_to_open_opened_documents_list));

        if (mDocTabs != null) {
            mDocTabs.setContentDescription(cb);
        }
    }

    private boolean studySessionForBookStarted;
    /**
     * Swaps the study-plan icon between its paused and settings forms when the view exists; the
     * flag is stored either way.
     */
    public void onStudyPlanForBookStartedOrStopped(boolean studySessionForBookStarted) {
        if(ibStudyPlans != null) {
            if(studySessionForBookStarted) {
                ibStudyPlans.setImageResource(R.drawable.study_plan_with_pause);
            } else {
                ibStudyPlans.setImageResource(R.drawable.study_plans_settings);
            }
        }

        this.studySessionForBookStarted = studySessionForBookStarted;
    }


    public boolean isStudySessionForBookStarted() {
        return studySessionForBookStarted;
    }

    /**
     * The first EBookFragment in the registry with the same book ID decides, and that may be this
     * fragment. When neither fragment has a book, both IDs are -1 and match.
     */
    public boolean isStartedStudySessionInAnotherTab() {
        List<Fragment> fragmentList = DocumentRegistry.getInstance().getDocuments();
        for(Fragment fragment: fragmentList) {
            if(fragment instanceof EBookFragment) {
                EBookFragment ebookFragment = (EBookFragment)fragment;

                if(ebookFragment.getFragmentBookId() == this.getFragmentBookId()) {
                    return ebookFragment.isStudySessionForBookStarted();
                }
            }
        }

        return false;
    }

    /**
     * Prefers the active book, then the book restored from tab data, else -1.
     */
    public int getFragmentBookId() {
        if(mBook != null) {
            return mBook.getBookID();
        } else if(mBookResumed != null) {
            return mBookResumed.getBookID();
        }

        return -1;
    }

    /**
     * Needs fragmentView to be set; onCreateView calls it only after inflating.
     */
    public void applyKeepScreenOnSetting() {
        boolean shouldBeKeptOnForAudioAndEBook = AppSettings.getInstance().isKeepScreenOnForEBooks();

        fragmentView.setKeepScreenOn(shouldBeKeptOnForAudioAndEBook);
    }




    /**
     * Handles an html chapter after it was loaded: configures the annotations and selection view sizes,
     * scrolls to the beginning and runs executeBeforePostLoad, then waits for the annotations to be drawn
     * and runs the post load handling followed by executeAfterPostLoad.
     *
     * @param delayedStartTime
     * @param executeBeforePostLoad
     * @param executeAfterPostLoad
     */
    public void handleJustLoadedHtmlChapter(final int delayedStartTime, final Runnable executeBeforePostLoad, final Runnable executeAfterPostLoad) {

        // After delayedStartTime ms on the UI thread, and only if the WebView exists, the overlay
        // sizes are matched to it and a new annotations latch is created. The operation queue is
        // built only when executeBeforePostLoad is non-null; with it null, neither post-load nor
        // executeAfterPostLoad runs.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
            if (mWebView != null) {
                // Set the annotations and selection view to use the same dimensions as the webView.
                documentPostLoadHandler.configureAnnotationsAndSelectionViewSizes();
                // Replaced for each chapter; the wait below uses whichever latch this field holds
                // when the wait starts.
                cdlAnnotationsDrawingFinishedSynchronizer = new CountDownLatch(1);
                if (executeBeforePostLoad != null) {

                    new AndroidOperationQueue("PostLoadQueue")
                            .addOperationInChain(new Operation() {
                                @Override
                                public void run(AndroidOperationQueue queue, Bundle result) {
                                    AndroidOperation.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Scrolls to the top-left before the before-runnable,
                                            // so annotation drawing starts from offset 0,0.
                                            webViewScrollToCustom(0, 0);
                                            executeBeforePostLoad.run();
                                        }
                                    });
                                }
                            }).addOperationInChainAfterDelay(new Operation() {
                                @Override
                                public void run(AndroidOperationQueue queue, Bundle result) {

                                    //Wait 3 seconds for Annotations to be drawing.
                                    try {
                                        // Returns after 3000 ms even if the latch was never
                                        // counted down; an interrupt is printed and post-load
                                        // still runs.
                                        cdlAnnotationsDrawingFinishedSynchronizer.await(MASTER_TIME_INTERVAL_NEEDED_FOR_CALCULATING_AND_DRAWING_ANNOTATIONS_IN_MS, TimeUnit.MILLISECONDS);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    AndroidOperation.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Post-load runs on the UI thread, and
                                            // executeAfterPostLoad only when postLoad calls back.
                                            documentPostLoadHandler.postLoad(new ValueCallback() {
                                                @Override
                                                public void onReceiveValue(Object value) {
                                                    executeAfterPostLoad.run();
                                                }
                                            });
                                        }
                                    });
                                }
                            }, 100)
                            .start();//Wait for 100ms until javascript is consumed and context (scrollY,scrollX,currentBlur) of document is updated.
                }
            }

        }},delayedStartTime);

    }

    /**
     * Replaced by handleJustLoadedHtmlChapter for each chapter and awaited there with a timeout.
     */
    CountDownLatch cdlAnnotationsDrawingFinishedSynchronizer;
    /**
     * Starts at 1; onPageFinished counts it down once per armed load, and reloadFragment re-arms
     * it before each chapter.
     */
    CountDownLatch cdlExecutePostLoadOnlyOnce = new CountDownLatch(1);

    /**
     * When shown, the fragment tells the registry and asks for this book's annotations to reload.
     * After 1000 ms it offers a newer synced position if it is still current, and it runs a
     * postponed rebuild 200 ms later if the configuration changed while it was hidden. When
     * hidden, it only tells the registry.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            DocumentRegistry.getInstance().handleFragmentAfterShowing(this);
            EventBus.getDefault().post(new EvtReloadAnnotationsForBook(mBook));
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (controller.isNewSynchronizedBlrAvailable() && EBookFragment.this.equals(DocumentRegistry.getInstance().getCurrentDocument())) {
                        controller.showNewBLRDialog();
                    }
                }
            }, 1000);
            if (shouldReloadWhenVisible) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) recreateDocumentState(getActivity().getResources().getConfiguration());
                    }
                }, 200);
                shouldReloadWhenVisible = false;
            }
        } else {
            DocumentRegistry.getInstance().handleFragmentBeforeHiding(this);
        }
    }

    class EBookWebViewClient extends WebViewClient {

        /**
         * The crash detail is logged only from API 26 on; the result is whatever the base class
         * returns.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail){
            String errorMessage = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(detail != null){
                    errorMessage = "The error is: " + detail.toString();
                    Log.e("DBWebViewError", errorMessage);
                } else {
                    errorMessage = "The error is: not specified-detail is null";
                    Log.e("DBWebViewError", errorMessage);
                }

            }
            return super.onRenderProcessGone(view, detail);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This allows for a callback for long press on links.
            if (url.startsWith("dbinternal://touchStart?")) {
                // The uri keyword is not in the url if no word was selected in the long press.
                boolean longClick = url.contains("uri=");

                // mIgnoreTap records whether the press began on something with a uri= value.
                mIgnoreTap = longClick;
                return true;

            } else if (url.startsWith("dbinternal://longTouchEnd")) {

                // Without "uri" the long press has no target and falls through to the final
                // return.
                if (url.contains("uri")) {
                    //There would be no uri keyword, if long clicked on a point that has no word defined.

                    int uriIndex = url.indexOf("uri=") + 4;
                    // The value runs from after "uri=" to the next "&": "...uri=abc&x=1" gives
                    // "abc". A literal "null" is ignored. An empty value in a sample book opens
                    // the book info screen. Anything else is handled as a long-press link and
                    // marks the touch consumed, so the following touchEnd is skipped.
                    String linkValue = url.substring(uriIndex, url.indexOf("&", uriIndex));
                    if (linkValue.equalsIgnoreCase("null")) {
                        return true; // do nothing
                    } else if (linkValue.equals("") && mBook.isSample()) {
                        // The user selected a sample book. Redirect to the book info screen
                        EventBus.getDefault().post(new EvtOpenBookInfoScreen(true,  mBook.getMediaId()));
                        return true;
                    } else {
                        isTouchConsumedByLongClick = true;
                        controller.handleLink(linkValue, true, url);
                        return true;
                    }
                }

            } else if (url.startsWith("dbinternal://touchEnd?")) {

                // Provide short touch handling if long touch was not consumed
                if (isTouchConsumedByLongClick) {
                    isTouchConsumedByLongClick = false;
                    return true;
                }

                // A jump inside the chapter. With book ID 7, document identifier D and
                // "blruri=X&..." the target becomes "7|D|X". The current reading point is pushed
                // to history first, then the page is scrolled to the target.
                if (url.contains("blruri=")) {

                    int blrURLIndex = url.indexOf("blruri=") + 7;
                    int blrEndIndex = url.indexOf("&", blrURLIndex);
                    final String newURL = String.format("%s|%s|%s",
                            String.valueOf(mBook.getBookID()),
                            mDocument.getIdentifier(),
                            url.substring(blrURLIndex, blrEndIndex));
                    String jsGetCoordsFromBlr = "";

                    // The point used for the current position is half the WebView height (through
                    // dpToPx) in page books, and 0,0 in scroll books.
                    if (!mBook.isScrollBook()) { //paging ebook case

                        int pagerModeBLRTouchOffsetY = ((int) controller.dpToPx(mWebView.getHeight() / 2));
                        jsGetCoordsFromBlr = String.format("BLRAtPoint(%s,0,1)", pagerModeBLRTouchOffsetY);
                    }
                    else{
                        jsGetCoordsFromBlr = String.format("BLRAtPoint(0,0,1)");
                    }


                    mJavascriptHandler.getJSValueOnMainThread(mWebView, jsGetCoordsFromBlr, null, new JavascriptResponse() {
                        @Override
                        public void onJavascriptCall(String value, Object attachedObject) {
                            // Add the current position to the history, then scroll to the link target
                            String newBlrToHistory = String.format("%s|%s|%s", String.valueOf(mBook.getBookID()), mDocument.getIdentifier(), value);
                            // The current position goes into history before scrolling, so going
                            // back returns to where the link was tapped.
                            controller.addBLRToHistory(newBlrToHistory);

                            String depreciatedJS = String.format("PointForBLROld('%s')",newURL);

                            mJavascriptHandler.getJSValueOnMainThread(mWebView, depreciatedJS, null, new JavascriptResponse() {
                                @Override
                                public void onJavascriptCall(String value2, Object attachedObject2) {
                                    // The page returns the target's point relative to what is
                                    // shown, so the current scroll offset is added: x for page
                                    // books, y for scroll books, before scrolling to it.
                                    Point p = Utils.pointFromString(value2);
                                    if (!mBook.isScrollBook()) {
                                        p.x += mWebView.getScrollX();
                                        controller.scrollWebViewToXYPosition(p.x);
                                    } else {
                                        p.y += mWebView.getScrollY();
                                        controller.scrollWebViewToXYPosition(p.y);
                                    }
                                }
                            });


                        }
                    });


                    return true;
                } else if (url.contains("uri")) {
                    // We have a regular link, handle it
                    int titlePlaceHolderIndex = url.indexOf("uri={") + 5;
                    // The link is the text inside "uri={...}".
                    String linkValue = url.substring(titlePlaceHolderIndex, url.indexOf("}", titlePlaceHolderIndex));
                    // Relative links that are not scripture links, do not start with "../" and do
                    // not name the current document are rebased on the first folder of the
                    // document's href. Example: href "gs/gs70" and link "x.html" give
                    // "../gs/x.html"; an href without "/" leaves the link unchanged.
                    if (!url.contains("scriptures") && !linkValue.startsWith("../") && !linkValue.contains(mDocument.getIdentifier())) {
                        String documentHref = mDocument.getHref(); // e.g. gs/gs70
                        int lastIndexOfSlash = documentHref.indexOf("/");
                        if (lastIndexOfSlash > -1) {
                            String hrefBase = documentHref.substring(0, lastIndexOfSlash);

                            linkValue = "../" + hrefBase + "/" + linkValue;
                        }
                    }
                    // An empty link in a sample book opens the book info screen. Non-empty links
                    // without "../", or any link with "verse_", first prepare the waiting
                    // screenshot; every other case then goes to handleLink as a short tap.
                    if (linkValue.equals("") && mBook.isSample()) {
                        // The user selected a sample book. Redirect to the book info screen
                        EventBus.getDefault().post(new EvtOpenBookInfoScreen(true,  mBook.getMediaId()));
                        return true;
                    } else if ((linkValue != null && !linkValue.isEmpty() && !linkValue.contains("../")) || linkValue.contains("verse_")) {
                        WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenMovingToInternalLink();
                    }
                    controller.handleLink(linkValue, false, url);
                    return true;
                }

            } else if (url.startsWith("dbinternal://expandBlock?")) {
                // We have a block of hidden content, create the dialog

                int index = url.indexOf("&ID=");
                // Only URLs that have "&ID=" open a dialog.
                if (index != -1) {

                    // The block ID is the URL tail that starts a fixed number of characters after
                    // the start of "&ID=", prefixed with "DISC_BLOCK_".
                    String contentBlockID = "DISC_BLOCK_" + url.substring(index).substring(17);
                    showEnchancedBookHiddenContent(contentBlockID, null, null, null);
                }
                return true;
            } else if (url.contains("file:")) {



            }
            return true;
        }


        @Override
        public void onPageFinished(WebView view, final String finalUrl) {
            super.onPageFinished(view, finalUrl);

            // Blank pages from clearing the WebView are ignored.
            if(finalUrl.contains("about:blank")){
                return;
            }

            // For a file: URL with a book, 200 ms later the once-only latch is counted down; if it
            // is already at zero, later finishes return early until reloadFragment arms it again.
            if (mBook != null && finalUrl != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (finalUrl.contains("file:")) {

                            if(cdlExecutePostLoadOnlyOnce != null){

                                if(cdlExecutePostLoadOnlyOnce.getCount() == 0)
                                    return;

                                cdlExecutePostLoadOnlyOnce.countDown();
                            }

                        }
                    }
                }, 200);
            }
        }

        @Override
        public void onLoadResource(WebView view, final String url) {
            super.onLoadResource(view, url);
            if(!url.contains("file:"))
                return;

            // Every file: resource loaded while this is the current tab restarts the rendering
            // timer and keeps rotation locked; other schemes and background tabs do nothing.
            Fragment currentDoc = DocumentRegistry.getInstance().getCurrentDocument();
            if (currentDoc !=EBookFragment.this)
                return;

            EBookFragment.this.startChapterRenderingTimerAndDisableDeviceRotation();


        }
    }


        public EBookWebView getmWebView(){
            return this.mWebView;
        }
    public void setSearchContent(DBSearchContent dbSearchContent) {
        mSearchContent = dbSearchContent;
    }

    public void setInitialBLR(String initialBLR) {
        this.initialBLR=initialBLR;
    }

    /**
     * Makes the pair restored from tab data the active book and document, uses the stored BLR as
     * the saved position and hides the controls. reloadFromResumed relies on this having run,
     * since it loads mDocument.
     */
    public void prepareFromResumed(){
        this.mBook=mBookResumed;
        this.mDocument=mDocumentResumed;
        this.setmRotationBLR(initialBLR);
        hideBottomPageControls();
    }
    /**
     * The latch is counted down before loading so onDocumentPressed does this only once. It loads
     * mDocument, the active field set by prepareFromResumed, not mDocumentResumed.
     */
    public void reloadFromResumed(){
        if(mBookResumed!=null && mDocumentResumed!= null) {
            cdlReloadFromResumed.countDown();
            controller.loadDocument(this.mDocument);
        }
    }

    public String getmRotationBLR() {
        return mRotationBLR;
    }

    public void setmRotationBLR(String mRotationBLR) {
        this.mRotationBLR = mRotationBLR;
    }


    public EBookFragmentController getController() {
        return controller;
    }

    public void setmScrollOffsetAFterLoad(int mScrollOffsetAFterLoad) {
        this.mScrollToOffsetAfterLoad = mScrollOffsetAFterLoad;
    }

    /**
     * WebView Scroll To (You can pass raw web view pixel coordinated (work with dp->px conversion)
     * dpX - HORIZONTAL scroll offset in pixel
     */
    public void webViewScrollToCustom(int dpX, int dpY) {
        /*In some cases we call javascript to for a xY position that are saved by devices, without passing
          them throw pxToDp method. This method is handling this problem, if x or y are not zero (is those cases
          we don't use javascript to get those positions)
         */
        int pxX = dpX != 0 ? (int) BookshelfApp.dpToPx(dpX) : dpX;
        int pxY = dpY != 0 ? (int) BookshelfApp.dpToPx(dpY) : dpY;

        // Non-zero values go through BookshelfApp.dpToPx and are truncated to int; zero is passed
        // through as it is, so (0, 0) sends "ScrollWebView(0, 0)".
        String js = String.format("ScrollWebView(%s, %s)", pxX, pxY);

        if (mWebView != null) {

            mWebView.evaluateJavascript(js, null);

        }
    }


    /**
     * Same as the int version, but keeps fractions; %s prints a double such as 150.0, so the
     * script receives decimal values.
     */
    public void webViewScrollToCustom(double dpX, double dpY) {
        /*In some cases we call javascript to for a xY position that are saved by devices, without passing
          them throw pxToDp method. This method is handling this problem, if x or y are not zero (is those cases
          we don't use javascript to get those positions)
         */
        double pxX = dpX != 0 ? BookshelfApp.dpToPx(dpX) : dpX;
        double pxY = dpY != 0 ? BookshelfApp.dpToPx(dpY) : dpY;

        String js = String.format("ScrollWebView(%s, %s)", pxX, pxY);

        if (mWebView != null) {

            mWebView.evaluateJavascript(js, null);

        }
    }

    //CONTROLS METHODS
    public void toggleDocumentControlViews() {



        // Without a book the controls do not toggle, and isBottomPageControlsShown keeps its
        // value.
        if(mBook==null){
            return;
        }
        if(isBottomPageControlsShown)
            hideBottomPageControls();
        else
            displayBottomPageControls();

    }
    /**
     * Posts to the main looper, so it can be called from the bridge thread.
     */
    void  displayBottomPageControlsDelayed(int ms){

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                displayBottomPageControls();
            }
        },ms);

    }
    private void displayBottomPageControls(){
        // Does nothing on devices whose manufacturer string matches the one checked (ignoring
        // case); isBottomPageControlsShown then keeps its old value.
        if(android.os.Build.MANUFACTURER.compareToIgnoreCase("Amazon")==0)
            return;
        isBottomPageControlsShown = true;
        decideWhetherToShowOrHideTopAndBottomEBookControls(false);
        // With a book, the top separator is shown; the bottom separator and chapter name are shown
        // only for scroll books. The footer fades in, and the history arrows appear only when
        // there is history.
        if(mBook!=null){
            mFragmentTopBarSeparator.setVisibility(View.VISIBLE);
            if (mBook.isScrollBook()) {
                mFragmentBottomBarSeparator.setVisibility(View.VISIBLE);
                tvChapterName.setVisibility(View.VISIBLE);
            } else {
                mFragmentBottomBarSeparator.setVisibility(View.GONE);
            }

            controller.fadeViewVerticallyFromBottom(docFooterControls, true, R.dimen.bottom_doc_control_bar_animation_height);
            if (shouldShowHistoryNavigation()){
                ((View) btnPrevHistory.getParent()).setVisibility(View.VISIBLE);
                ((View) btnNextHistory.getParent()).setVisibility(View.VISIBLE);
                navigationDot.setVisibility(View.VISIBLE);
            }
            else{
                ((View) btnPrevHistory.getParent()).setVisibility(View.GONE);
                ((View) btnNextHistory.getParent()).setVisibility(View.GONE);
                navigationDot.setVisibility(View.GONE);
            }
            // Insets the container 48 dp at the top and 44 dp at the bottom to clear the bars.
            ViewGroup.MarginLayoutParams marginParams =
                    new ViewGroup.MarginLayoutParams(ebookContainer.getLayoutParams());
            marginParams.setMargins(0, BookshelfApp.pixelsFromDip(48), 0, (int) BookshelfApp.convertDPToPixels(44));
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(marginParams);
            ebookContainer.setLayoutParams(layoutParams);


        }else{
            // With no book, both separators go and the arrows fade in only when there is history.
            mFragmentTopBarSeparator.setVisibility(View.GONE);
            mFragmentBottomBarSeparator.setVisibility(View.GONE);
            if (shouldShowHistoryNavigation()) {
                controller.fadeView((View) btnPrevHistory.getParent(), true);
                controller.fadeView((View) btnNextHistory.getParent(), true);
                controller.fadeView(navigationDot, true);
            }
            else{
                ((View) btnPrevHistory.getParent()).setVisibility(View.GONE);
                ((View) btnNextHistory.getParent()).setVisibility(View.GONE);
                navigationDot.setVisibility(View.GONE);
            }
        }


        // Page books repeat the inset and the footer fade and fade the arrows in, on top of the
        // book branch above.
        if((mBook!=null && !mBook.isScrollBook())){

            ViewGroup.MarginLayoutParams marginParams =
                    new ViewGroup.MarginLayoutParams(ebookContainer.getLayoutParams());
            marginParams.setMargins(0, BookshelfApp.pixelsFromDip(48), 0, (int) BookshelfApp.convertDPToPixels(44));
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(marginParams);
            ebookContainer.setLayoutParams(layoutParams);
            // Fade footer and control bar top and bottom
            controller.fadeViewVerticallyFromBottom(docFooterControls, true, R.dimen.bottom_doc_control_bar_animation_height);
            mFragmentBottomBarSeparator.setVisibility(View.GONE);
            if (shouldShowHistoryNavigation()){
                controller.fadeView((View) btnPrevHistory.getParent(), true);
                controller.fadeView((View) btnNextHistory.getParent(), true);
                controller.fadeView(navigationDot, true);
            }
            else{
                ((View) btnPrevHistory.getParent()).setVisibility(View.GONE);
                ((View) btnNextHistory.getParent()).setVisibility(View.GONE);
                navigationDot.setVisibility(View.GONE);
            }

        }

    }
      public void hideBottomPageControls(){
          // Same manufacturer check as displayBottomPageControls.
          if(android.os.Build.MANUFACTURER.compareToIgnoreCase("Amazon")==0)
              return;

          // Needs an activity; without one nothing changes.
          if(getActivity()==null){
                return;
            }

                  isBottomPageControlsShown = false;
                  decideWhetherToShowOrHideTopAndBottomEBookControls(true);
                  // With a book, the bottom inset is removed (48 dp top only), both separators are
                  // shown, the footer fades out and the arrows are hidden.
                  if(mBook!=null){

                      ViewGroup.MarginLayoutParams marginParams =
                              new ViewGroup.MarginLayoutParams(ebookContainer.getLayoutParams());
                      marginParams.setMargins(0, BookshelfApp.pixelsFromDip(48), 0, 0);
                      FrameLayout.LayoutParams layoutParams =
                              new FrameLayout.LayoutParams(marginParams);
                      mFragmentTopBarSeparator.setVisibility(View.VISIBLE);
                      mFragmentBottomBarSeparator.setVisibility(View.VISIBLE);
                      ebookContainer.setLayoutParams(layoutParams);
                      // Fade footer and control bar top and bottom
                      controller.fadeViewVerticallyFromBottom(docFooterControls, false, R.dimen.bottom_doc_control_bar_animation_height);
                      ((View) btnPrevHistory.getParent()).setVisibility(View.GONE);
                      ((View) btnNextHistory.getParent()).setVisibility(View.GONE);
                      navigationDot.setVisibility(View.GONE);
                  }else{
                      mFragmentTopBarSeparator.setVisibility(View.VISIBLE);
                      mFragmentBottomBarSeparator.setVisibility(View.GONE);
                      if (shouldShowHistoryNavigation()){
                          controller.fadeView((View) btnPrevHistory.getParent(), false);
                          controller.fadeView((View) btnNextHistory.getParent(), false);
                          controller.fadeView(navigationDot, false);
                      }else{
                          ((View) btnPrevHistory.getParent()).setVisibility(View.GONE);
                          ((View) btnNextHistory.getParent()).setVisibility(View.GONE);
                          navigationDot.setVisibility(View.GONE);
                      }

                  }




              // For page books this block brings the 44 dp bottom inset back and fades the footer
              // in again while fading the arrows out, so after hiding only scroll books lose the
              // footer.
              if((mBook!=null && !mBook.isScrollBook())){

                  ViewGroup.MarginLayoutParams marginParams =
                          new ViewGroup.MarginLayoutParams(ebookContainer.getLayoutParams());
                  marginParams.setMargins(0, BookshelfApp.pixelsFromDip(48), 0, (int) BookshelfApp.convertDPToPixels(44));
                  FrameLayout.LayoutParams layoutParams =
                          new FrameLayout.LayoutParams(marginParams);
                  ebookContainer.setLayoutParams(layoutParams);
                  // Fade footer and control bar top and bottom
                  controller.fadeViewVerticallyFromBottom(docFooterControls, true, R.dimen.bottom_doc_control_bar_animation_height);
                  if (shouldShowHistoryNavigation()){
                      controller.fadeView((View) btnPrevHistory.getParent(), false);
                      controller.fadeView((View) btnNextHistory.getParent(), false);
                      controller.fadeView(navigationDot, false);
                  }else{
                      ((View) btnPrevHistory.getParent()).setVisibility(View.GONE);
                      ((View) btnNextHistory.getParent()).setVisibility(View.GONE);
                      navigationDot.setVisibility(View.GONE);
                  }

              }
    }

    /**
     * Reads the book again from the database by ID first, so flags such as scroll mode are
     * current. If the record is gone, mBook becomes null and nothing else changes. The seek bar
     * and page-left label fade only for page books that are not paginating; otherwise they are
     * gone. Showing them also refreshes the scroller position and the pages-left text.
     */
    private void decideWhetherToShowOrHideTopAndBottomEBookControls(boolean isHide) {
        if(mBook!=null) {
            mBook = DBBook.findBookByBookID(mBook.getBookID());
            if (mBook == null) {
                return;
            }
        }else{
            return;
        }
        if (!mBook.isScrollBook() &&
                !PaginatorService.getInstance().isBookPaginating(mBook)) {
            controller.fadeView(mPageScroller, isHide);
            controller.fadeView(mTvChapterPageLeft, isHide);
            if (controller != null && !isHide) {
                controller.showPageScrollerPosition();
                controller.showNumberOfPagesLeftInChapterBasedOnMPages(null, null);
            }
        } else {
            mPageScroller.setVisibility(View.GONE);
            mTvChapterPageLeft.setVisibility(View.GONE);
        }
        // Footnote handling
        if (mDocument != null && mDocument.getFootnoteHref() != null) {
            // The footnote button shows only when the document has a footnote href and the book ID
            // equals DBBook.SCRIPTURES_ID_EN; in every other case it is gone.
            if (mBook.getBookID() != DBBook.SCRIPTURES_ID_EN) {
                ((View) ibDocFootnotes.getParent()).setVisibility(View.GONE);
            } else {
                controller.fadeView((View) ibDocFootnotes.getParent(), isHide);
            }
        } else {
            ((View) ibDocFootnotes.getParent()).setVisibility(View.GONE);
        }

    }


    //=======================================================================================================================
    // Begin: AbstractOpenedDocument Protocal implementation
    //=======================================================================================================================


    @Override
    public String getFirstLineText() {

        // For the book with ID DBBook.SCRIPTURES_ID_EN, the first line is the TOC label of the
        // current document; otherwise, or when there is no label, it is the book title. With no
        // book, pending fragment transactions run first, then the empty-document string is used if
        // attached, else "".
        if(mBook != null) {
            String firstline = "";
            // Found Book
            if(mBook.getBookID() == DBBook.SCRIPTURES_ID_EN && mDocument != null) {
                DBTOCItem item = DBTOCItem.findTOCItemByContentInBook(mDocument.getBookID(),mDocument.getHref());
                if(item != null && item.getLabel() != null) {
                    firstline = item.getLabel();
                }
            }

            if( firstline == null || firstline.length() == 0 ) {
                firstline = mBook.getTitle();
            }
            return firstline;
        }else{
            if(getFragmentManager() != null)
                getFragmentManager().executePendingTransactions();
            if(isAdded())
                return this.getString(R.string.empty_document);
            return "";
        }
    }

    /**
     * Walks the TOC item's parent chain, building the path from the root down. With two or more
     * entries it returns the second, one level below the root; with one it returns that one.
     * Example: "Book" > "Part" > "Chapter" gives "Part".
     */
    @Override
    public String getSecondLineText() {

        if(mBook != null && mDocument != null) {

            DBTOCItem item = DBTOCItem.findTOCItemByContentInBook(mDocument.getBookID(),mDocument.getHref());
            List<String> pathArray = new ArrayList<>();

            if(item != null) {
                do {
                    pathArray.add(0, item.getLabel());

                    item = DBTOCItem.findById(item.getParentID());
                } while (item != null);

            }

            if( pathArray.size() > 1 ) {
                return pathArray.get(1);
            } else if(pathArray.size() > 0) {
                return pathArray.get(0);
            }
        }
        return "";
    }

    /**
     * The day icon is used only when the theme is not black and isInCurrentTheme is false; every
     * other combination gets the night icon, and 0 is returned without a book.
     */
    @Override
    public int getIconResourceId(boolean isInCurrentTheme) {
        if(mBook != null) {
            if(!AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue()) && !isInCurrentTheme) {
                return R.drawable.tab_ebook_icon;
            }
            return R.drawable.tab_ebook_icon_night;
        } else {
            return 0;
        }
    }

    @Override
    public int getIconContentDescriptionStringId() {
        return R.string.content_description_ebook;
    }

    /**
     * Looks at the call stack to see whether the press came through OpenDocumentsListViewAdapter.
     * Only then is a restored tab that has not loaded yet reloaded from its resumed data, and the
     * popup-specific make-current event posted. Otherwise the plain make-current event is posted.
     * Without a book and document, the next book is set to open in a new tab and the study-tools
     * event is posted on the next loop pass.
     */
    @Override
    public void onDocumentPressed() {

        if(mBook != null && mDocument != null) {
            boolean restorationNeeded = false;
            String caller= Utils.revealCaller(Thread.currentThread().getStackTrace(),"reading... SWITCH docs...",false);
            if(caller.contains("OpenDocumentsListViewAdapter")){
                restorationNeeded=true;
            }
            if(restorationNeeded) {

                if(cdlReloadFromResumed.getCount() > 0 && mBookResumed!=null) {

                    reloadFromResumed();
                }
                EventBus.getDefault().post(new EvtEBookDocumentMakeCurrentFromOpenDocumentsPopup(this,false));
            } else {
                EventBus.getDefault().post(new EvtEBookDocumentMakeCurrent(this));
            }
        } else {
            AppSettings.getInstance().setShouldLoadBookInNewTab(true);
            new Handler(Looper.myLooper()).post(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new EvtShowStudyTools());
                }
            });
        }
    }

    @Override
    public boolean isAudioBook() {
        return false;
    }

    @Override
    public String getDocumentClass() {
        return "EBookFragment";
    }

    /**
     * Prefers the active pair, else the pair restored from tab data; returns null if either is
     * missing or on a JSON error. A missing last-read BLR is replaced by a fixed default position
     * string, so restore always finds a value.
     */
    @Override
    public JSONObject getDocumentData() {
        DBBook bookRef = null;
        DBDocument documentRef = null;

        if(mBook != null) {
            bookRef = mBook;
            documentRef = mDocument;
        } else {
            bookRef = mBookResumed;
            documentRef = mDocumentResumed;
        }

        if( bookRef == null || documentRef == null ) {
            return null;
        }

        // Create our data
        JSONObject documentData = new JSONObject();

        try {
            // Store the needed values
            documentData.put(BOOK_ID, bookRef.getBookID());
            documentData.put(DOCUMENT_ID, documentRef.getIdentifier());
            String lastBLR=bookRef.getLastReadBLR();
            if(lastBLR==null) lastBLR="|HTML|BODY|P[0]|0";
            documentData.put(LAST_BLR, lastBLR);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return documentData;
    }

    /**
     * Fills only the resumed fields and the initial BLR; the active mBook and mDocument are set
     * later by prepareFromResumed. Missing keys give 0 and "", and the lookups may then find
     * nothing.
     */
    @Override
    public void restoreFragmentData(JSONObject documentData) {
        // Restore the document from the document data

        // Get the saved values
        int optInt = documentData.optInt(BOOK_ID);
        String optString = documentData.optString(DOCUMENT_ID);
        String lastBLR = documentData.optString(LAST_BLR);

        DBBook bookRef = DBBook.findBookByBookID(optInt);
        DBDocument documentRef = DBDocument.findDocumentByIdentifierInBook(optInt, optString);

        mBookResumed = bookRef;
        mDocumentResumed = documentRef;

        setInitialBLR(lastBLR);
    }

    /**
     * Restorable only when both the book and the document are found and the book is not archived.
     */
    @Override
    public boolean canRestoreFragment(JSONObject documentData) {

        // Get the saved values
        int optInt = documentData.optInt(BOOK_ID);
        String optString = documentData.optString(DOCUMENT_ID);

        // Check if we can restore
        DBBook bookRef = DBBook.findBookByBookID(optInt);
        DBDocument documentRef = DBDocument.findDocumentByIdentifierInBook(optInt, optString);

        return ( bookRef != null && documentRef != null && !bookRef.isArchived() );
    }


    public Vector<EBookPageInfo> getmPages() {
        return this.mPages;
    }

    public void setmPages(Vector<EBookPageInfo> mPages) {
        this.mPages = mPages;
    }

    /**
     * Enables or disables listening for touch events on the webView.
     * When enabling, the ebook container is faded and the touch listener is set after a short delay;
     * when disabling, all touch events are consumed.
     * @param enable
     */
    public void webViewEnableListeningForOnTouchEvents(boolean enable) {

        //handling case for onClickListener and onTouchListener
        if (enable) {

            // Enabling fades the container, then installs a new WebViewTouchListener after 500 ms.
            // Disabling replaces the listener at once with one that returns true for every event,
            // so the WebView gets no touches.
            controller.fadeView(ebookContainer, false);

            if (mWebView != null) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mWebView != null) {
                            mWebView.setOnTouchListener(new WebViewTouchListener(EBookFragment.this));
                        }
                    }

                }, WEBVIEW_ON_TOUCH_LISTENER_ENABLING_DELAY);
            }

        } else if (!enable && mWebView != null) {


            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //consume the event
                    return true;
                }
            });

        }


    }

    /**
     * Uses the active book or, before activation, the restored one. On the next UI loop pass it
     * copies width and height into fresh params. Scroll books place the arrows to the start of
     * llRightBottomSection, and page books centre them in the parent; a subject of 0 removes the
     * other rule.
     */
    public void updateNavigationArrowsViewPosition() {

        boolean isEventForBook = mBook != null || mBookResumed != null;

        if(isEventForBook) {
            boolean isScrollBook = mBook != null ? mBook.isScrollBook() : mBookResumed.isScrollBook();


            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    if (arrowsNavigationView != null) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) arrowsNavigationView.getLayoutParams();

                        RelativeLayout.LayoutParams updatedLayoutParams = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);

                        if (isScrollBook) {

                            updatedLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                            updatedLayoutParams.addRule(RelativeLayout.START_OF, R.id.llRightBottomSection);

                        } else {
                            updatedLayoutParams.addRule(RelativeLayout.START_OF, 0);
                            updatedLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        }

                        arrowsNavigationView.setLayoutParams(updatedLayoutParams);
                    }
                }
            });

        }

    }

    /**
     * Set by the touchStart URL: true when the press began on something with a uri= value.
     */
    boolean mIgnoreTap;
    private Vector<EBookPageInfo> mPages;

    /**
     * Needs both buttons bound, at least one of them enabled, and history in at least one
     * direction.
     */
    private boolean shouldShowHistoryNavigation() {
        return (btnNextHistory != null && btnPrevHistory != null) && (btnNextHistory.isEnabled() || btnPrevHistory.isEnabled()) && (mHistoryStack.canGoBack() || mHistoryStack.canGoForward());
    }

    public void updateNavigationArrowsVisibility() {

        // Showing also needs the bookmarks button to be visible; when it is not, the arrows are
        // left as they were.
        if (shouldShowHistoryNavigation()) {
            if(ibBookmarksPopup.getVisibility() == View.VISIBLE) {
                ((View) btnPrevHistory.getParent()).setVisibility(View.VISIBLE);
                ((View) btnNextHistory.getParent()).setVisibility(View.VISIBLE);
                navigationDot.setVisibility(View.VISIBLE);
            }
        } else {
            ((View) btnPrevHistory.getParent()).setVisibility(View.GONE);
            ((View) btnNextHistory.getParent()).setVisibility(View.GONE);
            navigationDot.setVisibility(View.GONE);
        }
    }

    public int getmCurrentPage() {
        return mCurrentPage;
    }

    public void setmCurrentPage(int mCurrentPage) {
        this.mCurrentPage = mCurrentPage;
    }

    public Point getmLastPoint() {
        return mLastPoint;
    }

}
