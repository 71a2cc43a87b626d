/*
 * Drives the account-creation form of LoginActivity on a narrow phone layout and checks three
 * outcomes: a new account signs in, local field checks refuse bad input with a toast, and a
 * refusal from the server shows its message in a dialog. For every test, setUp builds the
 * activity, taps "Create one" and asserts that the sign-up form is shown and the sign-in button
 * hidden, so each test begins on the form. fill sets all five fields and presses Sign up. The
 * tests then read the latest toast at once, or poll for an activity or dialog when the server is
 * involved.
 */
package com.torvotro.bookshelf.login;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.StubServer;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.torvotro.bookshelf.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/**
 * Creating an account on the sign-in screen of a 320dp phone: "Create one" opens the form, "Sign up"
 * checks the fields and runs UserSignUp → Server.createAccount, then signs in (UserLoginTask).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h640dp-port")
public class SignUpJobsTest {

    private Application app;
    /**
     * Built in setUp with the sign-up form already open; fill works on this instance.
     */
    private LoginActivity activity;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        TestAccounts.freshProcess();
        activity = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        Screen.tapWord(activity.getWindow().getDecorView(), "Create one");
        // These two checks confirm that the tap switched the screen to sign-up, so a failure below
        // cannot come from the wrong form being shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.acc_name_email).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.email_sign_in_button).getVisibility());
    }

    /**
     * Arguments go to first name, last name, e-mail, password and confirmation, in that order;
     * each call clicks Sign up again, so the checks run on the new values.
     */
    private void fill(String first, String last, String email, String password, String confirm) {
        ((EditText) activity.findViewById(R.id.et_first_name)).setText(first);
        ((EditText) activity.findViewById(R.id.et_last_name)).setText(last);
        ((EditText) activity.findViewById(R.id.et_email)).setText(email);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((EditText) activity.findViewById(R.id.et_confirm_password)).setText(confirm);
        activity.findViewById(R.id.sign_up_button).performClick();
    }

    @Test
    public void signUpCreatesTheAccountAndSignsIn() {
        // Eight random characters make the address new on every run, since the server refuses an
        // e-mail it already holds, as the taken-email test shows.
        String email = "new" + UUID.randomUUID().toString().substring(0, 8) + "@bookshop.example";
        fill("Ann", "Reader", email, "reads2024", "reads2024");

        Intent[] next = new Intent[1];
        waitUntil("the next screen", () -> (next[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(PostLoginInfoActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(email, AppSettings.getInstance().getEmail());
        // The stored user name joins first and last name with one space: "Ann" and "Reader" give
        // "Ann Reader".
        assertEquals("Ann Reader", AppSettings.getInstance().getmUser());
    }

    @Test
    public void anEmptyFieldIsRefusedWithItsMessage() {
        fill("", "Reader", "x@bookshop.example", "reads2024", "reads2024");
        // The local checks show their toast during the click, so no wait is needed before reading
        // it.
        assertEquals(app.getString(R.string.msg_missing_first_name), ShadowToast.getTextOfLatestToast());

        // Both fields match here, so this toast comes from the password rule alone: "readsbooks"
        // fails it where "reads2024" passes.
        fill("Ann", "Reader", "x@bookshop.example", "readsbooks", "readsbooks");
        assertEquals(app.getString(R.string.msg_password_restrictions), ShadowToast.getTextOfLatestToast());

        // The two passwords differ only in their last digit, which is enough for the mismatch
        // message.
        fill("Ann", "Reader", "x@bookshop.example", "reads2024", "reads2025");
        assertEquals(app.getString(R.string.msg_posswords_doesn_match), ShadowToast.getTextOfLatestToast());
        // None of the three refused forms may start another screen.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theServersErrorIsShownWhenTheEmailIsTaken() {
        // TestAccounts.READER already exists on the stub server, so the server refuses to create
        // it again.
        fill("Test", "Reader", TestAccounts.READER, "reads2024", "reads2024");
        waitUntil("the server's error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the server's own text, not a string resource.
        assertEquals("Email has already been taken.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // After the refusal the sign-in button is visible again, unlike the GONE state that setUp
        // asserted.
        assertTrue(activity.findViewById(R.id.email_sign_in_button).getVisibility() == View.VISIBLE);
    }
}
