package com.torvotro.bookshelf.v4.studytools.library;

import static com.belvinix.bookshelf.testsupport.Screen.tapWord;
import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.BackgroundWork;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.StartedServices;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.DownloadMediator;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.belvinix.bookshelf.BookshelfApp;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.MetadataUpdate;
import com.torvotro.bookshelf.datamodel.DBMediaCollection;
import com.torvotro.bookshelf.datamodel.DBWishList;
import com.torvotro.bookshelf.v4.studytools.library.collection.CollectionsPopup;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.v4.info.NewMediaInfoPopup;
import com.torvotro.bookshelf.v4.studytools.myAccount.StubServerState;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.services.DBBookDownloadService;
import com.torvotro.bookshelf.download.DownloadEBookExecutorService;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.services.indexing.IndexManager;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Library tab's jobs, from the app's start (MainActivity4, signed in) against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class LibraryJobsTest {

    /**
     * Downloads and indexing run on the app's own threads and outlive a test; the next test (same
     * JVM, new Application) must not meet them half done.
     */
    @After
    public void waitForBackgroundWork() {
        BackgroundWork.waitUntilDone();
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void syncShowsTheLibraryAsGridAndList() {
        MainActivity4 activity = openLibrary();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        LibraryMediator.syncLibrary(null);
        // The grid shows covers (titles only stand in for missing covers): one cell per title of
        // the account's library, two e-books and an audiobook.
        waitUntil("three titles in the grid", () -> list.getAdapter().getItemCount() == 3);
        assertTrue(list.getAdapter() instanceof ExpandableSectionedGridAdapter);

        // The list/grid toggle shows the same titles as rows with title and author.
        tapWord(activity.getWindow().getDecorView(), "List");
        List<String> texts = waitForTexts(list, "Voices of the Sea");
        assertTrue(list.getAdapter() instanceof ExpandableSectionedListAdapter);
        assertTrue(texts.toString(), texts.contains("The Quiet Garden"));
        assertTrue(texts.toString(), texts.contains("Rivers of Stone"));
        assertTrue(texts.toString(), texts.contains("Lena Okafor"));
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void searchTypeFilterAndSortOrderChangeTheShownTitles() {
        MainActivity4 activity = openSyncedLibraryAsList();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        View screen = activity.getWindow().getDecorView();

        // Sort by title from the filter popup: it opens on its categories; Back leads to its
        // Sort by / Hide archived / Download all page.
        tapWord(screen, "Filters");
        PopupWindow popup = latestPopup();
        assertTrue(popup instanceof LibraryFilterPopup);
        View popupWindow = popup.getContentView().getRootView();
        tapWord(popupWindow, "Back");
        tapWord(popupWindow, "Sort by");
        tapWord(popupWindow, "Title");
        waitUntil("sorted by title", () -> titles(list).equals(
                Arrays.asList("Rivers of Stone", "The Quiet Garden", "Voices of the Sea")));
        popup.dismiss();

        // The search box matches titles and authors.
        ((EditText) activity.findViewById(R.id.library_search)).setText("okafor");
        waitUntil("search by author", () -> titles(list).equals(Arrays.asList("Voices of the Sea")));
        tapWord(screen, "Clear");
        waitUntil("search cleared", () -> titles(list).size() == 3);

        // The e-books button leaves the audiobook out.
        activity.findViewById(R.id.btn_library_e_books).performClick();
        waitUntil("e-books only", () -> titles(list).equals(Arrays.asList("Rivers of Stone", "The Quiet Garden")));
        // All books brings the whole library back, after each of the other two
        activity.findViewById(R.id.btn_library_all_books).performClick();
        waitUntil("all books after e-books", () -> titles(list).size() == 3);
        activity.findViewById(R.id.btn_library_audio_books).performClick();
        waitUntil("audiobooks only", () -> titles(list).equals(Arrays.asList("Voices of the Sea")));
        activity.findViewById(R.id.btn_library_all_books).performClick();
        waitUntil("all books after audiobooks", () -> titles(list).size() == 3);
    }

    @Test
    public void tappingAnArchivedEBookDownloadsUnpacksAndIndexesIt() {
        MainActivity4 activity = openSyncedLibraryAsList();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        assertTrue(DBBook.findBookByBookID(3101).isArchived());

        tap(row(list, "The Quiet Garden").findViewById(R.id.rlMovable));

        // DBBookDownloadService → unzip → documents from the OPF spine, contents from the NCX.
        waitUntil("book downloaded", () -> downloaded(3101));
        List<DBDocument> documents = DBDocument.findDocumentsForBook(3101);
        assertEquals(3, documents.size());
        assertEquals("ch1.xhtml", documents.get(0).getHref());
        List<DBTOCItem> toc = DBTOCItem.findAllTocItemsForBook(3101);
        assertEquals(4, toc.size()); // the book's root item and its three chapters
        // Then the search index: every <p> of the book (five in chapter 1, three in each other chapter).
        waitUntil(new Object() { public String toString() { return "book indexed: " + indexedParagraphs(activity, 3101) + " registry " + IndexManager.INDEXING_IN_PROGRESS_REGISTRY.size(); } }, () -> !IndexManager.checkIfIndexingIsInProgressForBook(3101)
                && indexedParagraphs(activity, 3101) == 11);

        // A request for it once it is downloaded (as from a row still shown archived) ends as a
        // failure, and the book is no longer reported downloading.
        DBBook book = DBBook.findBookByBookID(3101);
        EventBus.getDefault().post(new EvtEBookDownload(book, EvtEBookDownload.EBOOKDOWNLOADSTATE.QUEUED, 0.0));
        waitUntil("second request ended", () -> downloaded(3101) && "download FAILED...".equals(ShadowToast.getTextOfLatestToast())
                && !DownloadEBookExecutorService.getInstance().isBookDownloading(book));
        assertTrue(DownloadMediator.booksDownloadProgressMap.isEmpty());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void downloadAllFetchesEverySelectedTitle() {
        MainActivity4 activity = openSyncedLibraryAsList();
        View screen = activity.getWindow().getDecorView();

        // Done leaves select mode: Select and Sort are back.
        tapWord(screen, "Select");
        tapWord(screen, "Done");
        assertNotNull(Screen.findText(screen, "Sort"));
        tapWord(screen, "Select");
        tapWord(screen, "Select all");
        tapWord(screen, "Download all");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(Screen.findText(screen, "Select"));

        // Both e-books are fetched, and the audiobook's chapter list (its manifest).
        waitUntil("all downloaded", () -> downloaded(3101) && downloaded(3102)
                && DBAudioManifestItem.hasManifestItem(1104));
        waitUntil("both indexed", () -> indexedParagraphs(activity, 3101) == 11 && indexedParagraphs(activity, 3102) == 9
                && IndexManager.INDEXING_IN_PROGRESS_REGISTRY.isEmpty());
        assertTrue(DBAudioManifestItem.hasManifestItem(1104));
        assertEquals(11, indexedParagraphs(activity, 3101));
        assertEquals(9, indexedParagraphs(activity, 3102));
    }

    @Test
    public void archivingADownloadedEBookRemovesItsLocalCopy() {
        MainActivity4 activity = openSyncedLibraryAsList();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        tap(row(list, "Rivers of Stone").findViewById(R.id.rlMovable));
        waitUntil("book downloaded and indexed", () -> downloaded(3102)
                && indexedParagraphs(activity, 3102) == 9 && IndexManager.INDEXING_IN_PROGRESS_REGISTRY.isEmpty());
        java.io.File bookDir = new java.io.File(BookshelfApp.getPathForBook(DBBook.findBookByBookID(3102)));
        assertTrue(bookDir.exists());

        waitUntil("archive button", () -> row(list, "Rivers of Stone").findViewById(R.id.archive_button).getVisibility() == View.VISIBLE);
        swipeLeft(row(list, "Rivers of Stone").findViewById(R.id.rlMovable));
        row(list, "Rivers of Stone").findViewById(R.id.archive_button).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitUntil("book archived", () -> DBBook.findBookByBookID(3102).isArchived());
        waitUntil("files removed", () -> !bookDir.exists());
        assertEquals(0, DBDocument.findDocumentsForBook(3102).size());
    }

    @Test
    public void favouriteIsStoredAndSentWithTheNextSync() throws Exception {
        MainActivity4 activity = openSyncedLibraryAsList();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);

        swipeLeft(row(list, "Rivers of Stone").findViewById(R.id.rlMovable));
        row(list, "Rivers of Stone").findViewById(R.id.favorite_button).performClick();
        waitUntil("favourite stored", () -> DBBook.findBookByBookID(3102).isFavorite());
        assertEquals(MetadataUpdate.FAVORITE, DBBook.findBookByBookID(3102).getMetadataUpdated());
        waitUntil("favourite tag", () -> row(list, "Rivers of Stone").findViewById(R.id.book_favorite_tag).getVisibility() == View.VISIBLE);

        // The next library sync sends it (syncit) and clears the pending mark; the favourite stays.
        Server.getInstance().setInEBookSync(false);
        LibraryMediator.syncLibrary(null);
        waitUntil("favourite synced", () -> DBBook.findBookByBookID(3102).getMetadataUpdated() == MetadataUpdate.NONE);
        assertTrue(DBBook.findBookByBookID(3102).isFavorite());
        // Only the title with a pending change goes up.
        String email = AppSettings.getInstance().getEmail();
        waitUntil("favourite on the server", () -> StubServerState.syncit(email, "eBooksLastPosition").has("3102"));
        JSONObject sent = StubServerState.syncit(email, "eBooksLastPosition");
        assertEquals(sent.toString(), 1, sent.length());
        assertTrue(sent.getJSONObject("3102").getJSONObject("data").getBoolean("favorite"));
    }

    @Test
    public void longPressOpensTheInfoPageWithItsReviewsAndAReviewCanBePosted() {
        MainActivity4 activity = openSyncedLibraryAsList();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);

        row(list, "The Quiet Garden").findViewById(R.id.rlMovable).performLongClick();
        waitUntil("info page", () -> latestPopup() != null && latestPopup().isShowing()
                && latestPopup().getContentView().findViewById(R.id.reviewsRecyclerView) != null);
        View page = latestPopup().getContentView();
        List<String> texts = Screen.visibleTexts(page);
        assertTrue(texts.toString(), texts.contains("The Quiet Garden"));
        assertTrue(texts.toString(), texts.contains("Mara Ellison"));

        // The reviews tab: a header, then the server's one review of this title.
        page.findViewById(R.id.reviews_tab).performClick();
        RecyclerView reviews = page.findViewById(R.id.reviewsRecyclerView);
        waitUntil("reviews loaded", () -> reviews.getAdapter().getItemCount() == 2);

        // Leave a review: rating, title and text go to the server (POST reviews).
        reviews.scrollToPosition(0);
        waitUntil("review header", () -> reviews.getChildCount() > 0
                && reviews.getChildAt(0).findViewById(R.id.leave_review) != null);
        // the header row can be rebound while the reviews settle: a tap on a row no longer shown is lost
        long[] nextTap = {0};
        waitUntil("review dialog", () -> {
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.leave_review_rating) != null) {
                return true;
            }
            if (System.currentTimeMillis() >= nextTap[0]) {
                reviews.getChildAt(0).findViewById(R.id.leave_review).performClick();
                nextTap[0] = System.currentTimeMillis() + 2000;
            }
            return false;
        });
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.RatingBar) dialog.findViewById(R.id.leave_review_rating)).setRating(4);
        ((EditText) dialog.findViewById(R.id.leave_review_title)).setText("Calm and kind");
        ((EditText) dialog.findViewById(R.id.leave_review_message)).setText("A gentle read.");
        dialog.findViewById(R.id.save_button).performClick();
        waitUntil("review posted", () -> reviews.getAdapter().getItemCount() == 3);
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void storeActionsOnATitleNotOwned() throws Exception {
        // A link to a title the account does not have (deep link "mediaid=1103", a paid e-book)
        // opens its info page after the start.
        TestAccounts.signInNewAccount();
        AppSettings.getInstance().setLoadMediaAfterLogin(true);
        AppSettings.getInstance().setMediaIdForLoading("1103");
        AppSettings.getInstance().setIsLoadingEbook(true);
        MainActivity4 activity = Robolectric.buildActivity(MainActivity4.class).setup().get();
        waitUntil("info page", () -> latestPopup() instanceof NewMediaInfoPopup && latestPopup().isShowing());
        View page = latestPopup().getContentView().getRootView();
        waitUntil("title shown", () -> Screen.visibleTexts(page).contains("The Lighthouse Keeper") && page.getHeight() > 0);

        // The header scrolls above the one pager (description, reviews, related), which has the
        // rest of the page; the description links a style sheet that is there.
        View header = page.findViewById(R.id.info_scroll);
        View pager = page.findViewById(R.id.viewPager);
        assertEquals(page.getHeight(), header.getHeight() + pager.getHeight());
        assertTrue(pager.getHeight() >= header.getHeight());
        android.webkit.WebView description = page.findViewById(R.id.book_info_text);
        assertTrue(Shadows.shadowOf(description).getLastLoadDataWithBaseURL().data.contains("href=\"BookInfo.css\""));
        activity.getAssets().open("BookInfo.css").close();
        // The page's header scrolls down to the title's buttons.
        header.scrollTo(0, page.getHeight());

        // Wish list: the star adds it on the server.
        tapWord(page, "Add to wishlist");
        waitUntil("wish listed", () -> DBWishList.isItemInWishList("EB3103"));
        tapWord(page, "Learn more");
        android.content.Intent[] store = new android.content.Intent[1];
        waitUntil("store page", () -> (store[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null && store[0].getData() != null);
        assertTrue(store[0].getDataString(), store[0].getDataString().startsWith("https://store.example/sku/i/EB3103"));

        // Buy: confirmed, then refused by the store (unpaid); the title stays out of the library.
        tapWord(page, "Buy now");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitUntil("refusal shown", () -> ShadowDialog.getLatestDialog().isShowing()
                && Screen.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("OK"));
        assertTrue(Screen.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Your library"));
        assertEquals(null, DBBook.findBookByBookID(3103));

        // The free sample comes into the library as a sample.
        ShadowDialog.getLatestDialog().dismiss();
        tapWord(page, "Free sample");
        waitUntil("sample in library", () -> DBBook.findBookByBookID(3103) != null && DBBook.findBookByBookID(3103).isSample());
        waitUntil("sample downloaded", () -> downloaded(3103));

        // From the app's start with the link again: the sign-in screen fetches the store's plans,
        // and 1103 is a Plus title the account's plans do not cover. "Free with Plus" shows what
        // Plus is, whole, and a Close: no purchase, the title stays a sample.
        BackgroundWork.waitUntilDone();
        TestAccounts.freshProcess();
        Robolectric.buildActivity(com.torvotro.bookshelf.login.LoginActivity.class, new android.content.Intent(
                android.content.Intent.ACTION_VIEW, android.net.Uri.parse("bookshelf://open?mediaid=1103&format=ebook"))).setup();
        waitUntil("plans fetched", () -> String.valueOf(AppSettings.getInstance().getAllAvailableSubscriptions()).contains("tqh6"));
        MainActivity4 plusStart = Robolectric.buildActivity(MainActivity4.class).setup().get();
        waitUntil("info page again", () -> latestPopup() instanceof NewMediaInfoPopup && latestPopup().isShowing()
                && latestPopup().getContentView().getRootView() != page);
        PopupWindow infoPage = latestPopup();
        View plusPage = infoPage.getContentView().getRootView();
        waitUntil("title shown again", () -> Screen.visibleTexts(plusPage).contains("The Lighthouse Keeper") && plusPage.getHeight() > 0);
        // The header scrolls to the Plus badge's Free with Plus (plusView, under the author).
        plusPage.findViewById(R.id.info_scroll).scrollTo(0, ((View) Screen.findText(plusPage, "Free with Plus").getParent()).getTop());
        tapWord(plusPage, "Free with Plus");
        waitUntil("Plus popup", () -> latestPopup() != infoPage && latestPopup().isShowing()
                && latestPopup().getContentView().getHeight() > 0);
        View plus = latestPopup().getContentView();
        List<String> texts = Screen.visibleTexts(plus);
        assertEquals(Arrays.asList("Read with Plus", plusStart.getString(R.string.library_plus_text), "Close"), texts);
        for (String text : texts) {
            TextView view = Screen.findText(plus, text);
            assertTrue(text + " cut", view.getLayout().getHeight() <= view.getHeight() && view.getBottom() <= plus.getHeight());
        }
        tapWord(plus.getRootView(), "Close");
        assertFalse(latestPopup().isShowing());
        assertTrue(DBBook.findBookByBookID(3103).isSample());
    }

    @Test
    public void shareOnTheInfoPageSendsTheTitlesStoreLink() {
        MainActivity4 activity = openSyncedLibraryAsList();
        row(activity.findViewById(R.id.library_recycler_view), "Rivers of Stone").findViewById(R.id.rlMovable).performLongClick();
        waitUntil("info page", () -> latestPopup() instanceof NewMediaInfoPopup && latestPopup().isShowing());

        latestPopup().getContentView().findViewById(R.id.share_button).performClick();
        android.content.Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("https://store.example/sku/i/EB3102", send.getStringExtra(android.content.Intent.EXTRA_TEXT));
    }

    @Test
    public void theInfoPageOpensForADescriptionWithAVideoLinkInItsText() throws Exception {
        MainActivity4 activity = openSyncedLibraryAsList();
        DBMedia media = DBMedia.findMediaByBookId(3102);
        media.setMediaDescription("A walk from a mountain spring to the sea. Trailer: https://www.youtube.com/watch?v=r1v3rs");
        media.update();

        row(activity.findViewById(R.id.library_recycler_view), "Rivers of Stone").findViewById(R.id.rlMovable).performLongClick();
        waitUntil("info page", () -> latestPopup() instanceof NewMediaInfoPopup && latestPopup().isShowing());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void selectedTitlesMoveIntoANewCollectionWhichThenFiltersTheLibrary() {
        MainActivity4 activity = openSyncedLibraryAsList();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        View screen = activity.getWindow().getDecorView();

        tapWord(screen, "Select");
        tap(row(list, "The Quiet Garden").findViewById(R.id.rlMovable));
        list.scrollToPosition(2);
        ShadowLooper.idleMainLooper();
        tap(row(list, "Voices of the Sea").findViewById(R.id.rlMovable));
        tapWord(screen, "Add to collection");
        waitUntil("collections popup", () -> latestPopup() instanceof CollectionsPopup && latestPopup().isShowing());
        View popup = latestPopup().getContentView().getRootView();

        // A new collection, renamed and saved on "Done" (the Edit button), then chosen as the target
        // of the move.
        tapWord(popup, "Add new collection");
        waitUntil("name field", () -> Screen.findText(popup, "New collection") instanceof EditText);
        Screen.findText(popup, "New collection").setText("Poems");
        tapWord(popup, "Done");
        waitUntil("new collection listed", () -> Screen.findText(popup, "Poems") != null);
        tapWord(popup, "Poems");

        // The library now shows that collection only.
        waitUntil("collection shown", () -> titles(list).equals(Arrays.asList("The Quiet Garden", "Voices of the Sea"))
                || titles(list).equals(Arrays.asList("Voices of the Sea", "The Quiet Garden")));
        DBMediaCollection saved = DBMediaCollection.getAllCollectionsWithBookListsWithoutDeleted().get(0);
        assertEquals("Poems", saved.getTitle());
        assertEquals(Arrays.asList(1101), saved.getBookMediaIds());
        assertEquals(Arrays.asList(1104), saved.getAudiobookMediaIds());

        // In select mode the collection's name shows and opens the popup, where Edit shows Delete
        // collection; once it is deleted the library shows all titles again. Inside a collection
        // titles are moved (Move), and Add to collection goes with its button.
        tapWord(screen, "Select");
        assertNotNull(Screen.findText(screen, "Move"));
        assertNull(Screen.findText(screen, "Add to collection"));
        tapWord(screen, "Collections: Poems");
        View names = latestPopup().getContentView().getRootView();
        tapWord(names, "Edit");
        tapWord(names, "Delete collection");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("all titles", () -> Screen.findText(screen, "Collections: All titles") != null);
        assertTrue(DBMediaCollection.getAllCollectionsWithBookListsWithoutDeleted().isEmpty());
    }

    @Test
    public void removingATitleFromTheLibraryOnItsInfoPage() {
        MainActivity4 activity = openSyncedLibraryAsList();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        row(list, "Rivers of Stone").findViewById(R.id.rlMovable).performLongClick();
        waitUntil("info page", () -> latestPopup() instanceof NewMediaInfoPopup && latestPopup().isShowing());

        tapWord(latestPopup().getContentView().getRootView(), "Remove book");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The server drops it (DELETE subscribed_items), the re-sync removes it locally.
        waitUntil("title removed", () -> DBBook.findBookByBookID(3102) == null);
        waitUntil("row gone", () -> titles(list).equals(Arrays.asList("The Quiet Garden", "Voices of the Sea"))
                || titles(list).equals(Arrays.asList("Voices of the Sea", "The Quiet Garden")));
        assertFalse(titles(list).toString(), titles(list).contains("Rivers of Stone"));
        assertNull(DBBook.findBookByBookID(3102));
    }

    @Test
    public void aFailedLibraryRequestDoesNotStopLaterSyncs() {
        MainActivity4 activity = openLibrary();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        waitUntil("no library sync running", () -> !Server.getInstance().isInEBookSync());
        // The staging server is not reachable here, so the blocking library request fails once.
        AppSettings.getInstance().setProductionServerSelected(false);
        Server.getInstance().syncLibraryInCurrentThread();
        AppSettings.getInstance().setProductionServerSelected(true);

        LibraryMediator.syncLibrary(null);
        waitUntil("library synced", () -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void wishListButtonShowsTheServerWishList() throws Exception {
        MainActivity4 activity = openLibrary();
        assertTrue(Server.getInstance().addBookToWishList("EB3105"));

        tapWord(activity.getWindow().getDecorView(), "Wish list");
        waitUntil("wish list popup", () -> latestPopup() != null && latestPopup().isShowing()
                && latestPopup().getContentView().findViewById(R.id.wish_list_recycler_view) != null);
        RecyclerView items = latestPopup().getContentView().findViewById(R.id.wish_list_recycler_view);
        waitForTexts(items, "Letters from the Valley");

        // The screen turns as the list is asked for again: the closed screen's loading dialog,
        // whose show was still queued, is never shown.
        int shown = ShadowDialog.getShownDialogs().size();
        activity.recreate();
        activity.findViewById(R.id.wishListBtn).performClick();
        ShadowLooper.idleMainLooper();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            assertFalse(((android.content.ContextWrapper) d.getContext()).getBaseContext() == activity);
        }
    }

    @Test
    public void withoutNetworkTappingAnArchivedTitleExplainsWhyItCannotDownload() {
        MainActivity4 activity = openSyncedLibraryAsList();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);

        tap(row(list, "The Quiet Garden").findViewById(R.id.rlMovable));

        waitUntil("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        List<String> texts = Screen.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("No internet connection"));
        assertTrue(DownloadMediator.booksDownloadProgressMap.isEmpty());
        assertTrue(DBBook.findBookByBookID(3101).isArchived());
    }

    @Test
    public void aDownloadFinishedAwayFromTheLibraryIsNotified() {
        MainActivity4 activity = openSyncedLibraryAsList();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        tap(row(list, "The Quiet Garden").findViewById(R.id.rlMovable));
        activity.findViewById(R.id.btnDiscover).performClick();

        waitUntil("book downloaded", () -> downloaded(3101)
                && indexedParagraphs(activity, 3101) == 11);
        android.app.NotificationManager nm = (android.app.NotificationManager)
                activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        waitUntil("notification", () -> !Shadows.shadowOf(nm).getAllNotifications().isEmpty());
        android.app.Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals("downloading_books_channel_id", n.getChannelId());
    }

    // ---------------------------------------------------------------------------------------------

    /** Hands the download the app started to its service; true once the book is downloaded. */
    static boolean downloaded(int bookId) {
        StartedServices.runDownloads();
        return !DBBook.findBookByBookID(bookId).isArchived();
    }

    /** Clicks a button of the dialog shown last (the app uses platform and AppCompat dialogs). */
    static void clickDialogButton(int which) {
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        waitUntil("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Paragraphs in the book's search index, read through the app's index helper (-1: none). */
    static int indexedParagraphs(MainActivity4 activity, int bookId) {
        if (!new java.io.File(BookshelfApp.getPathForEBookIndexFiles(), "B" + bookId).exists()) {
            return -1;
        }
        com.torvotro.bookshelf.services.indexing.IndexerDbHelper index =
                new com.torvotro.bookshelf.services.indexing.IndexerDbHelper(activity, "B" + bookId, null, 1, "B" + bookId);
        try (android.database.Cursor c = index.findPhraseCursor("")) {
            return c == null ? -1 : c.getCount();
        } finally {
            index.closeDB();
        }
    }

    /** The shown row whose title is the given one. */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.book_title);
            if (t != null && title.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not shown in " + titles(list));
    }

    /** A quick leftward swipe on the view (opens a row's buttons). */
    static void swipeLeft(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float[] xs = {400, 300, 200, 100, 20};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, action, xs[i], 20, 0));
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** A finger down and up on the view, as a tap. */
    static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Signed in, library synced, shown as a list (titles visible as text). */
    static MainActivity4 openSyncedLibraryAsList() {
        MainActivity4 activity = openLibrary();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        LibraryMediator.syncLibrary(null);
        waitUntil("library synced", () -> list.getAdapter().getItemCount() == 3);
        CheckBox listGrid = activity.findViewById(R.id.check_button_list_grid);
        if (!listGrid.isChecked()) {
            listGrid.performClick();
        }
        waitForTexts(list, "Voices of the Sea");
        return activity;
    }

    /** The titles of the rows shown, in order. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.book_title);
            if (row.getVisibility() == View.VISIBLE && title != null && title.length() > 0) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    static PopupWindow latestPopup() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static MainActivity4 openLibrary() {
        // A new account each time: the stub server keeps every account's library state.
        TestAccounts.signInNewAccount();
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
        waitUntil("\"" + expected + "\" shown in " + texts, () -> {
            texts.clear();
            texts.addAll(Screen.visibleTexts(root));
            return texts.contains(expected);
        });
        return texts;
    }
}
