package com.torvotro.bookshelf.v4.search;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.StartedServices;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.testsupport.Wait;
import com.belvinix.bookshelf.v4.MainActivity4;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;


/**
 * Drives the search tab as a person does: signed in, MainActivity4 started, the navigation bar's
 * Search tapped by its word. Robolectric records startService calls; {@link #idle} hands them to the
 * service (one instance per class, as Android keeps it) and lets the main looper run.
 */
final class SearchScreen {
    final MainActivity4 activity;

    private SearchScreen(MainActivity4 activity) {
        this.activity = activity;
    }

    /** Signs in as the seeded reader, opens the main screen and the search tab. */
    static SearchScreen open() {
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        MainActivity4 activity = Robolectric.buildActivity(MainActivity4.class).setup().get();
        SearchScreen screen = new SearchScreen(activity);
        screen.idle(300);
        Screen.tapWord(activity.getWindow().getDecorView(), "Search");
        screen.idle(300);
        return screen;
    }

    /**
     * Syncs the library and downloads the e-book as a tap on an archived library title does
     * (EvtEBookDownload QUEUED → DBBookDownloadService). Returns the book's id.
     */
    int download(int mediaId) {
        com.belvinix.bookshelf.v4.LibraryMediator.syncLibrary(null);
        waitFor("library synced", () -> com.torvotro.bookshelf.datamodel.DBBook.findBookByMediaID(mediaId) != null);
        com.torvotro.bookshelf.datamodel.DBBook book = com.torvotro.bookshelf.datamodel.DBBook.findBookByMediaID(mediaId);
        de.greenrobot.event.EventBus.getDefault().post(new com.torvotro.bookshelf.events.EvtEBookDownload(book,
                com.torvotro.bookshelf.events.EvtEBookDownload.EBOOKDOWNLOADSTATE.QUEUED, 0.0));
        waitFor("book downloaded", () -> !com.torvotro.bookshelf.utils.Utils.isBookArchived(book.getBookID()));
        return book.getBookID();
    }

    /** Downloads the e-book and waits for the search index the app builds from it (books/B&lt;bookId&gt;). */
    void downloadAndIndex(int mediaId) {
        int bookId = download(mediaId);
        java.io.File index = new java.io.File(com.belvinix.bookshelf.BookshelfApp.getUserPath() + "/books/B" + bookId);
        waitFor("book indexed", index::exists);
    }

    SearchFragment fragment() {
        return (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("SearchFragment");
    }

    View view(int id) {
        return fragment().getView().findViewById(id);
    }

    EditText field() {
        return (EditText) view(R.id.etSearch);
    }

    /**
     * Taps by its word the Back of the list shown in the given layout; looked for there, as the
     * top bar's Back, which closes the search, comes first in the window.
     */
    void tapBack(int layoutId) {
        idle(100); // a frame: the window's layout pass
        Screen.tapWord(activity.getWindow().getDecorView(), view(layoutId), "Back");
    }

    /** Texts of the rows the list's adapter gives, as the list shows them. */
    List<String> rows(int listId, int textId) {
        ListView list = (ListView) view(listId);
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        if (adapter == null) {
            return out;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            View text = row.findViewById(textId);
            out.add(text == null ? "" : ((android.widget.TextView) text).getText().toString());
        }
        return out;
    }

    /** Types the phrase and presses the keyboard's search key, as SearchFragment listens for it. */
    void search(String phrase) {
        field().setText(phrase);
        field().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
    }

    /** Waits until the search's progress overlay is gone and the results screen shows. */
    void waitForResults() {
        idle(200);
        waitFor("search results", () -> !view(R.id.progressDialogLayout).isShown() && view(R.id.searchResultsLayout).isShown());
    }

    /** Runs started services and the main looper (its clock too) for about ms milliseconds. */
    void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(ms + " ms", () -> System.currentTimeMillis() >= end);
    }

    /** Runs started services and the main looper until the condition holds. */
    void waitFor(String what, BooleanSupplier condition) {
        Wait.waitUntil(what, () -> {
            StartedServices.run();
            return condition.getAsBoolean();
        });
    }
}
