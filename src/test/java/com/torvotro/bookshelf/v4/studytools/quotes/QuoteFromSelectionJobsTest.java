package com.torvotro.bookshelf.v4.studytools.quotes;

import static com.torvotro.bookshelf.v4.studytools.quotes.QuoteEditJobsTest.dialogView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBLinkAuthorToQuote;
import com.torvotro.bookshelf.datamodel.DBLinkTopicToQuote;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteSource;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.documents.ebooks.EBookWebView;
import com.torvotro.bookshelf.documents.ebooks.FramedWebViewShadow;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.events.v4.EvtStartReadingEBook;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.services.DBBookDownloadService;
import com.torvotro.bookshelf.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import de.greenrobot.event.EventBus;

/** A quote made from a text selection in the reader (the selection menu's "create quote"). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp-port", shadows = FramedWebViewShadow.class)
public class QuoteFromSelectionJobsTest {
    private static final int QUIET_GARDEN_MEDIA = 1101;
    private static final String SELECTED = "the hinges sang a rusty song";

    private MainActivity4 activity;

    @Test
    public void aSelectionBecomesAQuoteOfTheBookOnceATopicIsPicked() throws Exception {
        answerScript("textForBLR", args -> SELECTED);          // the page script returns the selected text
        TestAccounts.signInNewAccount();
        EBookFragment reader = openQuietGarden();
        Server.getInstance().getQuotesRequest(false);           // the quotes (and topics) the first sync brings
        waitUntil("quotes stored", () -> DBQuoteTopic.findTopicByName("Nature") != null);

        reader.mSelectionStartBLR = "p2.30";
        field(EBookFragment.class, "mSelectionEndBLR").set(reader, "p2.60");
        ActionMode.Callback menu = (ActionMode.Callback) field(EBookWebView.class, "mActionModeCallback")
                .get(reader.getView().findViewById(R.id.webView));
        menu.onActionItemClicked(actionMode(), new RoboMenuItem(R.id.ebook_fragment_menu_create_quote_from_selection));

        waitUntil("quote dialog filled from the selection", () -> dialogView(activity) != null
                && SELECTED.equals(((EditText) dialogView(activity).findViewById(R.id.etQuoteText)).getText().toString()));
        View dialog = dialogView(activity);
        assertEquals("The Quiet Garden", ((TextView) dialog.findViewById(R.id.tvSourceValues)).getText().toString());
        assertEquals("Ellison, Mara", ((TextView) dialog.findViewById(R.id.tvAuthorsValues)).getText().toString());

        // a quote needs a topic: pick one from the topics list, then save
        dialog.findViewById(R.id.rlTopics).performClick();
        ListView topics = dialog.findViewById(R.id.lvAddQuoteInfo);
        waitUntil("topics listed", () -> row(topics, "Nature") != null);
        row(topics, "Nature").performClick();
        dialog.findViewById(R.id.tvBack).performClick();
        assertEquals("Nature", ((TextView) dialog.findViewById(R.id.tvTopicsValues)).getText().toString());
        dialog.findViewById(R.id.tvSave).performClick();
        waitUntil("quote saved", () -> dialogView(activity) == null);

        List<DBQuote> saved = DBQuote.findQuoteByText(SELECTED);
        assertEquals(1, saved.size());
        DBQuote quote = saved.get(0);
        assertEquals(true, quote.isUserAdded());
        assertEquals("The Quiet Garden", DBQuoteSource.findSourceByPrimaryId(quote.getSourceId()).getName());
        assertEquals("Mara Ellison", DBLinkAuthorToQuote.getQuoteAuthorByQuoteId(quote.getId()).get(0).getFullName());
        assertEquals("Nature", DBLinkTopicToQuote.getQuoteTopicsByQuoteId(quote.getId()).get(0).getName());
    }

    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = list.getChildAt(i).findViewById(R.id.tvQuoteInfo);
            if (item != null && text.equals(item.getText().toString())) {
                return item;
            }
        }
        return null;
    }

    // --- the reader, opened as the library does (after ReaderTestSupport in documents.ebooks) --------------

    private EBookFragment openQuietGarden() {
        DocumentRegistry.getInstance().removeAllDocuments();
        MainActivity4.mCurrentFragment = null;
        activity = Robolectric.buildActivity(MainActivity4.class).setup().get();
        LibraryMediator.syncLibrary(null);
        waitUntil("library synced", () -> DBBook.findBookByMediaID(QUIET_GARDEN_MEDIA) != null);
        DBBook book = DBBook.findBookByMediaID(QUIET_GARDEN_MEDIA);
        EventBus.getDefault().post(new EvtEBookDownload(book, EvtEBookDownload.EBOOKDOWNLOADSTATE.QUEUED, 0.0));
        waitUntil("book downloaded", () -> {
            Intent intent;
            while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(DBBookDownloadService.class.getName())) {
                    Robolectric.buildIntentService(DBBookDownloadService.class, intent).create().handleIntent();
                }
            }
            return !Utils.isBookArchived(book.getBookID());
        });
        EventBus.getDefault().post(new EvtStartReadingEBook(QUIET_GARDEN_MEDIA));
        waitUntil("page shown", () -> {
            Object doc = DocumentRegistry.getInstance().getCurrentDocument();
            if (!(doc instanceof EBookFragment) || ((EBookFragment) doc).getView() == null) {
                return false;
            }
            ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf((android.webkit.WebView)
                    ((EBookFragment) doc).getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
            return page != null && page.data.contains("Behind the old stone wall");
        });
        return (EBookFragment) DocumentRegistry.getInstance().getCurrentDocument();
    }

    private void waitUntil(String what, Supplier<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.get()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            step();
        }
    }

    /** One frame: the main looper's next 50 ms, then a layout pass (the web view needs a width). */
    private void step() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        View decor = activity == null ? null : activity.getWindow().getDecorView();
        if (decor != null && decor.getWidth() > 0) {
            relayout(decor);
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void relayout(View view) {
        view.forceLayout();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                relayout(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void answerScript(String function, Function<String, String> answer) throws Exception {
        Map<String, Function<String, String>> answers = (Map<String, Function<String, String>>) field(FramedWebViewShadow.class, "ANSWERS").get(null);
        answers.clear();
        answers.put(function, answer);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The selection action bar, which the menu closes after an action. */
    private static ActionMode actionMode() {
        return new ActionMode() {
            @Override public void setTitle(CharSequence title) { }
            @Override public void setTitle(int resId) { }
            @Override public void setSubtitle(CharSequence subtitle) { }
            @Override public void setSubtitle(int resId) { }
            @Override public void setCustomView(View view) { }
            @Override public void invalidate() { }
            @Override public void finish() { }
            @Override public android.view.Menu getMenu() { return null; }
            @Override public CharSequence getTitle() { return null; }
            @Override public CharSequence getSubtitle() { return null; }
            @Override public View getCustomView() { return null; }
            @Override public android.view.MenuInflater getMenuInflater() { return null; }
        };
    }
}
