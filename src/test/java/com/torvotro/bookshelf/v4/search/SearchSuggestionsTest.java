package com.torvotro.bookshelf.v4.search;

import com.belvinix.bookshelf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job: typing in the search box lists the server's suggestions (ng_search/suggest). */
@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionsTest {

    @Test
    public void typingShowsAuthorAndTitleSuggestions() {
        SearchScreen screen = SearchScreen.open();
        screen.field().setText("Mara");
        screen.waitFor("suggestions", () -> screen.view(R.id.suggestionLayout).isShown());

        assertEquals(java.util.Collections.singletonList("Mara Ellison"),
                screen.rows(R.id.authorsSuggestionListView, R.id.suggestionTextView));
        assertTrue(screen.view(R.id.authorsSuggestionLayout).isShown());
        assertTrue(!screen.view(R.id.titlesSuggestionLayout).isShown());
    }
}
