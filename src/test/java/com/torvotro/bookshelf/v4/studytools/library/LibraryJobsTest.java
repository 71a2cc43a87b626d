package com.torvotro.bookshelf.v4.studytools.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.belvinix.bookshelf.v4.MainActivity4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The Library tab's jobs, from the app's start (MainActivity4, signed in) against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class LibraryJobsTest {

    @Test
    public void syncShowsTheLibraryAsGridAndList() {
        MainActivity4 activity = openLibrary();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        LibraryMediator.syncLibrary(null);
        List<String> texts = waitForTexts(list, "Voices of the Sea");
        assertTrue(texts.toString(), texts.contains("The Quiet Garden"));
        assertTrue(texts.toString(), texts.contains("Rivers of Stone"));
    }

    // ---------------------------------------------------------------------------------------------

    static MainActivity4 openLibrary() {
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        MainActivity4 activity = Robolectric.buildActivity(MainActivity4.class).setup().get();
        waitUntil("navigation bar", () -> {
            View v = activity.findViewById(R.id.btnMyLibrary);
            return v != null && v.isShown();
        });
        activity.findViewById(R.id.btnMyLibrary).performClick();
        waitUntil("library list", () -> {
            View v = activity.findViewById(R.id.library_recycler_view);
            return v != null && v.isShown();
        });
        return activity;
    }

    static List<String> waitForTexts(View root, String expected) {
        List<String> texts = new ArrayList<>();
        waitUntil("\"" + expected + "\" shown", () -> {
            texts.clear();
            texts.addAll(Screen.visibleTexts(root));
            return texts.contains(expected);
        });
        return texts;
    }

    static void waitUntil(String what, Supplier<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.get()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
