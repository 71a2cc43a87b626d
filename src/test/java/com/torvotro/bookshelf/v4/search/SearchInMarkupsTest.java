/*
 * Seeds a synced library with one highlight, two notes and a tag, then searches and reads the My
 * Markups lists. markup() writes annotations on book 3101 straight to the database. The first test
 * searches "garden" and expects only the note and the tag that contain the word. The second test
 * selects the offline all-words filter first and finds the highlight with a two-word query.
 */
package com.torvotro.bookshelf.v4.search;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.PopupWindow;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: a search also finds the user's own highlights, notes and tags (local search result lists). */
@RunWith(RobolectricTestRunner.class)
public class SearchInMarkupsTest {

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void searchFindsMatchingHighlightsNotesAndTags() throws Exception {
        SearchScreen screen = SearchScreen.open();
        // syncLibrary gets a null callback here, so the test detects that the sync finished by
        // polling for media 1101 in the database.
        LibraryMediator.syncLibrary(null);
        screen.waitFor("library synced", () -> DBBook.findBookByMediaID(1101) != null);
        markup(true, "a garden that nobody had tended");
        markup(false, "Plant roses by the garden gate");
        // This note lacks "garden", so it must not appear in the notes list checked below.
        markup(false, "Ask about the key");
        // The tag is saved straight to the database like the annotations; its name is the text the
        // tags list shows.
        DBTag tag = new DBTag();
        tag.setName("garden ideas");
        tag.setColor(1);
        tag.update();

        screen.search("garden");
        screen.waitForResults();
        // the My Markups type shows the markups alone
        Screen.tapWord(screen.activity.getWindow().getDecorView(), "My Markups");
        screen.idle(600);

        assertTrue(screen.view(R.id.searchMyMarkupsView).isShown());
        assertTrue(screen.view(R.id.searchTagsButton).isShown());
        assertTrue(screen.view(R.id.searchHighlightsButton).isShown());

        screen.view(R.id.searchNotesButton).performClick();
        screen.idle(600);
        assertTrue(screen.view(R.id.notesLayout).isShown());
        // Exactly one note matches: both notes share the highlight text "Behind the old stone
        // wall", so only the note text decides the match.
        assertEquals(Collections.singletonList("Plant roses by the garden gate"), screen.rows(R.id.notesList, R.id.noteText));

        // The notes list is closed first so that the tags button below is reached from the My
        // Markups view again.
        screen.tapBack(R.id.notesLayout);
        screen.waitFor("notes closed", () -> !screen.view(R.id.notesLayout).isShown());
        screen.view(R.id.searchTagsButton).performClick();
        screen.idle(600);
        assertEquals(Collections.singletonList("garden ideas"), screen.rows(R.id.tagsList, R.id.tagName));
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void anAllWordsSearchFindsAHighlightByItsText() throws Exception {
        SearchScreen screen = SearchScreen.open();
        LibraryMediator.syncLibrary(null);
        screen.waitFor("library synced", () -> DBBook.findBookByMediaID(1101) != null);
        markup(true, "a garden that nobody had tended");
        // offline, My Library's filter matches all the words
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.view(R.id.searchMyLibrary).performClick();
        Screen.tapWord(screen.activity.getWindow().getDecorView(), "Filter");
        screen.idle(100);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.rbAllWords).performClick();
        // The all-words choice is stored when the button is clicked, so the popup can be closed
        // before the search runs.
        popup.dismiss();

        // Both words occur in the highlight, but not next to each other, so the match does not
        // depend on the query appearing as one phrase.
        screen.search("garden tended");
        screen.waitForResults();
        Screen.tapWord(screen.activity.getWindow().getDecorView(), "My Markups");
        screen.idle(600);
        screen.view(R.id.searchHighlightsButton).performClick();
        screen.idle(600);
        assertEquals(Collections.singletonList("a garden that nobody had tended"), screen.rows(R.id.highlightsList, R.id.highlightText));
    }

    /** A highlight (or a note on it) in the first chapter of The Quiet Garden, as the reader stores it. */
    private static void markup(boolean highlight, String text) throws Exception {
        // Both kinds of annotation share book, chapter, start and end location and colour. A
        // highlight stores the given text as its highlight content. A note keeps a fixed highlight
        // text and puts the given text in a note.
        DBAnnotation a = new DBAnnotation(true);
        a.setBookID(3101);
        a.setDocumentID("ch1");
        a.setStartBLR("3101|ch1.xhtml|HTML|BODY|p[0]");
        a.setEndBLR("3101|ch1.xhtml|HTML|BODY|p[0]");
        a.setHighlightColor(1);
        if (highlight) {
            a.setHighlightContent(text);
        } else {
            a.setHighlightContent("Behind the old stone wall");
            // A new random note id on each call keeps the two notes apart.
            a.setNoteID(java.util.UUID.randomUUID().toString());
            a.setNoteText(text);
        }
        a.update();
    }
}
