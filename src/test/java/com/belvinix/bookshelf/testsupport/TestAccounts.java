package com.belvinix.bookshelf.testsupport;

import com.belvinix.bookshelf.BookshelfApp;
import com.torvotro.authentication.AuthenticationManager;
import com.torvotro.bookshelf.datamodel.DBSQLiteHelper;
import com.torvotro.bookshelf.server.HttpClient;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Accounts on the stub bookstore server, and the signed-in state of the app, for Robolectric tests.
 *
 * <p>Use inside a Robolectric test (the app's Application, BookshelfApp, must be running):
 * <pre>
 *   String[] account = TestAccounts.newAccount();           // {email, password}, a new unpaid account
 *   TestAccounts.signIn(account[0], account[1]);             // the app is now signed in as that user
 *   ActivityScenario.launch(MainActivity4.class);            // or Robolectric.buildActivity(...)
 * </pre>
 * or sign in as a seeded account: {@code TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD)}
 * (no seeded account is paid: a test gives {@link #PLUS} the Plus plan with {@link StubServer#addPlan}).
 * Both methods start the stub server ({@link StubServer#start()}).
 *
 * <p>{@link #signIn} does what a successful sign-in does before the next screen (SignInFragment's
 * UserLoginTask): Server.login (token, user id/name, plans in AppSettings), AppSettings email and
 * password, the Android account (AuthenticationManager.createAccount), user settings reloaded,
 * migrated-to-media flag, logged-out flag cleared, no first-run tutorial. It does not start an
 * activity, sync the library or download anything: the test starts what it needs
 * (e.g. {@code LibraryMediator.syncLibrary(...)} or MainActivity4, which syncs on its own timer).
 * Before signing in it drops the settings, database and Server singletons left from an earlier
 * test, since each Robolectric test has a new Application and files directory.
 */
public final class TestAccounts {
    /** Seeded unpaid account on the stub server. */
    public static final String READER = "reader@bookshop.example";
    /** Seeded unpaid account, the one a test gives the Plus plan (StubServer.addPlan(PLUS, "tqh6")). */
    public static final String PLUS = "plus@bookshop.example";
    /** Password of both seeded accounts. */
    public static final String PASSWORD = "bookshelf1";

    private TestAccounts() {
    }

    /**
     * Creates a new account on the stub server (POST create_account, the body Server.createAccount
     * sends) without touching the app's settings or session.
     *
     * @return {email, password}
     */
    public static String[] newAccount() {
        StubServer.start();
        String email = "user" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "@bookshop.example";
        String password = "reader123";
        try {
            JSONObject body = new JSONObject();
            body.put("first_name", "New");
            body.put("last_name", "Reader");
            body.put("email", email);
            body.put("password", password);
            body.put("password_confirmation", password);
            body.put("language", "en");
            JSONObject reply = HttpClient.SendHttpPost(HttpClient.getServerURI() + "create_account", body, null);
            if (!reply.getBoolean("success")) {
                throw new IllegalStateException("create_account failed: " + reply);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("create_account failed", e);
        }
        return new String[]{email, password};
    }

    /**
     * Leaves the app signed in as this user, as after pressing "Sign in" (see the class comment).
     * Throws if the server refuses the credentials.
     */
    public static void signIn(String email, String password) {
        StubServer.start();
        freshProcess();
        try {
            Server.getInstance().login(email, password, null, true, true);
        } catch (Exception e) {
            throw new IllegalStateException("sign-in failed for " + email, e);
        }
        AppSettings settings = AppSettings.getInstance();
        settings.setEmail(email);
        settings.setPassword(password);
        new AuthenticationManager(BookshelfApp.getAppContext()).createAccount(email, password);
        settings.reloadUserRelatedSettings();
        settings.setMigratedToMedia(true);
        BookshelfApp.appHasToShowTutorialScreen = false;
        settings.setAfterLoginPressed(true);
        settings.setUserLogOut(false);
    }

    /**
     * Drops the settings, database and Server singletons (token, sync flags) and stops the sync
     * timer, as a newly started app process has none of them; static state otherwise outlives
     * each Robolectric test. Call it at the start of a test that starts from the sign-in screen;
     * {@link #signIn} calls it itself.
     */
    public static void freshProcess() {
        // The sync timer of an earlier test's main screen would otherwise keep syncing and
        // signing in behind this test's back.
        if (BookshelfApp.getSyncingBooksTimer() != null) {
            BookshelfApp.getSyncingBooksTimer().cancel();
            BookshelfApp.setSyncingBooksTimer(null);
        }
        AppSettings.getInstance().setToNull();
        // a download an earlier test queued and never ran is not this process's
        com.belvinix.bookshelf.v4.DownloadMediator.booksDownloadProgressMap.clear();
        DBSQLiteHelper.resetDBInstance();
        try {
            java.lang.reflect.Field instance = Server.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // A main-thread EventBus delivery that an earlier test left queued was dropped with
            // its looper's messages; EventBus would wait for it and deliver nothing on that thread.
            java.lang.reflect.Field poster = de.greenrobot.event.EventBus.class.getDeclaredField("mainThreadPoster");
            poster.setAccessible(true);
            Object mainThreadPoster = poster.get(de.greenrobot.event.EventBus.getDefault());
            java.lang.reflect.Field active = mainThreadPoster.getClass().getDeclaredField("handlerActive");
            active.setAccessible(true);
            active.set(mainThreadPoster, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new account, signed in. @return {email, password} */
    public static String[] signInNewAccount() {
        String[] account = newAccount();
        signIn(account[0], account[1]);
        return account;
    }
}
