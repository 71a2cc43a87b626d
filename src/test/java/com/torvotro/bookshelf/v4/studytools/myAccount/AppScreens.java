package com.torvotro.bookshelf.v4.studytools.myAccount;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.MainActivity4;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the app signed in and waits on the main looper, for the My Account and Quotes tests. */
public final class AppScreens {
    private AppScreens() {
    }

    /** Signs in as the seeded reader (or the given account) and starts MainActivity4. */
    public static MainActivity4 start(String email, String password) {
        TestAccounts.signIn(email, password);
        MainActivity4.mCurrentFragment = null;       // static; left from an earlier test's activity
        MainActivity4 activity = Robolectric.buildActivity(MainActivity4.class).setup().get();
        idle(10);
        return activity;
    }

    public static MainActivity4 start() {
        return start(TestAccounts.READER, TestAccounts.PASSWORD);
    }

    /** Taps a bottom navigation tab (R.id.btnMyAccount, R.id.btnQuotes) and waits for a view it shows. */
    public static void openTab(MainActivity4 activity, int tabId, int shownViewId) {
        activity.findViewById(tabId).performClick();
        waitUntil("tab shown", () -> {
            View v = activity.findViewById(shownViewId);
            return v != null && v.isShown();
        });
    }

    public static List<String> texts(MainActivity4 activity) {
        return Screen.visibleTexts(activity.getWindow().getDecorView());
    }

    /** Waits until the activity's window shows this text. */
    public static void waitForText(MainActivity4 activity, String text) {
        waitUntil("\"" + text + "\" shown", () -> texts(activity).contains(text));
    }

    public static void idle(int steps) {
        for (int i = 0; i < steps; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Draws the window's frames until My Account's pager has slid to its details page, as a phone
     * does while it shows the slide (Robolectric draws none, so the pager's scroll stays put).
     */
    public static void showDetails(MainActivity4 activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        waitUntil("details slid in", () -> {
            idle(1);
            decor.draw(frame);
            int[] at = new int[2];
            activity.findViewById(R.id.my_account_details_title).getLocationInWindow(at);
            return at[0] >= 0 && at[0] < decor.getWidth() / 2;
        });
    }

    public static MainActivity4 openMyAccount() {
        MainActivity4 activity = start();
        openTab(activity, R.id.btnMyAccount, R.id.message_settings);
        return activity;
    }
}
