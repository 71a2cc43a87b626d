package com.torvotro.bookshelf.v4.search;

import android.content.Intent;
import android.widget.ListView;

import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: recent searches are kept, shown and searched again; an empty query starts no search. */
@RunWith(RobolectricTestRunner.class)
public class SearchRecentAndEmptyTest {

    @Test
    public void anEmptyQueryStartsNoSearch() {
        SearchScreen screen = SearchScreen.open();
        screen.idle(500);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // suggestions started while the screen opened are not part of this check
        }
        screen.search("   ");
        // the text watcher asks for suggestions of what was typed, but no search (one with a scope) starts
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertEquals("", started.getStringExtra("searchMainCategory"));
        }
        screen.idle(600);
        assertFalse(screen.view(R.id.progressDialogLayout).isShown());
        assertFalse(screen.view(R.id.searchResultsLayout).isShown());
        assertTrue(screen.field().hasFocus());
    }
}
