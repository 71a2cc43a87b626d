/*
 * Exercises the My Markups tab of the main activity for a signed-in reader account whose library
 * has been synced. Markups are written straight into the database, through the highlight helper or
 * the model classes, before the tab is opened. The tab's lists are then read through their
 * adapters. The tests act mostly by tapping visible words and by clicking rows built by the
 * adapters. Every wait goes through waitFor, which also runs any downloads the app queued, so a
 * download started by a tap can finish while the test polls.
 */
package com.torvotro.bookshelf.v4.studytools.myMarkups;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.StartedServices;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.testsupport.Wait;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBTag;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.NavigationBarFragment;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: My Markups lists the user's highlights, notes, tags and bookmarks across books, deletes one and opens one in its book. */
@RunWith(RobolectricTestRunner.class)
public class MyMarkupsTest {

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void highlightsAreListedByBookOpenedInTheirBookAndDeleted() throws Exception {
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        MainActivity4 activity = Robolectric.buildActivity(MainActivity4.class).setup().get();
        LibraryMediator.syncLibrary(null);
        // Both books must be in the local database, since markups are added to each of them by
        // book id below.
        waitFor("library synced", () -> DBBook.findBookByMediaID(1101) != null && DBBook.findBookByMediaID(1102) != null);
        // The Quiet Garden downloaded (a tap on the archived title in the library), Rivers of Stone left in the cloud
        DBBook garden = DBBook.findBookByMediaID(1101);
        // The QUEUED event starts the download as a library tap would; the wait then tracks the
        // same book by its book id, 3101.
        EventBus.getDefault().post(new EvtEBookDownload(garden, EvtEBookDownload.EBOOKDOWNLOADSTATE.QUEUED, 0.0));
        waitFor("book downloaded", () -> !Utils.isBookArchived(3101));
        // The first highlight is kept so that its deletion can be checked by id.
        DBAnnotation toDelete = highlight(3101, 0, "a garden that nobody had tended");
        highlight(3101, 1, "the hinges sang a rusty song");
        // A highlight in the second book, which stays in the cloud, makes the books list show two
        // headers.
        highlight(3102, 0, "a thought of rain");

        View markups = openMyMarkups(activity);
        View window = activity.getWindow().getDecorView();
        Screen.tapWord(window, "Highlights");
        // Gives the tab switch time to load the highlights list before the list is looked up.
        idle(1000);
        ListView books = (ListView) markups.findViewById(R.id.lvBooksWithHighlights);
        waitFor("books with highlights", () -> books.getAdapter() != null && books.getAdapter().getCount() == 2);
        List<String> titles = texts(books, R.id.tvBookHeader);
        // Sorted, because the test does not fix the order of the books.
        Collections.sort(titles);
        assertEquals(Arrays.asList("Rivers of Stone", "The Quiet Garden"), titles);

        // the book's highlights
        int garden_row = texts(books, R.id.tvBookHeader).indexOf("The Quiet Garden");
        // The row is built by the adapter's getView instead of being taken from the laid-out list,
        // and clicking its wrapper opens that book's highlights.
        books.getAdapter().getView(garden_row, null, books).findViewById(R.id.rlWrapper).performClick();
        ListView highlights = (ListView) markups.findViewById(R.id.lvHighlightsForBook);
        waitFor("highlights of the book", () -> highlights.isShown() && highlights.getAdapter() != null
                && highlights.getAdapter().getCount() == 2);

        // delete the first, by the Delete on its row
        assertEquals("a garden that nobody had tended", texts(highlights, R.id.tvHighlightTitle).get(0));
        Screen.tapWord(window, "Delete");
        idle(300);
        // The deletion must reach the database, and the list must reload without the deleted
        // highlight.
        assertNull(DBAnnotation.findAnnotationByID(toDelete.getId()));
        assertEquals(Collections.singletonList("the hinges sang a rusty song"), texts(highlights, R.id.tvHighlightTitle));

        // Back returns to the books; the book's highlights open again
        Screen.tapWord(window, "Back");
        waitFor("back at the books", () -> !highlights.isShown() && books.isShown());
        // The position is looked up again by title instead of reusing the earlier one.
        books.getAdapter().getView(texts(books, R.id.tvBookHeader).indexOf("The Quiet Garden"), null, books)
                .findViewById(R.id.rlWrapper).performClick();
        waitFor("highlights of the book again", () -> highlights.isShown() && highlights.getAdapter().getCount() == 1);

        // open the other in its book
        highlights.getAdapter().getView(0, null, highlights).findViewById(R.id.highlightMoveableRelativeLayout).performClick();
        // Opening a highlight must make a reader for book 3101 the current document.
        waitFor("book opened at the highlight", () -> DocumentRegistry.getInstance().getCurrentDocument() instanceof EBookFragment
                && ((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument()).mBook.getBookID() == 3101);
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void bookmarksNotesAndTagsAreListed() throws Exception {
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        MainActivity4 activity = Robolectric.buildActivity(MainActivity4.class).setup().get();
        LibraryMediator.syncLibrary(null);
        waitFor("library synced", () -> DBBook.findBookByMediaID(1102) != null);
        // A bookmark in chapter ch2 of the second book, saved with a random id and the name the
        // bookmark list must show.
        DBAnnotation bookmark = new DBAnnotation(true);
        bookmark.setBookID(3102);
        bookmark.setDocumentID("ch2");
        // Locations are written as bookId|file|HTML|BODY|element path.
        bookmark.setStartBLR("3102|ch2.xhtml|HTML|BODY|p[0]");
        bookmark.setBookmarkID(java.util.UUID.randomUUID().toString());
        bookmark.setBookmarkName("The canyon");
        bookmark.update();
        // The note is a highlight that is given a note id and text and then saved again with
        // update().
        DBAnnotation note = highlight(3102, 0, "a high and lonely mountain");
        note.setNoteID(java.util.UUID.randomUUID().toString());
        note.setNoteText("Walk here one day");
        note.update();
        DBTag tag = new DBTag();
        tag.setName("travel");
        tag.setColor(1);
        tag.update();
        // The tag is linked to the note's annotation, so the tag's markups list has exactly one
        // entry.
        tag.addTagToAnnotation(note.getId());

        View markups = openMyMarkups(activity);
        View window = activity.getWindow().getDecorView();

        Screen.tapWord(window, "Bookmarks");
        ListView bookmarkBooks = (ListView) markups.findViewById(R.id.bookmarkFragmentListView);
        // Only the second book has a bookmark, so there is one book row.
        waitFor("books with bookmarks", () -> bookmarkBooks.getAdapter() != null && bookmarkBooks.getAdapter().getCount() == 1);
        assertEquals(Collections.singletonList("Rivers of Stone"), texts(bookmarkBooks, R.id.bookmarkFragmentItemBookHeader));
        bookmarkBooks.getAdapter().getView(0, null, bookmarkBooks).findViewById(R.id.rlWrapper).performClick();
        ListView bookmarks = (ListView) markups.findViewById(R.id.bookmarkFragmentManageListView);
        waitFor("the book's bookmarks", () -> bookmarks.getAdapter() != null && bookmarks.getAdapter().getCount() == 1);
        assertEquals(Collections.singletonList("The canyon"), texts(bookmarks, R.id.bookmarkTitleTextView));
        Screen.tapWord(window, "Back");
        waitFor("back at the books", () -> !bookmarks.isShown() && bookmarkBooks.isShown());

        Screen.tapWord(window, "Notes");
        idle(800);
        ListView noteBooks = (ListView) markups.findViewById(R.id.lvBooksWithNotes);
        // The note's highlight is in the second book only.
        waitFor("books with notes", () -> noteBooks.getAdapter() != null && noteBooks.getAdapter().getCount() == 1);
        assertEquals(Collections.singletonList("Rivers of Stone"), texts(noteBooks, R.id.tvBookHeader));
        // the strip under the lists puts away the keyboard of the focused search field (Robolectric's
        // activity reports as focused the view it is told)
        View notesSearch = markups.findViewById(R.id.actv_notes_search);
        assertTrue(notesSearch.requestFocus());
        shadowOf(activity).setCurrentFocus(notesSearch);
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(notesSearch, 0);
        // The keyboard is asserted visible first, so the later check shows that the tap is what
        // hid it.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        Screen.tapWord(window, "Hide keyboard");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        Screen.tapWord(window, "Tags");
        idle(800);
        ListView tags = (ListView) markups.findViewById(R.id.lvTagsTypes);
        waitFor("tags", () -> tags.getAdapter() != null && tags.getAdapter().getCount() == 1);
        assertEquals(Collections.singletonList("travel"), texts(tags, R.id.tvTagName));

        // a finger on the tag opens its markups, and the tag stays
        Screen.tapWord(window, "travel");
        ListView tagged = (ListView) markups.findViewById(R.id.lvAnnotationsForTag);
        waitFor("the tag's markups", () -> tagged.isShown() && tagged.getAdapter() != null && tagged.getAdapter().getCount() == 1);
        assertEquals("travel", ((TextView) markups.findViewById(R.id.tvTagsForTypeHeader)).getText().toString());
        assertEquals("travel", DBTag.findTagByID(tag.getId()).getName());
        // Searched only inside the tag's markups panel, so the Back that matches is that panel's.
        Screen.tapWord(window, markups.findViewById(R.id.rlAnnotationsForTag), "Back");
        // The wait is on a laid-out row, because the swipe below needs a real child view.
        waitFor("back at the tags", () -> tags.isShown() && tags.getChildCount() == 1);

        // a swipe left on the row slides it off Edit and Delete; Delete deletes the tag
        View row = tags.getChildAt(0).findViewById(R.id.rlMoveable);
        Screen.swipeLeft(row);
        idle(500);
        // The row's right edge must reach the Edit button's left edge or go past it, which leaves
        // both buttons uncovered.
        assertTrue(row.getX() + row.getWidth() <= tags.getChildAt(0).findViewById(R.id.btnEdit).getLeft());
        Screen.tapWord(window, "Delete");
        // Checked at once, with no wait, so the deletion is expected to be done by the time the
        // tap returns.
        assertNull(DBTag.findTagByID(tag.getId()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w320dp-h640dp-port")
    public void aTagIsRenamedAndRecolouredFromTheTagList() throws Exception {
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        MainActivity4 activity = Robolectric.buildActivity(MainActivity4.class).setup().get();
        LibraryMediator.syncLibrary(null);
        waitFor("library synced", () -> DBBook.findBookByMediaID(1101) != null);
        DBTag tag = new DBTag();
        tag.setName("travel");
        tag.setColor(0x57a5f2);
        tag.update();
        DBAnnotation tagged = highlight(3101, 0, "a garden that nobody had tended");
        tag.addTagToAnnotation(tagged.getId());

        View markups = openMyMarkups(activity);
        View window = activity.getWindow().getDecorView();
        Screen.tapWord(window, "Tags");
        idle(800);
        ListView tags = (ListView) markups.findViewById(R.id.lvTagsTypes);
        // The swipe needs the row laid out as a child, so the wait is on the child count rather
        // than on the adapter.
        waitFor("tag row shown", () -> tags.getChildCount() == 1);
        Screen.swipeLeft(tags.getChildAt(0).findViewById(R.id.rlMoveable));
        idle(500);
        Screen.tapWord(window, "Edit");
        idle(300);
        // The popup that Edit opened, taken as the application's latest popup window.
        View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // the name field, its hint and Save read on what shows behind them: the popup drawn over the screen
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawn);
        window.draw(canvas);
        int[] at = new int[2];
        // The popup root is drawn over the window at its screen position, so the bitmap holds what
        // the user would see.
        popup.getRootView().getLocationOnScreen(at);
        canvas.translate(at[0], at[1]);
        popup.getRootView().draw(canvas);
        EditText field = popup.findViewById(R.id.etTagName);
        TextView save = Screen.findText(popup, "Save");
        // Each pair is a text colour and the id of the view it sits on: the typed text and the
        // hint on the name field, and Save's text on the save view.
        for (int[] textOnBox : new int[][] {{field.getCurrentTextColor(), R.id.etTagName}, {field.getCurrentHintTextColor(), R.id.etTagName},
                {save.getCurrentTextColor(), R.id.imvSaveChange}}) {
            View box = popup.findViewById(textOnBox[1]);
            box.getLocationOnScreen(at);
            // The colour behind each text is read from the drawn pixels inside that view's screen
            // bounds.
            int behind = Screen.colourBehind(drawn, at[0], at[1], at[0] + box.getWidth(), at[1] + box.getHeight());
            // Each text must contrast with its background by at least 4.5 to 1.
            assertTrue(Integer.toHexString(textOnBox[0]) + " on " + Integer.toHexString(behind),
                    ColorUtils.calculateContrast(textOnBox[0], behind) >= 4.5);
        }
        // a new name typed and the palette's first colour are saved, by the word Save
        field.setText("journeys");
        popup.findViewById(R.id.tagTeal).performClick();
        Screen.tapWord(popup.getRootView(), "Save");
        waitFor("renamed tag listed", () -> texts(tags, R.id.tvTagName).equals(Collections.singletonList("journeys")));
        // The stored colour must equal the value the test expects for the palette's first choice.
        assertEquals(16462645, DBTag.findTagByID(tag.getId()).getColor());
        // the tag's highlights take its new colour
        assertEquals(16462645, DBAnnotation.findAnnotationByID(tagged.getId()).getHighlightColor());
    }

    /** Taps the My Markups tab and gives its screen. */
    private static View openMyMarkups(MainActivity4 activity) {
        // Clicks the tab button, then idles so the fragment change can run before the lookup
        // below.
        activity.findViewById(R.id.btnMyMarkups).performClick();
        idle(500);
        // The markups screen is a child fragment of the navigation bar fragment, and each of the
        // two is found by its tag.
        return activity.getSupportFragmentManager().findFragmentByTag(NavigationBarFragment.TAG)
                .getChildFragmentManager().findFragmentByTag(MyMarkupsStudyToolsFragment.TAG).getView();
    }

    /** A highlight of text in the given paragraph (p[0] the first) of the book's first chapter. */
    private static DBAnnotation highlight(int bookId, int paragraph, String text) throws Exception {
        // The start and end locations name the same paragraph of ch1, the highlight colour is set
        // to 1, and update() saves the highlight before it is returned.
        DBAnnotation a = new DBAnnotation(true);
        a.setBookID(bookId);
        a.setDocumentID("ch1");
        a.setStartBLR(bookId + "|ch1.xhtml|HTML|BODY|p[" + paragraph + "]");
        a.setEndBLR(bookId + "|ch1.xhtml|HTML|BODY|p[" + paragraph + "]");
        a.setHighlightColor(1);
        a.setHighlightContent(text);
        a.update();
        return a;
    }

    private static List<String> texts(ListView list, int textId) {
        // Each row is built from the adapter with getView, so every item is read whether it is
        // laid out or not; a list with no adapter yields an empty list.
        List<String> out = new ArrayList<>();
        if (list.getAdapter() == null) {
            return out;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return out;
    }

    /** Runs the downloads the app started and the main looper for about ms milliseconds. */
    private static void idle(long ms) {
        // The wait is measured on the wall clock, and waitFor runs the started downloads on each
        // poll while it waits.
        long end = System.currentTimeMillis() + ms;
        waitFor(ms + " ms", () -> System.currentTimeMillis() >= end);
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        // Queued downloads are run before each check, so a condition that depends on a download
        // can come true while the test waits.
        Wait.waitUntil(what, () -> {
            StartedServices.runDownloads();
            return condition.getAsBoolean();
        });
    }
}
