/*
 * Exercises the My Account tab end to end under Robolectric. Each test starts MainActivity4 signed
 * in through AppScreens and opens a page from the tab. It then checks what the window shows and
 * what the database, settings, alarms or stub server hold afterwards. The helpers at the bottom
 * send raw touch events: tap and swipeLeft for views that react to touches rather than clicks, and
 * tapComposeWord for words in a Compose dialog, found through its semantics tree. The Manage
 * Account dialog is found as a fragment by searching the activity's fragments and their child
 * fragments.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.idle;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.openMyAccount;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.texts;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.waitForText;
import static com.belvinix.bookshelf.testsupport.Screen.tapWord;
import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwnerKt;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.compose.ui.text.TextLayoutResult;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBMessage;
import com.torvotro.bookshelf.login.LoginActivity;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.v4.studytools.myAccount.composable.ManageAccountDialog;

import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The My Account tab's jobs, from the app's start (MainActivity4, signed in) against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class MyAccountJobsTest {

    @Test
    public void accountStatusShowsUserPlatinumAndMessageCount() {
        MainActivity4 activity = openMyAccount();
        // The count loads after start, so it is waited for; the pattern accepts both "1 new
        // message" and "5 new messages".
        waitUntil("unread count shown", () -> texts(activity).stream().anyMatch(t -> t.matches("\\d+ new messages?")));
        List<String> texts = texts(activity);
        // The seeded reader's name, email and non-Platinum line must all be on screen together.
        assertTrue(texts.toString(), texts.contains("Test Reader"));
        assertTrue(texts.toString(), texts.contains(TestAccounts.READER));
        assertTrue(texts.toString(), texts.contains("Not a Platinum member"));
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void messagesAreListedAndOpeningOneMarksItRead() {
        // A new account, so its messages are only the ones the stub server gives it and can be
        // deleted freely.
        String[] account = TestAccounts.newAccount();
        MainActivity4 activity = AppScreens.start(account[0], account[1]);
        // Checked on the narrow 320dp screen set for this test, where a tab label is most likely
        // to wrap.
        assertEquals("My Markups tab on one line", 1, ((TextView) activity.findViewById(R.id.btnMyMarkups)).getLineCount());
        AppScreens.openTab(activity, R.id.btnMyAccount, R.id.message_settings);
        activity.findViewById(R.id.message_settings).performClick();
        waitForText(activity, "Welcome to Bookshelf");
        // The expected count comes from the database rather than being fixed: with two unread
        // messages, the screen must read "2 new messages".
        int unread = 0;
        for (DBMessage m : DBMessage.getAllMessages()) {
            if (m.getMessageStatus() == DBMessage.MessageStatus.UNREAD.getValue()) unread++;
        }
        waitForText(activity, unread + " new messages");
        DBMessage first = DBMessage.getAllMessages().get(0);
        assertEquals(DBMessage.MessageStatus.UNREAD.getValue(), first.getMessageStatus());

        RecyclerView list = activity.findViewById(R.id.my_account_details_recycler_view);
        // Robolectric draws no frames, so showDetails has to slide the details page in before taps
        // land on the list rows.
        AppScreens.showDetails(activity);
        // Tapping the sender text of row 0 opens the first message, which should mark it read.
        Screen.tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_sender));
        idle(10);
        // A tap on the open message stays on it: the list's Select beneath is not chosen.
        CheckBox beneath = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.selectedMessage);
        Screen.tap(beneath);
        assertFalse(beneath.isChecked());

        DBMessage reread = DBMessage.getAllMessages().get(0);
        assertEquals(DBMessage.MessageStatus.READ.getValue(), reread.getMessageStatus());
        // The count drops by one and uses the singular when one is left: two unread becomes "1 new
        // message".
        waitForText(activity, (unread - 1) + (unread - 1 == 1 ? " new message" : " new messages"));

        // Close leaves the message for the list; a row's Select chooses that message alone, Delete (asked
        // first) deletes it and the others stay.
        View screen = activity.getWindow().getDecorView();
        tapWord(screen, "Close");
        // "1 of 2" is shown only while a message is open, so its absence means Close worked.
        waitUntil("message closed", () -> !texts(activity).contains("1 of 2"));
        AppScreens.showDetails(activity);
        List<String> titles = new java.util.ArrayList<>();
        for (DBMessage m : DBMessage.getAllMessages()) titles.add(m.getTitle());
        // At least two messages are needed, one to delete and one that must remain.
        assertTrue(titles.toString(), titles.size() >= 2);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        // This sender text is what gets removed from the title list below, so the comparison holds
        // only if the row's sender equals that message's title.
        String chosen = ((TextView) row.findViewById(R.id.tv_sender)).getText().toString();
        // Passing the row limits the search to that row's Select, not another row's.
        tapWord(screen, row, "Select");
        tapWord(screen, "Delete");
        // Nothing is deleted until the confirmation dialog is answered YES.
        tapWord(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "YES");
        idle(5);
        titles.remove(chosen);
        List<String> left = new java.util.ArrayList<>();
        for (DBMessage m : DBMessage.getAllMessages()) left.add(m.getTitle());
        // The remaining titles must stay in the same order with only the chosen one gone.
        assertEquals(titles, left);
        waitUntil("the list shows the others only", () -> !texts(activity).contains(chosen) && texts(activity).containsAll(left));

        // All selects every message, Delete (asked first) deletes them and goes; Back leaves the list.
        tapWord(screen, "All");
        tapWord(screen, "Delete");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(5);
        assertTrue(DBMessage.getAllMessages().isEmpty());
        // The trash can's parent holds the icon and its label, so the whole group must be gone
        // once the list is empty.
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.trash_can).getParent()).getVisibility());   // with its word
        tapWord(screen, "Back");
        View page = activity.findViewById(R.id.message_settings);
        while (!(page instanceof androidx.viewpager.widget.ViewPager)) page = (View) page.getParent();
        androidx.viewpager.widget.ViewPager pages = (androidx.viewpager.widget.ViewPager) page;
        waitUntil("My Account options page", () -> pages.getCurrentItem() == 0);
    }

    @Test
    public void tipsAndCommonQuestionsComeFromTheQandaHost() {
        MainActivity4 activity = openMyAccount();
        activity.findViewById(R.id.tips_common_settings).performClick();
        waitForText(activity, "How do I download a book?");
        assertTrue(texts(activity).contains("3 items"));
    }

    @Test
    public void notificationTimeDoneStoresTheTimeAndMovesTheDailyQuoteAlarm() {
        MainActivity4 activity = openMyAccount();
        activity.findViewById(R.id.notifications_settings).performClick();
        waitForText(activity, "Daily quote notification");
        // Daily quote notifications start off, so the toggle below switches them on.
        assertFalse(AppSettings.getInstance().getQuoteFrSettings().getShowNotif());
        activity.findViewById(R.id.tbtn_quotes_notif).performClick();
        idle(5);
        assertTrue(AppSettings.getInstance().getQuoteFrSettings().getShowNotif());
        android.app.AlarmManager alarms = activity.getSystemService(android.app.AlarmManager.class);
        // The quote alarm is identified by the component of its saved PendingIntent, the
        // QuoteAlarmManager class, not by its time.
        assertTrue("daily quote alarm scheduled", shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a ->
                com.torvotro.bookshelf.alarms.QuoteAlarmManager.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));
        activity.findViewById(R.id.tvNotfiForward).performClick();
        idle(5);
        // The time picker opens in a PopupWindow, taken as the latest one the application shows.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        View done = popup.getContentView().findViewById(R.id.tv_done);
        assertTrue(done.isShown() && done.getHeight() > 0 && "Done".contentEquals(((TextView) done).getText()));
        // the popup's dimming window under it shows nothing of its own
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        int dims = 0;
        // Every window root of panel type other than the popup's own counts as the dimming layer;
        // exactly one must exist, and it must show no text.
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
                    && root != popup.getContentView().getRootView()) {
                assertEquals(name, Collections.emptyList(), Screen.visibleTexts(root));
                dims++;
            }
        }
        assertEquals(1, dims);
        TimePicker picker = popup.getContentView().findViewById(R.id.timePicker1);
        picker.setHour(21);
        picker.setMinute(40);
        // Done gets a raw down and up through tap, like a finger, rather than performClick.
        tap(done);
        idle(5);

        Calendar time = AppSettings.getInstance().getQuoteFrSettings().getShowTime();
        // The time is compared as minutes since midnight: 21 * 60 + 40 = 1300, so both hour and
        // minute must match.
        assertEquals(21 * 60 + 40, time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE));
        waitForText(activity, "21:40");
        // The rescheduled alarm's trigger is read in the default time zone and must also fall at
        // 21:40; its date is not checked.
        Calendar fires = Calendar.getInstance();
        fires.setTimeInMillis(shadowOf(alarms).getScheduledAlarms().stream().filter(a ->
                com.torvotro.bookshelf.alarms.QuoteAlarmManager.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .findFirst().get().getTriggerAtMs());
        assertEquals(21 * 60 + 40, fires.get(Calendar.HOUR_OF_DAY) * 60 + fires.get(Calendar.MINUTE));
    }

    @Test
    public void legalInformationShowsTheAboutTextWithTheVersion() {
        MainActivity4 activity = openMyAccount();
        activity.findViewById(R.id.legal_information).performClick();
        WebView web = activity.findViewById(R.id.my_account_web_view);
        waitUntil("about page loaded", () -> web.isShown() && shadowOf(web).getLastLoadData() != null);
        // The last loaded data is Base64 decoded before the search, so the page is expected to be
        // loaded as Base64 data.
        String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html, html.contains("About Bookshelf"));
        // The page must carry the app's own version name.
        assertTrue(html, html.contains("version " + com.belvinix.bookshelf.BookshelfApp.getBookshelfAppVersionName()));
    }

    @Test
    public void wishListShowsTheBooksWishedFor() {
        String[] account = TestAccounts.newAccount();
        MainActivity4 activity = AppScreens.start(account[0], account[1]);
        // The wish is added after start and before the wish page opens, so the page has to show it
        // when first loaded.
        assertTrue(Server.getInstance().addBookToWishList("EB3105"));
        AppScreens.openTab(activity, R.id.btnMyAccount, R.id.message_settings);
        activity.findViewById(R.id.wish_settings).performClick();
        waitForText(activity, "Letters from the Valley");
        assertTrue(texts(activity).contains("1 item"));
    }

    @Test
    public void aWishedBookOpensWithATapAfterAnotherIsSwipedAndDeleted() {
        String[] account = TestAccounts.newAccount();
        MainActivity4 activity = AppScreens.start(account[0], account[1]);
        assertTrue(Server.getInstance().addBookToWishList("EB3105"));
        assertTrue(Server.getInstance().addBookToWishList("EB3103"));
        AppScreens.openTab(activity, R.id.btnMyAccount, R.id.message_settings);
        activity.findViewById(R.id.wish_settings).performClick();
        waitForText(activity, "2 items");
        RecyclerView list = activity.findViewById(R.id.my_account_details_recycler_view);

        View keeper = wishRow(list, "The Lighthouse Keeper");
        // A left swipe on the row shows its delete button, which is clicked next.
        swipeLeft(keeper.findViewById(R.id.rlMovable));
        keeper.findViewById(R.id.delete_button).performClick();
        // The count and the title list must both change once the deletion is done.
        waitUntil("deleted", () -> texts(activity).contains("1 item") && !texts(activity).contains("The Lighthouse Keeper"));

        // The remaining row opens with a touch tap, and the title's info popup must then be
        // showing.
        tap(wishRow(list, "Letters from the Valley").findViewById(R.id.rlMovable));
        idle(5);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue("info page opened", popup instanceof com.torvotro.bookshelf.v4.info.NewMediaInfoPopup && popup.isShowing());
    }

    /** The wish list's row that shows this title. */
    private static View wishRow(RecyclerView list, String title) {
        // Only rows currently attached to the RecyclerView are searched, so a title scrolled off
        // screen counts as not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.book_title);
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError(title + " not listed");
    }

    /** A quick leftward swipe, given to the view itself (a row that reacts to touches). */
    private static void swipeLeft(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        // Five points from x 400 to 20 at y 20, spaced 10ms apart over 40ms: the first is DOWN,
        // the last is UP, and the three between are MOVE.
        float[] xs = {400, 300, 200, 100, 20};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + i * 10, action, xs[i], 20, 0));
        }
        idle(5);
    }

    @Test
    public void logOutReturnsToTheSignInScreen() {
        MainActivity4 activity = openMyAccount();
        activity.findViewById(R.id.log_out_view).performClick();
        idle(5);
        // Log out asks for confirmation first; the latest dialog is taken to be that question.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // LoginActivity must be started with the logout extra set, and the setting must record the
        // log out.
        assertTrue(next.getBooleanExtra("logout", false));
        assertTrue(AppSettings.getInstance().isUserLogOut());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void deleteAccountAfterConfirmationRemovesItOnTheServer() throws Exception {
        // A new account, since this test removes it from the server.
        String[] account = TestAccounts.newAccount();
        MainActivity4 activity = AppScreens.start(account[0], account[1]);
        AppScreens.openTab(activity, R.id.btnMyAccount, R.id.message_settings);
        activity.findViewById(R.id.btn_remove_account).performClick();
        idle(5);
        ManageAccountDialog manage = findManageAccountDialog(activity);
        assertNotNull("Manage Account dialog shown", manage);
        // its content has the dark background, at least 360dp high, its white titles read on
        assertTrue(manage.getView().getHeight() >= Math.round(360 * activity.getResources().getDisplayMetrics().density));
        View manageRoot = manage.getView().getRootView();
        // The window is drawn into a bitmap; with NATIVE graphics mode the drawing produces real
        // pixels to sample.
        Bitmap drawn = Bitmap.createBitmap(manageRoot.getWidth(), manageRoot.getHeight(), Bitmap.Config.ARGB_8888);
        manageRoot.draw(new Canvas(drawn));
        Rect title = composeNode(manageRoot, "Update My information").getBoundsInWindow();
        // The colour behind the title's bounds must be exactly opaque 0xFF333333, and white text
        // on it must reach a contrast ratio of at least 4.5.
        int behind = Screen.colourBehind(drawn, (int) title.getLeft(), (int) title.getTop(), (int) title.getRight(), (int) title.getBottom());
        assertEquals(Integer.toHexString(behind), 0xFF333333, behind);
        assertTrue(ColorUtils.calculateContrast(Color.WHITE, behind) >= 4.5);
        tapComposeWord(manage.getView().getRootView(), "Close");
        // Close must remove the dialog fragment, not just hide it.
        assertNull(findManageAccountDialog(activity));

        activity.findViewById(R.id.btn_remove_account).performClick();
        idle(5);
        View manageWindow = findManageAccountDialog(activity).getView().getRootView();
        // The first Delete tap opens a dialog whose Close must dismiss it; only the second tap
        // leads to the email and password confirmation.
        tapComposeWord(manageWindow, "Delete my Acme Reads Account");
        tapWord(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        tapComposeWord(manageWindow, "Delete my Acme Reads Account");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // a wrong password is told in the prompt, which then reads again on the dialog's background
        TextView prompt = confirm.findViewById(R.id.md_tvMessage);
        ((EditText) confirm.findViewById(R.id.md_tEmail)).setText(account[0]);
        ((EditText) confirm.findViewById(R.id.md_tPassword)).setText(account[1] + "x");
        tapWord(confirm.getWindow().getDecorView(), "OK");
        // The error replaces the prompt at once, and the usual prompt comes back later, which the
        // wait below checks.
        assertEquals("Wrong password entered !", prompt.getText().toString());
        waitUntil("prompt back", () -> activity.getString(R.string.enter_password_to_confirm_account_remove).contentEquals(prompt.getText()));
        // The dialog background is read from the first child of its content view and must be a
        // ColorDrawable; the restored prompt colour must reach contrast 4.5 against it.
        int background = ((ColorDrawable) ((ViewGroup) confirm.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor();
        assertTrue(Integer.toHexString(prompt.getCurrentTextColor()) + " on " + Integer.toHexString(background),
                ColorUtils.calculateContrast(prompt.getCurrentTextColor(), background) >= 4.5);
        ((EditText) confirm.findViewById(R.id.md_tEmail)).setText(account[0]);
        ((EditText) confirm.findViewById(R.id.md_tPassword)).setText(account[1]);
        tapWord(confirm.getWindow().getDecorView(), "OK");          // credentials match
        tapWord(confirm.getWindow().getDecorView(), "Yes");         // to the last confirmation
        // The removal answer arrives as a new dialog, so a change in the latest dialog means the
        // server call has returned.
        waitUntil("removal answered", () -> ShadowDialog.getLatestDialog() != confirm);
        Dialog success = ShadowDialog.getLatestDialog();
        assertNotNull(success.findViewById(R.id.md_btnOk));
        success.findViewById(R.id.md_btnOk).performClick();
        idle(10);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // fail throws an AssertionError, which is not an Exception, so it passes through the catch
        // and fails the test if the login succeeds.
        try {
            Server.getInstance().login(account[0], account[1], null, true, true);
            org.junit.Assert.fail("the removed account can still sign in");
        } catch (Exception expected) {
            assertEquals("Invalid email or password.", expected.getMessage());
        }
    }

    /**
     * A finger tap on a word a Compose dialog shows, found by its text in the window's semantics
     * (Screen.tapWord finds TextViews only): the word lies whole in the window on one line.
     */
    @SuppressWarnings("unchecked")
    private static void tapComposeWord(View window, String word) {
        // A short idle lets the Compose content lay out, so its semantics and bounds are current
        // before the lookup.
        idle(2);
        SemanticsNode found = composeNode(window, word);
        Rect at = found.getBoundsInWindow();
        // The GetTextLayoutResult semantics action fills this list with the text's layout; the
        // casts are unchecked because the action's type parameter is erased.
        List<TextLayoutResult> layout = new java.util.ArrayList<>();
        ((AccessibilityAction<Function1<List<TextLayoutResult>, Boolean>>) (AccessibilityAction<?>)
                found.getConfig().get(SemanticsActions.INSTANCE.getGetTextLayoutResult())).getAction().invoke(layout);
        // The word must fit: its bounds inside the window, one line of text, no height overflow,
        // and the drawn line no wider than its bounds.
        assertTrue(word + " on screen, whole, on one line", at.getLeft() >= 0 && at.getTop() >= 0 && at.getRight() <= window.getWidth()
                && at.getBottom() <= window.getHeight() && layout.get(0).getLineCount() == 1 && !layout.get(0).getDidOverflowHeight()
                && layout.get(0).getLineRight(0) - layout.get(0).getLineLeft(0) <= at.getWidth());
        long now = android.os.SystemClock.uptimeMillis();
        // The touch goes to the centre of the bounds: bounds 100..300 by 40..80 give the point
        // (200, 60).
        float x = (at.getLeft() + at.getRight()) / 2, y = (at.getTop() + at.getBottom()) / 2;
        // Down and up 50ms apart at the same point make a tap rather than a long press.
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle(5);
    }

    /** The node of the window's Compose content that shows this text (the last one, in semantics order). */
    private static SemanticsNode composeNode(View window, String word) {
        SemanticsNode found = null;
        // Unmerged nodes are walked, so a text is found on its own node rather than folded into a
        // parent's.
        for (SemanticsNode node : SemanticsOwnerKt.getAllSemanticsNodes(composeRoot(window).getSemanticsOwner(), false, true)) {
            List<AnnotatedString> text = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getText());
            // Only a node whose text is exactly this one word matches; later matches overwrite
            // earlier ones, so the last in the walk wins.
            if (text != null && text.size() == 1 && word.equals(text.get(0).getText())) found = node;
        }
        assertNotNull("\"" + word + "\" not shown", found);
        return found;
    }

    private static ViewRootForTest composeRoot(View view) {
        // A depth-first search that returns the first view acting as a Compose test root, or null
        // if there is none.
        if (view instanceof ViewRootForTest) return (ViewRootForTest) view;
        // The ViewGroup check in the loop condition ends the loop at once for a plain View.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewRootForTest found = composeRoot(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A finger down and up on the same spot, given to the view itself (rows that react to touches, not clicks). */
    static void tap(android.view.View view) {
        long now = android.os.SystemClock.uptimeMillis();
        // The point (40, 20) is in the view's own coordinates, since the events go straight to the
        // view rather than through its window.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 40, 20, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 40, 20, 0));
    }

    private static ManageAccountDialog findManageAccountDialog(MainActivity4 activity) {
        // getFragments lists only top-level fragments, so each one is searched along with its
        // children.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            ManageAccountDialog d = find(f);
            if (d != null) return d;
        }
        return null;
    }

    private static ManageAccountDialog find(Fragment f) {
        if (f instanceof ManageAccountDialog) return (ManageAccountDialog) f;
        // getChildFragmentManager throws on a fragment that is not attached, so fragments that are
        // not added are skipped.
        if (!f.isAdded()) return null;
        for (Fragment c : f.getChildFragmentManager().getFragments()) {
            ManageAccountDialog d = find(c);
            if (d != null) return d;
        }
        return null;
    }
}
