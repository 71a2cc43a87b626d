/*
 * Downloads media 1101, searches My Library for "hinges" and clicks the first passage. It then
 * waits until the registry's current document is an EBookFragment with its book loaded. That book
 * must be 3101, and its last-read location must point at the passage's paragraph.
 */
package com.torvotro.bookshelf.v4.search;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belvinix.bookshelf.R;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.v4.info.NewMediaInfoPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: open a result — a passage opens its book there (a bookstore title: SearchOpenTitleTest). */
@RunWith(RobolectricTestRunner.class)
public class SearchOpenResultTest {

    @Test
    public void aPassageOpensItsDownloadedBookAtThatParagraph() {
        SearchScreen screen = SearchScreen.open();
        // Only downloaded here; the network stays on, unlike in the offline test.
        screen.download(1101);
        screen.view(R.id.searchMyLibrary).performClick();
        screen.search("hinges");
        screen.waitForResults();

        ListView passages = (ListView) screen.view(R.id.shortContentList);
        List<String> texts = screen.rows(R.id.shortContentList, R.id.tvContent);
        assertTrue(texts.toString(), texts.get(0).contains("hinges"));
        View row = passages.getAdapter().getView(0, null, passages);
        row.findViewById(R.id.itemLayout).performClick();
        // The book field is read only after the instanceof check passes, and the wait continues
        // until that field is set.
        screen.waitFor("book opened", () -> DocumentRegistry.getInstance().getCurrentDocument() instanceof EBookFragment
                && ((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument()).mBook != null);
        EBookFragment reader = (EBookFragment) DocumentRegistry.getInstance().getCurrentDocument();
        assertEquals(3101, reader.mBook.getBookID());
        // The last-read location is the paragraph the passage came from: p[1] in ch1.xhtml, one
        // paragraph after the p[0] used for the markups.
        assertEquals("3101|ch1.xhtml|HTML|BODY|p[1]", reader.mBook.getLastReadBLR());
    }
}
