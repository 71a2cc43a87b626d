package com.torvotro.bookshelf.documents.ebooks;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.StartedServices;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.events.v4.EvtOpenScripturesLinkFromSearch;
import com.torvotro.bookshelf.login.LoginActivity;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.studytools.search.ScriptureSuggestionComponent;
import com.torvotro.bookshelf.studytools.search.SuggestionData;
import com.torvotro.bookshelf.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.AbstractMap;
import java.util.Arrays;

import de.greenrobot.event.EventBus;

/** Scripture references: the scriptures are the free e-book 2934 of the stub catalogue (SKU EB2934). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp-port", shadows = FramedWebViewShadow.class)
public class ReaderScriptureJobsTest {
    @Rule
    public final TestRule eachTest = ReaderTestSupport.eachTest();

    private static final int SCRIPTURES_BOOK = 2934;

    /**
     * A new account signs in on the sign-in form (its first run puts the app's preloaded database and
     * scripture shortcuts in place), then adds the scriptures as the info page's add does (add by SKU,
     * then a library sync).
     */
    static DBBook addScripturesToLibrary() {
        String[] account = TestAccounts.newAccount();
        TestAccounts.freshProcess();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(account[0]);
        ((EditText) login.findViewById(R.id.password)).setText(account[1]);
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitUntil("signed in", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
        ReaderTestSupport.startMain();
        waitUntil("first sync done", () -> !Server.getInstance().isInEBookSync());
        assertTrue(Server.getInstance().addBookToLibrary("EB2934"));
        LibraryMediator.syncLibrary(null);
        waitUntil("scriptures in the library", () -> DBBook.findBookByBookID(SCRIPTURES_BOOK) != null
                && !Server.getInstance().isInEBookSync());
        return DBBook.findBookByBookID(SCRIPTURES_BOOK);
    }

    @Test
    public void aReferenceIsRefusedWhileTheScripturesAreNotDownloaded() {
        DBBook scriptures = addScripturesToLibrary();
        assertTrue(scriptures.isScriptures());
        assertTrue(scriptures.isArchived());

        ScriptureSuggestionComponent.openBookByScriptureSuggestion(
                new AbstractMap.SimpleEntry<>("John 3:16", new SuggestionData(21, "john", null)));

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.standart_works_isNot_downloaded_text),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, DocumentRegistry.getInstance().getDocumentCount());
    }

    /**
     * Downloads the scriptures (as a tap on their archived library title: they are unpacked from the
     * app's asset), types the reference in the search tab and taps its one suggestion.
     * @return the reader, once it shows the chapter
     */
    private static EBookFragment openTypedReference(String typed, String suggested) {
        DBBook scriptures = addScripturesToLibrary();
        EventBus.getDefault().post(new EvtEBookDownload(scriptures, EvtEBookDownload.EBOOKDOWNLOADSTATE.QUEUED, 0.0));
        waitUntil("scriptures unpacked", () -> {
            StartedServices.runDownloads();
            return !Utils.isBookArchived(SCRIPTURES_BOOK);
        });

        MainActivity4 activity = ReaderTestSupport.activity;
        activity.findViewById(R.id.searchBtn).performClick();
        ReaderTestSupport.idle(300);
        ((EditText) activity.findViewById(R.id.etSearch)).setText(typed);
        ListView references = activity.findViewById(R.id.referencesListView);
        waitUntil("reference suggested", () -> {
            StartedServices.run();   // the search service the search tab asks for suggestions
            return references.getAdapter() != null && references.getAdapter().getCount() == 1;
        });
        View row = references.getAdapter().getView(0, null, references);
        assertEquals(suggested, ((TextView) row.findViewById(R.id.suggestionTextView)).getText().toString());
        row.findViewById(R.id.suggestionItemLayout).performClick();

        waitUntil("chapter open", () -> DocumentRegistry.getInstance().getCurrentDocument() instanceof EBookFragment
                && ((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument()).mDocument != null);
        EBookFragment reader = (EBookFragment) DocumentRegistry.getInstance().getCurrentDocument();
        ReaderTestSupport.waitForText(reader, "A teacher came by night");
        return reader;
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void aTypedChapterOpensOnceTheScripturesAreDownloaded() {
        EBookFragment reader = openTypedReference("john 3", "John 3");
        assertEquals("_john_3_html", reader.mDocument.getIdentifier());

        // a long press on a reference in the chapter offers its two choices: this tab, then a new tab
        FramedWebViewShadow.ANSWERS.put("BLRAtPoint", args -> "p1.0");
        longPressLinkAndTap(reader, "scriptures:/john/2", "Open in this tab");
        waitUntil("John 2 in this tab", () -> showing("_john_2_html"));
        ReaderTestSupport.waitForText(current(), "On the third day");
        assertEquals(1, DocumentRegistry.getInstance().getDocumentCount());
        longPressLinkAndTap(current(), "scriptures:/john/1", "Open in new tab");
        waitUntil("John 1 in a new tab", () -> DocumentRegistry.getInstance().getDocumentCount() == 2 && showing("_john_1_html"));
        ReaderTestSupport.waitForText(current(), "In the beginning");
    }

    /** touch.js reports a long press on a link; the word is tapped in the popup that opens. */
    private static void longPressLinkAndTap(EBookFragment reader, String link, String word) {
        AppSettings.getInstance().setShowingPopup(false);
        assertTrue(Shadows.shadowOf(reader.mWebView).getWebViewClient()
                .shouldOverrideUrlLoading(reader.mWebView, "dbinternal://longTouchEnd?uri=" + link + "&"));
        waitUntil("link popup", () -> {
            PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() && popup.getContentView().findViewById(R.id.open_in_this_tab) != null;
        });
        Screen.tapWord(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getRootView(), word);
    }

    private static EBookFragment current() {
        return (EBookFragment) DocumentRegistry.getInstance().getCurrentDocument();
    }

    private static boolean showing(String chapter) {
        Object tab = DocumentRegistry.getInstance().getCurrentDocument();
        return tab instanceof EBookFragment && ((EBookFragment) tab).mDocument != null
                && ((EBookFragment) tab).mDocument.getIdentifier().equals(chapter);
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void contentsListsTheChaptersAndOpensTheOneTapped() {
        addScripturesToLibrary();
        EBookFragment reader = ReaderTestSupport.openBook(78586);
        ReaderTestSupport.waitForText(reader, "In the beginning");
        ReaderTestSupport.idle(2500); // the table of contents shown at a first opening is gone
        AppSettings.getInstance().setShowingPopup(false);

        Screen.tapWord(ReaderTestSupport.activity.getWindow().getDecorView(), "Contents");
        waitUntil("contents shown", () -> reader.getFragmentManager().findFragmentByTag("TOC") != null
                && ((DialogFragment) reader.getFragmentManager().findFragmentByTag("TOC")).getDialog() != null);
        View contents = ((DialogFragment) reader.getFragmentManager().findFragmentByTag("TOC")).getDialog().getWindow().getDecorView();
        waitUntil("chapters listed", () -> Screen.visibleTexts(contents).containsAll(Arrays.asList("John 1", "John 2", "John 3")));
        Screen.tapWord(contents, "John 2");
        waitUntil("John 2 open", () -> showing("_john_2_html"));
        ReaderTestSupport.waitForText(current(), "On the third day");
        // the reader's chapter title reads it
        assertSame(current().tvChapterName, Screen.findText(ReaderTestSupport.activity.getWindow().getDecorView(), "John 2"));
    }

    @Test
    public void aTypedVerseOpensItsChapterAtTheVerse() throws Exception {
        EBookFragment reader = openTypedReference("john 3:16", "John 3:16");
        assertEquals("_john_3_html", reader.mDocument.getIdentifier());
        // once the page script has laid the chapter out, the reader asks it where verse 16 is
        ReaderTestSupport.reportLayout(reader, 1);
        waitUntil("verse asked for", () -> FramedWebViewShadow.SCRIPTS.contains("getRectsForVerse('16')"));
    }

    @Test
    public void aReferenceWithAChapterButNoVerseOpensTheChapter() {
        openTypedReference("john 3", "John 3");
        // the scripture link the search posts, naming a chapter and no ":verse"
        EventBus.getDefault().post(new EvtOpenScripturesLinkFromSearch("scriptures:/John 2"));
        waitUntil("John 2 open", () -> showing("_john_2_html"));
        ReaderTestSupport.waitForText(current(), "On the third day");
    }
}
