package com.torvotro.bookshelf.documents.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.events.audioevents.EvtCheckIfAudioBookCanBeOpened;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** The audiobook jobs from the app's start (MainActivity4, signed in) against the stub server's audiobook 1104. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class AudioJobsTest {
    static final int MEDIA_ID = 1104;

    @Test
    public void openArchivedAudiobookFetchesManifestAndShowsChapters() {
        AudioBooksFragment fragment = openAudioBook();
        List<DBAudioManifestItem> chapters = DBAudioManifestItem.getAllChaptersForAudioBook(MEDIA_ID);
        assertEquals(3, chapters.size());
        RecyclerView toc = fragment.getView().findViewById(R.id.tocListView);
        waitUntil("chapter list", () -> Screen.visibleTexts(toc).contains(chapters.get(0).getName()));
    }

    // ---------------------------------------------------------------------------------------------

    static AudioBooksFragment openAudioBook() {
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        Robolectric.buildActivity(MainActivity4.class).setup();
        LibraryMediator.syncLibrary(null);
        waitUntil("audiobook in library", () -> DBAudioBook.findBookByMediaID(MEDIA_ID) != null);
        EventBus.getDefault().post(new EvtCheckIfAudioBookCanBeOpened(MEDIA_ID, null, true));
        waitUntil("audiobook screen", () -> DocumentRegistry.getInstance().getCurrentDocument() instanceof AudioBooksFragment
                && ((AudioBooksFragment) DocumentRegistry.getInstance().getCurrentDocument()).getView() != null);
        return (AudioBooksFragment) DocumentRegistry.getInstance().getCurrentDocument();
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
