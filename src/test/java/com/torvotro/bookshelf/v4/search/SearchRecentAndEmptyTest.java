package com.torvotro.bookshelf.v4.search;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: recent searches are kept, shown and searched again; the field's clear mark shows and clears it (phone and portrait tablet); an empty query starts no search. */
@RunWith(RobolectricTestRunner.class)
public class SearchRecentAndEmptyTest {

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void aSearchIsKeptAmongRecentSearchesAndRunsAgainFromThere() throws Exception {
        SearchScreen screen = SearchScreen.open();
        screen.view(R.id.searchMyLibrary).performClick();
        // Typed, and the search key pressed once the suggestions for it show, as a person does.
        // SearchService answers them 350 ms after the last keystroke and a search does not stop
        // that; answered after the results, they would take the recent searches' place below.
        screen.field().setText("garden");
        screen.waitFor("suggestions", () -> screen.view(R.id.suggestionLayout).isShown());
        screen.field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        screen.waitForResults();

        File saved = new File(BookshelfApp.getUserPath(), "recent_searches.txt");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("garden\n"));

        clearMarkShowsAndClears(screen.field(), screen.view(R.id.filterIconFrame));
        screen.idle(300);
        assertTrue(screen.view(R.id.recentSearchLayout).isShown());
        assertEquals("garden", screen.rows(R.id.recentSearchListView, R.id.recentSearchPhrasTextView).get(0));

        ListView recent = (ListView) screen.view(R.id.recentSearchListView);
        recent.getAdapter().getView(0, null, recent).findViewById(R.id.itemLayout).performClick();
        screen.waitForResults();
        assertEquals("garden", screen.field().getText().toString());
        assertEquals("The Quiet Garden", screen.rows(R.id.shortTitlesList, R.id.bookTitle).get(0));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-port")
    public void onAPortraitTabletTheClearMarkShowsAndClears() {
        SearchScreen screen = SearchScreen.open();
        screen.field().setText("garden");
        clearMarkShowsAndClears(screen.field(), screen.view(R.id.filterIconFrame));
    }

    /**
     * The field holding "garden" ends on screen before Filter, so its clear mark shows; a finger in the field short
     * of the mark, where typed text runs, keeps the text; on the mark it clears it.
     */
    private static void clearMarkShowsAndClears(EditText field, View filter) {
        int[] fieldAt = new int[2];
        int[] filterAt = new int[2];
        field.getLocationOnScreen(fieldAt);
        filter.getLocationOnScreen(filterAt);
        assertTrue("field ends at " + (fieldAt[0] + field.getWidth()) + ", Filter starts at " + filterAt[0],
                fieldAt[0] + field.getWidth() <= filterAt[0]);
        int markWidth = field.getCompoundDrawables()[2].getBounds().width();
        tapInField(field, field.getWidth() - field.getPaddingRight() - markWidth - 8);
        assertEquals("garden", field.getText().toString());
        tapInField(field, field.getWidth() - field.getPaddingRight() - markWidth / 2);
        assertEquals("", field.getText().toString());
    }

    /** A finger tap at x pixels from the field's left edge, halfway down, given to its window (which starts at the screen's left edge). */
    private static void tapInField(EditText field, float x) {
        int[] at = new int[2];
        field.getLocationInWindow(at);
        float y = at[1] + field.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        field.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, y, 0));
        field.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, y, 0));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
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

        // the top bar's Back closes the search
        Screen.tapWord(screen.activity.getWindow().getDecorView(), "Back");
        screen.waitFor("search closed", () -> !screen.field().isShown());
    }
}
