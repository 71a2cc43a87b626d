package com.torvotro.bookshelf.documents.ebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.utils.EBookPageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Vector;

/** Rules the reader's jobs rest on: reading history, pagination of a chapter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class ReaderRulesTest {

    @Test
    public void historyGoesBackAndForwardAndANewPlaceDropsTheForwardPart() {
        EBookHistoryStack history = new EBookHistoryStack();
        history.addBLRToHistory("1|a|p1");
        history.addBLRToHistory("1|b|p2");
        history.addBLRToHistory("1|c|p3");
        assertFalse(history.canGoForward());
        assertEquals("1|c|p3", history.goBack());
        assertEquals("1|b|p2", history.goBack());
        assertTrue(history.canGoForward());
        assertEquals("1|c|p3", history.goForward());

        history.goBack();
        history.addBLRToHistory("1|d|p9");
        assertFalse(history.canGoForward());
        assertNull(history.goForward());
        assertEquals("1|d|p9", history.goBack());
        assertEquals("1|a|p1", history.goBack());
        assertFalse(history.canGoBack());
    }

    @Test
    public void aChapterWiderThanThePageIsSplitIntoEvenPagesWithTheRestOnALastPage() {
        DBDocument document = new DBDocument();
        document.setIdentifier("ch1");
        // 2500 px of columns on a 1000 px page: two full pages and a rest, in one-column mode
        // spread evenly (1250 px a page).
        Vector<EBookPageInfo> pages = CssPaginationStrategy.applyPaginationOperations(null, 1000, "2500", document);
        assertEquals(3, pages.size());
        assertEquals(0f, pages.get(0).getPageTop(), 0f);
        assertEquals(1250f, pages.get(0).getPageBottom(), 0f);
        assertEquals(2500f, pages.get(2).getPageTop(), 0f);
        assertEquals(2, pages.get(2).getPageNumber());
        assertEquals("ch1", pages.get(2).getDocumentIdentifier());
    }
}
