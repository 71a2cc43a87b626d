/*
 * Receives EventBus events for the annotations screen and turns them into updates on the host
 * fragment's annView, which it reaches directly through the host. Which panel to refresh depends
 * on the static tab and selection fields of AnnotationsStudyToolFragment4, which both classes read
 * and write. The onEventMainThread handlers run on the main thread. The onEvent handlers run on
 * the posting thread, so the download handler routes its view work through runOnUiThread or a
 * main-looper Handler. Download progress events are throttled through the single lastDateOfCall
 * timestamp. The fragment registers this object in onResume and unregisters it in onDestroy.
 */
package com.torvotro.bookshelf.studytools.annotations.v4;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.events.EvtAnnotationRemovedFromSortedArray;
import com.torvotro.bookshelf.events.EvtAnnotationSyncComplete;
import com.torvotro.bookshelf.events.EvtArchivedSuccess;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.events.EvtMarkupsSortFilter;
import com.torvotro.bookshelf.events.EvtOpenAnnotationsFragment;
import com.torvotro.bookshelf.events.EvtReloadHighlightsFromDB;
import com.torvotro.bookshelf.events.EvtReloadNoteFromDB;
import com.torvotro.bookshelf.events.EvtReloadTags;
import com.torvotro.bookshelf.events.EvtTagColorFilter;
import com.torvotro.bookshelf.events.v4.EvtBooksRemovedFromLibraryFinished;
import com.torvotro.bookshelf.events.v4.EvtCloseApp;
import com.torvotro.bookshelf.events.v4.EvtEBookDownloaded;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.annotations.BooksWithHighlightsAdapter;
import com.torvotro.bookshelf.studytools.annotations.BooksWithNotesAdapter;
import com.torvotro.bookshelf.studytools.annotations.HighlightsAdapter;
import com.torvotro.bookshelf.studytools.annotations.NotesAdapter;
import com.torvotro.bookshelf.utils.ProgressPieView;

import de.greenrobot.event.EventBus;

import java.util.Date;

public class AnnotationsController4 {

    /**
     * The fragment that creates this controller; every handler reads and changes its annView, so
     * handlers assume the fragment's view has already been created.
     */
    private final AnnotationsStudyToolFragment4 host;

    AnnotationsController4(AnnotationsStudyToolFragment4 host) {
        this.host = host;
    }

    /**
     * A null book is ignored. Otherwise, if the books-with-notes panel is the visible one,
     * showView runs first, and then the notes of the book, looked up again by its id, are loaded.
     */
    public void onEventMainThread(EvtReloadNoteFromDB greenEvent) {
        if (greenEvent.book != null) {
            if (host.annView.rlVisible == host.annView.rlBooksWithNotes) host.annView.showView();
            host.annView.loadNotesForBook(DBBook.findBookByBookID(greenEvent.book.getBookID()));
        }
    }

    public void onEventMainThread(EvtReloadHighlightsFromDB greenEvent) {
        // A bookId of 0 is treated as "no book", and the event is ignored.
        if (greenEvent.bookId != 0) {
            if (host.annView.rlVisible == host.annView.rlBooksWithHighlights) host.annView.showView();
            host.annView.loadHighlightsForBook(DBBook.findBookByBookID(greenEvent.bookId));
        }
    }

    /**
     * The tag panel counts as showing when rlAnnotationsForTag sits at x == 0, so the counts are
     * only reloaded then and only when an adapter exists.
     */
    public void onEventMainThread(EvtReloadTags greenEvent) {
        //True if we are currently showing annotations
        if (host.annView.rlAnnotationsForTag.getX() == 0 && host.annView.tagsTypesAdapter != null) {
            //Need to reload the number of highlights and notes for the selected tag
            host.annView.tagsTypesAdapter.reloadAnnotations();
        }
        if (host.annView.rlVisible == host.annView.rlTags) {
            host.annView.showTags();
        }
    }

    /**
     * The event type uses the same TYPE_ constants as the tabs, and any other type is ignored. For
     * tags, the first entry whose id matches is removed. The break keeps the loop from going on
     * over indices that the removal has shifted.
     */
    public void onEventMainThread(EvtAnnotationRemovedFromSortedArray greenEvent) {
        switch (greenEvent.type) {
            case AnnotationsStudyToolFragment4.TYPE_TAG:
                for (int i=0; i<host.annView.tagsTypesArray.size(); i=i+1) {
                    if (host.annView.tagsTypesArray.get(i).getId() == greenEvent.annId) {
                        host.annView.tagsTypesArray.remove(i);
                        break;
                    }
                }
                break;
            case AnnotationsStudyToolFragment4.TYPE_NOTE:
                host.annView.removeNoteAnnotation(greenEvent.annId);
                break;
            case AnnotationsStudyToolFragment4.TYPE_HIGHLIGHT:
                host.annView.removeHighlightAnnotation(greenEvent.annId);
                break;
        }
    }

