/*
 * Opens the search screen in a phone-sized portrait configuration, takes the network away and
 * selects My Library, then checks that the filter icon shows. Tapping "Filter" must show a
 * SearchFilterPopup. Choosing its all-words button must set the app-wide search model to ALLWORDS
 * and switch the popup's tip to the matching string.
 */
package com.torvotro.bookshelf.v4.search;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: offline, in My Library, the filter icon opens the popup that sets how the words are matched. */
@RunWith(RobolectricTestRunner.class)
public class SearchFilterPopupTest {

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void filterPopupSetsHowTheOfflineSearchMatchesWords() {
        SearchScreen screen = SearchScreen.open();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report no connection, which is the
        // offline case this test needs.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.view(R.id.searchMyLibrary).performClick();
        // idle(100) runs the UI work posted by the click before the icon's visibility is checked.
        screen.idle(100);
        assertTrue(screen.view(R.id.filterIcon).isShown());

        Screen.tapWord(screen.activity.getWindow().getDecorView(), "Filter");
        screen.idle(100);
        // Robolectric's shadow application remembers the last popup window shown, so this is the
        // one the Filter tap opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof SearchFilterPopup && popup.isShowing());

        popup.getContentView().findViewById(R.id.rbAllWords).performClick();
        // The choice is stored in BookshelfApp's static search model, not in the popup, so later
        // searches read it from there.
        assertEquals(AsyncSearchParams.SEARCH_TYPE.ALLWORDS, BookshelfApp.bookshelfAppSearchModel.searchType);
        assertEquals(screen.activity.getString(R.string.search_popup_tip_text_btn2),
                ((TextView) popup.getContentView().findViewById(R.id.tvTipText)).getText().toString());
    }
}
