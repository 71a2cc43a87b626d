/*
 * Drives two jobs on a user's own quote through the Quotes screen under Robolectric: editing its
 * text and topics from its document, and deleting it from a swiped row. Both tests start from
 * openQuotes in QuotesJobsTest, which signs in a new account, and then call addOwnQuote, which
 * saves a quote through the add/edit dialog and waits until the sync log is empty. The static
 * helpers open the first topic's list, find a row by its text, and reach the dialog by its
 * "QuoteDialog" tag even when a child fragment manager holds it. Each test ends by asking the
 * quotes host, posing as a second device, what it now holds for the quote id.
 */
package com.torvotro.bookshelf.v4.studytools.quotes;

import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.idle;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.texts;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.waitForText;
import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBLinkTopicToQuote;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteAuthor;
import com.torvotro.bookshelf.datamodel.DBQuoteSource;
import com.torvotro.bookshelf.datamodel.DBQuoteSyncLog;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.documents.quotes.AddEditQuoteDialogFragment;
import com.torvotro.bookshelf.server.HttpClient;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Editing and deleting a user's own quote in the Quotes tab, each synced with the quotes host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class QuoteEditJobsTest {

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void editingAQuoteInItsDocumentSavesAndSyncsTheNewText() throws Exception {
        MainActivity4 activity = QuotesJobsTest.openQuotes();
        // The new quote is filed under Nature, so openFromList can reach it through the first
        // topic.
        String quoteId = addOwnQuote(activity, "Roots go deep in quiet soil.");

        openFromList(activity, "Roots go deep in quiet soil.");
        Screen.tapWord(activity.getWindow().getDecorView(), "Edit");    // a user's own quote is edited, not swapped
        // The dialog is added asynchronously, so dialogView stays null until it is attached.
        waitUntil("edit dialog shown", () -> dialogView(activity) != null);
        // Taps search from the dialog's root view rather than the activity's decor view, because a
        // shown dialog has its own window.
        View dialog = dialogView(activity).getRootView();
        Screen.tapWord(dialog, "Topics");
        Screen.tapWord(dialog, "Remove");                                 // its topic Nature goes; two are picked, one typed
        Screen.tapWord(dialog, "Sea");
        Screen.tapWord(dialog, "Travel");
        ((EditText) dialog.findViewById(R.id.etNewInfoItem)).setText("Patience");
        Screen.tapWord(dialog, "Add new topic");
        ViewGroup chips = dialog.findViewById(R.id.llTagItems);
        float wordEnd = 0;
        for (int i = 0; i < 3; i++) {                                    // each topic reads apart from the one before
            TextView chip = chips.getChildAt(i).findViewById(R.id.tvQuoteInfoRounded);
            assertEquals(new String[]{"Sea", "Travel", "Patience"}[i], chip.getText().toString());
            int[] at = new int[2];
            chip.getLocationInWindow(at);
            // Left edge of the rendered word in window pixels: the chip's window x, plus its left
            // padding, plus where the first text line starts inside the layout.
            float wordStart = at[0] + chip.getTotalPaddingLeft() + chip.getLayout().getLineLeft(0);
            // The first chip has nothing before it. Each later chip must start at least 8dp after
            // the previous word ended; at density 2.0 that is 16px, so a gap from 120 to 140
            // passes and one from 120 to 130 fails.
            assertTrue(chip.getText() + " apart", chip.isShown() && (i == 0 || wordStart - wordEnd >= 8 * chip.getResources().getDisplayMetrics().density));
            // Carried to the next chip as the right edge of this word.
            wordEnd = wordStart + chip.getLayout().getLineWidth(0);
        }
        Screen.tapWord(dialog, "Back");
        // Back returns to the main dialog page, whose summary joins the topics in pick order with
        // ", ".
        assertEquals("Sea, Travel, Patience", ((TextView) dialog.findViewById(R.id.tvTopicsValues)).getText().toString());
        EditText text = dialogView(activity).findViewById(R.id.etQuoteText);
        // An edit opens with the stored text already in the field.
        assertEquals("Roots go deep in quiet soil.", text.getText().toString());
        text.setText("Roots go deep in patient soil.");
        dialogView(activity).findViewById(R.id.tvSave).performClick();

        waitUntil("dialog closed", () -> dialogView(activity) == null);
        waitUntil("document shows the new text", () -> {
            TextView shown = activity.findViewById(R.id.quote_text);
            return shown.getText().toString().contains("Roots go deep in patient soil.");
        });
        // The edited quote keeps the quote id that addOwnQuote returned, so the edit changed the
        // existing quote rather than adding a new one.
        assertEquals(quoteId, DBQuote.findQuoteByText("Roots go deep in patient soil.").get(0).getQuoteId());
        // findQuoteByText matches on part of the text, so nothing may still contain the old
        // phrase.
        assertTrue(DBQuote.findQuoteByText("quiet soil").isEmpty());
        List<String> topics = new ArrayList<>();
        // Topic links are keyed by the local row id (getId), not by the quote id string.
        for (DBQuoteTopic topic : DBLinkTopicToQuote.getQuoteTopicsByQuoteId(DBQuote.findQuoteByText("Roots go deep in patient soil.").get(0).getId())) {
            topics.add(topic.getName());
        }
        // Sorted because the order of the links is not part of what is checked.
        Collections.sort(topics);
        assertEquals(Arrays.asList("Patience", "Sea", "Travel"), topics);

        // An empty sync log means the edit has been sent to the host.
        waitUntil("edit synced with the quotes host", () -> DBQuoteSyncLog.syncItemsCount() == 0);
        JSONObject item = itemOnOtherDevice(quoteId);
        // The whole item is the failure message, so a mismatch shows everything the host returned.
        assertEquals(item.toString(), "Roots go deep in patient soil.", item.getJSONObject("quote").getString("text"));
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void swipingAQuoteAndTappingDeleteRemovesItAndSyncsTheDeletion() throws Exception {
        MainActivity4 activity = QuotesJobsTest.openQuotes();
        String quoteId = addOwnQuote(activity, "Weeds are flowers too.");

        // Opens the Nature list and waits until this quote's row is laid out.
        RecyclerView list = showTopicList(activity, "Weeds are flowers too.");
        View row = row(list, "Weeds are flowers too.");
        // Swiping the row's movable layer reveals its action buttons.
        Screen.swipeLeft(row.findViewById(R.id.rlMoveable));
        // The search is limited to this row, so a Delete button on another row cannot be hit.
        Screen.tapWord(activity.getWindow().getDecorView(), row, "Delete");
        idle(5);
        assertFalse(texts(activity).contains("Weeds are flowers too."));
        // Locally the quote is only flagged deleted; it stays in the database until the deletion
        // has been synced.
        assertTrue(DBQuote.findQuoteById(quoteId).isDeleted());

        // the next quote sync (sync timer, library refresh) sends the deletion and drops the quote; it clears the
        // sync log before it drops deleted quotes, so the wait is on both
        Server.getInstance().getQuotesRequest(false);
        waitUntil("deletion synced and the quote dropped", () -> DBQuoteSyncLog.syncItemsCount() == 0 && DBQuote.findQuoteById(quoteId) == null);
        // The host now reports this quote with sync code 2, the same code QuoteRulesTest posts for
        // a deletion.
        assertEquals(2, itemOnOtherDevice(quoteId).getInt("syncCode"));
    }

    /** Adds a quote of the user's own (author, topic and source picked) and waits until the quotes host has it. */
    static String addOwnQuote(MainActivity4 activity, String text) {
        // Nature, Mara Ellison and The Quiet Garden are preselected, so only the text has to be
        // typed; the helpers that open the first topic depend on the quote being under Nature.
        AddEditQuoteDialogFragment.newInstance(activity, null,
                Collections.singletonList(DBQuoteTopic.findTopicByName("Nature")),
                Collections.singletonList(DBQuoteAuthor.findAuthorByName("Mara", "Ellison")),
                DBQuoteSource.findSourceByName("The Quiet Garden")).show(activity.getSupportFragmentManager(), "QuoteDialog");
        waitUntil("add dialog shown", () -> dialogView(activity) != null);
        ((EditText) dialogView(activity).findViewById(R.id.etQuoteText)).setText(text);
        dialogView(activity).findViewById(R.id.tvSave).performClick();
        waitUntil("quote saved", () -> dialogView(activity) == null);
        // Waiting for an empty sync log means a caller's later sync wait starts from zero and
        // observes only its own changes.
        waitUntil("quote synced", () -> DBQuoteSyncLog.syncItemsCount() == 0);
        // Each test signs in a new account, so the text identifies a single quote and get(0) is
        // that quote.
        return DBQuote.findQuoteByText(text).get(0).getQuoteId();
    }

    /** The first topic (Nature) of the vault, listing its quotes down to the one with this text. */
    static RecyclerView showTopicList(MainActivity4 activity, String text) {
        RecyclerView types = activity.findViewById(R.id.quote_types_recycler_view);
        // Position 0 of the topic list is expected to be Nature.
        types.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitForText(activity, text);
        RecyclerView list = activity.findViewById(R.id.second_page_recycler_view);
        // The text can be on screen before the row's view holder is bound, so the wait repeats the
        // lookup that callers will use.
        waitUntil("row laid out", () -> row(list, text) != null);
        return list;
    }

    static void openFromList(MainActivity4 activity, String text) {
        RecyclerView list = showTopicList(activity, text);
        // A real down/up touch on the movable layer runs the row's own touch handling, which a
        // performClick would skip.
        QuotesJobsTest.tap(row(list, text).findViewById(R.id.rlMoveable));
        waitUntil("quote document open", () -> {
            TextView shown = activity.findViewById(R.id.quote_text);
            // The document counts as open only once the quote text view exists, is shown and holds
            // this quote's text.
            return shown != null && shown.isShown() && shown.getText().toString().contains(text);
        });
    }

    /**
     * Returns the first bound row whose content contains the text, or null.
     * findViewHolderForAdapterPosition gives null for rows that are not laid out, so rows scrolled
     * off screen never match.
     */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && ((TextView) holder.itemView.findViewById(R.id.tvQuoteContent)).getText().toString().contains(text)) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** The add/edit quote dialog's view, wherever the screen showing it put it; null when closed. */
    public static View dialogView(FragmentActivity activity) {
        Fragment dialog = find(activity.getSupportFragmentManager(), "QuoteDialog");
        // A fragment that can still be found by its tag but is no longer added counts as closed.
        return dialog == null || !dialog.isAdded() ? null : dialog.getView();
    }

    /**
     * Depth-first search: the manager's own tag lookup first, then each added fragment's child
     * manager, stopping at the first hit.
     */
    private static Fragment find(FragmentManager manager, String tag) {
        Fragment found = manager.findFragmentByTag(tag);
        for (int i = 0; found == null && i < manager.getFragments().size(); i++) {
            Fragment child = manager.getFragments().get(i);
            if (child.isAdded()) {
                found = find(child.getChildFragmentManager(), tag);
            }
        }
        return found;
    }

    /** What another device of the same user receives from the quotes host about this quote. */
    static JSONObject itemOnOtherDevice(String quoteId) throws Exception {
        // A different device id with lastSyncID 0 asks for every sync item the host keeps for this
        // user, as a second device would receive them.
        JSONObject reply = new JSONObject(HttpClient.SendHttpGET("https://quotes.bookshop.example/api/quotes/query?locale=en&userID="
                + AppSettings.getInstance().getUserId() + "&deviceID=other-device&lastSyncID=0", null));
        JSONArray items = reply.getJSONArray("syncItems");
        for (int i = 0; i < items.length(); i++) {
            if (quoteId.equals(items.getJSONObject(i).getString("quoteID"))) {
                return items.getJSONObject(i);
            }
        }
        // The full reply goes into the error so a missing quote can be diagnosed.
        throw new AssertionError("not on the quotes host: " + reply);
    }
}
