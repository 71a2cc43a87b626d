/*
 * Takes a text selection in the reader to a saved quote. The shadowed WebView answers the page's
 * textForBLR call with a fixed sentence, and the first quotes sync stores the topic "Nature". The
 * selection menu's create-quote item then opens the quote dialog, filled from the selection and
 * the book. A topic is picked and the quote saved, and the stored quote's text, source, author and
 * topic are checked.
 */
package com.torvotro.bookshelf.documents.ebooks;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static com.torvotro.bookshelf.v4.studytools.quotes.QuoteEditJobsTest.dialogView;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBLinkAuthorToQuote;
import com.torvotro.bookshelf.datamodel.DBLinkTopicToQuote;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteSource;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.server.Server;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/** A quote made from a text selection in the reader (the selection menu's "create quote"). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp-port", shadows = FramedWebViewShadow.class)
public class QuoteFromSelectionJobsTest {
    @Rule
    public final TestRule eachTest = ReaderTestSupport.eachTest();

    private static final String SELECTED = "there was a garden that nobody had";

    private MainActivity4 activity;

    @Test
    public void aSelectionBecomesAQuoteOfTheBookOnceATopicIsPicked() throws Exception {
        // The answer ignores its arguments, so whatever range the reader asks for, the quote text
        // becomes SELECTED.
        FramedWebViewShadow.ANSWERS.put("textForBLR", args -> SELECTED); // the page script returns the selected text
        TestAccounts.signInNewAccount();
        activity = ReaderTestSupport.startMain();
        EBookFragment reader = ReaderTestSupport.openBook(ReaderTestSupport.QUIET_GARDEN_MEDIA);
        ReaderTestSupport.waitForText(reader, "Behind the old stone wall");
        // Without this sync no topic is stored, and row() below would never find "Nature" in the
        // topics list.
        Server.getInstance().getQuotesRequest(false);           // the quotes (and topics) the first sync brings
        waitUntil("quotes stored", () -> DBQuoteTopic.findTopicByName("Nature") != null);

        // In block p2's text, offsets 26 to 60 span exactly SELECTED (34 characters from 26). The
        // answer above returns it whatever the offsets are, so they only set the reader's
        // selection.
        reader.mSelectionStartBLR = "p2.26";
        reader.mSelectionEndBLR = "p2.60";
        // The action mode callback is called directly with a fake menu item, in place of a tap on
        // the selection menu.
        new EBookActionModeCallback(reader).onActionItemClicked(ReaderTestSupport.actionMode(),
                new RoboMenuItem(R.id.ebook_fragment_menu_create_quote_from_selection));

        // The shadow posts the script's answer to the main looper, so the dialog's text is only
        // filled after a later loop turn.
        waitUntil("quote dialog filled from the selection", () -> dialogView(activity) != null
                && SELECTED.equals(((EditText) dialogView(activity).findViewById(R.id.etQuoteText)).getText().toString()));
        View dialog = dialogView(activity);
        assertEquals("The Quiet Garden", ((TextView) dialog.findViewById(R.id.tvSourceValues)).getText().toString());
        // The dialog shows the author as last name first; the stored author's full name below
        // reads first name first.
        assertEquals("Ellison, Mara", ((TextView) dialog.findViewById(R.id.tvAuthorsValues)).getText().toString());

        // a quote needs a topic: pick one from the topics list, then save
        dialog.findViewById(R.id.rlTopics).performClick();
        ListView topics = dialog.findViewById(R.id.lvAddQuoteInfo);
        waitUntil("topics listed", () -> row(topics, "Nature") != null);
        row(topics, "Nature").performClick();
        // Back leaves the topics list for the dialog's form, where the picked topic now shows.
        dialog.findViewById(R.id.tvBack).performClick();
        assertEquals("Nature", ((TextView) dialog.findViewById(R.id.tvTopicsValues)).getText().toString());
        dialog.findViewById(R.id.tvSave).performClick();
        // The dialog's closing is what signals that the save has run.
        waitUntil("quote saved", () -> dialogView(activity) == null);

        List<DBQuote> saved = DBQuote.findQuoteByText(SELECTED);
        assertEquals(1, saved.size());
        DBQuote quote = saved.get(0);
        assertEquals(true, quote.isUserAdded());
        assertEquals("The Quiet Garden", DBQuoteSource.findSourceByPrimaryId(quote.getSourceId()).getName());
        assertEquals("Mara Ellison", DBLinkAuthorToQuote.getQuoteAuthorByQuoteId(quote.getId()).get(0).getFullName());
        assertEquals("Nature", DBLinkTopicToQuote.getQuoteTopicsByQuoteId(quote.getId()).get(0).getName());
    }

    /**
     * Only the list's child views are scanned, so only rows that are laid out can match. The row's
     * TextView is returned, not the row, and null when no row matches.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = list.getChildAt(i).findViewById(R.id.tvQuoteInfo);
            if (item != null && text.equals(item.getText().toString())) {
                return item;
            }
        }
        return null;
    }
}
