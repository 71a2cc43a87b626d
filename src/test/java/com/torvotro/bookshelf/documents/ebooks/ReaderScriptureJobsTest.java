package com.torvotro.bookshelf.documents.ebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.studytools.search.ScriptureSuggestionComponent;
import com.torvotro.bookshelf.studytools.search.SuggestionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.AbstractMap;

/** Scripture references: the scriptures are the free e-book 2934 of the stub catalogue (SKU EB2934). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp-port", shadows = FramedWebViewShadow.class)
public class ReaderScriptureJobsTest {
    private static final int SCRIPTURES_BOOK = 2934;

    @Before
    public void setUp() {
        FramedWebViewShadow.ANSWERS.clear();
        FramedWebViewShadow.SCRIPTS.clear();
    }

    @After
    public void tearDown() {
        ReaderTestSupport.finishBackgroundWork();
    }

    /** A new account adds the scriptures as the info page's add does (add by SKU, then a library sync). */
    private static DBBook addScripturesToLibrary() {
        TestAccounts.signInNewAccount();
        ReaderTestSupport.startMain();
        ReaderTestSupport.waitUntil("first sync done", () -> !Server.getInstance().isInEBookSync());
        assertTrue(Server.getInstance().addBookToLibrary("EB2934"));
        LibraryMediator.syncLibrary(null);
        ReaderTestSupport.waitUntil("scriptures in the library", () -> DBBook.findBookByBookID(SCRIPTURES_BOOK) != null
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
}
