package com.belvinix.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The program's start: the manifest's launcher and the main screen after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIsLoginActivityAndShowsTheSignInForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        List<String> texts = Screen.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Email") && texts.contains("Password"));
        assertTrue(texts.toString(), texts.contains("Sign in"));
    }

    @Test
    public void mainActivityShowsTheNavigationBarForASignedInAccount() {
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);

        Activity activity = Robolectric.buildActivity(MainActivity4.class).setup().get();
        ShadowLooper.idleMainLooper();
        List<String> texts = Screen.visibleTexts(activity.getWindow().getDecorView());
        for (String tab : new String[]{"Library", "Discover", "My Markups", "Quotes", "My Account"}) {
            assertTrue(texts.toString(), texts.contains(tab));
        }
    }
}
