/*
 * Runs the Discover tab end to end under Robolectric on a tall portrait screen with native
 * graphics, against the stub server's channels. Most tests sign in, build MainActivity4 through
 * the static controller, tap the Discover button and wait for the main channel list; the channel
 * replies arrive asynchronously, so checks poll the views with waitUntil until the expected text
 * or state shows. closeApp waits for background work, then ends the activity, so no fragment from
 * one test is still on the event bus in the next. The tests cover channel order and covers,
 * filtering, see-all grids, Back, carousel snapping, adding a free title, the local
 * recently-opened channel, failing or unreachable servers and text contrast.
 */
package com.torvotro.bookshelf.v4.studytools.discover;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.BackgroundWork;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.StartedServices;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.login.LoginActivity;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.v4.studytools.library.BookTypeFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Discover tab's jobs, from the app's start (MainActivity4, signed in) against the stub
 * server, whose main channel holds "New and noteworthy" (carousel), "Free to read" and "Listen"
 * (horizontal lists).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp-port")
public class DiscoverJobsTest {
    private static ActivityController<MainActivity4> controller;

    /** Ends the activity, so its fragments leave the event bus before the next test. */
    @After
    public void closeApp() {
        // Background work finishes first, so nothing still running meets an activity that has
        // already been destroyed.
        BackgroundWork.waitUntilDone();
        if (controller != null) {
            // The lifecycle steps run in the order Android uses: pause, then stop, then destroy.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void discoverShowsTheMainChannelWithItsSubChannelsAndCovers() {
        MainActivity4 activity = openDiscover();
        RecyclerView channels = activity.findViewById(R.id.discover_main_recycler_view);

        // The texts returned are from the pass that first showed "Listen", the last channel, so
        // the other headings and titles can be checked in the same snapshot.
        List<String> texts = waitForTexts(channels, "Listen");
        assertTrue(texts.toString(), texts.contains("New and noteworthy"));
        assertTrue(texts.toString(), texts.contains("Free to read"));
        // The carousel row comes first (the server's order), the lists after it.
        assertEquals(com.torvotro.browse.data.ChannelType.CAROUSEL.ordinal(), channels.getAdapter().getItemViewType(0));
        assertEquals(com.torvotro.browse.data.ChannelType.HORIZONTAL_LIST.ordinal(), channels.getAdapter().getItemViewType(1));
        // The free list holds the three free e-books, titles under the covers.
        assertTrue(texts.toString(), texts.contains("The Quiet Garden") && texts.contains("Rivers of Stone"));

        // Covers come through the image loader: a loaded cover hides its "no cover" title.
        View quietGarden = itemViewWithTitle(channels, "The Quiet Garden");
        TextView noCoverTitle = quietGarden.findViewById(R.id.no_cover_book_title);
        // The placeholder title is hidden only after the loader delivers the cover, so this waits
        // on the image loading rather than a fixed delay.
        waitUntil("cover of The Quiet Garden", () -> noCoverTitle.getVisibility() == View.GONE);

        // The titles under the covers (white, the channels' colour), the headings and "See all"
        // read on what lies behind them.
        for (String text : new String[]{"The Quiet Garden", "Free to read", "See all"}) {
            // Each text must reach a 3:1 contrast with the first opaque colour behind it.
            assertReadable(Screen.findText(channels, text));
        }
    }

    @Test
    public void eBooksFilterDropsTheAudiobookOnlyChannel() {
        MainActivity4 activity = openDiscover();
        RecyclerView channels = activity.findViewById(R.id.discover_main_recycler_view);
        waitForTexts(channels, "Listen");

        // The e-books filter leaves out channels that have no e-books.
        activity.findViewById(R.id.btn_discover_e_books).performClick();

        // Polls until the list has been rebuilt: the e-book list is still there and the
        // audiobook-only channel is gone.
        waitUntil("lists without Listen", () -> {
            List<String> texts = Screen.visibleTexts(channels);
            return texts.contains("Free to read") && !texts.contains("Listen");
        });
        assertTrue(Screen.visibleTexts(channels).contains("New and noteworthy"));
        // The filter choice is also stored in AppSettings.
        assertEquals(BookTypeFilter.EBOOKS, AppSettings.getInstance().getDiscoverFilter());
    }

    @Test
    public void seeAllOpensTheSecondaryChannelAsAGrid() {
        MainActivity4 activity = openDiscover();
        RecyclerView channels = activity.findViewById(R.id.discover_main_recycler_view);
        waitForTexts(channels, "New and noteworthy");

        // Position 0 is the carousel row, "New and noteworthy"; its see-all button opens that
        // channel on its own page.
        View carouselRow = channels.getLayoutManager().findViewByPosition(0);
        carouselRow.findViewById(R.id.channel_see_all_button).performClick();

        // Waits until the secondary page's list is on screen, then until its channel reply has
        // filled the adapter.
        RecyclerView grid = waitForView(activity, R.id.discover_secondary_recycler_view);
        waitUntil("secondary channel items", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        TextView name = activity.findViewById(R.id.secondary_channel_name);
        assertEquals("New and noteworthy", name.getText().toString());
        // The secondary page shows its items as a grid, not a horizontal row.
        assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);
        // The channel has 4 titles; the server sends them 3 to a page and the app asks for the
        // first page only.
        assertEquals(3, grid.getAdapter().getItemCount());
        // The grid must lay out a child before its title can be checked for contrast.
        waitUntil("grid laid out", () -> grid.getChildCount() > 0);
        assertReadable(grid.getChildAt(0).findViewById(R.id.book_title));
    }

    @Test
    public void twoQuickBacksFromASecondaryChannelLeaveTheMainChannel() {
        MainActivity4 activity = openDiscover();
        RecyclerView channels = activity.findViewById(R.id.discover_main_recycler_view);
        waitForTexts(channels, "New and noteworthy");
        channels.getLayoutManager().findViewByPosition(0).findViewById(R.id.channel_see_all_button).performClick();
        View back = waitForView(activity, R.id.discovery_channel_back_button);

        // A double tap: the second Back comes before the first one's page is gone (200 ms later).
        back.performClick();
        // Both clicks run before any page change, because the looper has not been idled between
        // them.
        back.performClick();
        // Advances the main looper's clock by a second, well past the 200 ms, so every delayed
        // page change runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The secondary page is gone and the main channel list is shown, not an empty screen.
        assertNull(activity.findViewById(R.id.discover_secondary_recycler_view));
        View main = activity.findViewById(R.id.discover_main_recycler_view);
        assertTrue("main channel shown", main != null && main.isShown());
    }

    @Test
    public void aSlowForwardFlingOfTheCarouselDoesNotMoveItBack() {
        RecyclerView carousel = laidOutCarousel();
        LinearLayoutManager items = (LinearLayoutManager) carousel.getLayoutManager();
        // The item fully visible before the fling, to compare with after it.
        int centred = items.findFirstCompletelyVisibleItemPosition();

        // Forward (to the left), slower than the carousel's 400 px/s.
        carousel.fling(300, 0);
        // A second of looper time lets the fling and the snap run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        waitUntil("carousel settled", () -> carousel.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        // The first wholly visible position may stay the same or move forward, but must not drop
        // below where it started.
        assertTrue(centred + " then " + items.findFirstCompletelyVisibleItemPosition(),
                items.findFirstCompletelyVisibleItemPosition() >= centred);
    }

    @Test
    public void aDraggedCarouselSettlesOnAnItem() {
        RecyclerView carousel = laidOutCarousel();
        LinearLayoutManager items = (LinearLayoutManager) carousel.getLayoutManager();
        // The carousel's fling listener is its SnapHelper, used below to measure how far it is
        // from a snapped item.
        SnapHelper snap = (SnapHelper) carousel.getOnFlingListener();

        // A slow drag to the left by 60 px, held still, then let go (no fling).
        int[] at = new int[2];
        // Events go to the root view at window coordinates, starting at the carousel's centre, as
        // a finger would touch the screen.
        carousel.getLocationInWindow(at);
        float x = at[0] + carousel.getWidth() / 2f;
        float y = at[1] + carousel.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = carousel.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Six moves of 10 px each, 50 ms apart, drag the carousel 60 px left by the 300 ms mark.
        for (int step = 1; step <= 6; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 * step, MotionEvent.ACTION_MOVE, x - 10 * step, y, 0));
        }
        // The finger stays at 60 px from 300 ms to 600 ms and lifts at 650 ms, so the release
        // velocity is about zero and no fling starts.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_MOVE, x - 60, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 650, MotionEvent.ACTION_UP, x - 60, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        waitUntil("carousel settled", () -> carousel.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        // The distance from the snap view to its snapped place; 0 on x means the carousel stopped
        // on an item.
        int[] left = snap.calculateDistanceToFinalSnap(items, snap.findSnapView(items));
        assertEquals("px off the nearest item", 0, left[0]);
    }

    @Test
    public void aFreeTitleIsAddedAndOpenedFromItsInfoPage() {
        // A start with the reader's stored session: the sign-in screen fetches the store's plans
        // (the Free plan among them), then the main screen opens.
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        // Starts again as a new process would, keeping the stored session.
        TestAccounts.freshProcess();
        DocumentRegistry.getInstance().removeAllDocuments(); // tabs of an earlier app start
        // Clears the static current fragment, so the new main screen does not reuse one from an
        // earlier activity.
        MainActivity4.mCurrentFragment = null;
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The sign-in screen fetches the plans in the background; polling until "Free" is listed
        // makes the free title's button below offer adding it.
        waitUntil("plans fetched", () -> AppSettings.getInstance().getAllAvailableSubscriptions().contains("Free"));
        // Opened only after the plans are stored, so the info page sees the Free plan.
        MainActivity4 activity = openDiscoverSignedIn();
        RecyclerView channels = activity.findViewById(R.id.discover_main_recycler_view);
        waitForTexts(channels, "Letters from the Valley");

        // A tap on the item opens its info page as a popup window.
        itemViewWithTitle(channels, "Letters from the Valley").performClick();

        // Robolectric keeps the most recently shown popup, and the wait is until it is actually
        // showing.
        waitUntil("info popup", () -> latestPopup() != null && latestPopup().isShowing());
        View page = latestPopup().getContentView();
        List<String> popupTexts = Screen.visibleTexts(page);
        assertTrue(popupTexts.toString(), popupTexts.contains("Letters from the Valley"));
        // A free title not in the library: its button adds it, downloads it and opens it.
        View downloadAndOpen = page.findViewById(R.id.download_and_open_book_btn1);
        assertTrue(popupTexts.toString(), downloadAndOpen.isShown());
        downloadAndOpen.performClick();
        // Each pass runs the queued download services, then checks that the current document is an
        // EBookFragment with a loaded document for book 3105.
        waitUntil("reader open on the title", () -> {
            StartedServices.runDownloads();
            Object document = DocumentRegistry.getInstance().getCurrentDocument();
            return document instanceof EBookFragment && ((EBookFragment) document).mDocument != null
                    && ((EBookFragment) document).mBook.getBookID() == 3105;
        });
        // Adding the title stored it in the local library as well as opening it.
        assertTrue(DBBook.findBookByBookID(3105).isInLibrary());
    }

    @Test
    public void recentlyOpenedChannelComesFirstFromTheLocalLibrary() throws Exception {
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        // Synced on this thread, so the book row exists before Discover opens.
        Server.getInstance().syncLibraryInCurrentThread();
        DBBook book = DBBook.findBookByBookID(3102);
        assertNotNull("library synced", book);
        // Setting an opened date and saving it puts the book in the recently opened channel, which
        // is built from the local library.
        book.setOpened(new Date());
        book.update();

        MainActivity4 activity = openDiscoverSignedIn();
        RecyclerView channels = activity.findViewById(R.id.discover_main_recycler_view);
        waitForTexts(channels, "Free to read");

        View firstRow = channels.getLayoutManager().findViewByPosition(0);
        // The first visible text of the first row is the channel heading.
        assertEquals("Recently opened", Screen.visibleTexts(firstRow).get(0));
        RecyclerView items = firstRow.findViewById(R.id.channel_recycler_view);
        // Only one book has an opened date, so the channel has one item.
        assertEquals(1, items.getAdapter().getItemCount());
        // This channel shows no titles under the covers; the title is the no-cover text.
        TextView title = items.getLayoutManager().findViewByPosition(0).findViewById(R.id.no_cover_book_title);
        assertEquals("Rivers of Stone", title.getText().toString());
    }

    @Test
    public void failingChannelReplyShowsAnEmptySecondaryChannel() {
        MainActivity4 activity = openDiscover();
        waitForTexts(activity.findViewById(R.id.discover_main_recycler_view), "Free to read");

        // A see-all for a channel the server does not know ({"success":false}).
        new SeeAllClickListenerImpl().onClick("no-such-channel");

        RecyclerView secondary = waitForView(activity, R.id.discover_secondary_recycler_view);
        // The adapter being set shows the failed reply was handled, even though it brought no
        // items.
        waitUntil("secondary channel reply", () -> secondary.getAdapter() != null);
        assertEquals(0, secondary.getAdapter().getItemCount());
        // The channel name stays empty, as the reply gave none.
        assertEquals("", ((TextView) activity.findViewById(R.id.secondary_channel_name)).getText().toString());
    }

    @Test
    public void unreachableServerShowsTheNoInternetText() {
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        // The staging server is not reachable here, so the channel request fails.
        AppSettings.getInstance().setProductionServerSelected(false);
        MainActivity4 activity = openDiscoverSignedIn();

        View noInternet = activity.findViewById(R.id.no_internet_view);
        // The request fails asynchronously, so the text is polled until shown.
        waitUntil("no internet text", () -> noInternet.getVisibility() == View.VISIBLE);
        RecyclerView channels = activity.findViewById(R.id.discover_main_recycler_view);
        // With no channel reply the adapter may never be set; that is counted as zero rows.
        assertEquals(0, channels.getAdapter() == null ? 0 : channels.getAdapter().getItemCount());
    }

    @Test
    public void noInternetTextGoesOnceTheChannelsLoad() {
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        AppSettings.getInstance().setProductionServerSelected(false); // unreachable, as offline
        MainActivity4 activity = openDiscoverSignedIn();
        View noInternet = activity.findViewById(R.id.no_internet_view);
        // The same view object is kept to check after the switch back that it was hidden.
        waitUntil("no internet text", () -> noInternet.getVisibility() == View.VISIBLE);

        // The server is reachable again; the user goes to the library and back to Discover.
        AppSettings.getInstance().setProductionServerSelected(true);
        // Going to the library and back makes Discover ask for the channels again, now from the
        // reachable server.
        waitForView(activity, R.id.btnMyLibrary).performClick();
        waitForView(activity, R.id.library_recycler_view);
        activity.findViewById(R.id.btnDiscover).performClick();
        waitForTexts(activity.findViewById(R.id.discover_main_recycler_view), "Free to read");

        // A successful load hides the no-internet text shown after the failure.
        assertEquals(View.GONE, noInternet.getVisibility());
    }

    // ---------------------------------------------------------------------------------------------

    private static MainActivity4 openDiscover() {
        // The sign-in step; openDiscoverSignedIn skips it for tests that set up the account in
        // their own way.
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        return openDiscoverSignedIn();
    }

    /** Opens Discover and returns the first channel's carousel once it shows an item whole. */
    private static RecyclerView laidOutCarousel() {
        MainActivity4 activity = openDiscover();
        RecyclerView channels = activity.findViewById(R.id.discover_main_recycler_view);
        waitForTexts(channels, "New and noteworthy");
        RecyclerView carousel = channels.getLayoutManager().findViewByPosition(0).findViewById(R.id.channel_recycler_view);
        LinearLayoutManager items = (LinearLayoutManager) carousel.getLayoutManager();
        // NO_POSITION means no item is wholly visible yet, so this waits until the carousel has a
        // real layout.
        waitUntil("carousel laid out", () -> items.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION);
        return carousel;
    }

    private static MainActivity4 openDiscoverSignedIn() {
        // Kept in the static field so closeApp can end this activity.
        controller = Robolectric.buildActivity(MainActivity4.class).setup();
        MainActivity4 activity = controller.get();
        // The tab button must be on screen before the click, or the tap would not reach Discover.
        View discoverTab = waitForView(activity, R.id.btnDiscover);
        discoverTab.performClick();
        waitForView(activity, R.id.discover_main_recycler_view);
        return activity;
    }

    /** The text's colour and the first opaque colour behind it (else the light window's) differ by 3:1 at least. */
    private static void assertReadable(TextView text) {
        // White stands for the light window when no ancestor has an opaque colour background.
        int behind = android.graphics.Color.WHITE;
        // Walks from the text up through its parents; it stops at the first parent that is not a
        // View, the view root.
        for (View v = text; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // Only a ColorDrawable with full alpha counts; images, other drawables and translucent
            // colours are skipped.
            if (v.getBackground() instanceof android.graphics.drawable.ColorDrawable
                    && android.graphics.Color.alpha(((android.graphics.drawable.ColorDrawable) v.getBackground()).getColor()) == 255) {
                behind = ((android.graphics.drawable.ColorDrawable) v.getBackground()).getColor();
                break;
            }
        }
        // Contrast ratio (L1 + 0.05) / (L2 + 0.05), the lighter over the darker: white text on
        // black gives 1.05 / 0.05 = 21, white on white gives 1.
        double a = android.graphics.Color.luminance(text.getCurrentTextColor()) + 0.05;
        double b = android.graphics.Color.luminance(behind) + 0.05;
        assertTrue(text.getText() + ": contrast " + Math.max(a, b) / Math.min(a, b), Math.max(a, b) / Math.min(a, b) >= 3);
    }

    private static PopupWindow latestPopup() {
        // Robolectric records the last PopupWindow shown in the application, or null if none was
        // shown.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static List<String> waitForTexts(View root, String expected) {
        List<String> texts = new ArrayList<>();
        // The list is cleared on each pass, so the texts returned are those of the last pass, not
        // an accumulation of all of them.
        waitUntil("\"" + expected + "\" shown", () -> {
            texts.clear();
            texts.addAll(Screen.visibleTexts(root));
            return texts.contains(expected);
        });
        return texts;
    }

    /** The item (a child of an inner channel list) whose title text is the given one. */
    private static View itemViewWithTitle(View root, String title) {
        View view = Screen.findText(root, title);
        assertNotNull(title + " shown", view);
        // Climbs until the parent is a RecyclerView other than the main channel list, that is an
        // inner channel list, so the view returned is that list's item.
        while (!(view.getParent() instanceof RecyclerView)
                || ((View) view.getParent()).getId() == R.id.discover_main_recycler_view) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * The cast is unchecked; a caller asking for the wrong view type fails at its own assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T waitForView(MainActivity4 activity, int id) {
        // The message names the view by its resource entry name, so a timeout says which view
        // never showed.
        waitUntil("view " + activity.getResources().getResourceEntryName(id), () -> {
            View view = activity.findViewById(id);
            // The view must exist and also be shown on screen; found but hidden does not count.
            return view != null && view.isShown();
        });
        return (T) activity.findViewById(id);
    }
}
