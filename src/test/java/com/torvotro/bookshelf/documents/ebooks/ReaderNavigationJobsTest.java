/*
 * Robolectric tests that drive the reader through the real activity: each starts the app, opens
 * the test book, then acts as the user would, through key events, taps on words, popup clicks and
 * link addresses handed to the web view's client, and waits until the reader's state or the
 * database shows the result. The page scripts do not run; FramedWebViewShadow records each script
 * the reader evaluates in SCRIPTS and answers from ANSWERS, keyed by the script function's name.
 * Both are static and shared across tests, so a test adds the answers it needs before triggering
 * the call. The last three tests check rules without the activity: the page count arithmetic and
 * the functions and addresses the bundled scripts must define.
 */
package com.torvotro.bookshelf.documents.ebooks;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.events.EvtEBookDocumentSelected;
import com.torvotro.bookshelf.events.EvtUpdateLastReadBLR;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.EBookSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import de.greenrobot.event.EventBus;

/**
 * The reader's navigation jobs from the app's start, with a title downloaded from the stub server:
 * page turns, reading history, a restart, tabs and study sessions, links in the text. The page's script answers come from {@link FramedWebViewShadow}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp-port", shadows = FramedWebViewShadow.class)
public class ReaderNavigationJobsTest {
    @Rule
    public final TestRule eachTest = ReaderTestSupport.eachTest();

    @Before
    public void setUp() {
        // Runs before each test body, so this default reading-position answer is in place for
        // every test, and a test that needs other script answers puts them in afterwards.
        FramedWebViewShadow.ANSWERS.put("BLRAtPoint", args -> "p1.0");
        // an earlier test's destroyed activity asks the next start to restore its tabs
        AppSettings.getInstance().setShouldInitializeOpenBooks(false);
    }

    @Test
    public void pageTurnsGoThroughTheChapterIntoTheNextAndBack() throws Exception {
        ReaderTestSupport.startSignedIn();
        EBookFragment reader = openQuietGarden();
        // the chapter's page names the reader's page scripts, copied from the app's assets
        String page = Shadows.shadowOf(reader.mWebView).getLastLoadDataWithBaseURL().data;
        // File.length gives 0 for a missing file, so the second half also checks that db.js was
        // copied to the app path, not only that the page refers to it.
        assertTrue(page.contains(BookshelfApp.getAppPath() + "db.js") && new File(BookshelfApp.getAppPath() + "db.js").length() > 0);
        assertTrue(page.contains(BookshelfApp.getAppPath() + "touch.js") && new File(BookshelfApp.getAppPath() + "touch.js").length() > 0);
        // Three pages reported for the first chapter; the reader starts on index 0, so two right
        // presses reach its last page.
        paginate(reader, 3);
        assertEquals(3, reader.getmPages().size());
        assertEquals(0, reader.getmCurrentPage());

        pressKey(reader, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitUntil("second page", () -> reader.getmCurrentPage() == 1);
        // the page is asked to scroll to the second page (db.js ScrollWebView)
        waitUntil("page scrolled", () -> FramedWebViewShadow.SCRIPTS.contains(
                "ScrollWebView(" + BookshelfApp.dpToPx(reader.getmPages().get(1).getPageTop()) + ", 0.0)"));
        pressKey(reader, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitUntil("third page", () -> reader.getmCurrentPage() == 2);
        // past the chapter's last page comes the next chapter
        pressKey(reader, KeyEvent.KEYCODE_DPAD_RIGHT);
        ReaderTestSupport.waitForText(reader, "jars of seeds");
        assertEquals(1, reader.mDocument.getOffset());

        // back from its first page: the previous chapter, on its last page
        paginate(reader, 2);
        pressKey(reader, KeyEvent.KEYCODE_DPAD_LEFT);
        ReaderTestSupport.waitForText(reader, "Behind the old stone wall");
        // On return the previous chapter is laid out again with three pages, and the reader lands
        // on index 2 rather than index 0.
        paginate(reader, 3);
        waitUntil("last page", () -> reader.getmCurrentPage() == 2);
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void aLinkToAnotherChapterCanBeUndoneWithBackAndRedoneWithForward() {
        ReaderTestSupport.startSignedIn();
        EBookFragment reader = openQuietGarden();

        // The position stored here names ch1, so the link below is followed from a known place in
        // the book.
        readHere(reader, "|ch1|");
        // The relative address ../ch3.xhtml is resolved against the chapter, and the reader loads
        // the chapter whose text contains the heading below.
        tapLink(reader, "dbinternal://touchEnd?uri={../ch3.xhtml}&x=10");
        ReaderTestSupport.waitForText(reader, "The Night Bloom");
        readHere(reader, "|ch3|");

        // The on-screen Back word returns to ch1; the forward entry is left behind so the Next tap
        // can redo the jump.
        Screen.tapWord(ReaderTestSupport.activity.getWindow().getDecorView(), "Back");
        ReaderTestSupport.waitForText(reader, "Behind the old stone wall");
        assertTrue(reader.mHistoryStack.canGoForward());

        Screen.tapWord(ReaderTestSupport.activity.getWindow().getDecorView(), "Next");
        ReaderTestSupport.waitForText(reader, "The Night Bloom");
    }

    @Test
    public void theOpenBookComesBackAfterARestart() {
        // This test builds the activity itself, keeping its controller, so the same activity can
        // later be paused, stopped and destroyed.
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        DocumentRegistry.getInstance().removeAllDocuments();
        // The open documents and the static current fragment are cleared so the first start begins
        // without tabs left by an earlier test.
        MainActivity4.mCurrentFragment = null;
        ActivityController<MainActivity4> before = Robolectric.buildActivity(MainActivity4.class).setup();
        ReaderTestSupport.activity = before.get();
        // The book row has to exist in the database before openQuietGarden can open it, so the
        // test waits for the sync to store it.
        LibraryMediator.syncLibrary(null);
        waitUntil("library synced", () -> DBBook.findBookByMediaID(ReaderTestSupport.QUIET_GARDEN_MEDIA) != null);
        EBookFragment reader = openQuietGarden();
        DBDocument chapter2 = DBDocument.findDocumentByBookOffset(ReaderTestSupport.QUIET_GARDEN_BOOK, 1);
        // The selection event names the chapter at offset 1, the same chapter the page turns reach
        // after the first one.
        EventBus.getDefault().post(new EvtEBookDocumentSelected(chapter2, "Seeds"));
        ReaderTestSupport.waitForText(reader, "jars of seeds");
        // The stored position names ch2, which is what the restarted activity is expected to
        // reopen.
        readHere(reader, "|ch2|");

        // the app goes to the background and its activity is destroyed; the user starts it again
        before.pause().stop().destroy();
        ActivityController<MainActivity4> after = Robolectric.buildActivity(MainActivity4.class).setup();
        ReaderTestSupport.activity = after.get();
        // the tab comes back on the chapter the reader was in
        waitUntil("tab restored", () -> {
            Object current = DocumentRegistry.getInstance().getCurrentDocument();
            if (!(current instanceof EBookFragment) || ((EBookFragment) current).mWebView == null) {
                return false;
            }
            ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf(((EBookFragment) current).mWebView).getLastLoadDataWithBaseURL();
            return page != null && page.data.contains("jars of seeds");
        });
        assertEquals(1, DocumentRegistry.getInstance().getDocumentCount());
        // The second activity is taken down the same way as the first before the test ends.
        after.pause().stop().destroy();
    }

    @Test
    public void aStudySessionSavesTheOpenTabsAndBringsThemBack() {
        ReaderTestSupport.startSignedIn();
        EBookFragment first = openQuietGarden();
        // Media 1102 in a new tab gives two open documents, the tabs the session will hold.
        openInNewTab(first, 1102);
        assertEquals(2, DocumentRegistry.getInstance().getDocumentCount());

        View sessions = studySessionsPopup(first);
        ListView list = sessions.findViewById(R.id.ss_sessions_list);
        // The count before the add click lets the test see that exactly one session was added,
        // whatever sessions earlier tests saved.
        int saved = list.getAdapter().getCount();
        sessions.findViewById(R.id.ss_add_study_session).performClick();
        assertEquals(saved + 1, list.getAdapter().getCount());
        sessions.findViewById(R.id.ss_edit_study_session).performClick(); // "Done": the new session keeps its name
        sessions.findViewById(R.id.ss_close_button).performClick();

        // a third tab, then the session is restored: its two tabs come back
        EBookFragment third = openInNewTab((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument(), ReaderTestSupport.QUIET_GARDEN_MEDIA);
        assertEquals(3, DocumentRegistry.getInstance().getDocumentCount());
        View again = studySessionsPopup(third);
        ListView sessionsList = again.findViewById(R.id.ss_sessions_list);
        // The test expects the new session at list position 0; the row view is built from the
        // adapter for the click, since the list may not have laid out its rows.
        sessionsList.performItemClick(sessionsList.getAdapter().getView(0, null, sessionsList), 0, 0);
        again.findViewById(R.id.ss_restore_study_session).performClick();
        waitUntil("the session's two tabs", () -> DocumentRegistry.getInstance().getDocumentCount() == 2);
        // The restored current tab must be book 1102, the tab that was current when the session
        // was saved.
        waitUntil("its current tab open", () -> DocumentRegistry.getInstance().getCurrentDocument() instanceof EBookFragment
                && ((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument()).mBook != null
                && ((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument()).mBook.getMediaId() == 1102);
    }

    @Test
    public void restoreAndUpdateDoNothingWhileNoStudySessionIsPicked() {
        ReaderTestSupport.startSignedIn();
        EBookFragment reader = openQuietGarden();
        View sessions = studySessionsPopup(reader);
        // The saved session count is read from the database so the end can show that neither
        // button added or changed a session.
        int saved = com.torvotro.bookshelf.datamodel.DBStudySession.getStudySessionsWithoutDeletedList().size();

        for (int id : new int[] {R.id.ss_restore_study_session, R.id.ss_update_study_session}) {
            // Both events share the same down time; the up comes 50 ms later at the same point
            // (10, 10) in the button's own coordinates.
            long now = android.os.SystemClock.uptimeMillis();
            sessions.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            sessions.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            ReaderTestSupport.idle(300);
        }
        // After both presses the popup is still showing, one tab is open and the session count is
        // unchanged.
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(1, DocumentRegistry.getInstance().getDocumentCount());
        assertEquals(saved, com.torvotro.bookshelf.datamodel.DBStudySession.getStudySessionsWithoutDeletedList().size());
    }

    @Test
    public void noMoreThanSevenTabsOpen() {
        ReaderTestSupport.startSignedIn();
        EBookFragment reader = openQuietGarden();
        // Six more tabs for i = 2 to 7: even values open 1102, odd values the test book, so seven
        // documents are open in the end.
        for (int i = 2; i <= 7; i++) {
            reader = openInNewTab(reader, i % 2 == 0 ? 1102 : ReaderTestSupport.QUIET_GARDEN_MEDIA);
        }
        assertEquals(7, DocumentRegistry.getInstance().getDocumentCount());

        View popup = openDocumentsPopup(reader);
        // Clearing the toasts first means the latest toast below can only come from this click.
        ShadowToast.reset();
        popup.findViewById(R.id.odp_add_tab_command).performClick();
        ReaderTestSupport.idle(500);
        // The eighth tab is refused with the limit message and the count stays at 7.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.open_books_limit_text), ShadowToast.getTextOfLatestToast());
        assertEquals(7, DocumentRegistry.getInstance().getDocumentCount());
    }

    @Test
    public void aYouTubeLinkPlaysInTheAppsPlayer() {
        ReaderTestSupport.startSignedIn();
        EBookFragment reader = openQuietGarden();

        // The address carries an https watch URL; the reader starts a separate activity instead of
        // loading it in the chapter.
        tapLink(reader, "dbinternal://touchEnd?uri={https://www.youtube.com/watch?v=abc123}&x=10");
        Intent started = Shadows.shadowOf(ReaderTestSupport.activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(PlayYoutubeActivity.class.getName(), started.getComponent().getClassName());
        // The player activity is built from the captured intent, so it receives whatever extras
        // the reader put in it.
        PlayYoutubeActivity player = Robolectric.buildActivity(PlayYoutubeActivity.class, started).setup().get();
        // The video id abc123 from the watch URL is placed into an http embed URL with fixed query
        // parameters.
        assertEquals("http://www.youtube.com/embed/abc123?modestbranding=1&showinfo=0&fs=0",
                Shadows.shadowOf((android.webkit.WebView) player.findViewById(R.id.youtube_webview)).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void aHighlightMadeInEnhancedContentIsStoredAtItsPlaceInTheChapter() {
        TestAccounts.signInNewAccount(); // no highlight of another test comes in
        ReaderTestSupport.startMain();
        EBookFragment reader = openQuietGarden();
        // db.js on the loaded chapter: its head's sheets and styles with the hidden block's content in a
        // body that names the block, and the block's element path (the body's first div)
        FramedWebViewShadow.ANSWERS.put("htmlForHiddenBlock", args -> {
            // Pretty printing is turned off so outerHtml and html keep the chapter's markup as
            // loaded; the chapter must hold an element with the requested id, or getElementById
            // yields null here.
            org.jsoup.nodes.Document page = org.jsoup.Jsoup.parse(Shadows.shadowOf(reader.mWebView).getLastLoadDataWithBaseURL().data);
            page.outputSettings().prettyPrint(false);
            StringBuilder head = new StringBuilder();
            page.select("head link, head style").forEach(element -> head.append(element.outerHtml()));
            // The script call passes the id quoted, as in htmlForHiddenBlock('DISC_BLOCK_7'), so
            // the quotes are stripped to get DISC_BLOCK_7.
            String id = args.replace("'", "");
            return "<html><head>" + head + "</head><body data-hidden-block=\"" + id + "\">" + page.getElementById(id).html() + "</body></html>";
        });
        // The element path of the block inside the chapter, which the reader puts between the
        // chapter part and the popup page's path.
        FramedWebViewShadow.ANSWERS.put("BLRPrefixForBlock", args -> "HTML|BODY|div[0]");
        // db.js on the block's page: the word pressed, "finder," (characters 5 to 12 of its paragraph), with its
        // rect (the layout's, not computed here), and its text
        FramedWebViewShadow.ANSWERS.put("StartStopBLRAtPoint", args -> "HTML|BODY|p[0]|5:HTML|BODY|p[0]|12:{{46,8},{56,20}}");
        FramedWebViewShadow.ANSWERS.put("textForBLR", args -> "finder,");

        android.webkit.WebView block = openEnhancedContent(reader);
        // The tap named DISC_CONTENT_7, but the popup asks the chapter for the block DISC_BLOCK_7,
        // quoted as shown.
        assertTrue(FramedWebViewShadow.SCRIPTS.contains("htmlForHiddenBlock('DISC_BLOCK_7')"));
        long now = android.os.SystemClock.uptimeMillis();
        // The up event's time is read after the idle, so the press is held for about a second at
        // (70, 20), inside the rect the answer above reports.
        block.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 70, 20, 0));
        ReaderTestSupport.idle(1000);
        block.dispatchTouchEvent(MotionEvent.obtain(now, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 70, 20, 0));
        // The selection menu is the latest popup window; menuItem returns null until it shows, so
        // this polls.
        waitUntil("selection menu", () -> menuItem("Highlight") != null);
        Screen.tapWord(menuItem("Highlight").getRootView(), "Highlight");

        // The save is looked up by book and text, polled until exactly one highlight with
        // "finder," exists.
        waitUntil("highlight saved", () -> DBAnnotation.findHighlightsByBookIDAndText(ReaderTestSupport.QUIET_GARDEN_BOOK, "finder,").size() == 1);
        DBAnnotation highlight = DBAnnotation.findHighlightsByBookIDAndText(ReaderTestSupport.QUIET_GARDEN_BOOK, "finder,").get(0);
        // the chapter's place of the words: the hidden block's path, then the popup page's
        assertEquals("3101|ch1|HTML|BODY|div[0]|p[0]|5", highlight.getStartBLR());
        assertEquals("3101|ch1|HTML|BODY|div[0]|p[0]|12", highlight.getEndBLR());

        // Style opens the picker over the popup; a colour circle and Underline restyle the highlight
        waitUntil("change menu", () -> menuItem("Style") != null);
        Screen.tapWord(menuItem("Style").getRootView(), "Style");
        View popup = reader.getFragmentManager().findFragmentByTag("EnhancedDialog").getView();
        CircleButton green = popup.findViewById(R.id.circleButton4);
        // The chosen colour must differ from the current one, or the colour assertion below would
        // pass without any change.
        assertTrue(green.getColor() != highlight.getHighlightColor());
        Screen.tap(green);
        Screen.tapWord(popup.getRootView(), "Underline");
        // Read back from the database by id, so the assertions see the stored values, not the
        // object held in memory.
        DBAnnotation restyled = DBAnnotation.findAnnotationByID(highlight.getId());
        assertEquals(green.getColor(), restyled.getHighlightColor());
        assertEquals(EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_UNDERLINE.intValue(), restyled.getHighlightStyle());

        // opened again, the popup asks its page where the highlight is
        reader.getFragmentManager().findFragmentByTag("EnhancedDialog").getView().findViewById(R.id.close_button).performClick();
        // Cleared so the check below sees only scripts evaluated by the reopened popup.
        FramedWebViewShadow.SCRIPTS.clear();
        openEnhancedContent(reader);
        // The popup page is asked with the block prefix removed: 3101|ch1|HTML|BODY|div[0]|p[0]|5
        // becomes 3101|ch1|HTML|BODY|p[0]|5.
        waitUntil("highlight drawn", () -> FramedWebViewShadow.SCRIPTS.contains(
                "RectsForBLRRange('3101|ch1|HTML|BODY|p[0]|5','3101|ch1|HTML|BODY|p[0]|12')"));
    }

    @Test
    public void aDoubleTapOnAnImageShowsItZoomable() throws Exception {
        // db.js on the loaded chapter: the picture's src as the chapter writes it (the EPUB ships the file)
        FramedWebViewShadow.ANSWERS.put("imageAtPointAndroid", args -> "images/rose.png");
        ReaderTestSupport.startSignedIn();
        EBookFragment reader = openQuietGarden();
        // As the popup helpers do, the showing-popup setting is cleared before the gesture.
        AppSettings.getInstance().setShowingPopup(false);
        paginate(reader, 1);
        // A single laid out page, and the test waits until no page turn is running before the
        // gesture.
        waitUntil("page shown", () -> !reader.mInPageTurn);

        // the reader's gesture listener gets the double tap from the web view's GestureDetector
        long t = android.os.SystemClock.uptimeMillis();
        // The listener is built over the reader and called directly with a down event at (200,
        // 300), without going through the web view's touch handling.
        new GestureListenerImpl(reader).onDoubleTap(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 200, 300, 0));
        waitUntil("image shown", () -> reader.getFragmentManager().findFragmentByTag("ZoomableImageFragment") != null);
        // The failure message lists every recorded script, so a missing imageAtPointAndroid call
        // shows what was evaluated instead.
        assertTrue(FramedWebViewShadow.SCRIPTS.toString(), FramedWebViewShadow.SCRIPTS.stream().anyMatch(script -> script.startsWith("imageAtPointAndroid(")));
    }

    // ---- rules

    @Test
    public void pagesAfterTheEndOfTheTextAreDroppedWhenTheReaderAddedItsBottomMargin() {
        DBDocument document = new DBDocument();
        document.setIdentifier("ch1");
        DBBook book = new DBBook();
        // 5000 px of columns on 1000 px pages; the text ends at 1700 px
        java.util.Vector<com.torvotro.bookshelf.utils.EBookPageInfo> pages = CssPaginationStrategy.applyPaginationOperations(null, 1000, "5000", document);
        // 5000 px split into 1000 px pages gives five pages, with tops at 0, 1000, 2000, 3000 and
        // 4000.
        assertEquals(5, pages.size());
        // Without the bottom margin flag on the book, all five pages stay even though the text
        // ends at 1700 px.
        assertEquals(5, CssPaginationStrategy.adjustChapterPageCount(null, null, book, pages, "1700", "", "", "800", "801", "").size());

        book.setAdjustForPageWidthAdded(true);
        // a page height under the threshold: the pages that start before the text's end stay
        assertEquals(2, CssPaginationStrategy.adjustChapterPageCount(null, null, book, pages, "1700", "", "", "800", "801", "").size());
        // at or over it the end reaches half a page further (2100 px)
        assertEquals(3, CssPaginationStrategy.adjustChapterPageCount(null, null, book, pages, "1700", "", "", "800", "600", "").size());
    }

    @Test
    public void thePageScriptsDefineEveryFunctionTheReaderCalls() throws Exception {
        // A text search for "function name(" in the asset, so each reader call has a definition by
        // that name; the message names a missing function.
        String db = com.torvotro.bookshelf.utils.Utils.instance().loadFileFromAssets("db.js");
        for (String function : new String[]{"BLRAtPoint", "PointForBLR", "PointForBLROld", "PointForAnchor", "PointsForBLRArray",
                "RectsForBLRRange", "RectsForBLRRangeArray", "textForBLR", "StartStopBLRAtPoint", "StartStopBLRAtPointForBookmark",
                "SelectionInformationForPoint", "ScrollWebView", "getRectsForSearchPhraseInBLR", "getRectsForSearchAllInBLR",
                "getRectsForVerse", "getRectsForVerseRange", "getRectsForTopic", "getRectForElementWithID", "htmlForHiddenBlock",
                "BLRPrefixForBlock", "imageAtPointAndroid", "getYoutubeElement", "embedYoutubeVideos"}) {
            assertTrue(function, db.contains("function " + function + "("));
        }
        // The pagination call the reader's layout report depends on must also be present.
        assertTrue(db.contains("cssPaginateJS.paginate("));
        String touch = com.torvotro.bookshelf.utils.Utils.instance().loadFileFromAssets("touch.js");
        // The address prefixes touch.js must produce; tapLink feeds the reader addresses in the
        // touchEnd?uri={ and expandBlock?&ID= forms.
        for (String message : new String[]{"dbinternal://touchStart?uri=", "dbinternal://longTouchEnd?uri=",
                "dbinternal://touchEnd?uri={", "dbinternal://touchEnd?blruri=", "dbinternal://expandBlock?&ID="}) {
            assertTrue(message, touch.contains(message));
        }
    }

    // ---- helpers

    /** A tap on the chapter's enhanced content: the popup with its hidden block's page. */
    private static android.webkit.WebView openEnhancedContent(EBookFragment reader) {
        AppSettings.getInstance().setShowingPopup(false);
        // The tap names the content DISC_CONTENT_7; the popup then asks the chapter for its hidden
        // block.
        tapLink(reader, "dbinternal://expandBlock?&ID=DISC_CONTENT_7");
        // The fragment can be found by its tag before its view exists, and the view is read right
        // after the wait, so both are checked.
        waitUntil("enhanced content", () -> reader.getFragmentManager().findFragmentByTag("EnhancedDialog") != null
                && reader.getFragmentManager().findFragmentByTag("EnhancedDialog").getView() != null);
        android.webkit.WebView block = reader.getFragmentManager().findFragmentByTag("EnhancedDialog").getView().findViewById(R.id.webView);
        // Waits until the block page built by the htmlForHiddenBlock answer is loaded, recognised
        // by the block's text.
        waitUntil("block shown", () -> Shadows.shadowOf(block).getLastLoadDataWithBaseURL() != null
                && Shadows.shadowOf(block).getLastLoadDataWithBaseURL().data.contains("Dear finder, water the lilies"));
        return block;
    }

    /** An item of the selection menu the popup shows (a floating window's action bar), by its word. */
    private static View menuItem(String word) {
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Null while no popup exists or the latest is dismissed, so callers can poll until the
        // menu shows.
        return menu == null || !menu.isShowing() ? null : Screen.findText(menu.getContentView(), word);
    }

    private static EBookFragment openQuietGarden() {
        EBookFragment reader = ReaderTestSupport.openBook(ReaderTestSupport.QUIET_GARDEN_MEDIA);
        ReaderTestSupport.waitForText(reader, "Behind the old stone wall");
        ReaderTestSupport.idle(2500); // the table of contents shown at a first opening is gone
        return reader;
    }

    /** "+" in the open documents popup (an empty tab and the library), then a book from the library. */
    private static EBookFragment openInNewTab(EBookFragment reader, int mediaId) {
        // The "+" click opens an empty tab, and openBook then fills it with the given media.
        openDocumentsPopup(reader).findViewById(R.id.odp_add_tab_command).performClick();
        ReaderTestSupport.idle(300);
        EBookFragment opened = ReaderTestSupport.openBook(mediaId);
        ReaderTestSupport.idle(300);
        return opened;
    }

    /** The page script reports the laid out chapter: columns for the given number of pages. */
    private static void paginate(EBookFragment reader, int pages) throws Exception {
        // The wait requires the exact count, so a call with the count the chapter already has
        // passes at once.
        ReaderTestSupport.reportLayout(reader, pages);
        waitUntil("pages", () -> reader.getmPages() != null && reader.getmPages().size() == pages);
    }

    /** The page scrolled (EBookWebView's scroll callback): the reader stores where it is. */
    private static void readHere(EBookFragment reader, String chapter) {
        // The event is posted with zero arguments; the reader then stores its position through the
        // BLRAtPoint answer.
        EventBus.getDefault().post(new EvtUpdateLastReadBLR(0, 0));
        // The chapter is matched with its bars, as in |ch1|, so a name like ch10 in the stored
        // position cannot match.
        waitUntil("position stored", () -> reader.mBook.getLastReadBLR() != null && reader.mBook.getLastReadBLR().contains(chapter));
    }

    private static void pressKey(EBookFragment reader, int keyCode) {
        // Each press starts only when no page turn is running, so a second press never lands
        // during the first one's turn.
        waitUntil("page shown", () -> !reader.mInPageTurn);
        ReaderTestSupport.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        ReaderTestSupport.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        ReaderTestSupport.idle(300);
    }

    /** touch.js reports a tap on a link by navigating to the reader's dbinternal:// address. */
    private static void tapLink(EBookFragment reader, String address) {
        // The client must return true, meaning the reader takes the address itself instead of
        // letting the web view load it.
        WebViewClient client = Shadows.shadowOf(reader.mWebView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(reader.mWebView, address));
        ReaderTestSupport.idle(300);
    }

    private static View openDocumentsPopup(EBookFragment reader) {
        AppSettings.getInstance().setShowingPopup(false);
        // The latest popup before the tap is remembered so popupWith waits for a different, new
        // window.
        PopupWindow before = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Screen.tapWord(ReaderTestSupport.activity.getWindow().getDecorView(), "Tabs");
        return popupWith(before, R.id.odp_lv_open_docs);
    }

    private static View studySessionsPopup(EBookFragment reader) {
        View tabs = openDocumentsPopup(reader);
        PopupWindow before = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = tabs.findViewById(R.id.odp_lv_open_docs);
        View footer = null;
        // The study sessions footer is searched among the rows the list has laid out.
        for (int i = 0; i < list.getChildCount() && footer == null; i++) {
            footer = list.getChildAt(i).findViewById(R.id.open_study_sessions);
        }
        if (footer == null) {
            // If no laid out row holds it, the adapter's last row view is built to reach the
            // footer.
            footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.open_study_sessions);
        }
        footer.performClick();
        return popupWith(before, R.id.ss_sessions_list);
    }

    private static View popupWith(PopupWindow before, int viewId) {
        waitUntil("popup", () -> {
            PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // The new popup must differ from the one remembered, be showing and contain the given
            // view id; the id tells the tabs and sessions popups apart.
            return popup != null && popup != before && popup.isShowing() && popup.getContentView().findViewById(viewId) != null;
        });
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
