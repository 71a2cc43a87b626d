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
        closeTutorial(Robolectric.buildActivity(MainActivity4.class, next).setup().get());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletHeldSidewaysTheTutorialShowsItsWideImageAndCloses() {
        TestAccounts.signInNewAccount();
        BookshelfApp.appHasToShowTutorialScreen = true;
        PopupWindow tutorial = closeTutorial(Robolectric.buildActivity(MainActivity4.class).setup().get());
        // the image in the box the code gives it on a tablet held sideways, 750 by 600 dp
        android.view.View image = tutorial.getContentView().findViewById(R.id.tutorialImage);
        assertEquals(BookshelfApp.pixelsFromDip(750), image.getWidth());
        assertEquals(BookshelfApp.pixelsFromDip(600), image.getHeight());
    }

    /** The main screen's tutorial overlay, shown, closed by a tap on its word. */
    private static PopupWindow closeTutorial(MainActivity4 main) {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        PopupWindow tutorial = Shadows.shadowOf(main.getApplication()).getLatestPopupWindow();
        Screen.tapWord(tutorial.getContentView().getRootView(), "Tap to close");
        assertFalse(tutorial.isShowing());
        return tutorial;
    }
}
