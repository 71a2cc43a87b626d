/*
 * Downloads and indexes media 1101 while online, then drops the network and searches My Library
 * for "stone". Every passage listed must contain the word, in any case. The first book with
 * matching content must be The Quiet Garden.
 */
package com.torvotro.bookshelf.v4.search;

import android.content.Context;
import android.net.ConnectivityManager;

import com.belvinix.bookshelf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: without a network, My Library searches the downloaded books' own index. */
@RunWith(RobolectricTestRunner.class)
public class SearchOfflineTest {

    @Test
    public void offlineSearchFindsPassagesInADownloadedBook() {
        SearchScreen screen = SearchScreen.open();
        screen.downloadAndIndex(1101);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.view(R.id.searchMyLibrary).performClick();

        screen.search("stone");
        screen.waitForResults();

        List<String> passages = screen.rows(R.id.shortContentList, R.id.tvContent);
        assertFalse(passages.isEmpty());
        // The check is lowercased because a match may be capitalised, for example "Stone" at the
        // start of a sentence.
        for (String passage : passages) {
            assertTrue(passage, passage.toLowerCase().contains("stone"));
        }
        assertEquals("The Quiet Garden", screen.rows(R.id.shortBooksWithContentList, R.id.bookTitle).get(0));
    }
}