    public void onEventMainThread(EvtAnnotationSyncComplete greenEvent) {
        host.annView.showView();
    }

    /**
     * Both tabs other than tags take this path. The book's entries leave both static progress
     * maps, both pie views go back to 0 and are hidden, and then the two lists of the current tab
     * are refreshed. The else branch here means the notes tab.
     */
    public void onEventMainThread(EvtEBookDownloaded greenEvent) {

        //if not tags fragment
        if (AnnotationsStudyToolFragment4.TAB_SHOW != AnnotationsStudyToolFragment4.TYPE_TAG) {
            BooksWithHighlightsAdapter.booksWithHighlighsDownloadProgressMap.remove(greenEvent.getBook().getBookID());
            BooksWithNotesAdapter.booksWithNotesDownloadProgressMap.remove(greenEvent.getBook().getBookID());

            host.annView.ppvBookHighlightsProgress.setProgress(0);
            host.annView.ppvBookHighlightsProgress.setVisibility(View.INVISIBLE);
            host.annView.ppvBookNotesProgress.setProgress(0);
            host.annView.ppvBookNotesProgress.setVisibility(View.INVISIBLE);

            if (AnnotationsStudyToolFragment4.TAB_SHOW == AnnotationsStudyToolFragment4.TYPE_HIGHLIGHT) {
                //update the highlights lists
                BooksWithHighlightsAdapter tempAdapter = (BooksWithHighlightsAdapter) host.annView.lvBooksWithHighlights.getAdapter();
                HighlightsAdapter tempAdapter1 = (HighlightsAdapter) host.annView.lvHighlightsForBook.getAdapter();
                // Either list may have no adapter yet, so each one is only notified when it is
                // present.
                if (tempAdapter1 != null) tempAdapter1.notifyDataSetChanged();
                if (tempAdapter != null) tempAdapter.notifyDataSetChanged();
            } else {
                //update the notes lists
                BooksWithNotesAdapter tempAdapter = (BooksWithNotesAdapter) host.annView.lvBooksWithNotes.getAdapter();
                NotesAdapter tempAdapter1 = (NotesAdapter) host.annView.lvNotesForBook.getAdapter();
                if (tempAdapter1 != null) tempAdapter1.notifyDataSetChanged();
                if (tempAdapter != null) tempAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onEventMainThread(EvtArchivedSuccess greenEvent) {
        reloadAnnotationInformation();
    }

    public void onEventMainThread(EvtBooksRemovedFromLibraryFinished greenEvent) {
        reloadAnnotationInformation();
    }

    /**
     * Clears both selected book ids to -1 (no selection) before refreshing. On the tags tab the
     * tag list is rebuilt first, but only while the tag list is the visible panel.
     */
    private void reloadAnnotationInformation() {
        AnnotationsStudyToolFragment4.selectedHighlightsBookId = -1;
        AnnotationsStudyToolFragment4.selectedNotesBookId = -1;
        if (host != null && host.annView != null) {
            if (AnnotationsStudyToolFragment4.TAB_SHOW == AnnotationsStudyToolFragment4.TYPE_TAG && host.annView.rlVisible == host.annView.rlTags) {
                host.annView.loadTags();
            }
            host.annView.showView();
        }
    }

    /**
     * Reopens whichever tab TAB_SHOW names. On the tags tab, no selected tag (selectedTagId == -1)
     * passes fromSearch = true, which leads to the main tags view instead of showTags.
     */
    public void onEvent(EvtOpenAnnotationsFragment greenEvent) {
        switch (AnnotationsStudyToolFragment4.TAB_SHOW) {
            case AnnotationsStudyToolFragment4.TYPE_TAG:
                host.showTagsTab(AnnotationsStudyToolFragment4.selectedTagId == -1);
                break;
            case AnnotationsStudyToolFragment4.TYPE_NOTE:
                host.showNotesTab();
                break;
            case AnnotationsStudyToolFragment4.TYPE_HIGHLIGHT:
                host.showHighlightsTab();
                break;
        }
    }

    public void onEventMainThread(EvtMarkupsSortFilter greenEvent) {
        host.annView.onSortChanged(greenEvent.isAlphabeticalSearch());
    }

    public void onEventMainThread(EvtTagColorFilter greenEvent) {
        host.annView.onColorFilterChanged(greenEvent.getSelectedColor());
    }

    @SuppressWarnings("unused")
    public void onEvent(EvtEBookDownload event) {
        // The tags tab tracks every book in HighlightsAdapter.booksDownloadProgressMap. The other
        // tabs only react below when the book is the selected highlights or notes book.
        if (AnnotationsStudyToolFragment4.TAB_SHOW == AnnotationsStudyToolFragment4.TYPE_TAG) {
            switch (event.state) {
                case QUEUED:
                    // Seeding 0 matters because PROGRESS only records a value for a book that
                    // already has an entry.
                    HighlightsAdapter.booksDownloadProgressMap.put(event.book.getBookID(), 0);
                    host.getActivity().runOnUiThread(() -> {
                        HighlightsAdapter tempAdapter = (HighlightsAdapter) host.annView.lvAnnotationsForTag.getAdapter();
                        if (tempAdapter != null)
                            tempAdapter.notifyDataSetChanged();
                    });
                    break;
                case PROGRESS:
                    // Progress is a fraction, and values of 1 or more are ignored here, because
                    // FINISHED handles completion.
                    if (event.progress < 1) {
                        /* NOTE: throttle progress updates to at most one per second. */
                        Date now = new Date();
                        // Whole seconds by integer division, so 999 ms gives 0 and returns, while
                        // 1500 ms gives 1 and continues. The timestamp is shared with the other
                        // branch and with all books.
                        long seconds = (now.getTime() - lastDateOfCall.getTime()) / 1000;
                        if (seconds < 1)
                            return;
                        lastDateOfCall = now;
                        // The percentage only moves forward. For example, with 40 stored, a
                        // progress of 0.35 (35) is dropped and 0.42 stores 42. A book without an
                        // entry is skipped.
                        if (HighlightsAdapter.booksDownloadProgressMap.get(event.book.getBookID()) != null && (int) (event.progress * 100) >= HighlightsAdapter.booksDownloadProgressMap.get(event.book.getBookID())) {
                            HighlightsAdapter.booksDownloadProgressMap.put(event.book.getBookID(), (int) (event.progress * 100));
                            host.getActivity().runOnUiThread(() -> {
                                HighlightsAdapter tempAdapter = (HighlightsAdapter) host.annView.lvAnnotationsForTag.getAdapter();
                                if (tempAdapter != null)
                                    tempAdapter.notifyDataSetChanged();
                            });
                        }
                    }
                    break;
                case FINISHED:
                    // The entry is removed, and then the tag type list and its nested highlights
                    // list are refreshed. Both are null-checked because the view may be gone by
                    // the time the runnable runs.
                    HighlightsAdapter.booksDownloadProgressMap.remove(event.book.getBookID());
                    host.getActivity().runOnUiThread(() -> {
                        if (host.annView != null && host.annView.tagsTypesAdapter != null) {
                            host.annView.tagsTypesAdapter.notifyDataSetChanged();
                            if (host.annView.tagsTypesAdapter.getLvTagsForType().getAdapter() != null) {
                                ((HighlightsAdapter) host.annView.tagsTypesAdapter.getLvTagsForType().getAdapter()).notifyDataSetChanged();
                            }
                        }
                    });
                    break;
                case FAILED:
                    // On failure the entry is dropped and the whole tags view is rebuilt.
                    HighlightsAdapter.booksDownloadProgressMap.remove(event.book.getBookID());
                    host.getActivity().runOnUiThread(() -> {
                        if (host.annView != null)
                            host.annView.showTags();
                    });
                    break;
            }

        } else
        if (event.book.getBookID() == AnnotationsStudyToolFragment4.selectedHighlightsBookId ||
                event.book.getBookID() == AnnotationsStudyToolFragment4.selectedNotesBookId) {
            switch (event.state) {
                case QUEUED:
                case FINISHED:
                case FAILED:
                    updateNotesAndHighlightsDownloadProgress(event);
                    break;
                case PROGRESS:
                    Date now = new Date();
                    // 100 * 3 gives a 300 ms window. Returning early leaves lastDateOfCall
                    // unchanged, so the next event is measured from the last accepted one.
                    if (now.getTime() - lastDateOfCall.getTime() < 100 * 3) {
                        /* NOTE: throttle progress updates to at most one per 300 ms. */
                        return;
                    }
                    lastDateOfCall = now;
                    updateNotesAndHighlightsDownloadProgress(event);
                    break;
            }
        }
    }

    /**
     * to update the progress while loading the book
     *
     * @param event download event
     */
    private void updateNotesAndHighlightsDownloadProgress(EvtEBookDownload event) {
        // On tablets the percentage only goes into both static maps, keyed by book id, and the
        // adapter refresh at the end shows it. The <= 100 guard drops fractions above 1.0, while
        // 1.0 itself gives 100 and is kept. Phones instead update the two pie views.
        if (host != null && host.annView != null) {
            if (AppSettings.getInstance().isTablet()) {
                //mini progress on tablet
                if ((int) (event.progress * 100) <= 100) {
                    BooksWithHighlightsAdapter.booksWithHighlighsDownloadProgressMap.put(event.book.getBookID(), (int) (event.progress * 100));
                    BooksWithNotesAdapter.booksWithNotesDownloadProgressMap.put(event.book.getBookID(), (int) (event.progress * 100));
                }
            } else {
                if (event.state == EvtEBookDownload.EBOOKDOWNLOADSTATE.QUEUED) {
                    //show the progress bars
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (host.annView.ppvBookHighlightsProgress != null) {
                            host.annView.ppvBookHighlightsProgress.setVisibility(View.VISIBLE);
                        }
                        if (host.annView.ppvBookNotesProgress != null) {
                            host.annView.ppvBookNotesProgress.setVisibility(View.VISIBLE);
                        }
                    });
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    //now update the progress
                    setProgressOfCurrentProgressBar(host.annView.ppvBookHighlightsProgress, event);
                    setProgressOfCurrentProgressBar(host.annView.ppvBookNotesProgress, event);
                });
            }
            // This runs on phones and tablets alike, after any earlier posts, so the book lists
            // redraw with the updated maps.
            new Handler(Looper.getMainLooper()).post(() -> {
                //update the adapter views
                if (host.annView.lvBooksWithHighlights.getAdapter() != null) {
                    ((BooksWithHighlightsAdapter) (host.annView.lvBooksWithHighlights.getAdapter())).notifyDataSetChanged();
                }
                if (host.annView.lvBooksWithNotes.getAdapter() != null) {
                    ((BooksWithNotesAdapter) (host.annView.lvBooksWithNotes.getAdapter())).notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * to set the final progress on a given progress bar
     * @param currentProgressBar current progress bar
     * @param event event
     */
    private void setProgressOfCurrentProgressBar(ProgressPieView currentProgressBar, EvtEBookDownload event) {
        // The pie only moves forward and stays below 100 here. For example, at 50 a progress of
        // 0.7 sets 70, while 0.4 or 1.0 changes nothing. The EvtEBookDownloaded handler later
        // resets it to 0.
        if (currentProgressBar != null && event != null) {
            if (currentProgressBar.getProgress() < 100 &&
                    event.progress < 1 && (int) (event.progress * 100) > currentProgressBar.getProgress()) {
                currentProgressBar.setProgress((int) (event.progress * 100));
            }
        }
    }

    /**
     * Set when the controller is built, so a progress event within the throttle window right after
     * construction is dropped. Both download branches share it.
     */
    private Date lastDateOfCall = new Date();

    /**
     * Tablets always post EvtCloseApp. On phones, a back press first steps back inside the current
     * tab while its top-level list is hidden, and only closes the app once that list is visible.
     */
    public void onBackPressed() {
        if (AppSettings.getInstance().isTablet()) {
            EventBus.getDefault().post(new EvtCloseApp());
        } else {
            switch (AnnotationsStudyToolFragment4.TAB_SHOW) {
                case AnnotationsStudyToolFragment4.TYPE_TAG:
                    if (host.annView.rlTagsTypes.getVisibility() != View.VISIBLE) {
                        host.annView.tagsBackButtonClicked();
                    } else {
                        EventBus.getDefault().post(new EvtCloseApp());
                    }
                    break;
                case AnnotationsStudyToolFragment4.TYPE_NOTE:
                    if (host.annView.rlBooksWithNotes.getVisibility() != View.VISIBLE) {
                        host.annView.notesBackButtonClicked();
                    } else {
                        EventBus.getDefault().post(new EvtCloseApp());
                    }
                    break;
                case AnnotationsStudyToolFragment4.TYPE_HIGHLIGHT:
                    if (host.annView.rlBooksWithHighlights.getVisibility() != View.VISIBLE) {
                        host.annView.highlightsBackButtonClicked();
                    } else {
                        EventBus.getDefault().post(new EvtCloseApp());
                    }
                    break;
            }
        }
    }
}
