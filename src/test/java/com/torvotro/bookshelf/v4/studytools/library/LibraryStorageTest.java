/*
 * Checks that choosing the SD card for one title on its info page sets that title's storage flag
 * and leaves the app-wide setting off, and that the title's download then lands in the user's
 * books folder on the card. A nested shadow of ContextImpl adds a card folder to
 * getExternalFilesDirs while its static sdCardFilesDir is set. The test sets that folder before
 * opening the library, and the @After method clears it. The helper chapters counts chapter files
 * under a folder, so the card copy can be compared with internal memory.
 */
package com.torvotro.bookshelf.v4.studytools.library;

import static com.torvotro.bookshelf.v4.studytools.library.LibraryJobsTest.downloaded;
import static com.torvotro.bookshelf.v4.studytools.library.LibraryJobsTest.latestPopup;
import static com.torvotro.bookshelf.v4.studytools.library.LibraryJobsTest.openSyncedLibraryAsList;
import static com.torvotro.bookshelf.v4.studytools.library.LibraryJobsTest.row;
import static com.belvinix.bookshelf.testsupport.Screen.tapWord;
import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.BackgroundWork;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.v4.info.NewMediaInfoPopup;
import com.torvotro.bookshelf.v4.info.SDCardOptionPopup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Job: a title's storage on the SD card (its info page → SDCardOptionPopup), with a removable
 * volume given to the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port", shadows = LibraryStorageTest.ShadowContextWithSdCard.class)
public class LibraryStorageTest {

    /**
     * Robolectric's ContextImpl lists only the primary volume in getExternalFilesDirs; a device
     * with a card lists the card's app folder second (Utils.isExternalSDCardMounted reads that).
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowContextWithSdCard extends ShadowContextImpl {
        /**
         * Static, so every ContextImpl shadow in the process reads it; null means no card. It has
         * to be reset after each test, or a later test would still see a card.
         */
        static File sdCardFilesDir;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // The first entry is whatever Robolectric gives as the primary external folder for
            // this type, so index 0 matches the unshadowed result.
            File primary = getExternalFilesDir(type);
            // With a card set, the array holds two entries, primary first and card second; that
            // order is what the card lookup relies on.
            return sdCardFilesDir == null ? new File[]{primary} : new File[]{primary, sdCardFilesDir};
        }
    }

    @After
    public void waitForBackgroundWork() {
        // The static is cleared only after background work ends, so a download still running from
        // this test keeps seeing the same volumes it started with.
        BackgroundWork.waitUntilDone();
        ShadowContextWithSdCard.sdCardFilesDir = null;
    }

    @Test
    public void aTitleSetToTheSdCardOnItsInfoPageDownloadsOntoTheCard() throws Exception {
        // This registers an extra external volume, marks it removable, and builds its app folder
        // as Android lays it out: Android/data/<package>/files under the volume root.
        File card = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ShadowContextWithSdCard.sdCardFilesDir = new File(card, "Android/data/"
                + RuntimeEnvironment.getApplication().getPackageName() + "/files");
        // mkdirs returns false when the folder already exists, so this also fails if a previous
        // run left the folder behind.
        assertTrue(ShadowContextWithSdCard.sdCardFilesDir.mkdirs());
        // The app needs this permission before it may write to the card.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity4 activity = openSyncedLibraryAsList();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        // A long press on the row's movable part is what opens the title's info page.
        row(list, "Rivers of Stone").findViewById(R.id.rlMovable).performLongClick();
        waitUntil("info page", () -> latestPopup() instanceof NewMediaInfoPopup && latestPopup().isShowing());
        NewMediaInfoPopup page = (NewMediaInfoPopup) latestPopup();

        // The card button (shown while a card is in) opens the storage choice; the global setting
        // (internal memory) is what it starts from.
        View sdButton = page.getContentView().findViewById(R.id.cb_download_on_sdcard);
        // The card button is shown only while a card is detected, so this proves the second folder
        // from the shadow is being seen.
        assertTrue(sdButton.isShown());
        sdButton.performClick();
        waitUntil("storage popup", () -> latestPopup() instanceof SDCardOptionPopup && latestPopup().isShowing());
        View options = latestPopup().getContentView();
        ToggleButton toggle = options.findViewById(R.id.tbtn_global_download_on_sdcard);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertTrue(toggle.isChecked());
        options.findViewById(R.id.ok_button).performClick();
        // After OK, only book 3102 is flagged for the card; the next line confirms the app-wide
        // preference is still off.
        assertTrue(DBBook.findBookByBookID(3102).isStoreOnExternalSDCard());
        assertFalse(AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard());

        // Downloaded from the same page, it lands in the user's books folder on the card (the
        // folder named by the title without its spaces), and not in internal memory.
        tapWord(page.getContentView().getRootView(), "Download and open book");
        waitUntil("book downloaded", () -> downloaded(3102));
        // The user folder name is the sign-in email in lower case with Locale.US, so a device
        // locale with other casing rules cannot change the path.
        String user = AppSettings.getInstance().getEmail().toLowerCase(java.util.Locale.US);
        File onCard = new File(ShadowContextWithSdCard.sdCardFilesDir, user + "/books/RiversofStone");
        // The book's stored path must be exactly <card files>/<email>/books/RiversofStone.
        assertEquals(onCard, new File(DBBook.findBookByBookID(3102).getLocalFileName()));
        assertEquals(3, chapters(onCard));
        // Files.walk throws when its start folder is missing, so this check also needs the
        // internal books folder to exist, holding no chapter files.
        assertEquals(0, chapters(new File(activity.getFilesDir(), user + "/books")));
    }

    /** The book's chapter files (ch1-3.xhtml) found under the folder. */
    private static long chapters(File folder) throws java.io.IOException {
        // Files.walk searches every subfolder, and its stream keeps directory handles open, which
        // is why it sits in try-with-resources.
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(folder.toPath())) {
            // Only one digit is allowed: ch1.xhtml through ch9.xhtml are counted, but ch10.xhtml
            // would not be.
            return files.filter(f -> f.getFileName().toString().matches("ch\\d\\.xhtml")).count();
        }
    }
}
