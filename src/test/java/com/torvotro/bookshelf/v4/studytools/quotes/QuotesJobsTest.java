/*
 * Drives the Quotes tab end to end under Robolectric: browsing topics and a quote's document,
 * favouriting from a swiped row, filtering by publish date on a Thai-calendar device, adding a
 * quote, today's quote, the daily notification, the quote settings and sharing as text. Most tests
 * start in openQuotes, which signs in a new account, presses the Quotes button and waits for the
 * Nature topic; QuoteEditJobsTest reuses openQuotes and tap. Checks read the visible texts, the
 * local database through DBQuote and DBQuoteSyncLog, and, for syncing, what the quotes host
 * returns when asked as another device.
 */
package com.torvotro.bookshelf.v4.studytools.quotes;

import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.idle;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.start;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.texts;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.waitForText;
import static com.torvotro.bookshelf.v4.studytools.quotes.QuoteEditJobsTest.row;
import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.alarms.QuoteAlarmManager;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteAuthor;
import com.torvotro.bookshelf.datamodel.DBQuoteSource;
import com.torvotro.bookshelf.datamodel.DBQuoteSyncLog;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.documents.quotes.AddEditQuoteDialogFragment;
import com.torvotro.bookshelf.share.ShareController;
import com.torvotro.bookshelf.share.ShareItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

