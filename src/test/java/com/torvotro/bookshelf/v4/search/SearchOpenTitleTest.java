/*
 * Searches the bookstore for "keeper" and checks that the first title row is The Lighthouse
 * Keeper. It then clicks that row and checks that the newest popup window is a showing
 * NewMediaInfoPopup.
 */
package com.torvotro.bookshelf.v4.search;

import android.widget.ListView;
import android.widget.PopupWindow;

import com.belvinix.bookshelf.R;
import com.torvotro.bookshelf.v4.info.NewMediaInfoPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: open a result — a title from the bookstore opens its info page. */
@RunWith(RobolectricTestRunner.class)
public class SearchOpenTitleTest {

    @Test
    public void aBookstoreTitleOpensItsInfoPage() {
        SearchScreen screen = SearchScreen.open();
        screen.search("keeper");
        screen.waitForResults();
        assertEquals("The Lighthouse Keeper", screen.rows(R.id.shortTitlesList, R.id.bookTitle).get(0));

        ListView titles = (ListView) screen.view(R.id.shortTitlesList);
        titles.getAdapter().getView(0, null, titles).findViewById(R.id.itemLayout).performClick();
        // idle(500) gives the click's UI work time to show the popup before the shadow application
        // is asked for it.
        screen.idle(500);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // instanceof is false for null, so this assertion also fails when no popup was shown at
        // all.
        assertTrue(popup instanceof NewMediaInfoPopup && popup.isShowing());
    }}
