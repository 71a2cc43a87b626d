package com.torvotro.bookshelf.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.v4.MainActivity4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The first-run tutorial after sign-in: four pages, the last one goes on to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PostLoginTutorialTest {

    @Test
    public void theFourPagesEndOnTheMainScreen() {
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
    }
}