/** The Quotes tab's jobs, from the app's start (MainActivity4, signed in) against the stub server's quotes host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class QuotesJobsTest {

    /**
     * The quote expected under Nature. Tests find it by this text, and the notification test
     * relies on it being today's quote.
     */
    static final String GARDEN = "She planted the moon seeds last, in the corner where the light stayed longest.";

    static MainActivity4 openQuotes() {
        // a new account: quote sync items are kept per user on the quotes host
        String[] account = com.belvinix.bookshelf.testsupport.TestAccounts.newAccount();
        MainActivity4 activity = start(account[0], account[1]);
        activity.findViewById(R.id.btnQuotes).performClick();
        // Nature appears only after the quote topics have loaded, so the tab is ready for use.
        waitForText(activity, "Nature");
        return activity;
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void vaultListsTopicsAndOpensAQuote() {
        MainActivity4 activity = openQuotes();
        // The topic list shows Sea, plus a count label reading "1 quote" somewhere on screen; on
        // failure the message lists every visible text.
        assertTrue(texts(activity).toString(), texts(activity).contains("Sea") && texts(activity).contains("1 quote"));
        View screen = activity.getWindow().getDecorView();
        Screen.tapWord(screen, "Nature");
        waitForText(activity, GARDEN);
        Screen.tapWord(screen, "Back");                 // the vault goes back to its topics
        waitForText(activity, "Sea");
        Screen.tapWord(screen, "Nature");
        waitForText(activity, GARDEN);

        RecyclerView quotes = activity.findViewById(R.id.second_page_recycler_view);
        View first = quotes.findViewHolderForAdapterPosition(0).itemView;
        // Opened with a real touch on the row's movable layer, as a user would.
        tap(first.findViewById(R.id.rlMoveable));
        waitUntil("quote document open", () -> {
            TextView text = activity.findViewById(R.id.quote_text);
            return text != null && text.isShown() && text.getText().length() > 0;
        });
        TextView count = activity.findViewById(R.id.quote_count);
        // The counter reads "1 of N" for any total N, so the test does not depend on how many
        // quotes the topic holds.
        assertTrue(count.getText().toString(), count.getText().toString().matches("1 of \\d+"));
        Screen.tapWord(screen, "Next");
        assertTrue(count.getText().toString(), count.getText().toString().matches("2 of \\d+"));
        Screen.tapWord(screen, "Previous");
        assertTrue(count.getText().toString(), count.getText().toString().matches("1 of \\d+"));
        // Favouriting from the document writes to the database at once, and the button label
        // switches to Unfavorite.
        Screen.tapWord(screen, "Favorite quote");
        assertTrue(DBQuote.findQuoteByText(GARDEN).get(0).isFavorite());
        assertTrue(texts(activity).contains("Unfavorite"));
        // a tap beside the page's controls stays on the page: the bottom bar under it gets none
        Screen.tap(activity.findViewById(R.id.fav_quote_imv));
        // The Quotes radio button being still checked shows the bottom bar did not switch tabs.
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.btnQuotes)).isChecked());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void aSwipedRowsFavoriteMarksTheQuoteAndUnfavoriteUnmarksIt() {
        MainActivity4 activity = openQuotes();
        View screen = activity.getWindow().getDecorView();
        Screen.tapWord(screen, "Nature");
        waitForText(activity, GARDEN);
        RecyclerView quotes = activity.findViewById(R.id.second_page_recycler_view);
        // Swiping the row reveals its actions, one of which is Favorite.
        Screen.swipeLeft(row(quotes, GARDEN).findViewById(R.id.rlMoveable));
        Screen.tapWord(screen, row(quotes, GARDEN), "Favorite");
        // Both the database flag and the row's "Marked as favorite" label must change before the
        // wait ends.
        waitUntil("favourite mark on the row", () -> DBQuote.findQuoteByText(GARDEN).get(0).isFavorite()
                && Screen.visibleTexts(row(quotes, GARDEN)).contains("Marked as favorite"));
        // Swiped again to reveal the actions, which now offer Unfavorite instead.
        Screen.swipeLeft(row(quotes, GARDEN).findViewById(R.id.rlMoveable));
        Screen.tapWord(screen, row(quotes, GARDEN), "Unfavorite");
        waitUntil("favourite mark gone", () -> !DBQuote.findQuoteByText(GARDEN).get(0).isFavorite()
                && !Screen.visibleTexts(row(quotes, GARDEN)).contains("Marked as favorite"));
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void aQuoteOpensOnTheFirstTapAfterASwipedRowsFavorite() {
        MainActivity4 activity = openQuotes();
        View screen = activity.getWindow().getDecorView();
        Screen.tapWord(screen, "Nature");
        waitForText(activity, GARDEN);
        RecyclerView quotes = activity.findViewById(R.id.second_page_recycler_view);
        Screen.swipeLeft(row(quotes, GARDEN).findViewById(R.id.rlMoveable));
        Screen.tapWord(screen, row(quotes, GARDEN), "Favorite");
        waitUntil("favourite mark on the row", () -> Screen.visibleTexts(row(quotes, GARDEN)).contains("Marked as favorite"));
        // A single tap right after the favourite action must open the document; no second tap is
        // sent.
        tap(row(quotes, GARDEN).findViewById(R.id.rlMoveable));
        waitUntil("quote document open", () -> {
            TextView text = activity.findViewById(R.id.quote_text);
            return text != null && text.isShown() && text.getText().length() > 0;
        });
    }

    @Test
    @Config(qualifiers = "th-rTH-w320dp-h640dp-port")
    public void aThaiDeviceListsNoQuoteBeforeItsPublishDate() {
        // a Thai device's calendar numbers the years from 543 BC; tomorrow's Sea quote stays out
        MainActivity4 activity = openQuotes();
        List<String> shown = texts(activity);
        // In the visible texts, the entry right after "Sea" is its count label, which must start
        // with "1 ".
        assertTrue(shown.toString(), shown.contains("Sea") && shown.get(shown.indexOf("Sea") + 1).startsWith("1 "));
        Screen.tapWord(activity.getWindow().getDecorView(), "Sea");
        RecyclerView quotes = activity.findViewById(R.id.second_page_recycler_view);
        waitUntil("Sea's quotes listed", () -> quotes.getAdapter() != null && quotes.getAdapter().getItemCount() > 0);
        // Extra idle time lets any later loading finish, so the count of exactly one is the final
        // count.
        idle(5);
        assertEquals(1, quotes.getAdapter().getItemCount());
    }

    @Test
    public void addingAQuoteRefusesEmptyTextThenSavesAndSyncsIt() throws Exception {
        // Uses start() without a new account, so this test opens the Quotes tab itself instead of
        // calling openQuotes.
        MainActivity4 activity = start();
        activity.findViewById(R.id.btnQuotes).performClick();
        waitForText(activity, "Nature");
        DBQuoteAuthor author = DBQuoteAuthor.findAuthorByName("Mara", "Ellison");
        DBQuoteTopic topic = DBQuoteTopic.findTopicByName("Nature");
        DBQuoteSource source = DBQuoteSource.findSourceByName("The Quiet Garden");
        AddEditQuoteDialogFragment.newInstance(activity, null, Collections.singletonList(topic),
                Collections.singletonList(author), source).show(activity.getSupportFragmentManager(), "QuoteDialog");
        // Lets the dialog fragment attach so its view can be reached.
        idle(5);

        // Save with the text field still empty.
        activity.getSupportFragmentManager().findFragmentByTag("QuoteDialog").getView().findViewById(R.id.tvSave).performClick();
        idle(2);
        // The refusal is an AlertDialog carrying the message below; dismissing it leaves the add
        // dialog open for a second try.
        android.app.AlertDialog refused = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please enter the quote text.", shadowOf(refused).getMessage().toString());
        refused.dismiss();

        // The fragment is looked up again by its tag, since the refusal only covered it.
        View dialogView = activity.getSupportFragmentManager().findFragmentByTag("QuoteDialog").getView();
        ((EditText) dialogView.findViewById(R.id.etQuoteText)).setText("Gardens teach patience.");
        dialogView.findViewById(R.id.tvSave).performClick();
        // the dialog closes once the quote, its links and its sync-log entry are all written
        waitUntil("quote saved", () -> activity.getSupportFragmentManager().findFragmentByTag("QuoteDialog") == null);
        String quoteId = DBQuote.findQuoteByText("Gardens teach patience.").get(0).getQuoteId();

        // the dialog's own sync (a few seconds after saving) sends the sync log to the quotes host
        waitUntil("quote synced with the quotes host", () -> DBQuoteSyncLog.syncItemsCount() == 0);
        // another device of the same user receives it from the quotes host
        String reply = com.torvotro.bookshelf.server.HttpClient.SendHttpGET(
                "https://quotes.bookshop.example/api/quotes/query?locale=en&userID="
                        + com.torvotro.bookshelf.settings.AppSettings.getInstance().getUserId()
                        + "&deviceID=other-device&lastSyncID=0", null);
        // The reply must contain both the quote id and the text.
        assertTrue(reply, reply.contains(quoteId) && reply.contains("Gardens teach patience."));
    }

    @Test
    public void todaysQuoteButtonOpensTheQuoteOfTheDay() {
        MainActivity4 activity = openQuotes();
        // The Today's Quote button on the topics page opens today's quote.
        activity.findViewById(R.id.rl_todays_quote).performClick();
        waitUntil("today's quote open", () -> {
            TextView text = activity.findViewById(R.id.quote_text);
            return text != null && text.isShown() && text.getText().toString().contains(GARDEN);
        });
        assertTrue(((TextView) activity.findViewById(R.id.quote_text)).getText().toString().contains(GARDEN));
    }

    @Test
    public void dailyQuoteNotificationShowsTodaysQuote() {
        // the quotes host dates its quotes from the day of the request: GARDEN is today's
        MainActivity4 activity = openQuotes();

        // The receiver is called directly with an empty intent, so no alarm has to fire.
        new QuoteAlarmManager().onReceive(activity, new Intent());

        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Exactly one notification is posted.
        assertEquals(1, shown.size());
        // The notification text is the quote wrapped in double quotes.
        assertEquals("\"" + GARDEN + "\"", shadowOf(shown.get(0)).getContentText().toString());
        // Tapping the notification starts LoginActivity with the action openDailyQuote.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("openDailyQuote", open.getAction());
        assertEquals(com.torvotro.bookshelf.login.LoginActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void quoteSettingsTurnOnTheDailyQuoteNotification() {
        MainActivity4 activity = openQuotes();
        RecyclerView types = activity.findViewById(R.id.quote_types_recycler_view);
        // Opens the first topic and then its first quote's document, where the settings button
        // lives.
        types.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitForText(activity, GARDEN);
        RecyclerView quotes = activity.findViewById(R.id.second_page_recycler_view);
        tap(quotes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlMoveable));
        waitUntil("quote document open", () -> activity.findViewById(R.id.doc_preferences) != null && activity.findViewById(R.id.doc_preferences).isShown());

        // The notification permission is granted first, so turning the daily notification on does
        // not wait on a permission request.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        activity.findViewById(R.id.doc_preferences).performClick();
        idle(3);
        // The quote settings open as a popup window; the toggle is taken from its content view.
        android.widget.PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertNotNull("quote settings shown", popup);
        android.widget.ToggleButton notif = popup.getContentView().findViewById(R.id.tbtn_quotes_notif);
        boolean before = com.torvotro.bookshelf.settings.AppSettings.getInstance().getQuoteFrSettings().getShowNotif();
        notif.performClick();
        idle(3);
        // Comparing with the value read before the click checks a flip, whichever state the
        // setting started in.
        assertEquals(!before, com.torvotro.bookshelf.settings.AppSettings.getInstance().getQuoteFrSettings().getShowNotif());
    }

    @Test
    public void shareAsTextSendsTheQuoteWithItsSource() {
        MainActivity4 activity = openQuotes();
        // The share item carries the quote text, its type, the author and the source; the dialog
        // is anchored to the decor view.
        ShareController.openSharingOptions(new ShareItem(activity, GARDEN, null, "Quote", "Mara Ellison",
                "The Quiet Garden", null, null), activity.getWindow().getDecorView(), null, 0, 0);
        idle(2);
        // Share as text in the options dialog starts a chooser that wraps a send intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.shareTextContent).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Expected layout: the quote in double quotes, a blank line, "- <source> by <author>" with
        // a trailing space, and two newlines.
        assertEquals("\"" + GARDEN + "\"\n\n- The Quiet Garden by Mara Ellison \n\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        // Down and up at the same point, 40 by 20 pixels from the view's top left, 50 ms apart and
        // sharing one down time, so the view handles them as a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40, 20, 0));
    }
}
