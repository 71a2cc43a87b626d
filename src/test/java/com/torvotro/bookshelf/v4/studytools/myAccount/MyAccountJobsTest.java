package com.torvotro.bookshelf.v4.studytools.myAccount;

import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.idle;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.openMyAccount;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.texts;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.waitForText;
import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBMessage;
import com.torvotro.bookshelf.login.LoginActivity;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.v4.studytools.myAccount.composable.ManageAccountDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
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
        waitUntil("unread count shown", () -> texts(activity).stream().anyMatch(t -> t.matches("\\d+ new messages?")));
        List<String> texts = texts(activity);
        assertTrue(texts.toString(), texts.contains("Test Reader"));
        assertTrue(texts.toString(), texts.contains(TestAccounts.READER));
        assertTrue(texts.toString(), texts.contains("Not a Platinum member"));
    }

    @Test
    public void messagesAreListedAndOpeningOneMarksItRead() {
        String[] account = TestAccounts.newAccount();
        MainActivity4 activity = AppScreens.start(account[0], account[1]);
        AppScreens.openTab(activity, R.id.btnMyAccount, R.id.message_settings);
        activity.findViewById(R.id.message_settings).performClick();
        waitForText(activity, "Welcome to Bookshelf");
        int unread = 0;
        for (DBMessage m : DBMessage.getAllMessages()) {
            if (m.getMessageStatus() == DBMessage.MessageStatus.UNREAD.getValue()) unread++;
        }
        waitForText(activity, unread + " new messages");
        DBMessage first = DBMessage.getAllMessages().get(0);
        assertEquals(DBMessage.MessageStatus.UNREAD.getValue(), first.getMessageStatus());

        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.my_account_details_recycler_view);
        tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlMoveableMessages));
        idle(10);

        DBMessage reread = DBMessage.getAllMessages().get(0);
        assertEquals(DBMessage.MessageStatus.READ.getValue(), reread.getMessageStatus());
        waitForText(activity, (unread - 1) + (unread - 1 == 1 ? " new message" : " new messages"));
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
        assertFalse(AppSettings.getInstance().getQuoteFrSettings().getShowNotif());
        activity.findViewById(R.id.tbtn_quotes_notif).performClick();
        idle(5);
        assertTrue(AppSettings.getInstance().getQuoteFrSettings().getShowNotif());
        android.app.AlarmManager alarms = activity.getSystemService(android.app.AlarmManager.class);
        assertTrue("daily quote alarm scheduled", shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a ->
                com.torvotro.bookshelf.alarms.QuoteAlarmManager.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));
        activity.findViewById(R.id.tvNotfiForward).performClick();
        idle(5);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        View done = popup.getContentView().findViewById(R.id.tv_done);
        assertTrue(done.isShown() && done.getHeight() > 0 && "Done".contentEquals(((TextView) done).getText()));
        // the popup's dimming window under it shows nothing of its own
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        int dims = 0;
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
        tap(done);
        idle(5);

        Calendar time = AppSettings.getInstance().getQuoteFrSettings().getShowTime();
        assertEquals(21 * 60 + 40, time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE));
        waitForText(activity, "21:40");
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
        String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html, html.contains("About Bookshelf"));
        assertTrue(html, html.contains("version " + com.belvinix.bookshelf.BookshelfApp.getBookshelfAppVersionName()));
    }

    @Test
    public void wishListShowsTheBooksWishedFor() {
        String[] account = TestAccounts.newAccount();
        MainActivity4 activity = AppScreens.start(account[0], account[1]);
        assertTrue(Server.getInstance().addBookToWishList("EB3105"));
        AppScreens.openTab(activity, R.id.btnMyAccount, R.id.message_settings);
        activity.findViewById(R.id.wish_settings).performClick();
        waitForText(activity, "Letters from the Valley");
        assertTrue(texts(activity).contains("1 item"));
    }

    @Test
    public void logOutReturnsToTheSignInScreen() {
        MainActivity4 activity = openMyAccount();
        activity.findViewById(R.id.log_out_view).performClick();
        idle(5);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("logout", false));
        assertTrue(AppSettings.getInstance().isUserLogOut());
    }

    @Test
    public void deleteAccountAfterConfirmationRemovesItOnTheServer() throws Exception {
        String[] account = TestAccounts.newAccount();
        MainActivity4 activity = AppScreens.start(account[0], account[1]);
        AppScreens.openTab(activity, R.id.btnMyAccount, R.id.message_settings);
        activity.findViewById(R.id.btn_remove_account).performClick();
        idle(5);
        ManageAccountDialog manage = findManageAccountDialog(activity);
        assertNotNull("Manage Account dialog shown", manage);

        // the dialog's "Delete my Acme Reads Account" row
        Field data = ManageAccountDialog.class.getDeclaredField("accountData");
        data.setAccessible(true);
        RemoveAccountFunctionsKt.displayAccountRemoveConfirmationDialog(activity, (RemoveAccountData) data.get(manage));
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.md_tEmail)).setText(account[0]);
        ((EditText) confirm.findViewById(R.id.md_tPassword)).setText(account[1]);
        confirm.findViewById(R.id.md_btnOk).performClick();          // credentials match
        confirm.findViewById(R.id.md_btnOk).performClick();          // "Yes" to the last confirmation
        waitUntil("removal answered", () -> ShadowDialog.getLatestDialog() != confirm);
        Dialog success = ShadowDialog.getLatestDialog();
        assertNotNull(success.findViewById(R.id.md_btnOk));
        success.findViewById(R.id.md_btnOk).performClick();
        idle(10);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        try {
            Server.getInstance().login(account[0], account[1], null, true, true);
            org.junit.Assert.fail("the removed account can still sign in");
        } catch (Exception expected) {
            assertEquals("Invalid email or password.", expected.getMessage());
        }
    }

    /** A finger down and up on the same spot (the message rows react to touches, not clicks). */
    static void tap(android.view.View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 40, 20, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 40, 20, 0));
    }

    private static ManageAccountDialog findManageAccountDialog(MainActivity4 activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            ManageAccountDialog d = find(f);
            if (d != null) return d;
        }
        return null;
    }

    private static ManageAccountDialog find(Fragment f) {
        if (f instanceof ManageAccountDialog) return (ManageAccountDialog) f;
        if (!f.isAdded()) return null;
        for (Fragment c : f.getChildFragmentManager().getFragments()) {
            ManageAccountDialog d = find(c);
            if (d != null) return d;
        }
        return null;
    }
}
