/*
 * Runs searches through SearchScreen against the selected server and reads the rows of the result
 * lists. The first test checks the authors and titles found for "Ellison", then selects a server
 * whose requests fail and checks that both sections hide. The second opens an author's titles and
 * goes back to the results. The third searches within My Library and opens the Content type.
 * sorted() makes the title checks independent of list order.
 */
package com.torvotro.bookshelf.v4.search;

import android.widget.ListView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.torvotro.bookshelf.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs: search the bookstore and the library (ng_search authors, media_titles, media_contents); author → titles. */
@RunWith(RobolectricTestRunner.class)
public class SearchOnlineTest {

    @Test
    public void catalogueSearchShowsAuthorsAndTitles() {
        SearchScreen screen = SearchScreen.open();
        screen.search("Ellison");
        screen.waitForResults();

        assertEquals(Collections.singletonList("Mara Ellison"), screen.rows(R.id.shortAuthorList, R.id.tvAuthorName));
        // Both lists are compared after sorting, so the order the titles arrive in does not
        // matter.
        assertEquals(Arrays.asList("The Lighthouse Keeper", "The Quiet Garden"),
                sorted(screen.rows(R.id.shortTitlesList, R.id.bookTitle)));

        // a search whose requests fail (the staging server, which this JVM can't reach) shows none of these
        AppSettings.getInstance().setProductionServerSelected(false);
        // With requests failing, both sections must be hidden rather than still showing the
        // "Ellison" results from before.
        screen.search("garden");
        screen.waitForResults();
        assertFalse(screen.view(R.id.searchAuthorsView).isShown());
        assertFalse(screen.view(R.id.searchTitlesView).isShown());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void tappingAnAuthorListsTheirTitles() {
        SearchScreen screen = SearchScreen.open();
        screen.search("Ellison");
        screen.waitForResults();

        // ng_search/media lists the author's titles
        ListView authors = (ListView) screen.view(R.id.shortAuthorList);
        // Row 0 is built from the adapter rather than found on screen; clicking its itemLayout
        // runs the row's click handler, as a tap would.
        authors.getAdapter().getView(0, null, authors).findViewById(R.id.itemLayout).performClick();
        screen.waitFor("author's titles", () -> screen.view(R.id.booksLayout).isShown());
        assertEquals(Arrays.asList("The Lighthouse Keeper", "The Quiet Garden"),
                sorted(screen.rows(R.id.booksList, R.id.bookTitle)));

        // Back returns to the results
        screen.tapBack(R.id.booksLayout);
        // Both conditions are required: the titles layout hides and the results layout shows
        // again.
        screen.waitFor("results again", () -> !screen.view(R.id.booksLayout).isShown() && screen.view(R.id.searchResultsLayout).isShown());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void librarySearchKeepsToTheUsersBooksAndFindsTheirText() {
        SearchScreen screen = SearchScreen.open();
        screen.view(R.id.searchMyLibrary).performClick();
        screen.search("stone");
        screen.waitForResults();

        // Of the titles, only "Rivers of Stone" matches in the user's library.
        assertEquals(Collections.singletonList("Rivers of Stone"), screen.rows(R.id.shortTitlesList, R.id.bookTitle));
        assertTrue(screen.view(R.id.searchContentView).isShown());
        assertFalse(screen.rows(R.id.shortContentList, R.id.tvContent).isEmpty());
        for (String passage : screen.rows(R.id.shortContentList, R.id.tvContent)) {
            assertTrue(passage, passage.toLowerCase().contains("stone"));
        }

        // the Content type lists the passages alone; its Back returns to all the results
        Screen.tapWord(screen.activity.getWindow().getDecorView(), "Content");
        screen.waitFor("passages alone", () -> screen.view(R.id.bookContentLayout).isShown());
        screen.tapBack(R.id.bookContentLayout);
        screen.waitFor("all results", () -> screen.view(R.id.searchResultsLayout).isShown() && !screen.view(R.id.bookContentLayout).isShown());
    }

    /**
     * Sorts the given list in place and returns that same list, so the caller's list is changed
     * too.
     */
    private static java.util.List<String> sorted(java.util.List<String> list) {
        Collections.sort(list);
        return list;
    }
}
