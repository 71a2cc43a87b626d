/*
 * Opens The Quiet Garden in the reader under a newly signed-in account and works each annotation
 * job through the selection menu. Each job calls EBookActionModeCallback.onActionItemClicked
 * directly with a fake menu item, then checks what DBAnnotation, DBTag and DBLink hold. Selections
 * are set straight on the fragment's fields, as the page script would report them, and highlights
 * are made from them through the menu. The shadowed WebView answers textForBLR with the slice of
 * block p2 between the requested offsets. Dialogs are looked up by fragment tag in either fragment
 * manager, and every check of posted work waits through waitUntil.
 */
package com.torvotro.bookshelf.documents.ebooks;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBLink;
import com.torvotro.bookshelf.datamodel.DBTag;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.events.EvtEBookDocumentSelected;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.server.ServerResponse;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.EBookSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.greenrobot.event.EventBus;

/** The reader's annotation jobs (colour and style, notes, tags, links, bookmarks, copy) from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp-port", shadows = FramedWebViewShadow.class)
public class ReaderAnnotationJobsTest {
    @Rule
    public final TestRule eachTest = ReaderTestSupport.eachTest();

    /**
     * The book's number is the first field of every BLR built by blr() and the key for the
     * bookmark lookups.
     */
    private static final int BOOK = ReaderTestSupport.QUIET_GARDEN_BOOK;
    /**
     * Offsets in a BLR index into this string: p2.0 to p2.20 gives "Behind the old stone", the 20
     * characters from index 0.
     */
    private static final String BLOCK_P2 = "Behind the old stone wall there was a garden that nobody had tended for years.";

    @Before
    public void setUp() {
        // db.js: the text of block p2 of the first chapter (the paragraph after its heading) between the offsets
        FramedWebViewShadow.ANSWERS.put("textForBLR", args -> {
            // The greedy match takes the first offset from the first quoted BLR in the arguments
            // and the second from the last one. So '…|p2.0', '…|p2.20' yields substring(0, 20).
            // Arguments with no such pair give an empty string.
            Matcher range = Pattern.compile("p2\\.(\\d+)'.*p2\\.(\\d+)'").matcher(args);
            return range.find() ? BLOCK_P2.substring(Integer.parseInt(range.group(1)), Integer.parseInt(range.group(2))) : "";
        });
        // The link creator is reached through a static accessor on the app, so a "from" annotation
        // left by an earlier test is cleared here. Otherwise linkTwoHighlights could start from
        // it.
        BookshelfApp.getLinkCreator().reset();
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void changeAHighlightsColourAndStyle() {
        EBookFragment reader = openReader();
        DBAnnotation highlight = highlight(reader, blr(reader, "p2.0"), blr(reader, "p2.20"));
        // No real touch has reached the page, so a last touch point is set by hand before the
        // style item is chosen.
        reader.mLastPoint = new Point(100, 300);

        menu(reader, R.id.ebook_fragment_menu_style);
        ConfigureHighlightView picker = reader.mConfigureHighlightView;
        assertNotNull(picker);
        View screen = reader.getActivity().getWindow().getDecorView();
        // The picker's layout has to run before its views' window positions mean anything to
        // assertUnder.
        ReaderTestSupport.idle(300);
        // A new highlight starts in block style, so the selector bar sits under the block button.
        assertUnder(picker.getButtonSelector(), picker.getBlockButton());
        // each of the ten colour circles (colour only, no word), tapped where it shows, colours the highlight
        for (int i = 0; i < 10; i++) {
            tapCircle(screen, picker.getCircleButton(i));
            // The highlight is read back from the database each time, so the check is on the
            // stored colour, not the picker's state.
            assertEquals(picker.getCircleButton(i).getColor(), DBAnnotation.findAnnotationByID(highlight.getId()).getHighlightColor());
        }
        // a finger between the two rows of circles, over the page's strip that turns back, stays in the picker
        waitUntil("the page takes touches", () -> org.robolectric.Shadows.shadowOf(reader.mWebView).getOnTouchListener() instanceof WebViewTouchListener);
        int page = reader.getmCurrentPage();
        int[] red = new int[2], violet = new int[2];
        picker.getCircleButton(0).getLocationInWindow(red);
        picker.getCircleButton(5).getLocationInWindow(violet);
        // x is the middle of circle 0 in the first row, and y is halfway between circle 0's bottom
        // and circle 5's top in the second row. For instance, a top at 400 with height 40 and a
        // second row at 460 gives y = (400 + 40 + 460) / 2 = 450.
        tapAt(screen, red[0] + picker.getCircleButton(0).getWidth() / 2f, (red[1] + picker.getCircleButton(0).getHeight() + violet[1]) / 2f);
        assertTrue(picker.isShown() && picker == reader.mConfigureHighlightView);
        assertEquals(page, reader.getmCurrentPage());
        // Circle 9 was the last one tapped in the loop, so an unchanged colour shows the gap tap
        // reached no circle.
        assertEquals(picker.getCircleButton(9).getColor(), DBAnnotation.findAnnotationByID(highlight.getId()).getHighlightColor());
        // The colour of circle 3 is the one asserted below as stored and as the new default.
        tapCircle(screen, picker.getCircleButton(3));
        Screen.tapWord(screen, "Underline");
        ReaderTestSupport.idle(300);
        assertUnder(picker.getButtonSelector(), picker.getUnderlineButton());

        DBAnnotation stored = DBAnnotation.findAnnotationByBLR(blr(reader, "p2.0"), blr(reader, "p2.20"));
        // The same id under the same range shows restyling updates the highlight rather than
        // adding another.
        assertEquals(highlight.getId(), stored.getId());
        assertEquals(0x9ee271, stored.getHighlightColor());
        assertEquals(EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_UNDERLINE.intValue(), stored.getHighlightStyle());
        // the choice is the default for the next highlight
        assertEquals(0x9ee271, AppSettings.getInstance().getEBookSettings().getHighlightColor().intValue());
        Screen.tapWord(screen, "Highlight");
        // Tapping Highlight sets the stored style back to block.
        assertEquals(EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_BLOCK.intValue(), DBAnnotation.findAnnotationByID(highlight.getId()).getHighlightStyle());
    }

    @Test
    public void addANoteToAHighlight() {
        EBookFragment reader = openReader();
        DBAnnotation highlight = highlight(reader, blr(reader, "p2.0"), blr(reader, "p2.20"));

        menu(reader, R.id.ebook_fragment_menu_add_note);
        // dialogView waits until the NoteDialog fragment exists and has its view.
        View note = dialogView(reader, "NoteDialog");
        ((EditText) note.findViewById(R.id.note)).setText("Plant roses here");
        note.findViewById(R.id.saveButton).performClick();
        ReaderTestSupport.idle(300);

        DBAnnotation stored = DBAnnotation.findAnnotationByBLR(blr(reader, "p2.0"), blr(reader, "p2.20"));
        assertEquals(highlight.getId(), stored.getId());
        assertEquals("Plant roses here", stored.getNoteText());
        // The note takes the book's title as its title.
        assertEquals("The Quiet Garden", stored.getNoteTitle());
        // The search matches on part of the note's text, so "roses" finds "Plant roses here".
        assertEquals(1, DBAnnotation.findNotesByBookIDAndText(BOOK, "roses").size());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void tagAHighlight() {
        EBookFragment reader = openReader();
        DBAnnotation highlight = highlight(reader, blr(reader, "p2.0"), blr(reader, "p2.20"));

        menu(reader, R.id.ebook_fragment_menu_tags);
        View tags = dialogView(reader, "TagDialog");
        TagDialogFragment dialog = (TagDialogFragment) reader.getFragmentManager().findFragmentByTag("TagDialog");
        // The tag list loads after the dialog shows; the new-tag field is used only once its
        // adapter exists.
        waitUntil("tags loaded", () -> dialog.adapter != null);
        EditText newTag = tags.findViewById(R.id.etNewTag);
        newTag.setText("roses");
        // The Done action on the field adds the typed tag as a chip.
        newTag.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // the new tag's chip, its name on one line, tapped, takes a colour from the palette
        ViewGroup chips = tags.findViewById(R.id.llTagItems);
        // After one tag is added the chip row holds two children, one of them the new chip.
        assertEquals(2, chips.getChildCount());
        TextView chip = Screen.findText(chips, "roses");
        // Line counts are only known once the chip has a text layout.
        waitUntil("chip laid out", () -> chip.getLayout() != null);
        assertEquals(1, chip.getLineCount());
        chip.performClick();
        tags.findViewById(R.id.blue).performClick();
        Screen.findText(tags, "Save").performClick();
        waitUntil("tag saved", () -> DBTag.tagsForAnnotation(highlight.getId()).size() == 1);

        DBTag tag = DBTag.tagsForAnnotation(highlight.getId()).get(0);
        assertEquals("roses", tag.getName());
        // 0xFB3335 is the colour the test expects from the palette entry with id blue.
        assertEquals(0xFB3335, tag.getColor());
        // the highlight takes the colour of its (first) tag
        assertEquals(0xFB3335, DBAnnotation.findAnnotationByBLR(blr(reader, "p2.0"), blr(reader, "p2.20")).getHighlightColor());

        // opened again: Remove tag picks the tag's chip, then removes it; saved, the highlight has no tag
        ReaderTestSupport.idle(300);
        menu(reader, R.id.ebook_fragment_menu_tags);
        // The wait is for a new TagDialog instance, not the one from the first opening, with its
        // tags loaded.
        waitUntil("tag dialog again", () -> find(reader, "TagDialog") != dialog && find(reader, "TagDialog") != null
                && ((TagDialogFragment) find(reader, "TagDialog")).adapter != null);
        View again = find(reader, "TagDialog").getView();
        Screen.tapWord(again.getRootView(), "Remove tag");
        Screen.tapWord(again.getRootView(), "Remove tag");
        Screen.findText(again, "Save").performClick();
        waitUntil("tag removed", () -> DBTag.tagsForAnnotation(highlight.getId()).isEmpty());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void removingASyncedTagKeepsTheHighlightOnTheServer() throws Exception {
        EBookFragment reader = openReader();
        DBAnnotation highlight = highlight(reader, blr(reader, "p2.0"), blr(reader, "p2.20"));
        // The tag is tied to the highlight in the database, not through the dialog.
        newTag("roses", 0x57a5f2).addTagToAnnotation(highlight.getId());
        // The first sync sends the highlight and its tag to the server before the tag is removed.
        sync();

        // the tag dialog's Remove tag takes the tag off; saved, the change is synced
        menu(reader, R.id.ebook_fragment_menu_tags);
        View tags = dialogView(reader, "TagDialog");
        waitUntil("tags loaded", () -> ((TagDialogFragment) find(reader, "TagDialog")).adapter != null);
        Screen.tapWord(tags.getRootView(), "Remove tag");
        Screen.tapWord(tags.getRootView(), "Remove tag");
        Screen.findText(tags, "Save").performClick();
        waitUntil("tag removed", () -> DBTag.tagsForAnnotation(highlight.getId()).isEmpty());
        sync();
        // Syncing the removal must not delete the highlight locally.
        assertNotNull(DBAnnotation.findAnnotationByID(highlight.getId()));

        // another device of the account takes the highlight from the server
        AppSettings.getInstance().setDeviceID("another device");
        // With another device id and the last sync id at 0, the next sync takes the account's
        // annotations from the start, as a new device would.
        AppSettings.getInstance().getEBookSettings().setLastSyncID(0);
        sync();
        assertNotNull("highlight kept on the server", DBAnnotation.findAnnotationByID(highlight.getId()));
    }

    @Test
    public void linkTwoHighlights() {
        EBookFragment reader = openReader();
        DBAnnotation from = highlight(reader, blr(reader, "p2.0"), blr(reader, "p2.20"));
        menu(reader, R.id.ebook_fragment_menu_link);
        ReaderTestSupport.idle(500);
        // The link item on a highlight with no link under way records it as the link's start.
        assertEquals(from.getId(), BookshelfApp.getLinkCreator().getFromAnnotation().getId());

        // the second selection is highlighted and becomes the link's end
        select(reader, blr(reader, "p2.30"), blr(reader, "p2.60"));
        menu(reader, R.id.ebook_fragment_menu_link);
        waitUntil("link saved", () -> !DBLink.findLinksForAnnotation(from.getId()).isEmpty());
        DBAnnotation to = DBAnnotation.findAnnotationByBLR(blr(reader, "p2.30"), blr(reader, "p2.60"));
        assertNotNull(to);
        assertTrue(!DBLink.findLinksForAnnotation(to.getId()).isEmpty());
        // After the link is saved, the link creator drops its start, so a later link item begins a
        // new link.
        waitUntil("link creator reset", () -> BookshelfApp.getLinkCreator().getFromAnnotation() == null);
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void bookmarkASelectionThenListOpenAndDeleteIt() {
        EBookFragment reader = openReader();
        // A bookmark keeps only the start of the selection, checked against this BLR below.
        String at = blr(reader, "p2.40");
        select(reader, at, blr(reader, "p2.50"));
        menu(reader, R.id.ebook_fragment_menu_bookmark);
        waitUntil("bookmark saved", () -> DBAnnotation.findBookmarksByBookID(BOOK).size() == 1);
        assertEquals(at, DBAnnotation.findBookmarksByBookID(BOOK).get(0).getStartBLR());
        ReaderTestSupport.idle(2500); // the table of contents shown at a first opening is gone

        // read on in chapter 2, then open the bookmark from the reader's bookmarks list
        EventBus.getDefault().post(new EvtEBookDocumentSelected(DBDocument.findDocumentByBookOffset(BOOK, 1), "Seeds"));
        ReaderTestSupport.waitForText(reader, "jars of seeds");
        ListView shown = bookmarksList(reader);
        waitUntil("bookmark row shown", () -> shown.getChildCount() == 1 && Screen.findText(shown, "The Gate") != null);
        Screen.tap(shown.getChildAt(0));
        // Opening a bookmark replaces the reader in the tab, so the wait is for a different
        // EBookFragment that has its WebView.
        waitUntil("bookmark opened", () -> current() != reader && current().mWebView != null);
        EBookFragment opened = current(); // the document is opened again in the tab
        ReaderTestSupport.waitForText(opened, "Behind the old stone wall");
        // Opening the bookmark makes its BLR the book's last read place.
        assertEquals(at, DBBook.findBookByBookID(BOOK).getLastReadBLR());

        // Edit shows the remove buttons; removing the only bookmark empties the list
        ReaderTestSupport.idle(500);
        ListView list = bookmarksList(opened);
        find(opened, EBookFragment.BOOKMARKS_DIALOG_TAG).getView().findViewById(R.id.editButton).performClick();
        // After Edit, a fresh row view built by the adapter carries the remove button; clicking it
        // deletes the bookmark.
        list.getAdapter().getView(0, null, list).findViewById(R.id.removeBookmark).performClick();
        assertEquals(0, DBAnnotation.findBookmarksByBookID(BOOK).size());
        // The list's adapter drops the row as well as the database.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void copyASelection() {
        EBookFragment reader = openReader();
        select(reader, blr(reader, "p2.0"), blr(reader, "p2.20"));
        menu(reader, R.id.ebook_fragment_menu_copy);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy reaches the clipboard after posted work, so the test waits for a primary clip.
        waitUntil("copied", clipboard::hasPrimaryClip);
        String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text is the selected slice in curly double quotes, followed at some point by
        // the book's title.
        assertTrue(text, text.startsWith("\u201cBehind the old stone\u201d") && text.contains("The Quiet Garden"));
    }

    // --- rules the jobs rest on ------------------------------------------------------------

    @Test
    public void deletingATaggedHighlightAsksFirstThenDropsItsTags() throws Exception {
        // The highlight and its tag are made first so that deleting it has tags to drop.
        EBookFragment reader = openReader();
        DBAnnotation highlight = highlight(reader, blr(reader, "p2.0"), blr(reader, "p2.20"));
        DBTag tag = newTag("gate", 0x57a5f2);
        tag.addTagToAnnotation(highlight.getId());

        menu(reader, R.id.ebook_fragment_menu_trash);
        // Right after the trash item the highlight is still stored, since a confirmation dialog is
        // shown first.
        assertNotNull(DBAnnotation.findAnnotationByID(highlight.getId()));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming deletes the highlight; the idle lets the deletion run.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ReaderTestSupport.idle(200);
        assertEquals(null, DBAnnotation.findAnnotationByID(highlight.getId()));
        // The tag links for the deleted id are gone too.
        assertEquals(0, DBTag.tagsForAnnotation(highlight.getId()).size());
    }

    @Test
    public void aTagEditedInTheTagListKeepsItsNewNameAndColour() throws Exception {
        EBookFragment reader = openReader();
        highlight(reader, blr(reader, "p2.0"), blr(reader, "p2.20"));
        DBTag tag = newTag("gate", 0x57a5f2);

        menu(reader, R.id.ebook_fragment_menu_tags);
        dialogView(reader, "TagDialog");
        TagDialogFragment dialog = (TagDialogFragment) reader.getFragmentManager().findFragmentByTag("TagDialog");
        // The tag made by newTag is the only one, so the list holds one row once loaded.
        waitUntil("tags loaded", () -> dialog.adapter != null && dialog.adapter.getCount() == 1);
        // The row is built straight from the adapter, and its edit, colour and save buttons are
        // clicked on that view.
        View row = dialog.adapter.getView(0, null, dialog.lvTags);
        row.findViewById(R.id.btnEdit).performClick();
        row.findViewById(R.id.blue2).performClick();
        ((EditText) row.findViewById(R.id.etTagName)).setText("old gate");
        row.findViewById(R.id.imvSaveChange).performClick();

        assertEquals("old gate", DBTag.findTagByID(tag.getId()).getName());
        // 0xFFA64D is the colour the test expects from the palette entry with id blue2.
        assertEquals(0xFFA64D, DBTag.findTagByID(tag.getId()).getColor());
    }

    @Test
    public void deletingALinkedHighlightRemovesTheLink() {
        EBookFragment reader = openReader();
        DBAnnotation from = highlight(reader, blr(reader, "p2.0"), blr(reader, "p2.20"));
        DBAnnotation to = highlight(reader, blr(reader, "p2.30"), blr(reader, "p2.60"));
        // The link is made straight through the link creator rather than the menu, then the
        // creator is reset.
        BookshelfApp.getLinkCreator().setFromAnnotation(from);
        BookshelfApp.getLinkCreator().setToAnnotation(to);
        BookshelfApp.getLinkCreator().createLink().saveLink();
        BookshelfApp.getLinkCreator().reset();
        assertEquals(false, DBLink.findLinksForAnnotation(to.getId()).isEmpty());

        // The trash item acts on the reader's selected annotation, here the link's end.
        reader.mSelectionAnnotation = to;
        menu(reader, R.id.ebook_fragment_menu_trash);
        // Deleting one end must clear the link from both ends' lookups.
        waitUntil("link removed", () -> DBLink.findLinksForAnnotation(from.getId()).isEmpty()
                && DBLink.findLinksForAnnotation(to.getId()).isEmpty());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void theBookmarksListsNewBookmarkMarksTheTopOfThePage() {
        // The new-bookmark button asks the page for the BLR at a point, and this answer makes it
        // p2.5 in the current document.
        FramedWebViewShadow.ANSWERS.put("BLRAtPoint", args -> "p2.5");
        EBookFragment reader = openReader();
        ReaderTestSupport.idle(2500); // the table of contents shown at a first opening is gone
        ListView list = bookmarksList(reader);
        // A new account has no bookmarks, so the list starts empty.
        assertEquals(0, list.getAdapter().getCount());

        find(reader, EBookFragment.BOOKMARKS_DIALOG_TAG).getView().findViewById(R.id.new_bookmark_button).performClick();
        waitUntil("bookmark saved", () -> DBAnnotation.findBookmarksByBookID(BOOK).size() == 1);
        DBAnnotation bookmark = DBAnnotation.findBookmarksByBookID(BOOK).get(0);
        assertEquals(blr(reader, "p2.5"), bookmark.getStartBLR());
        // The bookmark is named "The Gate" in the list.
        assertEquals("The Gate", bookmark.getBookmarkName());
    }

    @Test
    public void emptyingTheNoteOfAHighlightKeepsTheHighlight() throws Exception {
        EBookFragment reader = openReader();
        DBAnnotation highlight = highlight(reader, blr(reader, "p2.0"), blr(reader, "p2.20"));
        // The note is given in the database, so the dialog opens with its text.
        highlight.setNoteID("n-1");
        highlight.setNoteText("Plant roses here");
        highlight.update();

        menu(reader, R.id.ebook_fragment_menu_add_note);
        View note = dialogView(reader, "NoteDialog");
        assertEquals("Plant roses here", ((EditText) note.findViewById(R.id.note)).getText().toString());
        ((EditText) note.findViewById(R.id.note)).setText("");
        note.findViewById(R.id.saveButton).performClick();
        ReaderTestSupport.idle(300);

        DBAnnotation stored = DBAnnotation.findAnnotationByID(highlight.getId());
        assertEquals(highlight.getHighlightColor(), stored.getHighlightColor());
        assertEquals(0, DBAnnotation.findNotesByBookIDAndText(BOOK, "roses").size());
    }

    // --- helpers -------------------------------------------------------------------------

    /** A new account each time, so that no annotation synced by another test comes in. */
    private static EBookFragment openReader() {
        // Each call signs in a new account and starts the main activity before the book is opened.
        // It then waits for the first paragraph's text to show.
        TestAccounts.signInNewAccount();
        ReaderTestSupport.startMain();
        EBookFragment reader = ReaderTestSupport.openBook(ReaderTestSupport.QUIET_GARDEN_MEDIA);
        ReaderTestSupport.waitForText(reader, "Behind the old stone wall");
        return reader;
    }

    /** The page script reports a selection with its handles shown. */
    private static void select(EBookFragment reader, String start, String end) {
        // A null selected annotation makes this a fresh selection, not one on an existing
        // highlight. mInSelection and the handles make the selection menu's items act on it.
        reader.mSelectionStartBLR = start;
        reader.mSelectionEndBLR = end;
        reader.mSelectionAnnotation = null;
        reader.mInSelection = true;
        reader.mSelectionView.createSelectHandles(new android.graphics.Rect(10, 100, 200, 130));
        // The handles' views are laid out before a menu item is chosen.
        ReaderTestSupport.idle(100);
    }

    /**
     * Highlights the range through the menu and waits until an annotation with that range is
     * stored.
     */
    private static DBAnnotation highlight(EBookFragment reader, String start, String end) {
        select(reader, start, end);
        menu(reader, R.id.ebook_fragment_menu_highlight);
        waitUntil("highlight saved", () -> DBAnnotation.findAnnotationByBLR(start, end) != null);
        ReaderTestSupport.idle(200);
        // The selection is set again to the saved highlight, so the next menu item acts on that
        // highlight.
        reader.mSelectionStartBLR = start;
        reader.mSelectionEndBLR = end;
        reader.mSelectionAnnotation = DBAnnotation.findAnnotationByBLR(start, end);
        return reader.mSelectionAnnotation;
    }

    /** A finger at the middle of a colour circle, which lies whole inside the window. */
    private static void tapCircle(View screen, View circle) {
        // The circle's whole box must lie in the window, left and top at 0 or more and right and
        // bottom within the screen's size, or the tap would not land on it.
        int[] at = new int[2];
        circle.getLocationInWindow(at);
        assertTrue("circle inside the window", circle.isShown() && circle.getWidth() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + circle.getWidth() <= screen.getWidth() && at[1] + circle.getHeight() <= screen.getHeight());
        Screen.tap(circle);
    }

    /** A finger down and up at this point of the window. */
    private static void tapAt(View screen, float x, float y) {
        // The down and the up share a start time and point, the up 50 ms later. The idle lets the
        // resulting work run.
        long now = android.os.SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ReaderTestSupport.idle(200);
    }

    /** The picker's selector shows as a bar just below the style button, within its width. */
    private static void assertUnder(View selector, View button) {
        // The bar's top must be at or below the button's bottom, and its left and right edges
        // within the button's.
        int[] bar = new int[2], at = new int[2];
        selector.getLocationInWindow(bar);
        button.getLocationInWindow(at);
        assertTrue("selector under the chosen style", selector.isShown() && selector.getBackground() != null && selector.getHeight() > 0
                && bar[1] >= at[1] + button.getHeight() && bar[0] >= at[0] && bar[0] + selector.getWidth() <= at[0] + button.getWidth());
    }

    /** A BLR as the page script reports it: book, document, place. */
    private static String blr(EBookFragment reader, String place) {
        // For example, place "p2.20" gives the book number, the document's identifier and "p2.20"
        // joined by "|".
        return BOOK + "|" + reader.mDocument.getIdentifier() + "|" + place;
    }

    private static DBTag newTag(String name, int color) throws Exception {
        // addNew comes before the name and colour are set, and update stores them.
        DBTag tag = new DBTag();
        tag.addNew();
        tag.setName(name);
        tag.setColor(color);
        tag.update();
        return tag;
    }

    /** An annotation sync with the server, once any sync already running has ended. */
    private static void sync() {
        // The sync starts only once no annotation sync is running. onFailed leaves the latch at 1,
        // so a failed sync leaves the "synced" wait unmet.
        waitUntil("no sync running", () -> !Server.getInstance().ismInAnnotationSync());
        CountDownLatch synced = new CountDownLatch(1);
        Server.getInstance().syncAnnotations(new ServerResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                synced.countDown();
            }

            @Override
            public void onFailed(Exception exception) {
            }
        });
        waitUntil("synced", () -> synced.getCount() == 0);
    }

    private static ListView bookmarksList(EBookFragment reader) {
        // The showing-popup setting is cleared before the word Bookmarks is tapped on the screen.
        // The list is returned once its adapter is set.
        AppSettings.getInstance().setShowingPopup(false);
        Screen.tapWord(ReaderTestSupport.activity.getWindow().getDecorView(), "Bookmarks");
        ListView list = dialogView(reader, EBookFragment.BOOKMARKS_DIALOG_TAG).findViewById(R.id.bookmarkFragmentListView);
        waitUntil("bookmarks listed", () -> list.getAdapter() != null);
        return list;
    }

    private static EBookFragment current() {
        // Null when the registry's current document is not an EBookFragment.
        Object document = DocumentRegistry.getInstance().getCurrentDocument();
        return document instanceof EBookFragment ? (EBookFragment) document : null;
    }

    private static void menu(EBookFragment reader, int item) {
        new EBookActionModeCallback(reader).onActionItemClicked(ReaderTestSupport.actionMode(), new RoboMenuItem(item));
    }

    /**
     * Waits until the tagged dialog fragment exists and has built its view, then returns that
     * view.
     */
    private static View dialogView(EBookFragment reader, String tag) {
        waitUntil(tag + " shown", () -> {
            DialogFragment f = find(reader, tag);
            return f != null && f.getView() != null;
        });
        return find(reader, tag).getView();
    }

    private static DialogFragment find(EBookFragment reader, String tag) {
        // The reader's fragment manager is tried first, then the activity's support manager; null
        // when neither holds the tag.
        Object f = reader.getFragmentManager().findFragmentByTag(tag);
        if (f == null) {
            f = reader.getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        }
        return (DialogFragment) f;
    }
}
