/*
 * Drives the ebook reader end to end under Robolectric: each test starts the app with a signed-in
 * account, opens a title from the stub server through ReaderTestSupport and waits for its chapter
 * text. It then acts as the user would, by posting bus events, tapping words on screen, calling
 * the selection action-mode callback or moving a seek bar. It checks the results in the database,
 * the settings, the written CSS or the page the web view last loaded. Page-script replies are
 * canned in FramedWebViewShadow.ANSWERS before the book opens, so the reader's first queries
 * already get them. Waits poll with waitUntil; fixed idles are used only to let the first-opening
 * table of contents go away.
 */
package com.torvotro.bookshelf.documents.ebooks;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.events.EvtEBookDocumentSelected;
import com.torvotro.bookshelf.events.EvtUpdateLastReadBLR;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.EBookSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBSQLiteHelper;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.server.ServerResponse;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import de.greenrobot.event.EventBus;

/** The reader's jobs from the app's start, with a title downloaded from the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp-port", shadows = FramedWebViewShadow.class)
public class ReaderJobsTest {
    /**
     * Every test runs inside the shared rule from ReaderTestSupport, which supplies its set-up and
     * tear-down.
     */
    @Rule
    public final TestRule eachTest = ReaderTestSupport.eachTest();

    @Test
    public void readABookKeepsAndRestoresTheLastReadPosition() {
        // The position the reader stores is whatever BLRAtPoint answers, so the expected value
        // below ends in "p2.10".
        FramedWebViewShadow.ANSWERS.put("BLRAtPoint", args -> "p2.10");
        ReaderTestSupport.startSignedIn();
        EBookFragment reader = ReaderTestSupport.openBook(ReaderTestSupport.QUIET_GARDEN_MEDIA);
        ReaderTestSupport.waitForText(reader, "Behind the old stone wall");

        // go to chapter 2 (as from the table of contents) and read there
        DBDocument chapter2 = DBDocument.findDocumentByBookOffset(ReaderTestSupport.QUIET_GARDEN_BOOK, 1);
        // Posting the selection event switches chapters as a table-of-contents tap would; offset 1
        // is the book's second document, "Seeds".
        EventBus.getDefault().post(new EvtEBookDocumentSelected(chapter2, "Seeds"));
        ReaderTestSupport.waitForText(reader, "jars of seeds");
        // Asks the reader to record its position; the stored value joins book id, document
        // identifier and the BLR with "|", e.g. QUIET_GARDEN_BOOK|<chapter2 id>|p2.10.
        EventBus.getDefault().post(new EvtUpdateLastReadBLR(0, 0));
        String expected = ReaderTestSupport.QUIET_GARDEN_BOOK + "|" + chapter2.getIdentifier() + "|p2.10";
        waitUntil("position stored",
                () -> expected.equals(DBBook.findBookByBookID(ReaderTestSupport.QUIET_GARDEN_BOOK).getLastReadBLR()));

        // the book opened again (a new tab) starts where the reader left it
        AppSettings.getInstance().setShouldLoadBookInNewTab(true);
        // With the new-tab setting on, this open builds a second fragment, so the chapter it shows
        // has to come from the stored position.
        EBookFragment again = ReaderTestSupport.openBook(ReaderTestSupport.QUIET_GARDEN_MEDIA);
        ReaderTestSupport.waitForText(again, "jars of seeds");
        // Compares document identity, since matching text alone would not prove the right chapter
        // was chosen.
        assertEquals(chapter2.getIdentifier(), again.mDocument.getIdentifier());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void tableOfContentsOpensAChapter() {
        ReaderTestSupport.startSignedIn();
        EBookFragment reader = ReaderTestSupport.openBook(ReaderTestSupport.QUIET_GARDEN_MEDIA);
        ReaderTestSupport.waitForText(reader, "Behind the old stone wall");
        ReaderTestSupport.idle(2500); // the table of contents shown at a first opening is gone
        // The popup flag is cleared so the reader does not treat a popup as still showing when
        // Contents is tapped.
        AppSettings.getInstance().setShowingPopup(false);

        Screen.tapWord(ReaderTestSupport.activity.getWindow().getDecorView(), "Contents");
        // Both the tagged fragment and its view must exist before the list inside it can be read.
        waitUntil("TOC shown", () -> reader.getFragmentManager().findFragmentByTag("TOC") != null
                && reader.getFragmentManager().findFragmentByTag("TOC").getView() != null);
        View toc = reader.getFragmentManager().findFragmentByTag("TOC").getView();
        ListView list = toc.findViewById(R.id.tocFragmentListView);
        // The stub book has three chapters, so the wait ends only once the adapter has them all.
        waitUntil("chapters listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh by getView; a row without the label view yields "", which makes
            // the list comparison below fail.
            labels.add(list.getAdapter().getView(i, null, list).findViewById(R.id.tocFragmentListItemTextView) instanceof TextView
                    ? ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tocFragmentListItemTextView)).getText().toString() : "");
        }
        assertEquals(Arrays.asList("The Gate", "Seeds", "The Night Bloom"), labels);

        // Index 2 is the third row, "The Night Bloom", so its text appearing proves the click
        // opened that chapter.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, list.getAdapter().getItemId(2));
        ReaderTestSupport.waitForText(reader, "The Night Bloom");
    }

    @Test
    public void highlightASelectionThenDeleteIt() {
        // The text the reader saves as the highlight's content comes from this canned textForBLR
        // answer.
        FramedWebViewShadow.ANSWERS.put("textForBLR", args -> "Behind the old stone");
        ReaderTestSupport.startSignedIn();
        EBookFragment reader = ReaderTestSupport.openBook(ReaderTestSupport.QUIET_GARDEN_MEDIA);
        ReaderTestSupport.waitForText(reader, "Behind the old stone wall");
        // The count is taken first so the check holds whatever highlights already exist for the
        // book.
        int before = DBAnnotation.findHighlightsByBookID(ReaderTestSupport.QUIET_GARDEN_BOOK).size();

        // the page script reports a selection; the user picks "Highlight"
        reader.mSelectionStartBLR = "p2.0";
        reader.mSelectionEndBLR = "p2.20";
        EBookActionModeCallback menu = new EBookActionModeCallback(reader);
        menu.onActionItemClicked(ReaderTestSupport.actionMode(), new RoboMenuItem(R.id.ebook_fragment_menu_highlight));
        waitUntil("highlight saved",
                () -> DBAnnotation.findHighlightsByBookID(ReaderTestSupport.QUIET_GARDEN_BOOK).size() == before + 1);
        DBAnnotation highlight = reader.mSelectionAnnotation;
        assertEquals("Behind the old stone", highlight.getHighlightContent());
        assertEquals("p2.0", highlight.getStartBLR());
        // A new highlight takes its colour from the current ebook settings.
        assertEquals(AppSettings.getInstance().getEBookSettings().getHighlightColor().intValue(), highlight.getHighlightColor());

        // Trash on the same callback removes the highlight now held in mSelectionAnnotation,
        // bringing the count back to the starting value.
        menu.onActionItemClicked(ReaderTestSupport.actionMode(), new RoboMenuItem(R.id.ebook_fragment_menu_trash));
        waitUntil("highlight deleted",
                () -> DBAnnotation.findHighlightsByBookID(ReaderTestSupport.QUIET_GARDEN_BOOK).size() == before);
    }

    @Test
    public void annotationsComeBackFromTheServerAfterAReinstall() {
        FramedWebViewShadow.ANSWERS.put("textForBLR", args -> "there was a garden that nobody had");
        // A fresh account means the server holds no earlier annotations; its credentials are
        // reused below to sign in again.
        String[] account = TestAccounts.signInNewAccount();
        ReaderTestSupport.startMain();
        EBookFragment reader = ReaderTestSupport.openBook(ReaderTestSupport.QUIET_GARDEN_MEDIA);
        ReaderTestSupport.waitForText(reader, "Behind the old stone wall");
        reader.mSelectionStartBLR = "p2.26";
        reader.mSelectionEndBLR = "p2.60";
        new EBookActionModeCallback(reader).onActionItemClicked(ReaderTestSupport.actionMode(), new RoboMenuItem(R.id.ebook_fragment_menu_highlight));
        waitUntil("highlight saved",
                () -> DBAnnotation.findHighlightsByBookID(ReaderTestSupport.QUIET_GARDEN_BOOK).size() == 1);

        CountDownLatch synced = new CountDownLatch(1);
        // A one-slot array lets the anonymous callback hand its failure back, since it can only
        // capture effectively final locals.
        Exception[] failure = new Exception[1];
        Server.getInstance().syncAnnotations(new ServerResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                synced.countDown();
            }

            @Override
            public void onFailed(Exception exception) {
                // A null exception is replaced so the assertion below still reports a failure.
                failure[0] = exception == null ? new Exception("failed") : exception;
                synced.countDown();
            }
        });
        waitUntil("sent", () -> synced.getCount() == 0);
        assertEquals(null, failure[0]);

        // a new install: empty database and settings, same account
        RuntimeEnvironment.getApplication().getSharedPreferences("BookshelfAppSettings", 0).edit().clear().commit();
        // The helper is reset before its file is deleted, so later queries open a new, empty
        // database.
        DBSQLiteHelper.resetDBInstance();
        new File(BookshelfApp.getUserPath() + "BookshelfDB").delete();
        TestAccounts.signIn(account[0], account[1]);
        // The library must be synced first; highlights belong to a book, and the book row has to
        // exist before they come back.
        LibraryMediator.syncLibrary(null);
        waitUntil("library", () -> DBBook.findBookByBookID(ReaderTestSupport.QUIET_GARDEN_BOOK) != null);
        // Proves the local database really starts empty, so the highlight found later can only
        // have come from the server.
        assertEquals(0, DBAnnotation.findHighlightsByBookID(ReaderTestSupport.QUIET_GARDEN_BOOK).size());
        // No callback is passed; the result is observed only through the database.
        Server.getInstance().syncAnnotations(null);
        waitUntil("highlight back",
                () -> DBAnnotation.findHighlightsByBookID(ReaderTestSupport.QUIET_GARDEN_BOOK).size() == 1);
        DBAnnotation back = DBAnnotation.findHighlightsByBookID(ReaderTestSupport.QUIET_GARDEN_BOOK).get(0);
        assertEquals("p2.26", back.getStartBLR());
        assertEquals("there was a garden that nobody had", back.getHighlightContent());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void readerSettingsChangeTheTextSizeOfTheBook() throws Exception {
        EBookFragment reader = openQuietGardenSettings();
        SeekBar textSize = settingsPopup().findViewById(R.id.sb_text_size);
        // The last load is kept so a reload can be detected by reference inequality.
        Object shownPage = Shadows.shadowOf(reader.mWebView).getLastLoadDataWithBaseURL();
        // Progress 4 selects FONTSIZE_XLARGE, which the written db.css expresses as "font-size:
        // 200%;".
        textSize.setProgress(4);

        assertEquals(EBookSettings.FontSize.FONTSIZE_XLARGE, AppSettings.getInstance().getEBookSettings().getFontSize());
        String css = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "db.css").toPath()), "UTF-8");
        assertTrue(css, css.contains("font-size: 200%;"));
        // the open chapter is laid out again with the new style
        waitUntil("chapter loaded again", () -> Shadows.shadowOf(reader.mWebView).getLastLoadDataWithBaseURL() != shownPage);
        ReaderTestSupport.waitForText(reader, "Behind the old stone wall");
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void theNightThemeShowsTheBookInLightTextOnDark() throws Exception {
        EBookFragment reader = openQuietGardenSettings();
        Object shownPage = Shadows.shadowOf(reader.mWebView).getLastLoadDataWithBaseURL();
        // Choosing the Night theme reloads the open chapter with the night style sheet linked.
        Screen.tapWord(settingsPopup().getRootView(), "Night");

        waitUntil("chapter loaded again", () -> Shadows.shadowOf(reader.mWebView).getLastLoadDataWithBaseURL() != shownPage);
        assertTrue(Shadows.shadowOf(reader.mWebView).getLastLoadDataWithBaseURL().data.contains("file:///android_asset/NightMode.css"));
        // the linked sheet, from the app's assets: light text on a dark page
        String css = new String(RuntimeEnvironment.getApplication().getAssets().open("NightMode.css").readAllBytes(), "UTF-8");
        // Light text needs a mean channel above 0xC0 (192) and a dark page below 0x40 (64).
        assertTrue(css, lightness(css, "color") > 0xC0 && lightness(css, "background-color") < 0x40);
    }

    /** The Quiet Garden open in the reader, with its settings popup shown. */
    private static EBookFragment openQuietGardenSettings() {
        ReaderTestSupport.startSignedIn();
        EBookFragment reader = ReaderTestSupport.openBook(ReaderTestSupport.QUIET_GARDEN_MEDIA);
        ReaderTestSupport.waitForText(reader, "Behind the old stone wall");
        ReaderTestSupport.idle(2500); // the table of contents shown at a first opening is gone
        Screen.tapWord(ReaderTestSupport.activity.getWindow().getDecorView(), "Settings");
        waitUntil("settings popup", () -> {
            PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // Looking for the text-size seek bar makes sure the popup found is the settings popup
            // and not some other one.
            return popup != null && popup.isShowing() && popup.getContentView().findViewById(R.id.sb_text_size) != null;
        });
        return reader;
    }

    private static View settingsPopup() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The mean of the red, green and blue of a property's first #RRGGBB value in the sheet. */
    private static int lightness(String css, String property) {
        // The lookbehind stops "color" from matching inside "background-color"; only six-digit hex
        // values are read.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?<![-\\w])" + property + ":\\s*#(\\p{XDigit}{6})").matcher(css);
        assertTrue(property + " in " + css, m.find());
        int rgb = Integer.parseInt(m.group(1), 16);
        // For #F0E0D0: (240 + 224 + 208) / 3 = 224; the red shift needs no mask because the parsed
        // value has only 24 bits.
        return ((rgb >> 16) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3;
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void aNewTabHoldsASecondBookAndBothAreListed() {
        ReaderTestSupport.startSignedIn();
        EBookFragment first = ReaderTestSupport.openBook(ReaderTestSupport.QUIET_GARDEN_MEDIA);
        ReaderTestSupport.waitForText(first, "Behind the old stone wall");
        ReaderTestSupport.idle(2500); // the table of contents shown at a first opening is gone

        View popup = openDocumentsPopup(first);
        // The add-tab command opens a new tab, so the book opened next lands beside the first
        // instead of replacing it.
        popup.findViewById(R.id.odp_add_tab_command).performClick();
        ReaderTestSupport.idle(500);
        EBookFragment second = ReaderTestSupport.openBook(1102);
        ReaderTestSupport.idle(2500);
        assertEquals(2, DocumentRegistry.getInstance().getDocumentCount());
        // The counter text is trimmed before comparing; it must read 2, the same as the registry
        // count.
        assertEquals("2", second.tvOpenDocumentsCounter.getText().toString().trim());

        ListView tabs = openDocumentsPopup(second).findViewById(R.id.odp_lv_open_docs);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tabs.getAdapter().getCount(); i++) {
            // Every visible text in each tab row is collected, so the titles are found wherever
            // they sit in the row.
            texts.addAll(Screen.visibleTexts(tabs.getAdapter().getView(i, null, tabs)));
        }
        assertTrue(texts.toString(), texts.contains("The Quiet Garden") && texts.contains("Rivers of Stone"));
    }

    private static View openDocumentsPopup(EBookFragment reader) {
        // The popup flag is cleared before each Tabs tap, just as it is before Contents.
        AppSettings.getInstance().setShowingPopup(false);
        // The popup showing before the tap is kept so the wait cannot accept it; on the second
        // call it would be the first documents popup.
        PopupWindow before = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Screen.tapWord(ReaderTestSupport.activity.getWindow().getDecorView(), "Tabs");
        waitUntil("open documents", () -> {
            PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup != before && popup.isShowing() && popup.getContentView().findViewById(R.id.odp_lv_open_docs) != null;
        });
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
