package com.torvotro.bookshelf.documents.ebooks;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.ListView;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.torvotro.bookshelf.services.indexing.IndexManager;
import org.robolectric.Shadows;
import java.util.List;

/**
 * Quick search in the open book, in a test class (and so a JVM) of its own: indexing state
 * left by other reader tests in the same JVM keeps the book from being indexed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp-port", shadows = FramedWebViewShadow.class)
public class ReaderQuickSearchTest {
    @Rule
    public final TestRule eachTest = ReaderTestSupport.eachTest();

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void searchInTheOpenBook() {
        ReaderTestSupport.startSignedIn();
        EBookFragment reader = ReaderTestSupport.openBook(ReaderTestSupport.QUIET_GARDEN_MEDIA);
        ReaderTestSupport.waitForText(reader, "Behind the old stone wall");
        waitUntil("book indexed", () -> IndexManager.INDEXING_STARTING_QUEUE.isEmpty()
                && IndexManager.INDEXING_IN_PROGRESS_REGISTRY.isEmpty());
        ReaderTestSupport.idle(2500); // the table of contents shown at a first opening is gone

        waitUntil("search popup", () -> {
            Screen.tapWord(ReaderTestSupport.activity.getWindow().getDecorView(), "Search");
            PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing();
        });
        View popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        AutoCompleteTextView field = popup.findViewById(R.id.actv_quick_search);
        field.setText("jars of seeds");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = popup.findViewById(R.id.lvScriptureSuggestions);
        waitUntil("results", () -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        List<String> texts = Screen.visibleTexts(results.getAdapter().getView(0, null, results));
        assertTrue(texts.toString(), texts.toString().contains("jars of seeds"));
    }
}
