/*
 * Drives LoginActivity under Robolectric against the stub server and checks what each sign-in path
 * leaves behind: the next activity started, the values in AppSettings, the hash held by Server,
 * dialogs and field errors. Each test starts the stub server and resets the account state in
 * setUp. It then builds a fresh activity with start(), fills the form with signInWith and polls
 * with waitUntil, because the login finishes after the click returns. Started activities are taken
 * from the application's shadow one at a time, so each call to nextStartedActivity uses up the
 * intent it returns.
 */
package com.torvotro.bookshelf.login;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.StubServer;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/**
 * Sign-in from the app's start: LoginActivity hosts SignInFragment; its form runs UserLoginTask
 * → Server.login against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * The Robolectric application, set anew in each setUp; the helpers use it to build the launch
     * intent and to read the activities started.
     */
    private Application app;

    @Before
    public void setUp() {
        // The stub server must be running before any activity is built, because the stored-session
        // test expects a request as soon as LoginActivity launches.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Called before every test; aStoredSessionGoesStraightToTheMainScreen calls it again after
        // signing in, to model a later start that keeps what was stored but not the in-memory
        // token.
        TestAccounts.freshProcess();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and
     * findViewById works as soon as this returns.
     */
    private LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class)).setup().get();
    }

    /**
     * Fills both fields, then clicks the sign-in button; the login does not finish inside the
     * click, so callers poll for its effect instead of asserting right away.
     */
    private static void signInWith(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
    }

    /**
     * Returns and removes the next queued started intent, or null if none is queued, so the intent
     * is gone after one call.
     */
    private Intent nextStartedActivity() {
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void signInShowsTheFormThenOpensTheFirstRunTutorial() {
        LoginActivity activity = start();
        assertTrue(Screen.visibleTexts(activity.getWindow().getDecorView()).contains("Forgot your password?"));

        signInWith(activity, TestAccounts.READER, TestAccounts.PASSWORD);
        // A one-element array lets the lambda keep the intent it polled: a lambda can only capture
        // effectively final locals, and polling removes the intent from the queue.
        Intent[] next = new Intent[1];
        waitUntil("the next screen", () -> (next[0] = nextStartedActivity()) != null);

        // A first sign-in leads to PostLoginInfoActivity, while a stored session in
        // aStoredSessionGoesStraightToTheMainScreen leads to MainActivity4.
        assertEquals(PostLoginInfoActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(TestAccounts.READER, AppSettings.getInstance().getEmail());
        assertEquals("7001", AppSettings.getInstance().getUserId());
        // A non-null hash means Server holds the session; wrongPasswordShowsTheCredentialsError
        // checks that it stays null.
        assertNotNull(Server.getInstance().getHash());
        // LoginActivity must finish itself after a successful sign-in.
        assertTrue(activity.isFinishing());
        // A first sign-in copies the app's placeholder images into the user's books folder.
        for (String image : new String[]{"grid.png", "list.png", "cover.png", "thumbnail.png"}) {
            // File.length() returns 0 for a missing file, so this one check covers both a missing
            // image and an empty one.
            assertTrue(image, new java.io.File(com.belvinix.bookshelf.BookshelfApp.getUserPath() + "books/" + image).length() > 0);
        }
        // After sign-in: the subscription plans are fetched and the library is synced.
        waitUntil("plans fetched and library synced", () -> AppSettings.getInstance().getAllAvailableSubscriptions() != null
                && AppSettings.getInstance().getAllAvailableSubscriptions().contains("tqh6")
                && DBBook.findBookByBookID(3101) != null);
    }

    @Test
    public void wrongPasswordShowsTheCredentialsError() {
        LoginActivity activity = start();
        signInWith(activity, TestAccounts.READER, "not-the-password");
        // The refusal arrives as an AlertDialog some time after the click, so the test first waits
        // for any dialog and then checks its message.
        waitUntil("the credentials error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_incorrect_credentials),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A refused login must leave no hash and start no activity.
        assertNull(Server.getInstance().getHash());
        assertNull(nextStartedActivity());
    }

    @Test
    public void emptyEmailIsRefusedBeforeAnyRequest() {
        LoginActivity activity = start();
        EditText email = activity.findViewById(R.id.email);
        ((EditText) activity.findViewById(R.id.password)).setText("bookshelf1");
        // The button stays disabled while the e-mail is empty; the keyboard's Done still tries.
        assertFalse(activity.findViewById(R.id.email_sign_in_button).isEnabled());
        ((EditText) activity.findViewById(R.id.password)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);

        // Validation puts the error on the e-mail field itself, and the progress view staying GONE
        // shows that no request was started.
        assertEquals(app.getString(R.string.error_field_required), email.getError().toString());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.login_progress).getVisibility());
    }

    @Test
    public void forgotPasswordOpensTheRecoveryPageInTheBrowser() {
        LoginActivity activity = start();
        // The recovery link leaves the app through an ACTION_VIEW intent for the browser.
        activity.findViewById(R.id.forgot_password).performClick();

        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://shop.example/password/recover"), browser.getData());
    }

    @Test
    public void aStoredSessionGoesStraightToTheMainScreen() {
        // Signs in through the support helper to leave a stored session behind before any activity
        // exists.
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        // A later start: the token lived only in memory.
        TestAccounts.freshProcess();
        start();
        Intent[] next = new Intent[1];
        waitUntil("the next screen", () -> (next[0] = nextStartedActivity()) != null);
        // With a stored session the form is skipped and MainActivity4 opens directly.
        assertEquals(MainActivity4.class.getName(), next[0].getComponent().getClassName());
        // The list of plans comes before any sign-in of this start (no token needed).
        waitUntil("the list of plans stored", () -> AppSettings.getInstance().getAllAvailableSubscriptions().contains("tqh6"));
        assertTrue(AppSettings.getInstance().getAllAvailableSubscriptions().contains("tqh6"));
    }
}
