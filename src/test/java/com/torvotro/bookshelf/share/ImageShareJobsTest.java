/*
 * Signs a new account into MainActivity4 and walks the quote screens to the image-share dialog,
 * then checks sharing an image file and the meme pack list. openImageShare is the common path: it
 * opens the quotes, picks the first topic, swipes the first quote to bare its buttons, taps Share
 * and returns the dialog shown. The first test follows Share to the chooser intent and to the
 * cached JPEG behind its content URI. The second lists the packs, taps a paid pack, opens the free
 * pack with one font the host lacks, and goes back.
 */
package com.torvotro.bookshelf.share;

import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.idle;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.start;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.waitForText;
import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBMemePack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Sharing a quote as an image: ImageShareDialog, meme packs from the memes host, ShareFileProvider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class ImageShareJobsTest {

    /**
     * Waits for the topic list and then the quote list before touching any row, since both fill in
     * later; fails unless the latest dialog is an ImageShareDialog.
     */
    static ImageShareDialog openImageShare(MainActivity4 activity) {
        activity.findViewById(R.id.btnQuotes).performClick();
        waitForText(activity, "Nature");
        RecyclerView types = activity.findViewById(R.id.quote_types_recycler_view);
        // A view holder exists only after layout, which the wait for "Nature" provides.
        types.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitUntil("quotes of the topic", () -> {
            RecyclerView q = activity.findViewById(R.id.second_page_recycler_view);
            // The holder check makes sure the first quote row is laid out before it is swiped.
            return q.isShown() && q.findViewHolderForAdapterPosition(0) != null;
        });
        View row = ((RecyclerView) activity.findViewById(R.id.second_page_recycler_view)).findViewHolderForAdapterPosition(0).itemView;
        Screen.swipeLeft(row.findViewById(R.id.rlMoveable));   // a swipe bares the row's buttons
        Screen.tapWord(activity.getWindow().getDecorView(), row, "Share");
        // Lets queued work run so the dialog is showing before it is read.
        idle(3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof ImageShareDialog);
        return (ImageShareDialog) dialog;
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void shareAQuoteAsAnImageThroughTheShareFileProvider() throws Exception {
        String[] account = com.belvinix.bookshelf.testsupport.TestAccounts.newAccount();
        MainActivity4 activity = start(account[0], account[1]);
        ImageShareDialog dialog = openImageShare(activity);
        Screen.tapWord(dialog.getWindow().getDecorView(), "Share");
        idle(2);
        // Share starts a chooser, and the chooser's EXTRA_INTENT holds the actual send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.belvinix.bookshelf.com.torvotro.bookshelf.share.provider", image.getAuthority());
        // The provider path maps to the bookshelf_images folder in the cache directory, where the
        // test then finds the written file.
        assertEquals("/shared_images/bookshelf_images/sharedImage.jpg", image.getPath());
        File file = new File(activity.getCacheDir(), "bookshelf_images/sharedImage.jpg");
        assertTrue("image written for the provider", file.length() > 0);
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void memePacksComeFromTheMemesHostAndAPaidPackStaysLocked() throws Exception {
        String[] account = com.belvinix.bookshelf.testsupport.TestAccounts.newAccount();
        MainActivity4 activity = start(account[0], account[1]);
        ImageShareDialog dialog = openImageShare(activity);
        Screen.tapWord(dialog.getWindow().getDecorView(), "Meme packs");
        GridView grid = dialog.findViewById(R.id.memesGridView);
        // Three packs are expected; the adapter is set only once the packs arrive.
        waitUntil("meme packs listed", () -> grid.isShown() && grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // Measures and lays out the grid by hand at 800 by 1600, so it creates the child views
        // that visibleTexts and getChildAt read.
        grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 800, 1600);
        List<String> texts = Screen.visibleTexts(grid);
        assertTrue(texts.toString(), texts.contains("Basic") && texts.contains("Classic") && texts.contains("Paid"));

        DBMemePack classic = DBMemePack.findMemePackBySKU("memes.paid.classic");
        // The paid pack's state is read before and after the tap and must not change.
        assertEquals(1, classic.getPackState());
        grid.getChildAt(2).findViewById(R.id.memeImageLayout).performClick();     // no purchase without Play billing
        idle(5);
        assertEquals(1, DBMemePack.findMemePackBySKU("memes.paid.classic").getPackState());

        // The free pack's last theme also names a font the memes host doesn't have.
        DBMemePack basic = (DBMemePack) grid.getAdapter().getItem(1);
        // The pack object from the adapter is changed before its tap, adding one font entry to the
        // second of its two themes.
        JSONArray packThemes = new JSONArray(basic.getThemeJson());
        packThemes.getJSONObject(1).getJSONArray("fonts").put(new JSONObject().put("name", "Missing").put("font_url", "fonts/Missing.ttf"));
        basic.setThemeJson(packThemes.toString());
        grid.getChildAt(1).findViewById(R.id.memeImageLayout).performClick();     // the free pack
        RecyclerView themes = dialog.findViewById(R.id.rvThemes);
        // The free pack must open with two themes.
        waitUntil("themes of the free pack", () -> themes.isShown() && themes.getAdapter() != null && themes.getAdapter().getItemCount() == 2);
        // The font the stub host has is saved under the meme font path even though another font
        // fails.
        assertTrue("theme font downloaded", new File(BookshelfApp.getMemeFontPath(), "StubSans.ttf").exists());
        waitUntil("missing font reported", () -> activity.getString(R.string.toast_error_while_downloading_theme_fonts)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Waits until the download threads named after the two themes have ended, so none of them
        // outlive the test.
        waitUntil("themes' download threads ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("Sunrise") || t.getName().equals("Night")));

        Screen.tapWord(dialog.getWindow().getDecorView(), "Meme packs");   // the packs again, and Back from them
        waitUntil("meme packs shown again", grid::isShown);
        Screen.tapWord(dialog.getWindow().getDecorView(), "Back");
        // Back from the pack list returns to the sharing layout with the grid hidden.
        assertTrue(!grid.isShown() && dialog.findViewById(R.id.memeSharingLayout).isShown());
    }
}
