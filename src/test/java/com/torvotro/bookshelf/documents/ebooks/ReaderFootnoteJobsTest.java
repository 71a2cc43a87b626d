package com.torvotro.bookshelf.documents.ebooks;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.torvotro.bookshelf.settings.AppSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * Footnotes in the text: "Rivers of Stone" (stub book 3102) has a footnote file after its first
 * chapter (a spine item that is not linear) and a reference to it in that chapter's third paragraph;
 * the scriptures (book 2934) have one after John 1, reached by the reader's Footnotes button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp-port", shadows = FramedWebViewShadow.class)
public class ReaderFootnoteJobsTest {
    @Rule
    public final TestRule eachTest = ReaderTestSupport.eachTest();

    @Before
    public void setUp() {
        FramedWebViewShadow.ANSWERS.put("getRectForElementWithID", args -> "{{0,0},{200,20}}");
        // an earlier test's destroyed activity asks the next start to restore its tabs
        AppSettings.getInstance().setShouldInitializeOpenBooks(false);
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void aTapOnAFootnoteReferenceShowsTheFootnote() {
        ReaderTestSupport.startSignedIn();
        EBookFragment reader = ReaderTestSupport.openBook(1102);
        ReaderTestSupport.waitForText(reader, "valley of granite.");
        ReaderTestSupport.idle(2500); // the table of contents shown at a first opening is gone
        waitUntil("the chapter's footnotes", () -> reader.mFootnoteView.getFootnote() != null);

        // touch.js reports a tap on the reference <a href="../notes1.xhtml#note1">
        WebViewClient client = Shadows.shadowOf(reader.mWebView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(reader.mWebView, "dbinternal://touchStart?uri=../notes1.xhtml#note1&"));
        assertTrue(client.shouldOverrideUrlLoading(reader.mWebView, "dbinternal://touchEnd?uri={../notes1.xhtml#note1}&"));

        // the footnote panel slides up with the chapter's footnotes, numbered chapter:verse 1:3 and "a"
        View panel = footnotePanelShowing(reader,
                "<tr valign='top' id='note1'><td><bold>3a</bold></td><td>Granite forms deep underground as molten rock slowly cools.</td></tr>");
        // and scrolls to the tapped one, highlighted
        waitUntil("footnote highlighted", () -> FramedWebViewShadow.SCRIPTS.contains("getRectForElementWithID('note1')")
                && panel.findViewById(R.id.footer_highlight_view_static_id) != null);
        // Close puts the panel away
        Screen.tapWord(ReaderTestSupport.activity.getWindow().getDecorView(), "Close");
        waitUntil("footnote closed", () -> panel.getVisibility() != View.VISIBLE);
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void theScripturesFootnotesButtonShowsTheChaptersFootnotes() throws Exception {
        ReaderScriptureJobsTest.addScripturesToLibrary();
        EBookFragment reader = ReaderTestSupport.openBook(78586);
        ReaderTestSupport.waitForText(reader, "In the beginning");
        ReaderTestSupport.idle(2500); // the table of contents shown at a first opening is gone
        waitUntil("the chapter's footnotes", () -> reader.mFootnoteView.getFootnote() != null);

        View window = ReaderTestSupport.activity.getWindow().getDecorView();
        ReaderTestSupport.reportLayout(reader, 1); // the page script has laid the chapter out
        waitUntil("the reader's Footnotes", () -> Screen.visibleTexts(window).contains("Footnotes"));
        Screen.tapWord(window, "Footnotes");
        View panel = footnotePanelShowing(reader,
                "<tr valign='top' id='john1_note1'><td><bold>1a</bold></td><td>Spoken: said aloud, as a voice that calls.</td></tr>");
        Screen.tapWord(window, "Close");
        waitUntil("footnotes closed", () -> panel.getVisibility() != View.VISIBLE);
    }

    /** Waits until the reader's footnote panel is up with the given row in its page, and returns the panel. */
    private static View footnotePanelShowing(EBookFragment reader, String row) {
        View panel = reader.getView().findViewById(R.id.rlDocFootnoteView);
        WebView footnotes = panel.findViewById(R.id.wvFootnotes);
        waitUntil("footnote shown", () -> {
            ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf(footnotes).getLastLoadDataWithBaseURL();
            return panel.getVisibility() == View.VISIBLE && page != null && page.data.contains(row);
        });
        return panel;
    }
}
