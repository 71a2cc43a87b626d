/*
 * Tests AuthenticationManager against Robolectric's account manager. Before each test the
 * AppSettings singleton is reset, and a new manager is built on the current Application. The tests
 * create accounts, read credentials back into settings, and check when shouldLogout asks for a
 * forced logout. The last test binds AuthenticatorService through its IAccountAuthenticator binder
 * and asks whether an account may be removed. Accounts are always looked up by the type named in
 * the authentication_name string resource.
 */
package com.torvotro.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.belvinix.bookshelf.R;
import com.torvotro.bookshelf.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The Android account that keeps the user signed in across restarts, and the forced-logout rule
 * (AuthenticationManager.shouldLogout) that MainActivity4 checks on every resume.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationManagerTest {

    private Application app;
    private AuthenticationManager manager;
    private AppSettings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The singleton is reset before getInstance is called, so the settings field holds the
        // instance that exists after the reset.
        AppSettings.getInstance().setToNull();
        settings = AppSettings.getInstance();
        manager = new AuthenticationManager(app);
    }

    @Test
    public void storedCredentialsComeBackFromTheAccountWithThePasswordEncrypted() {
        manager.createAccount("reader@bookshop.example", "bookshelf1");
        // Reads the raw stored password of the first account of the app's type. The assertion only
        // needs it to differ from the plain text that was passed in.
        String stored = AccountManager.get(app).getPassword(
                AccountManager.get(app).getAccountsByType(app.getString(R.string.authentication_name))[0]);
        assertFalse("bookshelf1".equals(stored));

        // Settings are cleared first, so the email and password asserted next can only have come
        // from the account.
        settings.setCredentials(null, null);
        manager.loadCredentialsFromAccount(settings);
        assertEquals("reader@bookshop.example", settings.getEmail());
        assertEquals("bookshelf1", settings.getPassword());
    }

    @Test
    public void logoutIsForcedWhenTheAccountIsAnotherUserOrItsPasswordWasCleared() {
        settings.setCredentials("reader@bookshop.example", "bookshelf1");
        manager.createAccount("reader@bookshop.example", "bookshelf1");
        assertFalse(manager.shouldLogout(settings));

        // A createAccount for another email makes the account differ from the user in settings,
        // and shouldLogout must then report true.
        manager.createAccount("plus@bookshop.example", "bookshelf1");
        assertTrue(manager.shouldLogout(settings));

        // Goes back to the matching user, then clears that account's password with logoutAccount.
        // The logout is still expected.
        manager.createAccount("reader@bookshop.example", "bookshelf1");
        manager.logoutAccount("reader@bookshop.example");
        assertTrue(manager.shouldLogout(settings));
    }

    @Test
    public void withNoAccountYetTheStoredUserGetsOneAndStaysSignedIn() {
        settings.setCredentials("reader@bookshop.example", "bookshelf1");
        // With no account yet, shouldLogout returns false, and the count below shows it has left
        // exactly one account of the app's type.
        assertFalse(manager.shouldLogout(settings));
        assertEquals(1, AccountManager.get(app).getAccountsByType(app.getString(R.string.authentication_name)).length);
    }

    @Test
    public void theAuthenticatorServiceAnswersThatTheAccountCannotBeRemoved() throws Exception {
        // Robolectric builds and creates the service. onBind with the account-authenticator action
        // returns the binder, which is wrapped as IAccountAuthenticator for a direct call.
        AuthenticatorService service = Robolectric.buildService(AuthenticatorService.class).create().get();
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent("android.accounts.AccountAuthenticator")));
        // Android's account service, which asks this before removing the account, holds this permission
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // A one-slot array lets the anonymous response store the result that the assertion reads
        // right after the call.
        Bundle[] answer = new Bundle[1];
        authenticator.getAccountRemovalAllowed(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                answer[0] = result;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                // An error reply fails the test at once, instead of leaving the slot null.
                throw new AssertionError(message);
            }
        }, new Account("reader@bookshop.example", app.getString(R.string.authentication_name)));
        // The default of true means a missing key fails the test; only an explicit false passes.
        assertFalse(answer[0].getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));
    }
}
