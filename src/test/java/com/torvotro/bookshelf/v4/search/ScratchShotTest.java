package com.torvotro.bookshelf.v4.search;

import com.belvinix.bookshelf.testsupport.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchShotTest {
    @Test
    public void shot() throws Exception {
        SearchScreen screen = SearchScreen.open();
        Screen.savePng(screen.activity, new java.io.File("/tmp/search/shot-empty.png"));
        screen.search("stone");
        screen.waitForResults();
        screen.idle(600);
        Screen.savePng(screen.activity, new java.io.File("/tmp/search/shot-results.png"));
        System.out.println("TEXTS " + Screen.visibleTexts(screen.activity.getWindow().getDecorView()));
    }
}
