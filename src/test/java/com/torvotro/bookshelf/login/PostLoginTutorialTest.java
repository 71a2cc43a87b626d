package com.torvotro.bookshelf.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.MainActivity4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The first-run tutorial after sign-in: four pages, the last one goes on to the main screen and its tutorial overlay. */
@RunWith(RobolectricTestRunner.class)
public class PostLoginTutorialTest {

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void theFourPagesEndOnTheMainScreen() {
        TestAccounts.signInNewAccount();
        BookshelfApp.appHasToShowTutorialScreen = true; // as the sign-in screen sets it before these pages
        PostLoginInfoActivity activity = Robolectric.buildActivity(PostLoginInfoActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(Screen.visibleTexts(pager).contains("Your library"));

        pager.setCurrentItem(3);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screen.visibleTexts(pager).contains("Always in sync"));
        activity.findViewById(R.id.continue_to_main).performClick();

        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity4.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // the main screen shows the tutorial overlay, which closes on a tap on its word
        MainActivity4 main = Robolectric.buildActivity(MainActivity4.class, next).setup().get();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        PopupWindow tutorial = Shadows.shadowOf(main.getApplication()).getLatestPopupWindow();
        Screen.tapWord(tutorial.getContentView().getRootView(), "Tap to close");
        assertFalse(tutorial.isShowing());
    }
}
