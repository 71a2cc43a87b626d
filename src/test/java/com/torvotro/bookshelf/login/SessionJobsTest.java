/*
 * Drives the main screen's session jobs against the stub server: each test signs in through
 * TestAccounts, builds MainActivity4 (or LoginActivity for the deep link) with Robolectric, and
 * polls with waitUntil until the expected screen, fragment or popup appears. setUp starts the stub
 * server and keeps the Application, whose shadow queues the activities the screens start. Tests
 * that imitate a later app start call freshProcess and then clear the after-login-pressed flag
 * before building the main screen.
 */
package com.torvotro.bookshelf.login;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.StubServer;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.authentication.AuthenticationManager;
import com.torvotro.bookshelf.server.HttpClient;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.v4.logout.LogoutFragment;
import com.torvotro.bookshelf.v4.plus.WelcomeToPlusActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;


/**
 * The session jobs that run on the main screen once signed in: forced logout, the deep link
 * opened after sign-in, the Plus welcome, and the web store link with its login token.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    /**
     * Set anew in setUp for each test; waitForStarted and latestPopup read its shadow.
     */
    private Application app;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Each poll drains the whole queue of started intents and keeps the last one for the given
     * class. Intents for other classes are consumed and lost: with a queue of [MainActivity4,
     * LoginActivity] and LoginActivity asked for, MainActivity4 is gone afterwards.
     */
    private Intent waitForStarted(Class<?> activity) {
        // A one-element array, because the lambda can only capture an effectively final local.
        Intent[] found = new Intent[1];
        waitUntil(activity.getSimpleName() + " started", () -> {
            Intent next;
            while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
                // Implicit intents have no component and are skipped here.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aClearedAccountPasswordForcesTheLogoutScreenThenTheSignInScreen() {
        String[] account = TestAccounts.signInNewAccount();
        // The password is cleared before MainActivity4 is built, so the main screen starts already
        // without it.
        new AuthenticationManager(app).logoutAccount(account[0]);

        MainActivity4 main = Robolectric.buildActivity(MainActivity4.class).setup().get();
        // Checked on every poll, because the LogoutFragment may not have been added yet when
        // setup() returns.
        waitUntil("the logout screen", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof LogoutFragment) {
                    return true;
                }
            }
            return false;
        });

        Intent login = waitForStarted(LoginActivity.class);
        // The extra tells the sign-in screen that it was reached through a logout.
        assertTrue(login.getBooleanExtra(LoginActivity.EXTRA_LOGOUT, false));
        assertTrue(main.isFinishing());
        assertNull(AppSettings.getInstance().getPassword());
    }

    @Test
    public void credentialsTheServerNoLongerAcceptsSignTheUserOut() throws Exception {
        String[] account = TestAccounts.signInNewAccount();
        String hash = Server.getInstance().getHash();
        // Deleting the account on the server, with the token sent both in the body and as the
        // header, makes the stored credentials invalid for the next start.
        HttpClient.sendHttpDelete(HttpClient.getServerURI() + "account/delete_account",
                new JSONObject().put("t", hash).put("password", account[1]), hash);
        // A later start: the silent refresh meets invalid_credentials (EvtInvalidCredentials).
        TestAccounts.freshProcess();
        // Marks this start as one that no sign-in button press led to, so the main screen
        // refreshes the session itself.
        AppSettings.getInstance().setAfterLoginPressed(false);

        MainActivity4 main = Robolectric.buildActivity(MainActivity4.class).setup().get();
        Intent login = waitForStarted(LoginActivity.class);
        assertTrue(login.getBooleanExtra(LoginActivity.EXTRA_LOGOUT, false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aDeepLinkOpensTheTitlesInfoAfterSignIn() {
        TestAccounts.signInNewAccount();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bookshelf://open?mediaid=1103&format=ebook"));
        // sent from a browser or another app, the link resolves to LoginActivity (the manifest's filter)
        android.content.pm.ResolveInfo target = app.getPackageManager().resolveActivity(link, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(LoginActivity.class.getName(), target.activityInfo.name);
        // Makes the link explicit, naming the same class that resolveActivity found, so
        // buildActivity delivers it unchanged.
        link.setClassName(app, target.activityInfo.name);
        Robolectric.buildActivity(LoginActivity.class, link).setup();
        // LoginActivity, with an account already signed in, goes on to MainActivity4; its intent
        // is passed on at the next step so the main screen gets what the login screen put into it.
        Intent main = waitForStarted(MainActivity4.class);

        Robolectric.buildActivity(MainActivity4.class, main).setup();
        waitUntil("the title's info page", () -> latestPopup() != null && latestPopup().isShowing());
        assertTrue(Screen.visibleTexts(latestPopup().getContentView()).contains("The Lighthouse Keeper"));
        // After the info page shows, the pending-link flag is cleared, while the ebook format
        // taken from the link stays recorded.
        assertFalse(AppSettings.getInstance().shouldLoadMediaAfterLogin());
        assertTrue(AppSettings.getInstance().isLoadingEbookFormat());
    }

    /**
     * Null until the app has shown any popup, hence the null check in the waits.
     */
    private PopupWindow latestPopup() {
        return Shadows.shadowOf(app).getLatestPopupWindow();
    }

    @Test
    public void becomingPlusShowsTheWelcomeToPlusPages() {
        // The app last saw the account with the Free plan only; then it subscribed to Plus.
        TestAccounts.signIn(TestAccounts.PLUS, TestAccounts.PASSWORD);
        // Added after sign-in, so the plans the app stored lack tqh6 while the server now has it.
        StubServer.addPlan(TestAccounts.PLUS, "tqh6");
        // A later start: the token lived only in memory, and no sign-in button was pressed.
        TestAccounts.freshProcess();
        AppSettings.getInstance().setAfterLoginPressed(false);

        Robolectric.buildActivity(MainActivity4.class).setup();
        Intent welcome = waitForStarted(WelcomeToPlusActivity.class);
        assertTrue(java.util.Arrays.asList(AppSettings.getInstance().getSubscriptionPlanIds()).contains("tqh6"));

        WelcomeToPlusActivity plus = Robolectric.buildActivity(WelcomeToPlusActivity.class, welcome).setup().get();
        assertTrue(Screen.visibleTexts(plus.getWindow().getDecorView()).contains("Welcome to Plus!"));
        androidx.viewpager.widget.ViewPager pager = plus.findViewById(R.id.pager);
        // The looper is idled so the page change settles before Get started is clicked.
        pager.setCurrentItem(1);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        plus.findViewById(R.id.get_started).performClick();
        assertTrue(plus.isFinishing());
    }

    @Test
    public void theShopButtonOpensTheStoreWithAWebLoginToken() {
        TestAccounts.signInNewAccount();
        MainActivity4 main = Robolectric.buildActivity(MainActivity4.class).setup().get();
        waitUntil("the shop button", () -> main.findViewById(R.id.shoppingCartBtn) != null && main.findViewById(R.id.shoppingCartBtn).isShown());
        main.findViewById(R.id.shoppingCartBtn).performClick();

        Intent[] browser = new Intent[1];
        // Unlike waitForStarted, this matches any ACTION_VIEW intent, whatever its target, and
        // keeps the last one found.
        waitUntil("the store page", () -> {
            Intent next;
            while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(next.getAction())) {
                    browser[0] = next;
                }
            }
            return browser[0] != null;
        });
        Uri page = browser[0].getData();
        assertEquals("shop.example", page.getHost());
        assertEquals("/t/ebooks", page.getPath());
        // The login token travels as the token query parameter of the store URL.
        assertNotNull(page.getQueryParameter("token"));
    }
}
