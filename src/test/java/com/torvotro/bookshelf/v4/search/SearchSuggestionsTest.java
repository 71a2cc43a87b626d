/*
 * Drives the search tab through SearchScreen and the server's suggestion replies. Text typed into
 * the box, with no search key pressed, fills the author, title and topic sections; the checks
 * confirm which sections show and what their rows say. The test then taps the first title
 * suggestion and waits for results. A tapped suggestion must become the search text and must also
 * run the search.
 */
package com.torvotro.bookshelf.v4.search;

import android.widget.ListView;

import com.belvinix.bookshelf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job: typing in the search box lists the server's suggestions (ng_search/suggest); a tapped one is searched. */
@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionsTest {

    @Test
    public void typingShowsAuthorTitleAndTopicSuggestions() {
        SearchScreen screen = SearchScreen.open();
        // Only the text is set; no search key is pressed, so anything listed comes from the
        // suggestion request.
        screen.field().setText("Mara");
        screen.waitFor("suggestions", () -> screen.view(R.id.suggestionLayout).isShown());
        assertEquals(Collections.singletonList("Mara Ellison"),
                screen.rows(R.id.authorsSuggestionListView, R.id.suggestionTextView));
        // This name matches authors only, so the titles section stays hidden.
        assertFalse(screen.view(R.id.titlesSuggestionLayout).isShown());

        // The new text replaces the old. The wait is on the topics section, which only this phrase
        // fills, so the checks below read the second reply's rows.
        screen.field().setText("sea");
        screen.waitFor("title and topic suggestions", () -> screen.view(R.id.topicsSuggestionLayout).isShown());
        assertEquals(Collections.singletonList("Voices of the Sea"),
                screen.rows(R.id.titlesSuggestionListView, R.id.suggestionTextView));
        assertEquals(Collections.singletonList("Sea"), screen.rows(R.id.topicsSuggestionListView, R.id.suggestionTextView));
        assertFalse(screen.view(R.id.authorsSuggestionLayout).isShown());

        // tapping a suggestion searches for it
        ListView titles = (ListView) screen.view(R.id.titlesSuggestionListView);
        // The row is built from the adapter and its item layout clicked directly, which runs the
        // same listener a tap on the shown row would.
        titles.getAdapter().getView(0, null, titles).findViewById(R.id.suggestionItemLayout).performClick();
        screen.waitForResults();
        // The tapped suggestion's text is put in the search box before the search runs.
        assertEquals("Voices of the Sea", screen.field().getText().toString());
        assertTrue(screen.rows(R.id.shortTitlesList, R.id.bookTitle).contains("Voices of the Sea"));
    }
}
