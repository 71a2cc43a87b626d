/*
 * Builds a small search index for one book and checks the matching rules of AsyncSearchTask
 * against it. Before every test, indexABook stores four paragraphs about a wall and stone, plus
 * sixty "Rain" paragraphs, each with its paragraph offset in its locator. search wraps a phrase
 * and a search type in AsyncSearchParams and calls doInBackground directly on the test thread.
 */
package com.torvotro.bookshelf.services.searching;

import com.belvinix.bookshelf.BookshelfApp;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.services.indexing.IndexerDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Rules of the offline search in a book's own index: exact phrase, all words, any word, at most 50 hits. */
@RunWith(RobolectricTestRunner.class)
public class AsyncSearchTaskTest {
    /**
     * Given id 9001 before each test, matching the B9001 index built below; search passes this
     * book to the task.
     */
    private final DBBook book = new DBBook();

    @Before
    public void indexABook() {
        book.setBookID(9001);
        List<String> paragraphs = new ArrayList<>(Arrays.asList(
                "Behind the old stone wall there was a garden.",
                "The wall was built of grey stone.",
                "A flat grey stone lay by the gate.",
                "Ivy covered the wall."));
        // Sixty matching paragraphs are more than the fifty-hit cap, so the test can see the cap
        // cut the results.
        for (int i = 0; i < 60; i++) {
            paragraphs.add("Rain fell on the roof, day " + i + ".");
        }
        IndexerDbHelper index = new IndexerDbHelper(BookshelfApp.getAppContext(), "B9001", null, 1, "B9001");
        index.openDBForUpdate();
        int offset = 0;
        for (String text : paragraphs) {
            DBSearchContent paragraph = new DBSearchContent();
            // The locator ends with p[offset], the same offset stored just after; the phrase test
            // reads p[0] back.
            paragraph.setBlr("9001|ch1.xhtml|HTML|BODY|p[" + offset + "]");
            paragraph.setContent(text);
            paragraph.setDocumentID("ch1.xhtml");
            // The post-increment stores the current offset and then advances it, so the paragraphs
            // get 0, 1, 2 and so on.
            paragraph.setDocumentOffset(offset++);
            index.storeIndex(paragraph);
        }
        // The index is closed before any search runs.
        index.closeDB();
    }

    @Test
    public void exactPhraseAllWordsAndAnyWordMatchDifferentParagraphs() {
        // As a phrase, "stone wall" occurs only in paragraph 0; paragraph 1 also has both words;
        // any word adds paragraph 2 (stone) and paragraph 3 (wall), giving 1, 2 and 4.
        assertEquals(1, search("stone wall", AsyncSearchParams.SEARCH_TYPE.PHRASE).size());
        assertEquals(2, search("stone wall", AsyncSearchParams.SEARCH_TYPE.ALLWORDS).size());
        assertEquals(4, search("stone wall", AsyncSearchParams.SEARCH_TYPE.ANYWORD).size());
        assertEquals("9001|ch1.xhtml|HTML|BODY|p[0]", search("stone wall", AsyncSearchParams.SEARCH_TYPE.PHRASE).get(0).getBlr());
    }

    @Test
    public void anyWordSearchIgnoresARepeatedSpaceBetweenWords() {
        assertEquals(search("stone wall", AsyncSearchParams.SEARCH_TYPE.ANYWORD).size(),
                search("stone  wall", AsyncSearchParams.SEARCH_TYPE.ANYWORD).size());
    }

    @Test
    public void aBookGivesAtMostFiftyHits() {
        // All sixty Rain paragraphs match, yet only fifty come back.
        assertEquals(50, search("rain", AsyncSearchParams.SEARCH_TYPE.PHRASE).size());
    }

    private List<DBSearchContent> search(String phrase, AsyncSearchParams.SEARCH_TYPE type) {
        AsyncSearchParams params = new AsyncSearchParams(BookshelfApp.getAppContext(), book, phrase, null, type,
                AsyncSearchParams.SEARCH_SCOPE.ALL_BOOKS, -1);
        // doInBackground is called directly, so the search runs at once on this thread without
        // executing the task.
        return new AsyncSearchTask().doInBackground(params);
    }
}
