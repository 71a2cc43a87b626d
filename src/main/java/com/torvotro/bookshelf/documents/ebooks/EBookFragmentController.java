/*
 * Drives one e-book reader fragment by reading and writing its host's fields and by calling
 * JavaScript functions in the host's web view, whose answers come back through callbacks. Reading
 * positions travel as BLR strings of the form bookId|documentIdentifier|location: the web view
 * reports locations at screen points, these are stored as the last-read position or as history
 * entries, and PointForBLR turns them back into scroll targets. Paged books keep a per-chapter
 * page list and a current page index on the host, where -1 means unknown and a null list blocks
 * page turns until a reload rebuilds it; scroll books use vertical offsets instead. The EventBus
 * handlers filter events by the host's book id or by whether the host is the registry's current
 * document, then update pagination labels, study plan panels, annotations, links and the synced
 * reading-position dialog. Link handling, verse highlighting, history moves and page turns all end
 * in loadDocument or in the host's reload.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;
import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.paginator.PaginatorService;
import com.torvotro.bookshelf.events.EvtAlphaSettings;
import com.torvotro.bookshelf.events.EvtAnnotationRemoved;
import com.torvotro.bookshelf.events.EvtCloseFootnotesView;
import com.torvotro.bookshelf.events.EvtEBookSettingsChanged;
import com.torvotro.bookshelf.events.EvtEBookUpdateOpenDocumentsCounter;
import com.torvotro.bookshelf.events.EvtNewBookmarkOnTop;
import com.torvotro.bookshelf.events.EvtPaginationEvent;
import com.torvotro.bookshelf.events.EvtUpdateDocControls;
import com.torvotro.bookshelf.events.EvtUpdateLastReadBLR;
import com.torvotro.bookshelf.events.v4.EvtBookIndexingFinished;
import com.torvotro.bookshelf.events.v4.EvtCloseLinkCreationBar;
import com.torvotro.bookshelf.events.v4.EvtNoteUpdated;
import com.torvotro.bookshelf.events.v4.EvtOpenLinkCreationBar;
import com.torvotro.bookshelf.events.v4.EvtShowBookmarksFragment;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanDeleted;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanMilestoneLogFinished;
import com.torvotro.bookshelf.events.v4.EvtStudyPlansCheckForCompletion;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.bookmarks.v4.BookmarkItem;
import com.torvotro.bookshelf.studytools.bookmarks.v4.BookmarksDialogFragment;
import com.torvotro.bookshelf.studytools.toc.TOCStudyToolFragment;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import java.util.Date;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.FrameLayout;
import com.torvotro.bookshelf.datamodel.MetadataUpdate;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.utils.EBookPageInfo;
import com.torvotro.bookshelf.utils.JavascriptResponse;
import com.torvotro.bookshelf.utils.Utils;
import java.util.ArrayList;
import java.util.Locale;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.events.EvtReloadHighlightsFromDB;
import com.torvotro.bookshelf.settings.EBookSettings;
import com.torvotro.bookshelf.share.ShareController;
import com.torvotro.bookshelf.share.ShareItem;
import com.belvinix.bookshelf.v4.WaitingScreenshotBuilder;
import de.greenrobot.event.EventBus;
import com.torvotro.bookshelf.events.v4.EvtOpenBookInfoScreen;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import com.torvotro.bookshelf.events.v4.EvtOpenScripturesLinkFromSearch;
import com.torvotro.bookshelf.studytools.search.ScriptureSuggestionComponent;
import com.torvotro.bookshelf.studytools.search.SuggestionData;
import com.torvotro.bookshelf.v4.info.MediaDataForMediaInfoAsyncTask;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import android.os.Build;
import android.view.DragEvent;
import android.view.MotionEvent;
import com.torvotro.bookshelf.datamodel.DBAbstractMediaHolder;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBCategory;
import com.torvotro.bookshelf.datamodel.DBGenre;
import com.torvotro.bookshelf.events.EvtCloseEnhancedDialog;
import com.torvotro.bookshelf.events.EvtShowBookmarks;
import com.torvotro.bookshelf.events.v4.EvtGetSingleMediaDataForMediaInfoScreen;
import com.torvotro.bookshelf.events.v4.EvtOpenDiscoveryBookInfoScreenFromSearch;
import com.torvotro.bookshelf.v4.search.searchResultObjects.SingleMediaData;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;
import java.util.List;
import org.json.JSONObject;
import android.content.DialogInterface;
import android.view.Gravity;
import androidx.fragment.app.Fragment;
import com.torvotro.bookshelf.datamodel.DBFootnote;
import com.torvotro.bookshelf.events.EvtHandleExternalLinksFromEnhancedPopup;
import com.torvotro.bookshelf.events.EvtHandleScripturesLinkFromEnhancedBookDialog;
import com.torvotro.bookshelf.events.EvtNewLastBLRAfterSync;
import com.torvotro.bookshelf.events.EvtShowBottomBarSeparator;
import com.torvotro.bookshelf.events.EvtSingleBookSyncFinished;
import com.torvotro.bookshelf.events.v4.EvtCreateNewBookmark;
import com.torvotro.bookshelf.events.v4.EvtOpenTocDialogFragment;
import com.torvotro.bookshelf.useractivitytracker.Tracker;
import com.torvotro.bookshelf.utils.EBookFragmentUtils;
import java.io.File;
import android.util.Pair;
import com.torvotro.bookshelf.datamodel.DBLink;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToEBook;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.datamodel.DBTag;
import com.torvotro.bookshelf.events.EvtAnnotationUpdated;
import com.torvotro.bookshelf.events.EvtBookFavorite;
import com.torvotro.bookshelf.events.EvtReloadTags;
import com.torvotro.bookshelf.events.v4.EvtChangeCurrentEbookSettings;
import com.torvotro.bookshelf.events.v4.EvtDeleteAnnotationAndLink;
import com.torvotro.bookshelf.events.v4.EvtKeepScreenOnSettingChanged;
import com.torvotro.bookshelf.events.v4.EvtRedrawAnnotationsAndTagsAFterTagColorChanged;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanAdded;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanCreated;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanForBookStartedOrStopped;
import com.torvotro.bookshelf.events.v4.EvtStudyPlansSyncFinished;

import timber.log.Timber;

/**
 * Carries out reader actions for an EBookFragment. All state is read from and written to the host
 * fragment's fields, so every method expects host to be set and its view created.
 *
 * Per-fragment controller that keeps reading-position and dialog state for its EBookFragment host.
 * The onEvent methods follow the EventBus naming convention, so each one runs for every posted
 * event of its type and must check for itself whether the event belongs to this host.
 *
 * Subscriber for the greenrobot EventBus. Methods named onEvent run on the posting thread, and
 * methods named onEventMainThread run on the main thread. Each handler checks whether the event
 * concerns the book shown by the host fragment.
 */
public class EBookFragmentController {

  private static final int FICTIVE_SELECTION_FOR_BOOKMARK_X = 100;
  private static final int FICTIVE_SELECTION_FOR_BOOKMARK_Y = 20;

  /**
   * The fragment whose state this controller reads and writes. It is set once in the constructor
   * and is replaced only by the scriptures-search handler, and only when it is null.
   */
  private EBookFragment host;
  /**
   * Takes the chapter screenshot shown during page turns. Its two runnables, given in the
   * constructor, finish the host's post-load step.
   */
  EBookFragmentControllerPageTurnAnimator pageTurnAnimationController;
  /**
   * Built lazily by showNewBLRDialog and then kept, so later sync events reuse one dialog instead
   * of stacking new ones.
   */
  private AlertDialog updateBLRDialog;

  /**
   * Last reading position sampled by updateLastReadBLR4, in bookId|documentIdentifier|location
   * form. Comparing a new sample against it decides whether the book's BLR metadata is marked as
   * changed. Accepting a synced position also overwrites it.
   */
  public String bookLastReadBLR;
  /**
   * Position received from a sync for this book. It stays set, together with the flag below, until
   * one of the dialog buttons clears both.
   */
  private String synchronizedLastBLR;
  private boolean hasNewSynchronizedLastBLR = false;

  /**
   * Null until getStudyPlanControllerOrCreateIfNull or
   * recreateStudyPlanControllerForSameEbookFragment creates it. The deleted-plan, added-plan and
   * sync handlers call it without a null test, so it must exist before those events arrive.
   */
  private EBookFragmentControllerStudyPlan studyPlanController;

  /**
   * Set back to true when indexing finishes for this book; nothing in this class sets it to false.
   */
  boolean canDoLocalSearch = true;
  /**
   * True from the QUEUED or STARTED pagination event until CANCELLED or FAILED, or until 100 ms
   * after COMPLETED, when the delayed runnable clears it.
   */
  public boolean paginationOfWholeBookIsGoingOn = false;
  /**
   * Constructor.
   * @param host host ebook fragment
   */
  public EBookFragmentController(EBookFragment host) {
    this.host = host;
    // The first runnable completes the post-load step only for a paged book whose current page
    // index points inside the page list, so a stale or unknown index does not trigger it. The
    // second runnable always completes the post-load step. It passes a callback that shows the
    // e-book container again if a page turn or load left it invisible.
    pageTurnAnimationController = new EBookFragmentControllerPageTurnAnimator(this.host, -1, 200, null, new Runnable() {
      @Override
      public void run() {
        if (!host.mBook.isScrollBook()) {
          if (host.getmPages() != null && host.getmPages().size() > 0
                  && host.getmCurrentPage() != -1 && host.getmCurrentPage()< host. getmPages().size()) {
            host.documentPostLoadHandler.postLoadFinal(null);
          }
        }
      }
    }, new Runnable() {
      @Override
      public void run() {
        host.documentPostLoadHandler.postLoadFinal(new ValueCallback() {
          @Override
          public void onReceiveValue(Object o) {
            // fadeView with false posts a VISIBLE change to the main looper. loadDocument and
            // moveDocumentToLastReadBlr are the callers in this class that make the container
            // invisible.
            if (host.ebookContainer != null && host.ebookContainer.getVisibility() == View.INVISIBLE) {

              host.controller.fadeView(host.ebookContainer, false);
            }
          }
        });
      }
    });
  }

  /**
   * Receives a book indexing finished event, and if this ebook is being indexed, it allows
   * local searches again.
   *
   * @param indx a book indexing finished event
   */
  public void onEventMainThread(EvtBookIndexingFinished indx) {
    // Only the book being shown gets local search back; finished indexing of any other book is
    // ignored.
    if (host != null && host.mBook != null && indx.getBookId() == host.mBook.getBookID()) {
      canDoLocalSearch = true;
    }
  }

  /**
   * Receives a study plan deleted event, and deletes all milestone log entry buttons of
   * the relative study plan.
   *
   * @param event study plan deleted event
   */
  public void onEvent(final EvtStudyPlanDeleted event) {
    if (host == null) {
      return;
    }
    // The overlay buttons for the plan's log entries are removed first. Then the study plan
    // controller drops the plan from its sessions.
    if (event.getBookId() == host.getFragmentBookId()) {
      host.mAnnotationsView.deleteStudyPlanLogEntriesButtonViews(event.getStudyPlanId());
      studyPlanController.handleDeletedStudyPlan(event);
    }
  }

  /**
   * Shows the bookmarks fragment after an app restart if it was open before.
   * Runs after a one second delay.
   */
  void showBookmarksFragmentOnAppRestart(FragmentActivity activity) {
    // The work runs on the main looper one second after the call, whatever thread makes the call.
    // A stored book id of -1 means no bookmarks dialog was open. isShowingPopup is a shared
    // one-popup-at-a-time flag: it is set just before showing, and when it is already set nothing
    // is shown.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      Timber.d("DIALOG BOOKMARKS SHOWN II");

      int bid = AppSettings.getInstance().readBookmarksFragmentBookId();

      if (!AppSettings.getInstance().isShowingPopup() && bid != -1) {
        DBBook book = DBBook.findBookByBookID(bid);
        DBMedia media = DBMedia.findMediaById(book.getMediaId());

        // Nothing is shown when the book has no media record.
        if (media != null) {
          AppSettings.getInstance().setShowingPopup(true);
          BookmarksDialogFragment.newInstance(activity, new BookmarkItem(media, book))
            .show(activity.getSupportFragmentManager(), "BookmarksDialog");
        }
      }
    }, 1000);
  }

  /**
   * Event to show Bookmarks popup screen after app restart
   * @param evt {@link EvtShowBookmarksFragment}
   */
  public void onEventMainThread(EvtShowBookmarksFragment evt) {
    this.showBookmarksFragmentOnAppRestart(evt.activity);
  }

  /**
   * Event from the opacity slider where we update the opacity of the highlights
   * @param evt {@link EvtAlphaSettings}
   */
  public void onEvent(EvtAlphaSettings evt) {
    if (host != null && host.mAnnotationsView != null) {
      // The slider's value goes to the annotations view unchanged; no range conversion happens
      // here.
      host.mAnnotationsView.resetHighlightIntensity(evt.getCurrentAlpha());
    }
  }

  public static final String TOCTag = "TOC";
  TOCStudyToolFragment tocFragment;

  /**
   * Event to update the document controls; updates the chapter name text.
   * @param evt {@link EvtUpdateDocControls}
   */
  public void onEvent(final EvtUpdateDocControls evt) {
    if (host != null) {
      // Update the chapter name after a short delay
      new Handler().postDelayed(new Runnable() {
        public void run() {
          // The registry is read again inside the runnable, so a fragment that stopped being the
          // current document during the delay leaves its label alone.
          if (DocumentRegistry.getInstance().isCurrentDocumentEBook()) {
            if (host != null && DocumentRegistry.getInstance().getCurrentDocument() == host) {
              if (host.tvChapterName != null) {
                // Until both the chapter page list and the whole-book page list hold entries, the
                // waiting text replaces the chapter name, because page numbers cannot be shown
                // yet.
                if (!checkPagesInfoAvailable()) {
                  host.tvChapterName.setText(R.string.ebook_fragment_format_waiting);
                } else {
                  host.tvChapterName.setText(evt.getChapterName());
                }
              }
            }
          }
        }
      }, 50);
    }
  }

  /**
   * Event fired when user updates a note for an annotation. Updates the annotation's tag or note view.
   * @param event {@link EvtNoteUpdated}
   */
  public void onEvent(EvtNoteUpdated event) {
    if (host != null && host.mBook != null && host.mDocument != null) {
      // Both the book id and the document identifier must match, because annotation views are
      // drawn only for the loaded document. A note edited in another chapter of the same book is
      // ignored.
      if (event.getAnnotation().getBookID() == host.mBook.getBookID() &&
        event.getAnnotation().getDocumentID().equals(host.mDocument.getIdentifier()))
        host.mAnnotationsView.handleTagOrNoteForAnnotation(host.mBook, event.getAnnotation(), host.mWebView, true);
    }
  }

  /**
   * Event tells to delete the view of a removed annotation
   * @param event {@link EvtAnnotationRemoved}
   */
  public void onEvent(EvtAnnotationRemoved event) {
    DBAnnotation ann = event.annotation;

    // Only the book id is compared here, so an annotation from another chapter of the same book is
    // also passed to deleteAnnotationView.
    if (host != null && host.mBook != null && ann.getBookID() == host.mBook.getBookID()) {
      host.mAnnotationsView.deleteAnnotationView(ann, true, null);
    }
  }

  /**
   * Event tells to hide the footnotes view.
   * @param event {@link EvtCloseFootnotesView}
   */
  public void onEvent(EvtCloseFootnotesView event) {
    if (host.mFootnoteView != null) {
        host.mFootnoteView.hideFootnotes();
    }
  }

  /**
   * Event is called when the ebook settings change; cancels pagination and moves to the last read position.
   * @param event {@link EvtEBookSettingsChanged}
   */
  public void onEvent(EvtEBookSettingsChanged event) {
    // Checks if we are currently paginating the book.
    boolean shouldContinuePaginating = false;
    // Records whether this book was paginating before the cancel below. cancelAllPaginating stops
    // pagination for every book, and the cached pages of this book are deleted only when its own
    // run was interrupted.
    if (host.mBook != null) {
      if (PaginatorService.getInstance().isBookPaginating(host.mBook)) {
        shouldContinuePaginating = true;
      }
    }
    PaginatorService.getInstance().cancelAllPaginating();
    // We empty the pagination cache after a slight delay.
    if (host.mBook != null) {
      if (shouldContinuePaginating) {
        // The cache is emptied 200 ms later on this thread's looper. By then
        // moveDocumentToLastReadBlr below has already started the reload.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            host.mBook.deletePageCacheContents();
          }
        }, 200);
      }
    }
    // Reloads at the book's saved last-read BLR, so the new settings lay out the same reading
    // position. Then it repositions the navigation arrows and removes verse highlight views drawn
    // for the old layout.
    moveDocumentToLastReadBlr();
    host.updateNavigationArrowsViewPosition();
    hideVerseSelectionView();
  }

  /**
   * Event to updated number of currently open documents.
   * @param event {@link EvtEBookUpdateOpenDocumentsCounter}
   */
  public void onEvent(EvtEBookUpdateOpenDocumentsCounter event) {
    if (host.getActivity() != null) {
      host.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          host.updateDocumentsCount();
        }
      });
    }
  }

  /**
   * Updates the paging views and chapter title text according to the pagination progress of this book.
   *
   * @param event {@link EvtPaginationEvent}
   */
  public void onEvent(EvtPaginationEvent event) {
    // Events for another book are dropped, and so is every event for a scroll book; scroll books
    // have no page counter to update.
    if (host.mBook == null) {
      return;
    }
    if (host.mBook.getBookID() != event.getOperation().getBook().getBookID()) {
      return;
    }

    if (host.mBook.isScrollBook()) {
      return;
    }
    switch (event.getStatus()) {
      case QUEUED:
      case STARTED:
        // Every status hides the page scroller and the pages-left label first; only COMPLETED
        // shows them again.
        hidePagingViews();
        if (host != null && host.getActivity() != null) {
          // The orientation lock keeps the web view size fixed while pages are computed.
          // readPaginationCache keys the cached pages on that width and height, so a rotation
          // during the run would leave them stored under the old size's key.
          paginationOfWholeBookIsGoingOn = true;
          // Lock the current orientation while paginating
          host.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

          // The text is read here and posted to the UI thread, because onEvent runs on the posting
          // thread.
          final String text = host.getResources().getString(R.string.ebook_fragment_format_waiting);
          host.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
              host.tvChapterName.setText(text);
            }
          });
        }

        break;

      case DOCUMENT_STARTED:
        hidePagingViews();
        break;

      case DOCUMENT_COMPLETED: {
        hidePagingViews();
        float percentage;
        // Progress is finished documents over total documents: for example, 3 of 12 gives 0.25,
        // shown as 25. A total of zero shows 0 instead of dividing by zero.
        if (event.getOperation().getTotalDocuments() != 0) {
          percentage = (float) event.getOperation().getCurrentDocument() /
            (float) event.getOperation().getTotalDocuments();
        } else {
          percentage = 0;
        }

        if (host != null && host.getActivity() != null) {

          final String text = String.format(host.getResources().getString(R.string.ebook_fragment_formatting), String
            .valueOf((int)(percentage * 100)));


          host.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
              host.tvChapterName.setText(text);
            }
          });
        }
        break;
      }

      case COMPLETED:
        hidePagingViews();
        // Reload the page-level info after the book finishes pagination. Updating mPagesForWholeBook
        // means that page numbers need to be recalculated, too, to keep things in-sync.
        host.mPagesForWholeBook = readPaginationCache();
        // The whole-book list was just reloaded from the cache, and the chapter's page numbers are
        // now shifted to whole-book numbering. The title and paging views are refreshed 100 ms
        // later on the main looper from this adjusted state.
        CssPaginationStrategy.adjustChapterPageNumbersAsPageNumbersInWholeEBook(host);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            updateChapterTitleView();
            showPagingViews();

            // As in the FAILED and CANCELLED cases, only tablets return to an unspecified
            // orientation here.
            if(AppSettings.getInstance().isTablet()) {
              if (host != null && host.getActivity() != null) {
                host.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
              }
            }
            // The flag is cleared inside the delayed runnable, so it still reads true for about
            // 100 ms after COMPLETED arrives.
            paginationOfWholeBookIsGoingOn = false;

          }
        }, 100);

        break;

      // The failure is stored on the book and saved. Then the page list is nulled and the current
      // page set to -1; with no pages, nextPage and previousPage return early for paged books
      // until the reload below rebuilds them.
      case FAILED:
        try {
          paginationOfWholeBookIsGoingOn = false;
          hidePagingViews();
          host.mBook.onPaginationFailed();
          host.mBook.update();

          host.setmPages(null);
          host.setmCurrentPage(-1);

          if (host != null && host.getActivity() != null) {
            if(AppSettings.getInstance().isTablet()) {
              host.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            host.getActivity().runOnUiThread(new Runnable() {

              @Override
              public void run() {
                Toast.makeText(BookshelfApp.getAppContext(), R.string.ebook_fragment_error_foramtting_book,
                  Toast.LENGTH_SHORT).show();
                updateChapterTitleView();
                host.reload(false);
                host.mSelectionView.createBottomHiderView(null);
              }
            });
          }

        } catch (Exception e) {
          e.printStackTrace();
        }

        break;

      case CANCELLED:
        paginationOfWholeBookIsGoingOn = false;
        hidePagingViews();
        if (AppSettings.getInstance().isTablet() && host.getActivity() != null) {
          host.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        host.getActivity().runOnUiThread(new Runnable() {

          @Override
          public void run() {
            updateChapterTitleView();
          }
        });
        break;
    }
  }

  /**
   * Event fired when a new bookmark is requested at the top of the current screen
   * @param event {@link EvtNewBookmarkOnTop}
   */
  public void onEvent(EvtNewBookmarkOnTop event) {

    // Only a visible fragment showing the event's book acts, so a hidden fragment open on the same
    // book creates no second bookmark. The bookmark goes at the selection start BLR, with its y
    // moved up from the last selection y by the popup offset dimension, before the selection is
    // cleared.
    if ((host.mBook != null) && (event.bookdID == host.mBook.getBookID())) {
      if (host.isVisible()) {

        // Create the bookmark at the selection start, offset above the selection position
        host.bmHandler.createBookmark(true, host.mSelectionStartBLR, 0, host.mSelectionY
          - (int) host.getActivity().getResources().getDimension(R.dimen.bookmarks_popup_y_offset));

        host.getController().clearSelection();

        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_CREATEBOOKMARK(host.mBook);
      }
    }
  }

  /**
   * Event fired on UI Thread when a new last read BLR4 is available
   * @param event {@link EvtUpdateLastReadBLR}
   */
  public void onEventMainThread(EvtUpdateLastReadBLR event) {
    // Only the registry's current document samples its reading position, and only when it is an
    // e-book, so background fragments never overwrite the saved BLR.
    if (DocumentRegistry.getInstance().isCurrentDocumentEBook()) {
      if (DocumentRegistry.getInstance().getCurrentDocument() == host) {
        updateLastReadBLR4();
      }
    }
  }

  public void onEventMainThread(EvtCloseLinkCreationBar event) {
    if (host != null && host.pflLinkCreationBar != null) {
      host.pflLinkCreationBar.setVisibility(View.GONE);
    }
  }

  /**
   * The explanation text is set even when no activity is attached, in which case it is empty. The
   * bar is then shown.
   */
  public void onEventMainThread(EvtOpenLinkCreationBar event) {
    if (host != null && host.pflLinkCreationBar != null) {

      String text = "";
      if (host.getActivity() != null) {
        text = host.getActivity().getResources().getString(R.string.link_creation_explanation_text);
        // The cover is loaded only when the link source annotation and its fragment's book both
        // exist. The cover fetched is that of this host's book.
        if (BookshelfApp.getLinkCreator().getFromAnnotation() != null &&
          BookshelfApp.getLinkCreator().getFromDocumentFragment() != null &&
          BookshelfApp.getLinkCreator().getFromDocumentFragment().mBook != null) {
          DBMedia media = DBMedia.findMediaByBookId(host.mBook.getBookID());
          // Only a successful load changes the image; a failed load leaves the bar's previous
          // bitmap in place.
          MediaCoverProvider.getCover(host.getActivity(), media.getCoverThumbnailURL(), new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
              host.imvBookCoverForLinkBar.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
          });

        }
      }
      host.tvExplainLinkCreation.setText(text);
      host.pflLinkCreationBar.setVisibility(View.VISIBLE);
    }

  }

  /*
  Milestone finished event
   */
  public void onEventMainThread(EvtStudyPlanMilestoneLogFinished evt) {
    if (evt.getBookId() == host.getFragmentBookId()) {
      if (host != null && host.clStudyPlanMilestoneLogFinished != null) {
        // A panel that is already visible keeps its text and countdown; the message updates only
        // while the panel is hidden.
        if (host.clStudyPlanMilestoneLogFinished.getVisibility() == View.VISIBLE) {
          return; // return if already showing
        }
        final String text;
        // A zero or positive offset selects the ahead message and a negative one the behind
        // message. The absolute value fills the placeholder, so -3 shows as 3 in the behind text.
        if (evt.getOffsetIsAhead() >= 0) {
          text = String.format(host.getResources().getString(R.string.study_plan_milestone_finished_message_ahead), Math.abs(evt.getOffsetIsAhead()));
        } else {
          text = String.format(host.getResources().getString(R.string.study_plan_milestone_finished_message_behind), Math.abs(evt.getOffsetIsAhead()));
        }

        final TextView tvAheadBy = host.clStudyPlanMilestoneLogFinished.findViewById(R.id.tv_milestone_ahead);
        tvAheadBy.setText(text);

        // The slide transition starts on the root view, so the panel's visibility change below is
        // animated.
        TransitionManager.beginDelayedTransition((ViewGroup) host.clStudyPlanMilestoneLogFinished.getRootView(), new Slide().setDuration(500));
        host.clStudyPlanMilestoneLogFinished.setVisibility(View.VISIBLE);

        final String timerString = host.getResources().getString(R.string.study_plan_milestone_timer_message);

        // The panel's tag holds the running CountDownTimer. While the tag is set, the text has
        // just been refreshed and the existing countdown keeps running, so repeated events never
        // start two timers.
        if (host.clStudyPlanMilestoneLogFinished.getTag() != null) {
          return; // do not launch timer if already launched..just update popup
        }

        // Counts down 15 seconds in one-second ticks. Each tick shows the whole seconds left: 14
        // 600 ms remaining shows 14, because of integer division.
        CountDownTimer timer = new CountDownTimer(15000, 1000) {
          @Override
          public void onTick(long millisUntilFinished) {
            TextView tvTimer = host.clStudyPlanMilestoneLogFinished.findViewById(R.id.tv_milestone_timer_text);
            tvTimer.setText(String.format(timerString, millisUntilFinished / 1000 + ""));
          }

          @Override
          public void onFinish() {
            // Hides the panel and clears the tag, so the next milestone event starts a fresh
            // countdown.
            if (host != null && host.clStudyPlanMilestoneLogFinished != null) {
              TransitionManager.beginDelayedTransition((ViewGroup) host.clStudyPlanMilestoneLogFinished.getRootView(), new Slide().setDuration(500));
              host.clStudyPlanMilestoneLogFinished.setVisibility(View.GONE);
              host.clStudyPlanMilestoneLogFinished.setTag(null); // remove the tag that indicates timer started
            }
          }
        };
        timer.start();
        host.clStudyPlanMilestoneLogFinished.setTag(timer); // set a tag that indicates timer launched

      }
    }

  }

  /*
  Checks each study plan session and shows the studyPlanDailySessionFinished screen once the daily
  session duration has been achieved.
   */
  public void onEventMainThread(EvtStudyPlansCheckForCompletion evt) {
    // If not the same document in view, or document is not shown
    if (host != DocumentRegistry.getInstance().getCurrentDocument() || host.isHidden()) {
      return;
    }
    // Without a study plan controller, or without any sessions, there is nothing to check.
    if (studyPlanController == null) {
      return;
    }
    if (studyPlanController.getEbookStudyPlansSession() == null) {
      return;
    }
    if (studyPlanController.getEbookStudyPlansSession().isEmpty()) {
      return;
    }
    for (EBookFragmentControllerStudyPlan.StudyPlanSession session: studyPlanController.getEbookStudyPlansSession()) {
      if (session == null || session.getStudyPlan() == null) { // skip if study plan null
        continue;
      }
      // Only weekly plans are timed here; every other plan type is skipped.
      if (session.getStudyPlan().getPlanType() != DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY) { // skip if the plan is not weekly
        continue;
      }
      if (session.getStudyPlanLog() == null) { // skip if log entry is null
        continue;
      }
      // A log entry that already has a completion date is skipped, so each daily session is
      // reported once.
      if (session.getStudyPlanLog().getDateCompleted() != null) { // skip if already completed
        continue;
      }


      // Once elapsed reading time reaches the plan's duration, the log entry gets the current date
      // as its completion date and is saved. From then on the date check above skips it.
      if (session.getReadSessionElapsedTimeInSeconds() >= (session.getStudyPlan().getDuration())) {
        session.getStudyPlanLog().setDateCompleted(new Date());
        try {

          session.getStudyPlanLog().update();

          // The daily-session panel uses the same 15-second countdown as the milestone panel. It
          // stores its timer in the view tag, which its onFinish clears.
          if (host.clStudyPlanDailySessionFinished != null) {
            TransitionManager.beginDelayedTransition((ViewGroup) host.clStudyPlanDailySessionFinished.getRootView(), new Slide().setDuration(500));
            host.clStudyPlanDailySessionFinished.setVisibility(View.VISIBLE);

            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_STUDY_PLAN_ACHIEVED(session.getStudyPlan().getPlanId(), session.getStudyPlan().getStudyPlanName());

            final String timerString = host.getResources().getString(R.string.study_plan_milestone_timer_message);
            CountDownTimer timer = new CountDownTimer(15000, 1000) {
              @Override
              public void onTick(long millisUntilFinished) {
                TextView tvTimer = host.clStudyPlanDailySessionFinished.findViewById(R.id.tv_weekly_timer_text);
                tvTimer.setText(String.format(timerString, millisUntilFinished / 1000 + ""));
              }

              @Override
              public void onFinish() {
                if (host != null && host.clStudyPlanDailySessionFinished != null) {
                  TransitionManager.beginDelayedTransition((ViewGroup) host.clStudyPlanDailySessionFinished.getRootView(), new Slide().setDuration(500));
                  host.clStudyPlanDailySessionFinished.setVisibility(View.GONE);
                  host.clStudyPlanDailySessionFinished.setTag(null); // remove the tag that indicates timer started
                }
              }
            };
            timer.start();
            host.clStudyPlanDailySessionFinished.setTag(timer); // set a tag that indicates timer launched
          }

        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        // A session that is not yet long enough moves its end mark to now and recomputes elapsed
        // time. Each check event therefore extends the measured reading time up to the current
        // moment.
        session.markReadSessionFinishTime();
        session.calculateReadingSessionElapsedTime();

      }


    }

  }

	/**
	 * No animation is used: the view turns INVISIBLE when fadeOut is true and VISIBLE otherwise.
	 * The change is posted to the main looper, so it can be called from any thread and takes
	 * effect after the caller returns. A null view is ignored.
	 */
	public void fadeView(final View view, final boolean fadeOut) {
		if (view != null) {
			Handler mainHandler = new Handler(Looper.getMainLooper());

			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					if (view == null) return;
					if (fadeOut) {
						view.setVisibility(View.INVISIBLE);
					} else {
						view.setVisibility(View.VISIBLE);
					}
				}
			};

			mainHandler.post(myRunnable);
		}
	}

	/**
	 * aViewSize is a dimension resource id; its value is passed through dpToPx to get the travel
	 * distance. translationY is absolute, so hiding moves the view to +distance and showing moves
	 * it to -distance over 300 ms. Visibility changes at once, before the animation plays.
	 */
	public void fadeViewVerticallyFromBottom(final View view, final boolean fadeIn, int aViewSize){
		if (view == null) return;
		if (host != null) {
			float viewSize = host.getResources().getDimension(aViewSize);
			final float YFadeTranslationSize = BookshelfApp.dpToPx(viewSize);
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					if (view == null) return;
					if (!fadeIn) {
						view.setVisibility(View.INVISIBLE);
						view.animate().setDuration(300).translationY(YFadeTranslationSize).start();
					} else {
						view.setVisibility(View.VISIBLE);
						view.animate().setDuration(300).translationY(-YFadeTranslationSize).start();
					}
				}
			};
			mainHandler.post(myRunnable);
		}
	}

	/**
	 * Makes a value fit inside a quoted JavaScript string literal. Each character is visited once,
	 * so escapes added for quotes are never escaped again. Quotes, backslashes, CR and LF get
	 * backslash escapes. Other control characters below 0x20, and the U+2028 and U+2029 line
	 * separators, become a backslash, the letter u and four hex digits. For example, it's becomes
	 * it\'s. A null input returns null.
	 */
	private static String escapeJavascriptString(String value) {
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						sb.append(String.format(Locale.US, "\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	private void executePointForBLRNew(final String aBlr, final Object postLoadInterface, final ValueCallback<Object> callback) {
		// The BLR is escaped because it sits inside single quotes in the script.
		String javascript = String.format("PointForBLR('%s')", escapeJavascriptString(aBlr));

		// evaluateJavascript delivers the result on the UI thread. An empty string means the page
		// found no point; then nothing further runs, neither the post-load animation nor the
		// callback.
		host.mWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String result) {
				if (!result.equals("")){
					Point pt = Utils.pointFromString(result);
					// In paged mode, an unknown current page (-1) is first derived from the
					// point's x against the page list, then the web view pages to x. In scroll
					// mode the view scrolls to y. A paged book whose page list is null only runs
					// the animation.
					if (!host.mBook.isScrollBook() && host.getmPages() != null) {
						if (host.getmCurrentPage() == -1) {
							if (!host.mBook.isScrollBook()) {
								host.setmCurrentPage(EBookPageInfo.pageNumberForDocument(host.mDocument,pt.x,host.getmPages()));
							} else {
								host.setmCurrentPage(EBookPageInfo.pageNumberForDocument(host.mDocument,pt.y,host.getmPages()));
							}
						}
						scrollWebViewToXYPosition(pt.x);

						if (postLoadInterface != null) ((EBookPostLoadInterface)postLoadInterface).postLoadAnimation();
					}else{
						if (host.mBook.isScrollBook()){
							scrollWebViewToXYPosition(pt.y);
						}
						if (postLoadInterface != null) ((EBookPostLoadInterface)postLoadInterface).postLoadAnimation();
					}
					if (callback != null) callback.onReceiveValue(null);
				}
			}
		});
	}

	/**
	 * Same flow as executePointForBLRNew, but the query goes through the host's JavaScript handler
	 * on the main thread instead of through evaluateJavascript.
	 */
	private void executePointForBLR(final String aBlr, final Object postLoadInterface, final ValueCallback<Object> callback) {
		String javascript = String.format("PointForBLR('%s')", escapeJavascriptString(aBlr));

		host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, javascript, null, new JavascriptResponse() {
			@Override
			public void onJavascriptCall(String result, Object anObject) {
				if (!result.equals("")) {
					Point pt = Utils.pointFromString(result);

					if (!host.mBook.isScrollBook() && host.getmPages() != null) {
						if (host.getmCurrentPage() == -1) {
							if (!host.mBook.isScrollBook()) {
								host.setmCurrentPage(EBookPageInfo.pageNumberForDocument(host.mDocument,pt.x,host.getmPages()));
							} else {
								host.setmCurrentPage(EBookPageInfo.pageNumberForDocument(host.mDocument,pt.y,host.getmPages()));
							}
						}
						scrollWebViewToXYPosition(pt.x);

						if (postLoadInterface != null) ((EBookPostLoadInterface)postLoadInterface).postLoadAnimation();
					}else{
						if (host.mBook.isScrollBook()){
							scrollWebViewToXYPosition(pt.y);
						}
						if (postLoadInterface != null) ((EBookPostLoadInterface)postLoadInterface).postLoadAnimation();
					}
					if (callback != null) callback.onReceiveValue(null);
				}
			}
		});
	}

	/**
	 * The lookup waits until the web view reports being at the origin. A one-shot scroll listener
	 * is installed and the view is nudged to x 10 and back to 0; when the listener sees (0, 0), it
	 * removes itself and runs executePointForBLRNew. Nothing happens when there is no host or web
	 * view.
	 */
	public void callPointForBLR(final String aBlr, final Object postLoadInterface, final ValueCallback<Object> callback) {

		if (host == null || host.mWebView == null) {
			return;
		}

		host.mWebView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				Timber.tag("dbbookshelf - %s").d("values:..." + scrollX + " -> " + scrollY);
				if (scrollX == 0 && scrollY == 0) {
					host.mWebView.setOnScrollChangeListener(null);
					executePointForBLRNew(aBlr, postLoadInterface, callback);
				}
			}
		});

		// Move away and back so the listener fires once the view is at (0, 0)
		host.mWebView.scrollTo(10, 0);
		host.mWebView.scrollTo(0, 0);

	}
	/**
	 * isInGetLastReadBLR guards against overlapping samples. It is set here before a 600 ms delay
	 * and cleared in the callback once a result is stored or found empty; loadDocument and the
	 * page-turn methods also clear it.
	 */
	void updateLastReadBLR4() {
		if (host.isInGetLastReadBLR) {
			return;
		}

		if (host.mWebView == null) {
			return;
		}

		host.isInGetLastReadBLR = true;

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (host == null || host.mWebView == null) return;
				String javascript;
				// Paged books sample at x = half the web view height passed through dpToPx and y =
				// 50; scroll books swap the two. For a 1600 px tall view, the half height is 800
				// before conversion.
				javascript = String.format("BLRAtPoint(%s,%s,1);", Integer.valueOf((int)dpToPx(host.mWebView.getHeight() / 2)), Integer.valueOf(50));

				if (host.mBook != null){
					if (host.mBook.isScrollBook()) {
						javascript = String.format("BLRAtPoint(%s,%s,1);", Integer.valueOf(50), Integer.valueOf((int)dpToPx(host.mWebView.getHeight() / 2)));
					}
				}

				host.mWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {
						if (s == null) {
							host.isInGetLastReadBLR = false;
							return;
						}

						if (s.length() == 0) {
							host.isInGetLastReadBLR = false;
							return;
						}

						// evaluateJavascript returns JSON, so a string location arrives wrapped in
						// double quotes, which are removed here.
						if (s.startsWith("\"") && s.endsWith("\"")) {
							s = s.substring(1, s.length() - 1);
						}

						if (host.mBook == null) return;
						// Builds the full BLR: for example, book 12, document ch1 and location L
						// give 12|ch1|L.
						String blr = String.format(Locale.getDefault(), "%s|%s|%s", Integer.toString(host.mBook.getBookID()), host.mDocument.getIdentifier(), s);
						// The BLR metadata flag is set only when three things hold: an earlier
						// sample exists, the new BLR differs from it, and it also differs from the
						// value in the database. The first sample taken by a fresh controller
						// never sets the flag.
						if (bookLastReadBLR != null && !bookLastReadBLR.equals(blr)) {
							DBBook dbBook = DBBook.findBookByBookID(host.mBook.getBookID());
							if (blr != null && !blr.equals(dbBook.getLastReadBLR())) {
								host.mBook.setMetadataUpdated(MetadataUpdate.BLR);
							}
						}
						bookLastReadBLR = blr;

						// Every sample is saved to the book, changed or not. A failed save is
						// printed, and the guard flag is still cleared.
						host.mBook.setLastReadBLR(blr);

						try {
							host.mBook.updateBook(host.mBook);
						} catch (Exception e){
							e.printStackTrace();
						}

						host.isInGetLastReadBLR = false;
					}
				});
			}
		}, 600);
	}

	/**
	 * With a null argument, the verse comes from the footnote view's URL map under the key verse.
	 * Only the text after the first underscore is sent, so verse_12 sends 12; with no underscore,
	 * indexOf gives -1 and the whole string is sent. A value containing topic uses
	 * getRectsForTopic instead.
	 */
	public void highlightVerse(String verse) {
		String tmpVerse;
		if (verse != null)
			tmpVerse = verse;
		else
			tmpVerse = (String)host.mFootnoteView.getFootnoteUrl().get("verse");

		if (tmpVerse == null) return;

		final String newVerse;

		if (verse != null)
			newVerse = new String(verse);
		else
			newVerse = new String((String)host.mFootnoteView.getFootnoteUrl().get("verse"));

		String javascript;
		if (newVerse.contains("topic")) {
			javascript = String.format("getRectsForTopic('%s')", escapeJavascriptString(newVerse.substring(newVerse.indexOf("_") + 1)));
		} else {
			javascript = String.format("getRectsForVerse('%s')", escapeJavascriptString(newVerse.substring(newVerse.indexOf("_") + 1)));
		}

		// The rectangles are drawn 100 ms after the answer arrives; an empty answer draws nothing.
		host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, javascript, null, new JavascriptResponse() {
			@Override
			public void onJavascriptCall(final String result, Object anObject) {
				if (result == null || result.equals("")) {
					return;
				}

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						drawingTheVerseRectangleMultipleSelection(result, null);
					}
				}, 100);
			}
		});

		// The source is cleared as soon as the query is issued, not when it answers: the footnote
		// URL for a footnote verse, the shortcut search URL otherwise.
		if (verse == null) {
			host.mFootnoteView.setFootnoteUrl(null);
		} else {
			host.shortcutSearchVerseUrl = null;
		}
	}

	/**
	 * Returns 0 when there is no host; the host itself plays no part in the conversion.
	 */
	public float dpToPx(float pixels){
		if (host != null) {
			return BookshelfApp.dpToPx(pixels);
		}else{
			return 0;
		}
	}

	public float pxToDp(float pixels){
		if (host != null) {
			return BookshelfApp.pxToDp(pixels);
		}else{
			return 0;
		}
	}

	/**
	 * Clears selection state in the selection, annotation and footnote views first, then the
	 * host's flags. A later tap therefore starts with no start or end BLR and no selected
	 * annotation.
	 */
	public void clearSelection() {
		if (host.mAnnotationsView != null && host.mAnnotationsView.selectedAnnotationForDeletion != null) {
			host.mAnnotationsView.selectedAnnotationForDeletion = null;
		}

		if (host.mSelectionView != null) {
			host.mSelectionView.clearSelection();
		}

		if (host.mAnnotationsView != null) {
			host.mAnnotationsView.clearSelection();
		}

		if (host.mFootnoteView != null) {
			host.mFootnoteView.hideFootnotes();
		}

		host.mInSelection = false;
		host.mSelectionStartBLR = null;
		host.mSelectionEndBLR = null;
		host.mOverHandle = false;
		host.mSelectionAnnotation = null;

		// The highlight configuration popup is removed from its FrameLayout parent and dropped
		// only when it is attached; a detached one is kept.
		if (host.mConfigureHighlightView != null) {
			if (host.mConfigureHighlightView.getParent() != null) {
				((FrameLayout)host.mConfigureHighlightView.getParent()).removeView(host.mConfigureHighlightView);
				host.mConfigureHighlightView = null;
			}
		}

		if (host.mActionMode != null) {
			host.dismissActionBar();
		}

		host.mIgnoreTap = false;
	}

	/**
	 * Runs the search query twice. The first answer scrolls to the first hit; after a delay the
	 * same query runs again and its answer becomes the selection view. mSearchContent is cleared
	 * in the first callback, so a repeated call does nothing until a new search is set. The BLR
	 * gets |[0] appended before escaping.
	 */
	public void highlightSearch() {
		if (host.mSearchContent == null) return;

		String javascript;

		if (host.mSearchContent.getSearchType() == AsyncSearchParams.SEARCH_TYPE.PHRASE) {
			javascript = String.format("getRectsForSearchPhraseInBLR('%s','%s')", escapeJavascriptString(host.mSearchContent.getSearchText()), escapeJavascriptString(host.mSearchContent.getBlr() + "|[0]"));
		}else{
			javascript = String.format("getRectsForSearchAllInBLR('%s','%s')", escapeJavascriptString(host.mSearchContent.getSearchText()), escapeJavascriptString(host.mSearchContent.getBlr() + "|[0]"));
		}

		host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, javascript, null, new JavascriptResponse() {
			@Override
			public void onJavascriptCall(final String result, Object anObject) {
				host.mSearchContent = null;
				if (result != null && !result.equals("")) {
					final ArrayList<Rect> rects = new ArrayList<>();

					// The answer is either one rectangle or several separated by '|': r1|r2 gives
					// two rectangles. The first rectangle is the scroll target.
					if (result.indexOf("|") > -1) {
						String[] listOfRects = result.split("\\|");
						for (String rectStr: listOfRects) {
							rects.add(Utils.rectFromString(rectStr));
						}
					}else{
						String[] listOfRects = new String[1];
						listOfRects[0] = result;
						rects.add(Utils.rectFromString(result));
					}

					// Paged books go to the page holding the hit's left edge. Scroll books scroll
					// to its top after 300 ms.
					if (!host.mBook.isScrollBook()) {
						scrollWebViewToXYPosition(rects.get(0).left);
					}else{
						Handler handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								scrollWebViewToXYPosition(rects.get(0).top);
							}
						}, 300);
					}
				}

				// The second query waits 350 ms when the book has no saved last-read BLR, and 250
				// ms otherwise.
				int delay = host.mBook.getLastReadBLR() == null? 350:250;

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, javascript, null, new JavascriptResponse() {
							@Override
							public void onJavascriptCall(String result, Object anObject) {
								host.mAnnotationsView.createSelectionView(result);
								host.mSearchContent = null;
							}
						});
					}
				}, delay);
			}
		});
	}

	public void resetHistory() {
		host.mHistoryStack.clear();
	}

	/**
	 * The back and forward button states are recomputed from the stack right after the push, then
	 * the arrows are updated.
	 */
	public void addBLRToHistory(String aBlr) {
		host.mHistoryStack.addBLRToHistory(aBlr);
		host.btnPrevHistory.setEnabled(host.mHistoryStack.canGoBack());
		host.btnNextHistory.setEnabled(host.mHistoryStack.canGoForward());

		host.updateNavigationArrowsVisibility();
	}

	/**
	 * Expects start:end:extra; any other number of colon parts leaves the selection unchanged. The
	 * first two parts become full BLRs: a:b:c in book 7, document d, gives 7|d|a and 7|d|b. The
	 * third part is not used.
	 */
	public void parseStartStopBlrResult(final String result) {
		String[] listOfResult = result.split("\\:");
		if (listOfResult.length != 3) return;

		host.mSelectionStartBLR = Integer.toString(host.mBook.getBookID()) + "|" + host.mDocument.getIdentifier() + "|" + listOfResult[0];
		host.mSelectionEndBLR = Integer.toString(host.mBook.getBookID()) + "|" + host.mDocument.getIdentifier() + "|" + listOfResult[1];
	}

	/**
	 * Samples the current reading position the same way updateLastReadBLR4 does, but hands the
	 * full BLR to the callback instead of saving it. A null or empty answer, or a missing document
	 * identifier, means the callback is not called.
	 */
	public final void callBlrAtPoint(final ValueCallback callback){
		if (host == null) return;
		if (host.mBook == null) return;
		String javascript;
		if (!host.mBook.isScrollBook())
			javascript = String.format("BLRAtPoint(%s,%s,1);", Integer.valueOf((int)dpToPx(host.mWebView.getHeight()/2)), Integer.valueOf(50));
		else{
			int yCoord = (int)dpToPx(host.mWebView.getHeight()/2);
			javascript = String.format("BLRAtPoint(%s,%s,1);", 50, yCoord);
		}

		host.mWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String s) {
				if (s == null || s.length() == 0) return;

				if (s.startsWith("\"") && s.endsWith("\"")) {
					s = s.substring(1, s.length() - 1);
				}

				if (host == null || host.mDocument == null || host.mDocument.getIdentifier() == null) return;
				String toSend = String.format("%s|%s|%s", Integer.toString(host.mBook.getBookID()), host.mDocument.getIdentifier(), s);
				callback.onReceiveValue(toSend);
			}
		});
	}

	/**
	 * Passes the raw start:end:extra answer on only when it has exactly three colon parts.
	 * parseStartStopBlrResult turns such an answer into BLRs.
	 */
	public void getStartStopBlr(final int x, final int y, final ValueCallback callback) {
		String javascript = String.format("StartStopBLRAtPoint(%s,%s,1)", Integer.toString(x), Integer.toString(y));
		host.mJavascriptHandler.getJSValue(host.mWebView, javascript, null, new JavascriptResponse() {
			@Override
			public void onJavascriptCall(String s, Object anObject) {
				if (s == null || s.length() == 0) return;
				String[] listOfResult = s.split("\\:");
				if (listOfResult.length != 3) return;
				if (callback != null) callback.onReceiveValue(s);
			}
		});
	}

	/**
	 * Paged books sample at x 0 and y = half the web view height passed through dpToPx; scroll
	 * books sample at 0, 0. The callback gets the raw location, not a full BLR, and gets it even
	 * when it is empty.
	 */
	public void getBlrAtPoint00(final ValueCallback<String> callback) {
		String javascript;
		if (!host.mBook.isScrollBook())
			javascript = String.format("BLRAtPoint(0,%s,1)", Integer.valueOf((int)dpToPx(host.mWebView.getHeight()/2)));
		else
			javascript = "BLRAtPoint(0,0,1)";
		host.mJavascriptHandler.getJSValue(host.mWebView, javascript, null, new JavascriptResponse() {
			@Override
			public void onJavascriptCall(String result, Object anObject) {
				if (callback != null) callback.onReceiveValue(result);
			}
		});
	}

	/**
	 * x and y are used only for paged books; scroll books always sample at 0, 0.
	 */
	public void getBlrAtPoint00WithYCoordinate(int x, int y, final ValueCallback<String> callback){
		String javascript;
		if (!host.mBook.isScrollBook())
			javascript = String.format("BLRAtPoint(%s,%s,1)", (x), y);
		else
			javascript = "BLRAtPoint(0,0,1)";
		host.mJavascriptHandler.getJSValue(host.mWebView, javascript, null, new JavascriptResponse() {
			@Override
			public void onJavascriptCall(String result, Object anObject) {
				if (callback != null) callback.onReceiveValue(result);
			}
		});
	}
    /**
     * The saved last-read BLR is pushed first. If the current left-edge location differs from the
     * stack's current entry, or there is no current entry, the position moves back one before
     * goBack is called. The entry is split as bookId|documentIdentifier|location. An archived book
     * or an unknown document leaves the view where it is, though the stack position has already
     * moved.
     */
    public void goBackInHistory() {
        if (!host.mHistoryStack.canGoBack()) return;

        host.mHistoryStack.addBLRToHistory(host.mBook.getLastReadBLR());

        getBlrAtPoint00(new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String s) {
                // The stack update and loading run on the UI thread because they change buttons
                // and the web view.
                host.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String lastPositionBLR = String.format("%s|%s|%s", String.valueOf(host.mBook.getBookID()), host.mDocument.getIdentifier(), s);
                        if (host.mHistoryStack.getCurrentHistoryBLR() != null) {
                            if (!host.mHistoryStack.getCurrentHistoryBLR().equalsIgnoreCase(lastPositionBLR)) {
                                host.mHistoryStack.setCurrentPosition(host.mHistoryStack.getCurrentPosition() - 1);
                            }
                        } else {
                            host.mHistoryStack.setCurrentPosition(host.mHistoryStack.getCurrentPosition() - 1);
                        }

                        String historyItem = host.mHistoryStack.goBack();
                        DBBook book = null;
                        String[] blrs = null;
                        if (historyItem != null) {
                            blrs = historyItem.split("\\|");
                            if (blrs != null) {
                                String boookID = blrs[0];
                                if (boookID != null) {
                                    book = DBBook.findBookByBookID(Integer.parseInt(boookID));
                                }
                            }
                        }
                        if (book != null && !book.isArchived()) {
                            DBDocument doc = null;

                            if (blrs[1] != null) {
                                doc = DBDocument.findDocumentByIdentifierInBook(book.getBookID(), blrs[1]);
                            }
                            if (doc != null) {
                                // The entry becomes the rotation BLR before loading.
                                // goForwardInHistory and the synced-position dialog hand a target
                                // position to the reload the same way.
                                host.setmRotationBLR(historyItem);

                                // The waiting screenshot is chosen from the target document's file
                                // size.
                                WaitingScreenshotBuilder.getInstance().setWaitingScreenShotForMovingInHistoryConsideringDocSize(DBBook.inspectDocumentFileSize(book.rootPath(), doc));
                                loadDocument(doc);
                                host.btnPrevHistory.setEnabled(host.mHistoryStack.canGoBack());
                                host.btnNextHistory.setEnabled(host.mHistoryStack.canGoForward());
                                host.updateNavigationArrowsVisibility();
                            }
                        }
                    }
                });
            }
        });

        // Runs right away, before the asynchronous location lookup above answers.
        hideVerseSelectionView();
    }

    /**
     * Unlike goBackInHistory, this runs synchronously and does not sample the current location. A
     * missing book returns before verse highlights are cleared; a missing document still clears
     * them.
     */
    public void goForwardInHistory() {
        if (!host.mHistoryStack.canGoForward()) return;

        String historyItem = host.mHistoryStack.goForward();

        String[] blrs = historyItem.split("\\|");
        DBBook book = DBBook.findBookByBookID(Integer.parseInt(blrs[0]));
        if (book == null) return;

        DBDocument doc = DBDocument.findDocumentByIdentifierInBook(book.getBookID(),blrs[1]);

        if (doc != null) {
            host.setmRotationBLR(historyItem);
            WaitingScreenshotBuilder.getInstance().setWaitingScreenShotForMovingInHistoryConsideringDocSize(DBBook.inspectDocumentFileSize(book.rootPath(), doc));
            loadDocument(doc);
            host.btnPrevHistory.setEnabled(host.mHistoryStack.canGoBack());
            host.btnNextHistory.setEnabled(host.mHistoryStack.canGoForward());
            host.updateNavigationArrowsVisibility();
        }
        hideVerseSelectionView();
    }


    /**
     * Builds the color and style popup for the selected annotation. The circle button whose color
     * equals the annotation's is preselected and tints the block and underline buttons. Each color
     * click selects only that button and stores the color in three places: on the annotation, as
     * the default highlight color in the e-book settings, and in the database. It then posts a
     * highlight reload for the book.
     */
    void modifyHighlight() {
        if (host.mSelectionAnnotation == null) return;

        FrameLayout mRoot = (FrameLayout) host.getView().findViewById(R.id.flDimableLayout);

        host.mConfigureHighlightView = ConfigureHighlightView.inflate(host.getActivity(), mRoot);

        for (int i=0; i<10; i++) {
            CircleButton cb = host.mConfigureHighlightView.getCircleButton(i);
            if (cb.getColor() == host.mSelectionAnnotation.getHighlightColor()) {
                cb.setSelected(true);

                host.mConfigureHighlightView.getBlockButton().setColor(cb.getColor());
                host.mConfigureHighlightView.getUnderlineButton().setColor(cb.getColor());
            }
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CircleButton cb = (CircleButton) v;
                    //select just one circle button

                    for (int i=0; i<10; i++) {
                        if (host == null || host.mConfigureHighlightView == null) continue;
                        final CircleButton cb2 = host.mConfigureHighlightView.getCircleButton(i);
                        if (cb != cb2) {
                            cb2.setSelected(false);
                        }
                    }

                    cb.setSelected(true);

                    // Nothing is saved when no annotation is selected any more; the popup's style
                    // buttons still take the color.
                    if (host.mSelectionAnnotation != null) {
                        host.mSelectionAnnotation.setHighlightColor(cb.getColor());
                        AppSettings.getInstance().getEBookSettings().setHighlightColorInt(cb.getColor());
                        host.mAnnotationsView.updateAnnotation(host.mSelectionAnnotation);

                        try {
                            host.mSelectionAnnotation.update();
                            EventBus.getDefault().post(new EvtReloadHighlightsFromDB(host.mBook.getBookID()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The analytics event names the TOC label of the current document; with no
                        // TOC item, nothing is logged.
                        if (host.mBook != null  && host.mDocument != null) {
                            DBTOCItem currentTOCItem = DBTOCItem.findTOCItemForDocument(host.mBook.getBookID(), host.mDocument.getHref());
                            if (currentTOCItem != null) {
                                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_CHANGEHIGHLIGHT(currentTOCItem.getLabel(), host.mBook.getTitle());
                            }
                        }
                    }

                    host.mConfigureHighlightView.getBlockButton().setColor(cb.getColor());
                    host.mConfigureHighlightView.getUnderlineButton().setColor(cb.getColor());
                }
            });
        }

        // Block always applies, even when the annotation is already block. Underline, below, only
        // acts when the style actually changes.
        host.mConfigureHighlightView.getBlockButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host.mSelectionAnnotation != null) {
                    host.mSelectionAnnotation.setHighlightStyle(EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_BLOCK.intValue());
                    host.mAnnotationsView.updateAnnotation(host.mSelectionAnnotation);
                    host.mConfigureHighlightView.animateStyleToBlock();
                    AppSettings.getInstance().getEBookSettings().setHighlightStyle(EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_BLOCK);

                    try {
                        host.mSelectionAnnotation.update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (host.mBook != null  && host.mDocument != null) {
                        DBTOCItem currentTOCItem = DBTOCItem.findTOCItemForDocument(host.mBook.getBookID(), host.mDocument.getHref());
                        if (currentTOCItem != null) {
                            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_CHANGEHIGHLIGHT(currentTOCItem.getLabel(), host.mBook.getTitle());
                        }
                    }
                }
            }
        });

        host.mConfigureHighlightView.getUnderlineButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host.mSelectionAnnotation != null && host.mSelectionAnnotation.getHighlightStyle() != EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_UNDERLINE.intValue()) {
                    host.mSelectionAnnotation.setHighlightStyle(EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_UNDERLINE.intValue());
                    host.mAnnotationsView.updateAnnotation(host.mSelectionAnnotation);
                    host.mConfigureHighlightView.animateStyleToUnderline();
                    AppSettings.getInstance().getEBookSettings().setHighlightStyle(EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_UNDERLINE);

                    try {
                        host.mSelectionAnnotation.update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (host.mBook != null  && host.mDocument != null) {
                        DBTOCItem currentTOCItem = DBTOCItem.findTOCItemForDocument(host.mBook.getBookID(), host.mDocument.getHref());
                        if (currentTOCItem != null) {
                            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_CHANGEHIGHLIGHT(currentTOCItem.getLabel(), host.mBook.getTitle());
                        }
                    }
                }
            }
        });

        // The style buttons start in the annotation's current style.
        if (host.mSelectionAnnotation.getHighlightStyle() == EBookSettings.HighlightStyle.HIGHLIGHTSTYLE_BLOCK.intValue()) {
            host.mConfigureHighlightView.animateStyleToBlock();
        } else {
            host.mConfigureHighlightView.animateStyleToUnderline();
        }



        // The popup is 236 by 172 dp converted to pixels. The left margin centers it on the last
        // touch point, clamped to 0 on the left and to view width minus popup width on the right.
        // For example, a point at 100 with a 472 px popup gives 100 - 236 < 0, which clamps to 0.
        float w = BookshelfApp.convertDPToPixels(173.0f+63.0f);
        float h = BookshelfApp.convertDPToPixels(168.0f+4.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) w, (int) h, 0);

        int leftMargin = (int) (pxToDp(host.mLastPoint.x) - w/2f);
        if (leftMargin < 0) {
            leftMargin = 0;
        } else {
            if ((int)(leftMargin + w) > host.getView().getWidth()) {
                leftMargin = host.getView().getWidth() - (int) w;
            }
        }
        // When the popup would start above the top edge, it is placed at the touch y plus 50,
        // passed through pxToDp, so it opens below the touch point instead.
        int topMargin = (int) (pxToDp(host.mLastPoint.y) - h);
        if (topMargin < 0) {
            topMargin = (int) pxToDp(host.mLastPoint.y +50);
        }
        params.setMargins(leftMargin, topMargin ,0,0);
        mRoot.addView(host.mConfigureHighlightView, params);
    }

    /**
     * Returns without action when no selection is active. The selected annotation's BLR range wins
     * over the raw selection BLRs. The copied text is the quoted passage followed by the quoted
     * title and the author when both are known, otherwise the plain passage; an empty answer
     * copies nothing.
     */
    void copySelection() {
        if (host.mSelectionView.isSelectionActive() == false) return;

        String script;
        if (host.mSelectionAnnotation != null) {
            script = String.format("textForBLR('%s','%s')", host.mSelectionAnnotation.getStartBLR(), host.mSelectionAnnotation.getEndBLR());
        } else {
            script = String.format("textForBLR('%s','%s')", host.mSelectionStartBLR, host.mSelectionEndBLR);
        }
        host.mJavascriptHandler.getJSValue(host.mWebView, script, null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(String response, Object webView) {
                if (response != null && response.length() > 0) {
                    ClipboardManager clipboard = (ClipboardManager) host.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Creates a new text clip to put on the clipboard
                    String resText = "";
                    if (host.mBook.getTitle() != null && host.mBook.getAuthor() != null)
                        resText = String.format("\u201c%s\u201d \n\n \u201c%s\u201d by %s \n", response, host.mBook.getTitle(), host.mBook.getAuthor());
                    else
                        resText = response;
                    ClipData clip = ClipData.newPlainText(host.getString(me.drakeet.materialdialog.R.string.app_name), resText);
                    clipboard.setPrimaryClip(clip);
                }
            }
        });
    }

    /**
     * The answer text is shared only when non-empty. Analytics is logged first, then the media's
     * grid cover is requested on the main looper. Both a loaded cover and the error drawable lead
     * to the share options; the placeholder callback does nothing.
     */
    void shareSelection() {
        if (host.mSelectionView.isSelectionActive() == false) return;

        String script;

        if (host.mSelectionAnnotation != null) {
            script = String.format("textForBLR('%s','%s')", host.mSelectionAnnotation.getStartBLR(), host.mSelectionAnnotation.getEndBLR());
        } else {
            script = String.format("textForBLR('%s','%s')",host.mSelectionStartBLR, host.mSelectionEndBLR);
        }

        host.mJavascriptHandler.getJSValue(host.mWebView, script, null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(final String response, Object webView) {
                if (response != null && response.length() > 0) {
                    final String url = "http://bookshelf.example/book/" + host.mBook.getBookID();
                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHAREITEMINFO(true, host.mBook.getTitle(), host.mBook.getBookID(), host.mBook.getMediaId());

                    final DBMedia media = DBMedia.findMediaById(host.mBook.getMediaId());
                    Handler h = new Handler(Looper.getMainLooper());

                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            MediaCoverProvider.getCover(host.getActivity(), media.getCoverGridURL(), new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    Drawable img = new BitmapDrawable(host.getResources(), bitmap);
                                    showShareOptions(response, url, media,  img);
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    showShareOptions(response, url, media,  errorDrawable);
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Author names are joined with commas from the media's author records. The host view serves as
     * both views passed to the share options, with zero offsets.
     */
    private void showShareOptions(String response, String url, DBMedia media, Drawable img) {
        String authors = DBMediaAuthors.getCommaSeparatedAuthors(DBMediaAuthors.findAuthorsByMediaId(host.mBook.getMediaId()));
        ShareItem shareItem = new ShareItem(host.getActivity(), response, url, host.getString(R.string.share_ebook_subject), authors, media.getTitle(), img,  null);
        ShareController.openSharingOptions(shareItem, host.getView(), host.getView(), 0,0);
    }

    /**
     * An empty answer means the anchor was not found; the post-load animation still runs so
     * loading finishes. Scroll books, and paged books without a page list, scroll vertically to
     * the anchor; other paged books page to its x.
     */
    void gotoAnchor(String anchorToJumpTo, final Object postLoadInterface) {
        final String script = String.format("PointForAnchor('%s')", anchorToJumpTo);

        host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, script, null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(String response, Object webView) {
                if (response.length() == 0) {
                    if (postLoadInterface != null) {
                        ((EBookPostLoadInterface) postLoadInterface).postLoadAnimation();
                    }
                    return;
                }
                Point point = Utils.pointFromString(response);

                if (host.mBook.isScrollBook() || host.getmPages() == null) {
                    host.webViewScrollToCustom(0, point.y);

                } else {
                    scrollWebViewToXYPosition(point.x);
                }

                if (postLoadInterface != null) {
                    ((EBookPostLoadInterface) postLoadInterface).postLoadAnimation();
                }
            }
        });

        // Cleared as soon as the query is sent, so an anchor is consumed once, even before the
        // answer arrives.
        host.mJumpToAnchor = null;
    }
    /**
     * Starts a 3-second timeout that clears mInPageTurn when it fires, so a turn that never
     * finishes cannot block later turns. The timeout starts even when this call then returns
     * because a turn is in progress.
     */
    void previousPage() {
        host.mJumpToAnchor = null;
        Utils.startOperationTimeoutHandler("previousPage", 3000, true, null, new ValueCallback<Object>() {
            @Override
            public void onReceiveValue(Object value) {
                Timber.d("dbbookshelf - %s" , "previousPage startOperationTimeoutHandler... finished");
                if(host.mInPageTurn)
                {
                    host.mInPageTurn = false;
                }
            }
        });

        if (host.mInPageTurn) {
            return;
        }
        clearSelection();
        host.dismissActionBar();


        DBDocument document;

        if (host.mDocument != null  &&  host.mBook != null) {

            // A pending last-read sample may block the caller for up to 20 ms. If it is still
            // pending after that, the flag is cleared and the turn goes on.
            if(host.isInGetLastReadBLR)
            {
                boolean timedOut = checkIsInGetLastReadBLRValueWithTimeout(20);
                if(timedOut)
                {
                    host.isInGetLastReadBLR = false;
                }
            }

            if (!host.mBook.isScrollBook()) {
                if(host.getmPages() == null) {
                    return;
                }
                // At page 0, or with an unknown page of -1, the previous chapter by book offset is
                // loaded. The page list and index are reset so that the new chapter builds its
                // own.
                if (host.getmCurrentPage() <= 0) {
                    // we're at the beginning of a chapter, load the previous chapter
                    document = DBDocument.findDocumentByBookOffset(host.mBook.getBookID(), host.mDocument.getOffset() - 1);

                    if (document == null) {
                        return;             // we're at the beginning of the book
                    }
                    host.setmCurrentPage(-1);
                    host.setmPages(null);

                    WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenMovingToAnotherChapterConsideringDocSize(DBBook.inspectDocumentFileSize(host.mBook.rootPath(), document),false);
                } else {
                    // Otherwise the index moves back one. The page's document identifier decides
                    // whether the loaded document is reused or another one is looked up.
                    host.setmCurrentPage(host.getmCurrentPage() - 1);
                    if(host.getmPages().get(host.getmCurrentPage()).getDocumentIdentifier().equals( host.mDocument.getIdentifier())){
                        document =  host.mDocument;
                    }else {
                        document = DBDocument.findDocumentByIdentifierInBook(host.mBook.getBookID(), host.getmPages().get(host.getmCurrentPage()).getDocumentIdentifier());
                    }
                }

                host.mNextChapterInfo = null;
                host.mScrollToOffsetAfterLoad = 0;
            } else {
                // Scroll books remember the chapter being left and its scroll offset as the
                // next-chapter info, so nextPage can return to the same spot. The previous chapter
                // reopens at its saved offset only when mPreviousChapterInfo was recorded for
                // exactly that chapter. For example, leaving chapter 4 forward saves offset 4, and
                // going back from chapter 5 restores it because 4 + 1 = 5.
                host.mNextChapterInfo = new BookChapterInfo(host.mBook.getBookID(), host.mDocument.getOffset(), host.mWebView.getScrollY());
                host.mScrollToOffsetAfterLoad = 0;
                if (host.mPreviousChapterInfo != null && host.mPreviousChapterInfo.getBookID() == host.mBook.getBookID()) {
                    // if we had the previous_page chapter in mind, go to the location we were in the chapter, otherwise go to the top of the chapter

                    if ( host.mPreviousChapterInfo.getDocumentOffset() + 1 ==  host.mDocument.getOffset()) {
                        host.mScrollToOffsetAfterLoad =  host.mPreviousChapterInfo.getContentOffset();
                    }
                }

                // At the start of the book this lookup returns null, and navigateDocumentInWebView
                // then changes nothing but the scroll metadata.
                document = DBDocument.findDocumentByBookOffset(host.mBook.getBookID(), host.mDocument.getOffset() - 1);


                WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenMovingToAnotherChapterConsideringDocSize(DBBook.inspectDocumentFileSize(host.mBook.rootPath(), document),true);
            }


            if(!host.mBook.isScrollBook()){

                // Paged books show a screenshot of the current page while the next one loads;
                // scroll books move without it.
                pageTurnAnimationController.createAndShowEBookContainerScreenshot(document);
            }

             // Tells the post-load step that the turn went backwards.
             host.mPageTurnPrevious = true;

            navigateDocumentInWebView(document);
            // The opened date is saved after every turn that gets this far.
            updateOpenedDate();
        }
    }

    /**
     * Jumps to a page taken from the whole-book page list, such as a scroller position. At an
     * index equal to the page count, the next chapter is loaded. Otherwise the page's document is
     * resolved and the index becomes that page's offset within its document.
     */
    void scrollPagingWithHostMPagesForWholeBook(EBookPageInfo pageInfo) {

        if (host.mInPageTurn) {
            return;
        }

        clearSelection();
        host.dismissActionBar();

        DBDocument document = null;

        if (host.mDocument != null  &&  host.mBook != null) {

            if (!host.mBook.isScrollBook()) {
                if(host.getmPages() == null) {
                    return;
                }
                if (host.getmCurrentPage() == host.getmPages().size()) {
                    // we're at the end of a chapter, load the next_page chapter
                    document = DBDocument.findDocumentByBookOffset(host.mBook.getBookID(), host.mDocument.getOffset() + 1);

                    if (document == null)
                        return;             // we're at the end of the book

                    host.setmCurrentPage(-1);
                    host.setmPages(null);

                } else {
                    if(pageInfo.getDocumentIdentifier().equals( host.mDocument.getIdentifier())){
                        document =  host.mDocument;
                    }else {
                        document = DBDocument.findDocumentByIdentifierInBook(host.mBook.getBookID(), pageInfo.getDocumentIdentifier());
                    }
                    host.setmCurrentPage(EBookPageInfo.pageOffsetInDocument( document, pageInfo.getPageTop(), host.mPagesForWholeBook));
                }

                host.mPreviousChapterInfo = null;
                host.mScrollToOffsetAfterLoad = 0;
            }

            // The container is hidden and raised before the same document is post-loaded or a
            // different one is reloaded.
            host.ebookContainer.setVisibility(View.INVISIBLE);
            host.ebookContainer.bringToFront();

            if (document != null) {
                if (host.mDocument.getId() == document.getId()) {
                    host.documentPostLoadHandler.postLoad(null);
                } else {
                    host.mDocument = document;
                    host.reload(false);
                }
            }
        }
    }


    /**
     * Blocks the caller for about timeOut milliseconds. A helper thread waits on a latch that is
     * never counted down here, and join waits at most timeOut. Returns the flag's value after the
     * wait, so true means the last-read sample is still pending. A null host returns true.
     */
    public boolean checkIsInGetLastReadBLRValueWithTimeout(final int timeOut){

        if(host == null)
        {
            return true;
        }
        Thread thread = new Thread(new Runnable(){

            final CountDownLatch cdl = new CountDownLatch(1);
            @Override
            public void run() {
                try {
                    cdl.await(timeOut, TimeUnit.MILLISECONDS);
                    Thread.yield();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
        try {
            thread.join(timeOut);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return host.isInGetLastReadBLR;
    }


    /**
     * Mirror of previousPage going forward, with the same timeout, in-turn check and
     * pending-sample wait.
     */
    void nextPage() {

        host.mJumpToAnchor = null;
        Utils.startOperationTimeoutHandler("nextPage", 3000, true, null, new ValueCallback<Object>() {
            @Override
            public void onReceiveValue(Object value) {

                Timber.d("dbbookshelf - %s" , "nextPage startOperationTimeoutHandler... finished");
                if (host.mInPageTurn) {
                    host.mInPageTurn = false;
                }
            }
        });

        if (host.mInPageTurn) {
            return;
        }
        clearSelection();
        host.dismissActionBar();


        DBDocument document;

        if (host.mDocument != null  &&  host.mBook != null) {

            if(host.isInGetLastReadBLR)
            {
                boolean timedOut = checkIsInGetLastReadBLRValueWithTimeout(20);
                if(timedOut)
                {
                    host.isInGetLastReadBLR = false;
                }
            }

            if (!host.mBook.isScrollBook()) {
                if(host.getmPages() == null) {
                    return;
                }
                // From the chapter's last page (size - 1) or beyond, the next chapter is loaded;
                // with 10 pages, index 9 moves on. No next chapter means the end of the book, and
                // for a sample book the book info screen is requested.
                if (host.getmCurrentPage() >= host.getmPages().size() - 1) {
                    // we're at the end of a chapter, load the next_page chapter
                    document = DBDocument.findDocumentByBookOffset(host.mBook.getBookID(), host.mDocument.getOffset() + 1);

                    if (document == null) {
                        if(host.mBook.isSample()){
                            EventBus.getDefault().post(new EvtOpenBookInfoScreen(true, host.mBook.getMediaId()));
                        }
                        return;             // we're at the end of the book
                    }

                    host.setmCurrentPage(-1);
                    host.setmPages(null);
                    WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenMovingToAnotherChapterConsideringDocSize(DBBook.inspectDocumentFileSize(host.mBook.rootPath(), document),false);
                } else {
                    // Otherwise the index moves forward one, and the page's document identifier
                    // decides which document to show.
                    host.setmCurrentPage(host.getmCurrentPage() + 1);
                    if(host.getmPages().get(host.getmCurrentPage()).getDocumentIdentifier().equals(host.mDocument.getIdentifier())){
                        document = host.mDocument;
                    }else {
                        document = DBDocument.findDocumentByIdentifierInBook( host.mBook.getBookID(), host.getmPages().get(host.getmCurrentPage()).getDocumentIdentifier());
                    }
                }

                host.mPreviousChapterInfo = null;
                host.mScrollToOffsetAfterLoad = 0;
            } else {
                // Scroll books remember the chapter being left, with its scroll offset, as the
                // previous-chapter info for previousPage. The next chapter reopens at its saved
                // offset only when mNextChapterInfo was recorded for the chapter directly after
                // this one.
                document = DBDocument.findDocumentByBookOffset( host.mBook.getBookID(),  host.mDocument.getOffset() + 1);
                host.mPreviousChapterInfo = new BookChapterInfo( host.mBook.getBookID(), host.mDocument.getOffset(), host.mWebView.getScrollY());
                host.mScrollToOffsetAfterLoad = 0;
                if (host.mNextChapterInfo != null && host.mNextChapterInfo.getBookID() == host.mBook.getBookID()) {
                    // if we had the next_page chapter in mind, go to the location we were in the chapter, otherwise go to the top of the chapter

                    if ( host.mNextChapterInfo.getDocumentOffset() - 1 ==  host.mDocument.getOffset()) {
                        host.mScrollToOffsetAfterLoad =  host.mNextChapterInfo.getContentOffset();
                    }
                }

                WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenMovingToAnotherChapterConsideringDocSize(DBBook.inspectDocumentFileSize(host.mBook.rootPath(), document),true);
            }

            if(!host.mBook.isScrollBook()){
                pageTurnAnimationController.createAndShowEBookContainerScreenshot(document);
            }

            // Tells the post-load step that the turn went forwards.
            host.mPageTurnPrevious = false;
            navigateDocumentInWebView(document);
            updateOpenedDate();
        }
    }

    /**
     * The page index is set before navigating, so the same-document branch pages straight to it.
     */
    public void navigateDocumentInWebView(DBDocument document, int pageNum) {
       host.setmCurrentPage(pageNum);
        navigateDocumentInWebView(document);
    }


    private void navigateDocumentInWebView(DBDocument document) {
        // For books stored on the external SD card, a different document whose file is missing is
        // skipped with no feedback.
        if (host.mBook.isStoreOnExternalSDCard() && document != null && document.getId() != host.mDocument.getId() && !host.mBook.isDocumentFileExists(document)) {
            return;
        }

        // Scroll books get their BLR metadata flagged and saved before the move.
        updateMetadataWithLastReadBlrWhenInScrollMode();


        if (document != null) {
            // The same document only re-runs the post-load step, with mInPageTurn set, and moves
            // within the content already loaded. Another document is swapped in, the web view
            // reloads, and verse highlights are removed.
            if (host.mDocument.getId() == document.getId()) {
                host.mInPageTurn = true;
                host.documentPostLoadHandler.postLoad(null);
            } else {
                host.mIsDocumentLoaded = false;
                host.mDocument = document;
                host.reload(false);
                hideVerseSelectionView();
            }
        }
    }


    /**
     * Only a leading run of verse views is removed: the loop stops at the first child with another
     * id, so verse views behind that child stay.
     */
    public void hideVerseSelectionView(){
        if(host != null &&
                host.mAnnotationsView != null &&
                host.mAnnotationsView.getFrameLayout() != null){

            // remove the verse selection views (id 1050) lying at the front of the annotations layout
            while(host.mAnnotationsView.getFrameLayout().getChildAt(0) != null &&
                    host.mAnnotationsView.getFrameLayout().getChildAt(0).getId() == AnnotationsViewWithBiDiScroll.VERSEHIGHLIGHTVIEWID) {

                host.mAnnotationsView.getFrameLayout().removeViewAt(0);
            }
        }
    }

    /**
     * Only the English scriptures book handles verses; with no verse parts, the document is just
     * reloaded. Exactly two parts ending in 0 mean one plain verse; otherwise any part that is not
     * all digits, such as 3-5, marks the link as several selections. The parts are cleared at the
     * end, so a second call reloads instead of drawing again.
     */
    void gotoVerse(final Object postLoadInterface) {

        if( host.mBook == null){
            return;
        }

        if (host.mBook.getBookID() != DBBook.SCRIPTURES_ID_EN) {
            return;
        }
        if (host.finalVersesParts == null) {
            host.reload(false);
            return;
        }

        if(host.finalVersesParts != null && host.finalVersesParts.length >= 2)
        {
            if(host.finalVersesParts.length == 2 && host.finalVersesParts[host.finalVersesParts.length - 1].equals("0"))
            {
                host.isLinkForMultipleVerseSelections = false;
            }else {
                for(int i = 0; i < host.finalVersesParts.length; i ++) {

                    String checkString = host.finalVersesParts[i];
                    if(checkString.matches("[0-9]+"))
                    {
                        continue;
                    }else {
                        host.isLinkForMultipleVerseSelections = true;
                        break;
                    }
                }
            }
        }

        if(!host.isLinkForMultipleVerseSelections)
        {
            // Two numeric parts draw a verse or a range. A non-numeric first part followed by 0 is
            // URL-decoded first: an encoded 3,5 becomes 3 and 5. Anything else reloads the
            // document.
            if (host.finalVersesParts.length == 2) {

                if(host.finalVersesParts[0].matches("[0-9]+") &&
                        host.finalVersesParts[1].matches("[0-9]+")){

                    int versePart0 = Integer.parseInt(host.finalVersesParts[0]);
                    int versePart1 = Integer.parseInt(host.finalVersesParts[1]);
                    drawVerseSelection(versePart0,versePart1, postLoadInterface);
                }else if(!host.finalVersesParts[0].matches("[0-9]+") && host.finalVersesParts[1].equals("0")){

                    Vector<String>decodedVector = getVersePartsFromUndecodedURL(host.finalVersesParts[0]);
                    if(decodedVector.size() > 0) {
                        int versePart0 = Integer.parseInt(decodedVector.get(0));
                        int versePart1 = Integer.parseInt(decodedVector.get(1));
                        drawVerseSelection(versePart0, versePart1, postLoadInterface);
                    }
                }else{

                    host.reload(false);
                }
            }
        }else {
            final String[] validVerseParts = constructVersePartsArrayForMultipleSelection();

            if(validVerseParts != null && validVerseParts.length > 0){

                drawMultipleSelectionVerseRect(validVerseParts, postLoadInterface);
            }

            host.isLinkForMultipleVerseSelections = false;
        }

        host.finalVersesParts = null;
    }

    /**
     * A second verse of 0 selects one verse. Tablets always use one range query. Phones use one
     * range query for a span of one, such as 3 to 4, and split wider spans, such as 3 to 7, into
     * pairs.
     */
    private void drawVerseSelection(int versePart0, int versePart1, Object postLoadInterface){

        if(versePart1 == 0){
            singleVerseSelection(versePart0, postLoadInterface);
        }else {
            if(AppSettings.getInstance().isTablet()){
                multipleVerseSelection(versePart0, versePart1, postLoadInterface);
            }else {
                if((versePart1  - versePart0) > 1){
                    final String[] validVerseParts = createBigVerseSelectionCollection(versePart0, versePart1);
                    drawMultipleSelectionVerseRect(validVerseParts, postLoadInterface);
                }else {
                    multipleVerseSelection(versePart0, versePart1, postLoadInterface);
                }
            }
        }
    }


    /**
     * Flattens the verse parts into start, end pairs, where an end of 0 means a single verse.
     * Anything after a double quote is cut off, and a cut single part is written back into
     * finalVersesParts. For 3-5 and 8, a tablet gets 3,5,8,0 and a phone gets 3,0,4,0,5,0,8,0,
     * because a phone lists each verse of a span wider than one separately. Non-numeric parts go
     * through URL decoding.
     */
    private String[] constructVersePartsArrayForMultipleSelection(){

        if(host.finalVersesParts == null)
        {
            return null;
        }

        Vector<String>validVerseParts = new Vector();
        for(int i = 0; i < host.finalVersesParts.length; i ++) {

            String part = host.finalVersesParts[i];


            String verse0 = "", verse1 = "";
            if(part.contains("-")){

                if(part.split("-")[0].contains("\"")){
                    verse0 = part.split("-")[0].split("\"")[0];
                }else {
                    verse0 = part.split("-")[0];
                }
                if(part.split("-")[1].contains("\"")){

                    verse1 = part.split("-")[1].split("\"")[0];
                }else {
                    verse1 = part.split("-")[1];
                }

            } else{
                if(part.contains("\"")){
                    part = part.split("\"")[0];
                    host.finalVersesParts[i] = part;
                }
                verse0 = part;
                verse1 = "0";
            }

            if(verse0.matches("[0-9]+") && verse1.matches("[0-9]+")){

                int iVerse0 = Integer.parseInt(verse0);
                int iVerse1 = Integer.parseInt(verse1);

                if(AppSettings.getInstance().isTablet()) {
                    validVerseParts.add(verse0);
                    validVerseParts.add(verse1);
                }else {

                    // A span of one or less stays as one pair, for example 3-4.
                    if((iVerse1  - iVerse0) > 1){

                        for(int j = iVerse0; j <= iVerse1; j++ ){
                            validVerseParts.add(String.valueOf(j));
                            validVerseParts.add("0");
                        }

                    }else {
                        validVerseParts.add(verse0);
                        validVerseParts.add(verse1);
                    }
                }
            }else {

                if(!verse0.matches("[0-9]+"))
                {
                    Vector<String> decodedVector = getVersePartsFromUndecodedURL(verse0);
                    if(decodedVector.size() > 0)
                    {
                        validVerseParts.addAll(decodedVector);
                    }else {

                        clearIncorrectSymbolsInVerse(verse0);
                    }
                }
                if(!verse1.matches("[0-9]+"))
                {
                    Vector<String> decodedVector = getVersePartsFromUndecodedURL(verse1);
                    if(decodedVector.size() > 0){
                        validVerseParts.addAll(decodedVector);
                    }else {
                        clearIncorrectSymbolsInVerse(verse1);
                    }
                }
            }
        }
        final String[] validVerse = new String[validVerseParts.size()];
        for(int i = 0; i < validVerseParts.size(); i++){
            validVerse[i] = validVerseParts.get(i);
        }

        return  validVerse;
    }

    /**
     * URL-decodes the text, takes its first non-digit character as the separator and keeps at most
     * the first two pieces. Numeric pieces are kept as they are; other pieces are cleaned by
     * clearIncorrectSymbolsInVerse, which adds two entries each. For example, 3%2C5 decodes to 3,5
     * and gives 3 and 5. An all-digit text has no separator and gives an empty vector, and so does
     * a decoding error.
     */
    private Vector<String>getVersePartsFromUndecodedURL(String undecodedVerse){
        Vector<String>decodedVerse = new Vector<>();
        String decoded = null;
        try {
            decoded = URLDecoder.decode(undecodedVerse, "UTF-8");

            String separator = null;
            for(int i = 0; i < decoded.length(); i++) {
                if(!Character.isDigit(decoded.charAt(i))) {
                    separator = String.valueOf(decoded.charAt(i));
                    break;
                }
            }
            if(separator != null ){
                String[] decodedVerseParts = decoded.split(separator);
                if(decodedVerseParts != null && decodedVerseParts.length > 0){

                    if (decodedVerseParts[0] != null && decoded.length() > 0 && decodedVerseParts[0].matches("[0-9]+")) {
                        decodedVerse.add(decodedVerseParts[0]);
                    } else {
                        Vector<String>undecodedVector = clearIncorrectSymbolsInVerse(decodedVerseParts[0]);
                        decodedVerse.addAll(undecodedVector);
                    }
                    if(decodedVerseParts.length > 1){
                        if (decodedVerseParts[1] != null && decoded.length() > 0 && decodedVerseParts[1].matches("[0-9]+")) {
                            decodedVerse.add(decodedVerseParts[1]);
                        } else {

                            Vector<String>undecodedVector = clearIncorrectSymbolsInVerse(decodedVerseParts[1]);
                            decodedVerse.addAll(undecodedVector);
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodedVerse;
    }

    /**
     * Removes every character that is neither a digit nor '-'. All copies of a character go at
     * once, and the index steps back so the shifted character is checked too. A remaining dash
     * splits the text into two entries; otherwise 0 is added as the end. v12-14 gives 12 and 14,
     * and v7 gives 7 and 0.
     */
    private Vector<String> clearIncorrectSymbolsInVerse(String incorrectVerse){

        Vector<String>incorrectParts = new Vector<String>();
        for(int j = 0; j < incorrectVerse.length(); j++){
            if(!Character.isDigit(incorrectVerse.charAt(j)) && !(incorrectVerse.charAt(j) == '-')) {

                incorrectVerse = incorrectVerse.replace(String.valueOf(incorrectVerse.charAt(j)),"");
                j--;
            }
        }
        incorrectVerse = incorrectVerse.trim();

        if(incorrectVerse.contains("-") && incorrectVerse.length() > 1){
            incorrectParts.add(incorrectVerse.split("-")[0]);
            incorrectParts.add(incorrectVerse.split("-")[1]);
        }else {
            incorrectParts.add(incorrectVerse);
            incorrectParts.add("0");
        }
        return incorrectParts;
    }

    /**
     * Pairs consecutive verses from verse0 up to verse1, always ending with a pair that holds
     * verse1. For 3 to 7 the span is 4: pairs 3,4 and 5,6 are added, 7 is left over, and the final
     * pair is 7,7. For 3 to 6 the span is 3: pair 3,4 is added and the final pair is 5,6.
     */
    private String[] createBigVerseSelectionCollection(int verse0, int verse1){

        Vector<String>validVerseParts = new Vector();
        int verseCount = 0;
        int startForLoop;
        String v0, v1;

        verseCount = verse1 - verse0;

        startForLoop = verse0;

        while(verseCount > 1){

            v0 = String.valueOf(startForLoop);
            startForLoop += 1;
            v1 = String.valueOf(startForLoop);

            validVerseParts.add(v0);
            validVerseParts.add(v1);

            startForLoop += 1;
            --verseCount;
            --verseCount;
        }
        validVerseParts.add(String.valueOf(startForLoop));
        validVerseParts.add(String.valueOf(verse1));

        String[] validVerse = new String[validVerseParts.size()];
        for(int k = 0; k < validVerseParts.size(); k++){
            validVerse[k] = validVerseParts.get(k);
        }
        return validVerse;
    }

    /**
     * Sends one query per start, end pair: a single-verse query when the end is 0, a range query
     * otherwise. Each answer is drawn on its own, and each empty answer runs the post-load
     * animation, so the animation can run once per pair. A trailing unpaired entry is skipped by
     * the loop bound.
     */
    private void drawMultipleSelectionVerseRect(String[] verseParts, Object postLoadInterface){

        final CountDownLatch cdl = new CountDownLatch(1);

        for(int i = 0; (i + 1) < verseParts.length; i+=2){

            if(verseParts[i + 1].equals("0")) {
                String query = String.format("getRectsForVerse('%s')", verseParts[i]);
                host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, query, null, new JavascriptResponse() {
                    @Override
                    public void onJavascriptCall(String result, Object extraInfo) {
                        if(result != null && result.length() != 0){

                            drawingTheVerseRectangleMultipleSelection(result, postLoadInterface);
                        }else {
                            if (postLoadInterface != null) {
                                ((EBookPostLoadInterface) postLoadInterface).postLoadAnimation();
                            }
                        }
                    }
                });

            }else {

                String query = String.format("getRectsForVerseRange('%s','%s')", verseParts[i], verseParts[i + 1]);
                host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, query, null, new JavascriptResponse() {

                    @Override
                    public void onJavascriptCall(String result, Object extraInfo) {
                        if(result != null && result.length() != 0){

                            drawingTheVerseRectangleMultipleSelection(result, postLoadInterface);
                        }else {
                            if (postLoadInterface != null) {
                                ((EBookPostLoadInterface) postLoadInterface).postLoadAnimation();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The post-load animation runs even when the page finds no rectangle, so loading still
     * finishes; multipleVerseSelection below does the same for a range.
     */
    private void singleVerseSelection(final int versePart0, final Object postLoadInterface){

        String query = String.format("getRectsForVerse('%s')", String.valueOf(versePart0));

        host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, query, null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(String rectString, Object extraInfo) {

                if(rectString != null && rectString.length() != 0){

                    drawingTheVerseRectangle(rectString, postLoadInterface);
                }else {
                    if (postLoadInterface != null) {
                        ((EBookPostLoadInterface) postLoadInterface).postLoadAnimation();
                    }
                }
            }
        });
    }

    private void multipleVerseSelection(int startVerse, int endVerse, final Object postLoadInterface){
        String functionCall = String.format("getRectsForVerseRange('%s','%s')", String.valueOf(startVerse),String.valueOf(endVerse));
        host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, functionCall,null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(String result, Object returnValue) {
                if (result == null || result.length() == 0) {
                    if(postLoadInterface != null){
                        ((EBookPostLoadInterface)postLoadInterface).postLoadAnimation();
                    }
                    return;
                }
                drawingTheVerseRectangle(result, postLoadInterface);
            }
        });
    }

    /**
     * The answer holds '|'-separated rectangles, and the first one decides the scroll target. For
     * a paged book, a first rectangle beyond the first screen gives the page from left over width:
     * left 2500 with width 1000 gives page 2 and offset 2000. On devices with non-integer density,
     * page and offset come from the chapter page list when it is available. A rectangle on the
     * first screen keeps page 0 and offset 0.
     */
    private void drawVerseSelectionRectangles(final String valueFromJS, final Object postLoadInterface) {

        // Earlier verse views are removed first, so only this answer's rectangles remain visible.
        hideVerseSelectionView();

        String[]retrieveData =  valueFromJS.split("\\|");
        if (retrieveData != null){

            final Rect[] highlighRects = new Rect[retrieveData.length];
            for (int i = 0; i < retrieveData.length; i++) {
                highlighRects[i] = Utils.rectFromString(retrieveData[i]);
            }

            Rect myRect = highlighRects[0];
            if (myRect == null)
                return;

            float height = 0;

            int page = 0;
            if (!host.mBook.isScrollBook()){
                if (myRect.left > host.mWebView.getWidth()){
                    page = (int)Math.ceil(myRect.left / host.mWebView.getWidth());
                    height += (int)Math.ceil(host.mWebView.getWidth() * page);
                    if (page == 0) {
                        page += 1;
                        height += host.mWebView.getWidth() * page;

                    } else if (BookshelfApp.deviceHasNonIntegerDensity()) {

                        page += 1;
                        height += host.mWebView.getWidth() * page;

                        int xPos = myRect.left;
                        if (host.mDocument != null){
                            if (host.getmPages() != null && !host.getmPages().isEmpty()){
                                EBookPageInfo info = EBookPageInfo.pageTopToScrollTo(host.mDocument, xPos, host.getmPages());
                                if (info != null){
                                    page = info.getPageNumber();
                                    height = info.getPageTop();
                                }
                            }
                        }
                    }
                }
                host.setmCurrentPage(page);
            } else {
                // Scroll books center the first rectangle: top 1500 in a 1000 px tall view gives
                // offset 1000. A rectangle within the top half leaves the offset at 0.
                if (myRect.top - host.mWebView.getHeight() / 2 > 0){
                    height += myRect.top + -(host.mWebView.getHeight() / 2);
                }
            }

            final int centerScreen = (int) height;

            // Scroll to the correct position
            final Handler handler = new Handler(Looper.getMainLooper());

            // After 200 ms, paged books go to the offset. Scroll books scroll further when the
            // last rectangle lies below the offset, so its end comes into view, adding half its
            // height in landscape and its full height otherwise. Then a temporary highlight is
            // drawn for every rectangle that is not all zeros, and the post-load animation runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!host.mBook.isScrollBook()){
                        scrollWebViewToXYPosition(centerScreen);
                    } else {
                        if (highlighRects[highlighRects.length - 1] != null){
                            if(highlighRects[highlighRects.length-1].top > centerScreen){
                                int captureY = centerScreen +  highlighRects[highlighRects.length-1].height() - (host.mWebView.getHeight() / 2);
                                if (captureY > 0){
                                    int currentOrientation= BookshelfApp.getAppContext().getResources().getConfiguration().orientation;
                                    if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        host.webViewScrollToCustom(0, captureY + highlighRects[highlighRects.length-1].height()/2);

                                    } else {
                                        host.webViewScrollToCustom(0, captureY + highlighRects[highlighRects.length-1].height());
                                    }

                                }
                            } else {
                                host.webViewScrollToCustom(0, centerScreen);
                            }
                        } else {
                            host.webViewScrollToCustom(0, centerScreen);
                        }
                    }
                    for (Rect rect : highlighRects){
                        if (rect.left != 0 || rect.right != 0 || rect.top != 0 || rect.bottom != 0){
                            host.mAnnotationsView.createTemporaryHighlightViewForRect(rect);
                        }
                    }
                    if(postLoadInterface != null){
                        ((EBookPostLoadInterface)postLoadInterface).postLoadAnimation();
                    }
                }
            }, 200l);
        }
    }

    /**
     * Both wrappers draw with drawVerseSelectionRectangles and differ only in name.
     */
    private void drawingTheVerseRectangle(final String valueFromJS, final Object postLoadInterface){
        drawVerseSelectionRectangles(valueFromJS, postLoadInterface);
    }

    private void drawingTheVerseRectangleMultipleSelection(final String valueFromJS, final Object postLoadInterface){
        drawVerseSelectionRectangles(valueFromJS, postLoadInterface);
    }

    /**
     * A controller without a host adopts the registry's current document. Only the current
     * document handles the link.
     */
    public void onEvent(EvtOpenScripturesLinkFromSearch event){
        if (this.host == null){
            this.host = (EBookFragment) DocumentRegistry.getInstance().getCurrentDocument();
        }
        if (this.host == null || !this.host.equals(DocumentRegistry.getInstance().getCurrentDocument()))
            return;
        String scriptureLink = event.getUrl();
        handleScripturesLinksFromSearch(scriptureLink);
    }

    /**
     * For example, ("book", 3) gives _book_3_html.
     */
    private String buildDocumentIdentifier(String docTitle, int chapterNumber){
        return "_" + docTitle + "_" + chapterNumber + "_html";
    }

    /**
     * The first 12 characters are dropped, and the rest is split on ':' into a book-and-chapter
     * part and an optional verse part. The host's mBook becomes the scriptures book before its
     * archive state is checked, so an archived book shows a toast but leaves mBook replaced.
     */
    private void handleScripturesLinksFromSearch(String scriptureLink){
        ScriptureSuggestionComponent scriptureSuggestionComponent = new ScriptureSuggestionComponent();
        String newLink = scriptureLink.substring(12);
        String[] multipleVersesParts= newLink.split("\\:");

        String bibleBook = null;
        String verses = null;
        if(multipleVersesParts.length == 2){
            bibleBook = multipleVersesParts[0];
            verses = multipleVersesParts[1];
        } else if (multipleVersesParts.length == 1) {
            bibleBook = multipleVersesParts[0];
        }

        DBBook bookScripture = DBBook.findBookByBookID(DBBook.SCRIPTURES_ID_EN);
        host.mBook = bookScripture;
        DBDocument documentEBook = null;

        if(bookScripture.isArchived()){
            Toast.makeText(BookshelfApp.getAppContext(), R.string.scriptures_not_downloaded, Toast.LENGTH_LONG).show();
            return;
        }

        String[] multipleParts= bibleBook.split(" ");
        StringBuilder stringBookName = new StringBuilder();
        int chapterNo = 0;

        // A numeric last word is the chapter; otherwise the chapter stays 0. The last word is
        // always left out of the name, and the other words are joined with '_': A B 4 gives name
        // A_B and chapter 4, while A B gives name A and chapter 0. Words other than the
        // second-to-last are skipped when they already contain '_'.
        if (StringUtils.isNumeric(multipleParts[multipleParts.length -1])){
            chapterNo = Integer.valueOf(multipleParts[multipleParts.length - 1]);
        }

        for (int i = 0; i < multipleParts.length - 1; i++) {
            if (i < multipleParts.length - 2){
                if (!multipleParts[i].contains("_")){
                    stringBookName.append(multipleParts[i]);
                    stringBookName.append("_");
                }
            } else {
                stringBookName.append(multipleParts[i]);
            }
        }

        String bookName = stringBookName.toString().trim();
        // The name is matched, ignoring case, against each shortcut's document name or key, among
        // books with at least this many chapters. If nothing matches, the component's corrected
        // name is tried.
        scriptureSuggestionComponent.parseScripturesShortcuts();
        if (scriptureSuggestionComponent.getScriptureShortcuts() != null){
            for (Map.Entry<String, SuggestionData> entry : scriptureSuggestionComponent.getScriptureShortcuts().entrySet()){
                if (chapterNo <= entry.getValue().getChaptersCount()){
                    String entireEntry = entry.getValue().getDocName();
                    if (bookName.equalsIgnoreCase(entireEntry) || bookName.equalsIgnoreCase(entry.getKey())){
                        String docIdentifier = buildDocumentIdentifier(bookName.toLowerCase(), chapterNo);
                        documentEBook = DBDocument.findDocumentByIdentifierInBook(bookScripture.getBookID(), docIdentifier);
                    }
                }
            }
            if (documentEBook == null){
                String correctedBookName = scriptureSuggestionComponent.scriptureName(bookName);
                String docIdentifier = buildDocumentIdentifier(correctedBookName.toLowerCase(), chapterNo);
                documentEBook = DBDocument.findDocumentByIdentifierInBook(bookScripture.getBookID(), docIdentifier);
            }
        }

        // A last fallback finds the TOC item whose label is the capitalized name, takes the first
        // path segment of its document's href, and builds the identifier from that.
        if (documentEBook == null){
            bookName = WordUtils.capitalize(bookName.toLowerCase());
            DBTOCItem toc = DBTOCItem.findTOCItemByLabelInBook(bookScripture.getBookID(), bookName);
            if (toc != null){
                String documentRef = toc.getContent();
                DBDocument document = DBDocument.findDocumentByHRefInBook(bookScripture.getBookID(), documentRef);
                String documentRefNoExt = document.getHref().split("/")[0];
                String docIdentifierAlt = buildDocumentIdentifier(documentRefNoExt, chapterNo);
                documentEBook = DBDocument.findDocumentByIdentifierInBook(bookScripture.getBookID(), docIdentifierAlt);
            }
        }

        if (documentEBook != null){
            // No verses, or a verse part that is a single punctuation mark, opens the chapter
            // without going to a verse. Otherwise verse navigation is turned on and the rotation
            // BLR is cleared before loading.
            if(verses == null || verses.equals(",") || verses.equals(".")|| verses.equals(":") || verses.equals(";")){
                host.mGotoVerse = false;
            } else {
                host.mGotoVerse = true;
                host.setmRotationBLR(null);
            }
            if (verses != null){
                host.finalVersesParts = host.controller.setVerseParts(verses);
            }

            loadDocument(documentEBook);

        } else {
            Toast.makeText(BookshelfApp.getAppContext(), "Invalid scripture link", Toast.LENGTH_SHORT).show();
            host.mGotoVerse = false;
        }
    }

    /**
     * Samples the current location first: 0, 0 for scroll books; for paged books the last touch
     * point, or x 0 and the full web view height when there is none. selectedText rides along as
     * the handler's extra value and comes back as returnValue.
     */
    void loadDocumentFromScripturesBlrAndScrollItToBlr(final DBBook book, final String docRef, final String verseToSet, final boolean isLongPressed, final String selectedText){
        if (host.mBook == null) return;
        String blrAtPoint;

        int y = host.mWebView.getHeight();
        int x = 0;

        if (host.mBook.isScrollBook()) {
            blrAtPoint = "BLRAtPoint(0,0,1)";
        } else {
            if (host != null && host.getmLastPoint()!= null) {
                y = host.getmLastPoint().y;
                x = host.getmLastPoint().x;
            }
            blrAtPoint = String.format("BLRAtPoint(%s,%s,1)", x, y);
        }

        host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, blrAtPoint, selectedText, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(String result, Object returnValue) {
                String callString = returnValue.toString();
                String historyCall = "";

                // A non-empty location becomes a history BLR. It is pushed at once unless this is
                // a long press; on a long press it is handed to the popup instead.
                if (result.length() > 0) {
                    historyCall = String.format("%s|%s|%s", String.valueOf(host.mBook.getBookID()), host.mDocument.getIdentifier(), result);
                    if (!isLongPressed)
                        addBLRToHistory(historyCall);
                }
                // The target is looked up by href, and failing that by the href without .html
                // through the scriptures lookup.
                DBDocument newDoc = DBDocument.findDocumentByHRefInBook(book.getBookID(), docRef);
                if (newDoc == null){
                    String newReference;
                    if (docRef.contains(".html")){
                        newReference = docRef.split(".html")[0];
                    } else {
                        newReference = docRef;
                    }
                    newDoc = DBDocument.findDocumentByHRefForScripturesLink(book.getBookID(),newReference);
                }
                // A long press opens the open-link popup only when no other popup is showing.
                // showOpenLinkPopup reads the touch point from the &point={x,y} part of the
                // selected text.
                if (isLongPressed){
                    if (!AppSettings.getInstance().isShowingPopup()){
                        AppSettings.getInstance().setShowingPopup(true);
                        showOpenLinkPopup(verseToSet, callString, historyCall, newDoc);
                    }
                } else {
                    if(verseToSet != null && !verseToSet.equals(",")&& !verseToSet.equals(".")&& !verseToSet.equals(":") && !verseToSet.equals(";")){
                        host.mGotoVerse = true;
                    } else {
                        host.mGotoVerse = false;
                    }
                    loadDocument(newDoc);
                }
            }
        });
    }

    /**
     * Handles a tapped link and returns true when it was dealt with. Scripture links, local ../
     * links, web links and the app's own scheme each have a branch; anything else is read as
     * href#anchor inside the current book.
     */
    boolean handleLink(final String url, final boolean isLongPressed, final String selectedText){

        String localPath;
        String verses = null;
        String page;

        if (url.contains("scriptures:")) {

            String[] array = null;

            // The first 12 characters are dropped and the rest is split on '/'. a gives a.html,
            // a/3 gives a/3.html, and a/v5 gives a/1.html with verses v5. a/3/5 gives a/3.html
            // with verses 5; the third part counts only when it starts with a digit.
            String newLink = url.substring(12);
            array = newLink.split("\\/");

            String docRef = null;

            if (array != null){
                if (array.length > 0){
                    if (array.length == 1){
                        if (array[0] != null){
                            docRef = String.format("%s.html", array[0]);
                        }
                    } else if (array.length == 2){
                        if (array[0] != null && array[1] != null){
                            if(StringUtils.isNumeric(array[1])){
                                docRef = String.format("%s/%s.html", array[0], array[1]);
                            } else {
                                docRef = String.format("%s/%s.html", array[0], 1);
                                verses = array[1];
                            }
                        }
                    } else if (array.length == 3){
                        if (array[0] != null && array[1] != null){
                            docRef = String.format("%s/%s.html", array[0], array[1]);
                        }
                        if (array[2] != null && Character.isDigit(array[2].charAt(0))){
                            verses = array[2];
                        }
                    }
                }
            }
            host.finalVersesParts = setVerseParts(verses);
            final DBBook book = DBBook.findBookByBookID(DBBook.SCRIPTURES_ID_EN);

            if(book.isArchived()){
                Toast.makeText(host.getActivity(), R.string.scriptures_not_downloaded, Toast.LENGTH_LONG).show();
                return false;
            }

            loadDocumentFromScripturesBlrAndScrollItToBlr(book, docRef, verses, isLongPressed, selectedText);

            return true;
        }

        String function = "BLRAtPoint(0,0,1)";
        if (url.contains("../")){ //local reference
            StringBuilder path = new StringBuilder(url.substring(3));
            // A verse_ marker sets the verse parts and turns on verse navigation before the part
            // after '#' is stripped from the path. That part is also kept as the anchor to jump
            // to.
            if (path.toString().contains("verse_")){
                verses = path.toString().split("verse_")[1];
                host.finalVersesParts = setVerseParts(verses);
                host.mGotoVerse = true;
            }
            if (path.indexOf("#") != -1){
                path.delete(path.indexOf("#"), path.length());
            }

            int index = url.indexOf("#");
            if (index != -1){
                String versePart = url.substring(index + 1);
                host.mJumpToAnchor = versePart;

            }

            // For a document found in the book, the current position is sampled, and the saved
            // last-read BLR is pushed to history before loading.
            final DBDocument newDoc = DBDocument.findDocumentByHRefInBook(host.mBook.getBookID(), path.toString());

            if (newDoc != null) {
                if (!host.mBook.isScrollBook()){
                    int y = host.mWebView.getHeight()/2;
                    page = String.format("BLRAtPoint(0,%s,1)", dpToPx(y));

                } else {
                    page = function;
                }

                host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, page, null, new JavascriptResponse() {
                    @Override
                    public void onJavascriptCall(String result, Object returnValue) {
                        if (result.length() > 0) {
                            String blr = String.format("%s|%s|%s", String.valueOf(host.mBook.getBookID()), host.mDocument.getIdentifier(), result);
                            host.mHistoryStack.addBLRToHistory(host.mBook.getLastReadBLR());
                            WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenMovingToInternalLink();
                            loadDocument(newDoc);
                        }
                    }
                });
                return true;
            } else {
                // When no document matches, a sample book asks for its info screen, and the link
                // is then tried as a footnote. A '#' in the file path shows the footnote named
                // after it; otherwise the part after ../ is looked up as an href once more.
                if (newDoc == null){
                    if (host.mBook.isSample()){
                        EventBus.getDefault().post(new EvtOpenBookInfoScreen(true, host.mBook.getMediaId()));
                    }
                }
            }

            String fileName = host.mBook.getMetadataPath().substring(0, host.mBook.getMetadataPath().lastIndexOf("/"));
            localPath = "file://" + fileName + "/";
            fileName = url.substring(url.indexOf("../")+3);
            localPath = localPath + fileName;
            String pageNo = localPath.substring(localPath.indexOf("#")+1);

            if (localPath.indexOf("#") != -1){
                host.mFootnoteView.setFootnoteToHighlight(pageNo);
                host.mFootnoteView.showFootnotes();
                return true;
            } else {
                String refToLoad = url.substring(3);
                DBDocument newDocument = DBDocument.findDocumentByHRefInBook(host.mBook.getBookID(), refToLoad);
                if (newDocument != null){
                    loadDocument(newDocument);
                    return true;
                }
                return false;
            }

        } else if (url.startsWith("http://") || url.startsWith("https://")) { //open in browser
            // Video links open the in-app player activity; other web links go to an ACTION_VIEW
            // intent. If starting that intent throws and the URL has '&', it is retried with the
            // URL cut before its first '&': ?a=1&b=2 retries with ?a=1.
            if (url.contains("youtube.com") || url.contains("youtu.be")){
                Intent intent = new Intent(host.getActivity(), PlayYoutubeActivity.class);
                intent.putExtra("youtube_content", url);
                host.getActivity().startActivity(intent);
            } else {
                try {
                    Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    myIntent.setData(Uri.parse(url));
                    host.startActivity(myIntent);
                } catch (Exception e){
                    e.printStackTrace();
                    // If the view intent throws and the URL has an "&", it retries with the URL
                    // cut short before its first "&".
                    int ampIndex = url.indexOf("&");
                    if (ampIndex != -1) {
                        String valv2 = url.substring(url.indexOf("http"), ampIndex);
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(valv2));
                        host.startActivity(myIntent);
                    }
                }
            }
            return true;
        }
        else if (url.contains("bookshelf://")){
            // The app's own scheme. After the first 12 characters, a mediaid= path loads that
            // media's info on a single-thread executor; shutdown still lets its one task finish.
            // Any other path is read as document#anchor.
            String path = url.substring(12);
            if (path.contains("mediaid=")){
                String mediaId = path.split("=")[1];
                MediaDataForMediaInfoAsyncTask task = new MediaDataForMediaInfoAsyncTask((LoadWithProgressDialogInterface) host.getActivity(), mediaId, false);
                ExecutorService executor = Executors.newSingleThreadExecutor();
                task.executeOnExecutor(executor);
                executor.shutdown();
            } else {
                String documentRef = null;
                String pageToJumpTo = null;

                if (path.contains("#")){
                    documentRef = path.split("#")[0];
                    pageToJumpTo = path.split("#")[1];
                }
                String bLRAtPoint;

                int x = host.mWebView.getHeight();
                int y = (int)dpToPx(x/2);
                if (!host.mBook.isScrollBook()){
                    bLRAtPoint = String.format("BLRAtPoint(0,%s,1)", y);
                } else {
                    bLRAtPoint = function;
                }

                final String finalDocumentRef = documentRef;
                final String finalPage = pageToJumpTo;
                // The current position is pushed to history before the target loads on the UI
                // thread. A missing document leaves the view as it is, though the history push has
                // already happened.
                host.mJavascriptHandler.getJSValue(host.mWebView, bLRAtPoint, null, new JavascriptResponse() {
                    @Override
                    public void onJavascriptCall(String result, Object returnValue) {
                        String blr = String.format("%s|%s|%s", String.valueOf(host.mBook.getBookID()), host.mDocument.getIdentifier(), result);
                        host.mHistoryStack.addBLRToHistory(blr);
                        host.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DBDocument newDoc = DBDocument.findDocumentByHRefInBook(host.mBook.getBookID(), finalDocumentRef);
                                if (newDoc == null)
                                    return;
                                if (finalPage != null){
                                    host.mJumpToAnchor = finalPage;
                                }
                                loadDocument(newDoc);

                            }
                        });
                    }
                });
                return true;
            }
            return true;
        }

        // Fallback: the link is read as href#anchor within the current book, and the part after
        // the first '#' becomes the anchor. The document is looked up on the UI thread once the
        // position sample answers.
        final String[] parts = url.split("\\#");

        if (!host.mBook.isScrollBook()){
            int x = host.mWebView.getHeight();
            int y = (int)dpToPx(x/2);
            page = String.format("BLRAtPoint(0,%s,1)", y);
        } else {
            page = function;
        }

        host.mJavascriptHandler.getJSValue(host.mWebView, page, null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(String result, Object returnValue) {
                String blr = String.format("%s|%s|%s", String.valueOf(host.mBook.getBookID()), host.mDocument.getIdentifier(), result);

                host.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DBDocument newDoc = DBDocument.findDocumentByHRefInBook(host.mBook.getBookID(), parts[0]);
                        if (newDoc == null)
                            return;
                        if(parts.length > 1){
                            host.mJumpToAnchor = parts[1];
                        }
                        loadDocument(newDoc);
                    }
                });
            }
        });
        return true;
    }

    /**
     * Closes this book's enhanced dialog, then builds the info screen data when the event carries
     * any.
     */
    public void onEvent(EvtGetSingleMediaDataForMediaInfoScreen event) {
        if (host.mBook != null) {
            EventBus.getDefault().post(new EvtCloseEnhancedDialog(host.mBook.getBookID()));
        }
        if (event.getSingleMediaData() != null) {
            setSingleMediaDataForMediaInfoScreen(event.getSingleMediaData(),  event.isAudioBook());
        }
    }
    /**
     * An audiobook request that has audiobook data uses that data and is always marked archived.
     * Otherwise e-book data is used; with neither, nothing is posted.
     */
    private void setSingleMediaDataForMediaInfoScreen(SingleMediaData smd, boolean audioBook) {
        DBMedia mediaData = SingleMediaData.getMediaData(smd);
        List<DBMediaAuthors> mediaAuthorsData = SingleMediaData.getMediaAuthorsData(smd);
        DBBook eBookData = SingleMediaData.getEbookData(smd);
        DBAudioBook audioBookData = SingleMediaData.getAudioBookData(smd);
        List<DBGenre> genresData = SingleMediaData.getGenresData(smd);
        List<DBCategory> categoriesData = SingleMediaData.getCategoriesData(smd);

        JSONObject jsonObjectFromSingleMediaData = SingleMediaData.getJSONObjectFromSingleMediaData(smd);
        DBAbstractMediaHolder holder = null;
        boolean isArchived = false;
        boolean isFavorite = false;
        boolean isSubscriber = false;
        boolean isOwned = false;
        boolean hasPurchased = false;
        String sKU = null;
        boolean sample = false;
        boolean sampleAvailable = false;
        float price = 0f;
        boolean canBuyNow = false;

        if (audioBook && audioBookData != null) {
            holder = audioBookData;
            isArchived = true; //For Audiobook we consider it as archived
            isFavorite = audioBookData.isFavorite();
            isSubscriber = audioBookData.isSubscribable();
            isOwned = audioBookData.isInLibrary();
            hasPurchased = audioBookData.isPurchased();
            sKU = audioBookData.getSku();
            sample = audioBookData.isSample();
            sampleAvailable = audioBookData.isSampleAvailable();
            price = audioBookData.getPrice();
            canBuyNow = audioBookData.canBuyNow();
        } else if (eBookData != null) {
            holder = eBookData;
            isArchived = eBookData.isArchived();
            isFavorite = eBookData.isFavorite();
            isSubscriber = eBookData.isSubscribable();
            isOwned = eBookData.isInLibrary();
            hasPurchased = eBookData.isPurchased();
            sKU = eBookData.getSku();
            sample = eBookData.isSample();
            sampleAvailable = eBookData.isSampleAvailable();
            price = eBookData.getPrice();
            canBuyNow = eBookData.canBuyNow();
        } else {
            return;
        }


        DiscoveryItem discoveryItem = new DiscoveryItem(mediaData, mediaAuthorsData, holder, isArchived, isFavorite,
                audioBook, isSubscriber, -1, genresData, categoriesData, isOwned, sKU, jsonObjectFromSingleMediaData, hasPurchased, sample, sampleAvailable, price, canBuyNow);
        EventBus.getDefault().post(new EvtOpenDiscoveryBookInfoScreenFromSearch(discoveryItem));

    }

    /**
     * Strips letters and the symbols * / + . ? ! = ( ) # % @, then splits what is left. A comma
     * splits into all parts and also sets the multi-selection flag and finalVersesParts directly:
     * v3,5 gives 3 and 5. A dash splits into start and end: 3-7 gives 3 and 7. Anything else gives
     * the verse and 0: 12 gives 12 and 0. Text after a double quote is cut; a null or empty input
     * returns null.
     */
    String[] setVerseParts(String versePosition) {
        String selectedVerse = "-1";
        String[] versePositionParts  = null;
        if (versePosition != null && versePosition.length() != 0) {
            selectedVerse = versePosition.replaceAll("[A-Za-z*/+.?!=()#%@]", "").trim();
        }
        if (!selectedVerse.equals("-1")) {
            if (selectedVerse.contains(",") && selectedVerse.length() > 1) {
                versePositionParts = selectedVerse.split(",");
                host.isLinkForMultipleVerseSelections = true;
                host.finalVersesParts = versePositionParts;
            } else if (selectedVerse.contains("-") && selectedVerse.length() > 1) {
                versePositionParts = selectedVerse.split("-");
                if (versePositionParts[0] != null && versePositionParts[0].contains("\"")) {
                    versePositionParts[0] = versePositionParts[0].split("\"")[0];
                }if (versePositionParts.length > 1) {
                    if (versePositionParts[1] != null && versePositionParts[1].contains("\"")) {
                        versePositionParts[1] = versePositionParts[1].split("\"")[0];
                    }
                }
            }
            else {
                if (selectedVerse != null && selectedVerse.contains("\"")) {
                    selectedVerse = selectedVerse.split("\"")[0];
                }
                versePositionParts = new String[2];
                versePositionParts[0] = selectedVerse;
                versePositionParts[1] = "0";
            }
            return versePositionParts;
        } else {
            return null;
        }
    }
    /**
     * Drives a bookmark being dragged over the page. The red line follows the drag; its width is
     * the full web view width in scroll mode, or one column otherwise. When the drag ends after
     * having entered, the drop point becomes a BLR, and the draggable bookmark is moved there and
     * redrawn. Every event returns true, so later drag events keep arriving.
     */
    public void setViewDragListener(final View toBeDraged, final boolean isDragAndDropComesFromDialog, final BookmarksDialogFragment previousFragment) {
        toBeDraged.setOnDragListener(new View.OnDragListener(){
            private boolean enteredInDragZone = false;
            private float lastY;

            @Override
            public boolean onDrag(View bookmarkLocation, DragEvent event) {

                switch (event.getAction()) {

                    case DragEvent.ACTION_DRAG_STARTED:
                        break;

                    case DragEvent.ACTION_DRAG_ENTERED:
                        enteredInDragZone = true;
                        host.rlRedLine.setVisibility(View.VISIBLE);
                        host.rlRedLine.bringToFront();
                        host.rlRedLine.setY(event.getY());
                        host.rlRedLine.setX(event.getX());

                        break;

                    case DragEvent.ACTION_DRAG_LOCATION:
                        // A y of 50 or less keeps the last lower y, so the line never moves into
                        // the top 50 units.
                        if (event.getY() > 50) {
                            lastY = event.getY();
                        }
                        host.rlRedLine.setY(lastY);

                        if (host.mBook.isScrollBook()) {
                            ((FrameLayout.LayoutParams) host.rlRedLine.getLayoutParams()).width = host.mWebView.getWidth();
                        } else if (BookshelfApp.DOCUMENT_COLUMNS == 2) {
                            ((FrameLayout.LayoutParams) host.rlRedLine.getLayoutParams()).width = host.mWebView.getWidth() / 2;
                            // In two-column mode, the line follows x only within 100 units of the
                            // left edge or just right of the middle.
                            if ((event.getX() > host.mWebView.getWidth() / 2 && event.getX() < host.mWebView.getWidth() / 2 + 100 ) || (event.getX() < host.mWebView.getWidth() / 2 && event.getX() < 100)) {
                                host.rlRedLine.setX(event.getX());
                            }
                        } else if (BookshelfApp.DOCUMENT_COLUMNS == 1) {
                            ((FrameLayout.LayoutParams) host.rlRedLine.getLayoutParams()).width = host.mWebView.getWidth();
                        }
                        break;

                    case DragEvent.ACTION_DRAG_ENDED:
                        if (enteredInDragZone) {
                            enteredInDragZone = false;
                            host.rlRedLine.setVisibility(View.INVISIBLE);

                            // The drop point is the line's x plus 30 and the last y minus 50, both
                            // passed through dpToPx. On Android N or later, a drag that started in
                            // the dialog uses the event y minus the source view's height instead.
                            int x = (int) dpToPx(30) + (int) dpToPx(host.rlRedLine.getX());
                            int y = (int) dpToPx(this.lastY - 50);

                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isDragAndDropComesFromDialog) {
                                y = getYPositionForAndroidN(event.getY(), bookmarkLocation);
                            }


                            String callbackFunction = String.format("StartStopBLRAtPointForBookmark(%s,%s,1)", Integer.toString(x), Integer.toString(y));
                            host.mJavascriptHandler.getJSValue(host.mWebView, callbackFunction, null, new JavascriptResponse() {
                                public void onJavascriptCall(final String result, Object requestData) {
                                    // Only an answer with three colon parts is used; its first
                                    // part becomes the bookmark's location.
                                    if (result != null && result.length() != 0) {
                                        final String[] split = result.split("\\:");
                                        if (split.length != 3) {
                                            return;
                                        }
                                            final String blr;
                                            blr =  Integer.toString(host.mBook.getBookID()) + "|" + host.mDocument.getIdentifier() + "|" + split[0];
                                            host.bmHandler.removeDraggableBookmarkInitialView();
                                            host.bmHandler.updateDragableBookmarkProps(blr);
                                            host.getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    host.mAnnotationsView.readAnnotationsForDocument(host.mBook.getBookID(), host.mDocument.getIdentifier(),host.mDocument.getHref());
                                                    host.mAnnotationsView.handleBookmarkAnnotation(host.mBook, host.bmHandler.getDraggableBookmark(), host.mWebView, true, null);
                                                    EventBus.getDefault().post(new EvtShowBookmarks());
                                                }
                                            });
                                    }

                                }
                            });
                        }
                        // The bookmarks dialog that started the drag is dismissed whenever the
                        // drag ends, whether or not the bookmark landed on the page.
                        if (previousFragment != null) {
                            previousFragment.dismiss();
                        }
                        break;

                    case DragEvent.ACTION_DROP:
                        break;

                    case DragEvent.ACTION_DRAG_EXITED:
                        host.rlRedLine.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * For example, y 400 on a 100 px tall source gives dpToPx(300).
     */
    private int getYPositionForAndroidN(float yPos, View sourceView) {
        return (int) dpToPx(yPos - sourceView.getHeight());
    }

    /**
     * Despite the parameter name, y is the horizontal offset for paged books. Nothing happens
     * without a document, or for a paged book whose current page is unknown.
     */
    public void scrollWebViewToXYPosition(float y) {
        if (host == null
                || host.mDocument == null) {
            return;
        }
        if(host.getmCurrentPage() == -1
                && !host.mBook.isScrollBook()) {
            return;
        }
        if(host.mBook.isScrollBook()
                || host.getmPages() == null
                || host.getmPages().isEmpty()) { //In scrolling mode
            // Scroll mode clamps the target to the content height through pxToDp, minus the view
            // height. With 5000 and a 1000 px view the maximum is 4000, so 4500 becomes 4000.
            float maxY = Math.round(pxToDp(host.mWebView.getContentHeight())) - host.mWebView.getHeight();

            if(y > maxY) {
                y = maxY;
            }
                host.webViewScrollToCustom(0, (int) y);

            host.mSelectionView.hideBottomHiderView();
        }else{
            // Paged mode turns the offset into a page index and goes to that page's top. When the
            // index is -1, or the views are not attached yet, only the title is refreshed.
            host.setmCurrentPage(EBookPageInfo.pageNumberForDocument(host.mDocument, y, host.getmPages()));
            if(host.getmCurrentPage() == -1
                    || host.mWebView == null
                    || host.mSelectionView == null
                    || host.mAnnotationsView == null) { //If the view's aren't added yet
                updateChapterTitleView();
                return;
            }

            EBookPageInfo pageInfo = host.getmPages().get(host.getmCurrentPage());

            if(host.mBook.isScrollBook()) { //In scrolling mode
                host.webViewScrollToCustom(0,(int)pageInfo.getPageTop());
                host.mSelectionView.scrollTo(0, (int) pageInfo.getPageTop());
                host.mAnnotationsView.scrollTo(0, (int) pageInfo.getPageTop());
            }else{ //In columns mode
                host.webViewScrollToCustom(pageInfo.getPageTop(), 0.0);
            }
            // Show bottom view if it's the last page of the document
            if (host.getmCurrentPage() == host.getmPages().size()-1) {
                // The last page shows the bottom hider view and returns without refreshing the
                // title.
                host.mSelectionView.createBottomHiderView(null);
                return;
            }
            updateChapterTitleView();
        }

    }

    /**
     * Scroll books mark their BLR metadata as changed whenever a last-read BLR exists, and save
     * the book; paged books are left alone.
     */
    private void updateMetadataWithLastReadBlrWhenInScrollMode() {
        if(host.mBook == null
                || !host.mBook.isScrollBook()){
            return;
        }

        if(host.mBook.getLastReadBLR() != null){
            host.mBook.setMetadataUpdated(MetadataUpdate.BLR);
        }

        try {
            host.mBook.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the page for a video element at the touch point. A null or empty answer, one containing
     * null, or an empty quoted string hands the touch back to the web view. From Android O the db-
     * prefix is removed, and the answer is passed to the player activity.
     */
    public void checkForYoutubeVideo(final MotionEvent event) {
        if (host.isAdded()) {
            int x = (int) dpToPx(event.getX());
            int y = (int) dpToPx(event.getY());
            String javascript = String.format("getYoutubeElement(%s,%s)", Integer.toString(x), Integer.toString(y));
            host.mWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
                public void onReceiveValue(String str) {
                    if (str == null || str.isEmpty() || str.contains("null") || str.equals("\"\"")) {
                        host.mWebView.onInterceptTouchEvent(event);
                        return;
                    }
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        str = str.replace("db-", "");
                    }
                    Intent intent = new Intent(host.getActivity(), PlayYoutubeActivity.class);
                    intent.putExtra("youtube_content", str);
                    host.startActivity(intent);

                }
            });
        }
    }

    /**
     * Scroll books hide the page controls and show the TOC label of the current document, rendered
     * from HTML. Paged books show page x of y. Without a document, the label is emptied.
     */
    public final void updateChapterTitleView() {
        if (host.isAdded()) {
            if (host.mDocument != null) {
                if (host.mBook.isScrollBook()) {
                    hidePagingViews();

                    String chapterName = "";
                    try {
                        String href = host.mDocument.getHref();
                        DBTOCItem referencingItem = DBTOCItem.findTOCItemByContentInBook(host.mDocument.getBookID(), href);
                        if (referencingItem != null) {
                            chapterName = referencingItem.getLabel();
                            if(chapterName != null) {
                                host.tvChapterName.setText(Utils.fromHtml(chapterName));
                            }
                        }
                    } catch (Exception e) {
                        // If the TOC lookup throws, whatever label was read so far is shown; it is
                        // empty if the failure came before the label was read.
                        if (host.tvChapterName != null) {
                            host.tvChapterName.setText(Utils.fromHtml(chapterName));
                        }
                    }
                } else {
                    showBottomPageInfoBasedOnHostMPagesForWholeBook();
                }
            } else {
                host.tvChapterName.setText("");
            }
        }
    }

    private boolean checkPagesInfoAvailable() {
        return host.mPagesForWholeBook != null && host.getmPages() != null && host.getmPages().size() > 0 && host.mPagesForWholeBook.size() > 0;
    }

    /**
     * An index outside the chapter list falls back to page 0. The percentage is the visible page
     * number times 100 over the whole-book page count: page 45 of 300 gives 15. The bottom
     * controls update 200 ms later, through the main looper and then the UI thread, and isAdded is
     * checked at each step.
     */
    private void showBottomPageInfoBasedOnHostMPagesForWholeBook() {
        if (checkPagesInfoAvailable()) {
            String format = host.getResources().getString(R.string.ebook_fragment_pageof_formatter);
            if (host.getmCurrentPage() >= host.getmPages().size()) {
                host.setmCurrentPage(0);
            }
            if (host.getmCurrentPage() < 0) {
                host.setmCurrentPage(0);
            }
            EBookPageInfo pageInfo = host.getmPages().get(host.getmCurrentPage());
            int percentage = (int) ((float) pageInfo.getPageNumberVisible() * 100.0 / (float) host.mPagesForWholeBook.size());
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (host.isAdded()) {
                        host.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (host.isAdded()) {
                                    updateBottomPageControlsV4();
                                }
                            }
                        });
                    }
                }
            }, 200);
            String formattedString = String.format(format, pageInfo.getPageNumberVisible(), host.mPagesForWholeBook.size(), percentage);
            host.tvChapterName.setText(formattedString);
        }
    }

    /**
     * Updates only when the page scroller is already visible, this book is not being paginated,
     * and both page lists hold entries. Scroll books instead hide and empty the pages-left label.
     */
    private void updateBottomPageControlsV4() {
        if (!host.isAdded()) {
            return;
        }
        if (host.mBook == null || host.mBook.isScrollBook()) {
            host.mTvChapterPageLeft.setText("");
            host.mTvChapterPageLeft.setVisibility(View.INVISIBLE);
            return;
        }
        if (host.mPageScroller == null) {
            return;
        }
        if (host.mPageScroller.getVisibility() != View.VISIBLE) {
            return;
        }
        if (PaginatorService.getInstance().isBookPaginating(host.mBook)) {
            return;
        }
        if (host.mPagesForWholeBook == null || host.mPagesForWholeBook.size() == 0 || host.getmPages() == null || host.getmPages().size() == 0) { //no pages available
            return;
        }
        showPageScrollerPosition();
        showNumberOfPagesLeftInChapterBasedOnMPages(new Runnable() { //When there are pages left
            @Override
            public void run() {
                host.mTvChapterPageLeft.setVisibility(View.VISIBLE);
                host.mPageScroller.setVisibility(View.VISIBLE);
            }
        }, new Runnable() { //When no pages are left
            @Override
            public void run() {
                host.mTvChapterPageLeft.setText("");
                host.mTvChapterPageLeft.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Counts the pages after the current one: 10 pages at index 7 leave 2, and the last page
     * leaves 0.
     */
    private int calculateNumberOfPagesLeftInChapterBasedOnMPages() {
        if (host.getmPages() != null && host.getmPages().size() > 0) {
            return host.getmPages().size() - host.getmCurrentPage() - 1;
        }
        return 0;
    }

    /**
     * Tablets and phones use different plural strings. With pages left the first runnable runs;
     * with none left the second one runs.
     */
    void showNumberOfPagesLeftInChapterBasedOnMPages(Runnable runnableForPagesLeft, Runnable runnableForNoPagesLeft) {
        int numberOfPagesLeft = calculateNumberOfPagesLeftInChapterBasedOnMPages();
        if (numberOfPagesLeft > 0) {
            if (host.isDetached()) {
                return;
            }

            if (AppSettings.getInstance().isTablet()) {
                if (host.isAdded()) {
                    host.mTvChapterPageLeft.setText(host.getResources().getQuantityString(R.plurals.page_left_inChapter, numberOfPagesLeft, numberOfPagesLeft));
                }

            } else {
                if (host.isAdded()) {
                    host.mTvChapterPageLeft.setText(host.getResources().getQuantityString(R.plurals.page_left, numberOfPagesLeft, numberOfPagesLeft));
                }
            }
            if (runnableForPagesLeft != null) {
                runnableForPagesLeft.run();
            }
        } else {
            if (!host.isAdded()) {
                return;
            }

            //Run blocking task when no pages left
            if (runnableForNoPagesLeft != null) {
                runnableForNoPagesLeft.run();
            }
        }
    }

    /**
     * The seek bar listener is removed before max and progress change, so these programmatic
     * updates do not act like a user seek. showPageScrollerPosition reattaches it only when a page
     * was found. The maximum is the whole-book page count minus one: 300 pages give 299.
     */
    private EBookPageInfo calculatePageScrollerPosition() {
        host.mPageScroller.setOnSeekBarChangeListener(null);
        if (host.mPagesForWholeBook != null && host.mPagesForWholeBook.size() > 0) {
            host.mPageScroller.setMax(host.mPagesForWholeBook.size() - 1);
        }
        if (host.getmPages() != null && host.getmCurrentPage() < host.getmPages().size() && host.getmCurrentPage() >= 0) {
            return host.getmPages().get(host.getmCurrentPage());
        }
        return null;
    }

    void showPageScrollerPosition() {
        EBookPageInfo pageInfo = calculatePageScrollerPosition();
        if (pageInfo != null) {
            host.mPageScroller.setProgress(pageInfo.getPageNumberVisible());
            host.mPageScroller.setOnSeekBarChangeListener(host.pageSeekBarListener);
        }
    }

    public void showPagingViews() {
        if (host == null || host.getActivity() == null) {
            return;
        }

        host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (host.mPageScroller != null) {
                    host.mPageScroller.setVisibility(View.VISIBLE);
                }
                if (host.mTvChapterPageLeft != null) {
                    host.mTvChapterPageLeft.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    private void hidePagingViews() {
        // Nothing is hidden unless both views and the activity exist.
        if (host != null && host.mPageScroller != null && host.mTvChapterPageLeft != null && host.getActivity() != null) {
            host.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    host.mPageScroller.setVisibility(View.INVISIBLE);
                    host.mTvChapterPageLeft.setVisibility(View.INVISIBLE);
                }
            });
        }
    }


    /**
     * Samples the current location as getBlrAtPoint00 does, and stores it as the rotation BLR once
     * the answer arrives.
     */
    public final void calculatemRotationBLR() {
        if (host != null && host.mBook != null && host.mWebView != null) {
            String query = String.format("BLRAtPoint(0,%s,1)", (int) dpToPx(host.mWebView.getHeight() / 2));

            if(host.mBook.isScrollBook()) {
                query = "BLRAtPoint(0,0,1)" ;
            }

            host.mJavascriptHandler.getJSValue(host.mWebView, query, null, new JavascriptResponse() {
                @Override
                public void onJavascriptCall(String retValue, Object context) {
                    host.setmRotationBLR(String.format(Locale.getDefault(), "%s|%s|%s", Integer.toString(host.mBook.getBookID()), host.mDocument.getIdentifier(), retValue));
                }
            });
        }
    }

    /**
     * Resets loading, selection and paging state first, and hides the container, which the
     * post-load step shows again. When the new document belongs to another book, the old book's
     * reading is tracked as finished, the registry prepares the fragment before hiding, and the
     * new book's start is tracked after the switch. The opened date is set on the book object but
     * not saved here. The web view gets a vertical scrollbar only for scroll books.
     */
    public final void loadDocument(DBDocument contentItem) {
        if (host != null) {
            host.mIsDocumentLoaded = false;
            host.mPageTurnPrevious = false;
            host.dismissActionBar();
            this.fadeView(host.ebookContainer, true);
            this.clearSelection();
            host.isInGetLastReadBLR = false;
            host.setmPages(null);
            host.setmCurrentPage(-1);
            boolean updateAnalytics = false;
            if (contentItem != null) {
                if (host.mBook != null && host.mBook.getBookID() != contentItem.getBookID()) {
                    Tracker.getInstance().trackActivity(host.mBook.getBookID(), Tracker.USER_ACTIVITY_READ_EBOOK_FINISHED, "");
                    DocumentRegistry.getInstance().handleFragmentBeforeHiding(host);
                    updateAnalytics = true;
                }
            }

            if (contentItem != null) {
                host.mBook = DBBook.findBookByBookID(contentItem.getBookID());
                host.mDocument = contentItem;
                host.mBook.setOpened(new Date());

                host.hideBottomPageControls();
                if (updateAnalytics) {
                    Tracker.getInstance().trackActivity(host.mBook.getBookID(), Tracker.USER_ACTIVITY_READ_EBOOK_STARTED, "");
                }
            }

            if (host.mBook != null) {
                if (host.mBook.isScrollBook()) {
                    if (host.mSelectionView != null) {
                        host.mSelectionView.createBottomHiderView(null);
                    }
                    if (host.mWebView != null) {
                        host.mWebView.setVerticalScrollBarEnabled(true);
                    }
                } else if (host.mWebView != null) {
                    host.mWebView.setVerticalScrollBarEnabled(false);
                }
            } else {
                if (host.mWebView != null) {
                    host.mWebView.setVerticalScrollBarEnabled(false);
                }
            }

            host.reload(false);
        }
    }

    /**
     * Unlike loadDocument, this sets the rotation BLR to the book's saved last-read BLR and does
     * not reload by itself. The fragment reloads 300 ms later, and only when needShowWaitingImage
     * is true.
     */
    public final void loadDocumentFromLibraryOrInfoPage(DBDocument contentItem, boolean needShowWaitingImage) {
        host.dismissActionBar();
        clearSelection();
        host.isInGetLastReadBLR = false;
        if (contentItem != null) {
            host.mBook = DBBook.findBookByBookID(contentItem.getBookID());
            host.hideBottomPageControls();
            host.mDocument = contentItem;
            host.mBook.setOpened(new Date());
            host.setmPages(null);
            host.setmCurrentPage(-1);
            host.setmRotationBLR(host.mBook.getLastReadBLR());
        }
        if (host != null) {
            if (host.mBook.isScrollBook()) {
                if (host.mSelectionView != null) {
                    host.mSelectionView.createBottomHiderView(null);
                }

            } else {
                if (host != null && host.mWebView != null) {
                    host.mWebView.setVerticalScrollBarEnabled(false);
                }
            }
        }
        if(needShowWaitingImage) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(host != null) {
                        host.reloadFragment();
                    }
                }
            }, 300);

        }

    }

    /**
     * Reads the touch point from a &point={x,y} part of bookHref: &point={120.5,300} gives 120 and
     * 300; without that part the point is 0, 0. The point is converted with pxToDp and mapped to
     * window coordinates. The popup is centered on it horizontally and shown 10 units below it.
     */
    private void showOpenLinkPopup(String bookTitle, String bookHref, String appLink, DBDocument document) {
        int xPos = 0, yPos = 0;
        int pointIndexStart = bookHref.indexOf("&point={");

        if (pointIndexStart != -1) {
            int pointIndexEnd = bookHref.indexOf("}", pointIndexStart);
            int actualStart = pointIndexStart + 8;
            String[] point = bookHref.substring(actualStart, pointIndexEnd).split(",");
            xPos = (int) Float.parseFloat(point[0]);
            yPos = (int) Float.parseFloat(point[1]);
        }

        int xCal = (int) pxToDp(xPos);
        int yCal = (int) pxToDp(yPos);
        int[] loc = EBookFragmentUtils.calculateViewCoordinatesInWindow(xCal, yCal, host.mWebView);
        OpenLinkInTabPopup openLinkInTabPopup = new OpenLinkInTabPopup(host, document, bookTitle, appLink);
        int dx = loc[0] - openLinkInTabPopup.getWidth() / 2;
        int dy = loc[1] + 10;

        openLinkInTabPopup.showAtLocation(host.mAnnotationsView, Gravity.NO_GRAVITY, dx, dy);
    }


    /**
     * Posts the bookmarks event from the UI thread.
     */
    public void reloadAnnotations() {
        host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EvtShowBookmarks());
            }
        });
    }


    public void onEvent(EvtShowBottomBarSeparator evt) {
        if(host != null && host.mFragmentBottomBarSeparator !=  null) {
            host.mFragmentBottomBarSeparator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the page for the image at the touch point. Leading non-letter characters, such as JSON
     * quotes, are stripped from the answer, which then serves as a path inside the book folder;
     * for the scriptures book, the first segment of the document's href is added. The zoom dialog
     * opens only when that file exists and no other popup is showing.
     */
    public void handleOnImageClick(MotionEvent event) {
        int x = (int) dpToPx(event.getX());
        int y = (int) dpToPx(event.getY());

        String query = String.format(Locale.getDefault(), "imageAtPointAndroid('%d','%d')", x, y);
        host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, query,
                null, new JavascriptResponse() {
                    @Override
                    public void onJavascriptCall(String value, Object context) {
                        if (value != null && !value.isEmpty()) {
                            while (!Character.isLetter(value.charAt(0))) {
                                value = value.substring(1);
                            }
                            String imagePath;
                            if (host.mBook.getBookID() == DBBook.SCRIPTURES_ID_EN && host.mBook.isScriptures()) {
                                String[] href = host.mDocument.getHref().split("/");
                                imagePath = BookshelfApp.getPathForBook(host.mBook) + BookshelfApp.detectInnerFolderNameInBookFolder(BookshelfApp.getPathForBook(host.mBook)) + File.separator + href[0] + File.separator + value;
                            } else {
                                imagePath = BookshelfApp.getPathForBook(host.mBook) + BookshelfApp.detectInnerFolderNameInBookFolder(BookshelfApp.getPathForBook(host.mBook)) + File.separator + value;
                            }
                            File ImagePath = new File(imagePath);

                            if (ImagePath.exists() && !AppSettings.getInstance().isShowingPopup()) {
                                AppSettings.getInstance().setShowingPopup(true);
                                ZoomableImageDialog.newInstance(host.getActivity(), ImagePath.getAbsolutePath(), host).show(host.getFragmentManager(), "ZoomableImageFragment");
                            }
                        }
                    }
                });
    }

    public void onEvent(EvtNewLastBLRAfterSync evt) {
        // The book id may match either the loaded book or the resumed one, but only while a book
        // is loaded. The synced position is kept and flagged. The dialog opens only for the
        // visible current document; other fragments can learn of the position through
        // isNewSynchronizedBlrAvailable.
        if ( host.mBook != null
                && (host.mBook != null && host.mBook.getBookID() == evt.getBookID()
                || (host.mBookResumed != null && host.mBookResumed.getBookID() == evt.getBookID()))) {

                synchronizedLastBLR = evt.getNewBLR();
                hasNewSynchronizedLastBLR = true;
                if (!host.isHidden() && host.equals(DocumentRegistry.getInstance().getCurrentDocument())) {
                    showNewBLRDialog();
                }
        }
    }

    /**
     * The dialog is built once and reused. It is not shown again while it is showing or while the
     * activity is finishing.
     */
    public  void showNewBLRDialog() {
        if (host.getActivity() == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (updateBLRDialog == null) {
                    updateBLRDialog = getUpdateBLRDialog();
                }
                if (!host.getActivity().isFinishing() && !updateBLRDialog.isShowing()){
                    updateBLRDialog.show();
                }
            }
        });
    }


    public boolean isNewSynchronizedBlrAvailable() {
        return hasNewSynchronizedLastBLR;
    }

    /**
     * A finished sync of this book clears its metadata flag.
     */
    public void onEvent(EvtSingleBookSyncFinished evt) {
        if (host != null && host.mBook != null && host.mBook.getBookID() == evt.getBookID()) {
            host.mBook.setMetadataUpdated(MetadataUpdate.NONE);
        }
    }
    private AlertDialog getUpdateBLRDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
        builder.setTitle(me.drakeet.materialdialog.R.string.app_name);
        builder.setMessage(R.string.the_reading_position_of_this_book_has_changed_would_you_like_to_go_to_this_new_location_);

        // Saves the synced BLR to the database record and adopts it as both the last-read and the
        // rotation BLR. It then switches to the document named by the BLR's second field, so
        // x|ch3|y opens ch3, and reloads. The flags are cleared whether or not saving succeeded.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EventBus.getDefault().post(new EvtCloseEnhancedDialog(host.mBook.getBookID()));

                DBBook dbBook = DBBook.findBookByBookID(host.mBook.getBookID());
                dbBook.setLastReadBLR(synchronizedLastBLR);
                try {
                    dbBook.update();
                    bookLastReadBLR = synchronizedLastBLR;
                    host.setmRotationBLR(synchronizedLastBLR);
                    host.mBook = dbBook;
                    String[] split = synchronizedLastBLR.split("\\|");
                    String identifier = split[1];
                    DBDocument dbDocument = DBDocument.findDocumentByIdentifierInBook(host.mBook.getBookID(), identifier);
                    if (dbDocument != null) {
                        host.mDocument = dbDocument;
                    }
                    WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenOpeningBookFromLibraryOrInfoPage();
                    host.reload(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                synchronizedLastBLR = null;
                hasNewSynchronizedLastBLR = false;
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                synchronizedLastBLR = null;
                hasNewSynchronizedLastBLR = false;


            }
        });
        // The dialog cannot be cancelled, so one of the two buttons clears the flags.
        builder.setCancelable(false);

        return builder.create();
    }

    public void onEvent(EvtHandleScripturesLinkFromEnhancedBookDialog evt) {
        // With no book loaded, a fixed book id is loaded first. Only the current document of the
        // event's book handles the link.
        if (host!= null && host.mBook == null) {
            host.mBook = DBBook.findBookByBookID(5085);
        }
        if (host != null && host.mBook != null) {
            if (evt.getBookId() == host.mBook.getBookID()) {
                if (host.equals(DocumentRegistry.getInstance().getCurrentDocument())) {
                    handleLink(evt.getNewUrl(), false, evt.getUrl());
                }
            }
        }
    }

    public void onEvent(EvtHandleExternalLinksFromEnhancedPopup evt) {
        // External links from the popup are handled without any book or current-document check.
        handleLink(evt.getNewUrl(), false, evt.getUrl());
    }

    public void onEvent(EvtOpenTocDialogFragment evt) {
        if (DocumentRegistry.getInstance().getCurrentDocument() == host) {
            openTOCDialogFragment();
        }
    }



    /**
     * Opens only when no other popup is showing. The active item is the TOC item of the current
     * document, which is also remembered per book; failing that, the last remembered item; failing
     * that, the first root item. The popup flag is set on showing and reset 2 seconds later.
     */
    public void openTOCDialogFragment() {
        if( ! AppSettings.getInstance().isShowingPopup()) {
            if(host != null && host.getFragmentManager() != null && host.mBook != null && host.mDocument != null) {
                tocFragment = TOCStudyToolFragment.newInstance();
                try {
                    DBTOCItem displayreadBook = DBTOCItem.findTOCItemByContentInBook(host.mBook.getBookID(), host.mDocument.getHref());
                    DBTOCItem activeItem = null;
                    if (displayreadBook != null) {
                        activeItem = DBTOCItem.findById(displayreadBook.getId());
                        DBTOCItem.recentUserSelectedTocItemPerBook.put(activeItem.getBookID(), activeItem);

                    } else {
                        activeItem = DBTOCItem.recentUserSelectedTocItemPerBook.get(host.mBook.getBookID());
                        if (activeItem == null) {
                            activeItem = DBTOCItem.findTocItemsForRoot(host.mBook.getBookID()).get(0);
                        }
                    }

                    if(activeItem != null) {
                        if (host != null && host.getActivity() != null) {
                            tocFragment.setTOCDialogFragmentData(host.mBook, host.mDocument, activeItem, host.getActivity());
                            tocFragment.setRetainInstance(true);
                            tocFragment.show(host.getFragmentManager(), "TOC");
                            AppSettings.getInstance().setShowingPopup(true);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AppSettings.getInstance().setShowingPopup(false);
                                }
                            }, 2000);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(BookshelfApp.getAppContext(), "Cannot Open TOC Dialog", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void updateFootnoteView(){
        // Without a footnote href, the view is given null.
        if (host.mDocument != null && host.mDocument.getFootnoteHref() != null) {
            host.mFootnoteView.setFootnote(DBFootnote.findFootnoteByHRefInDocument(host.mDocument.getId(), host.mDocument.getFootnoteHref()));
        } else {
            host.mFootnoteView.setFootnote(null);
        }
    }

    /**
     * Black and sepia each use one fixed color for the root view, the given view, the footer, the
     * container and the selection view's bottom hider. Any other theme uses a third fixed color.
     */
    public void applyUITheme(View v){
        if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_BLACK.getValue()) == 0){
            host.getView().setBackgroundColor(0xFF0F0F0F);
            v.setBackgroundColor(0xFF0F0F0F);
            host.docFooterControls.setBackgroundColor(0xFF0F0F0F);
            host.getView().findViewById(R.id.ebook_container).setBackgroundColor(0xFF0F0F0F);

            host.mSelectionView.mBackgroundColorForBottomView = 0xFF0F0F0F;
        }
        else if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_SEPIA.getValue()) == 0){
            host.getView().setBackgroundColor(0xFFF5EFDC);
            v.setBackgroundColor(0xFFF5EFDC);
            host.docFooterControls.setBackgroundColor(0xFFF5EFDC);
            host.getView().findViewById(R.id.ebook_container).setBackgroundColor(0xFFF5EFDC);

            host.mSelectionView.mBackgroundColorForBottomView = 0xFFF5EFDC;
        }
        else{
            host.getView().setBackgroundColor(0xFFFFFFFF);
            v.setBackgroundColor(0xFFFFFFFF);
            host.docFooterControls.setBackgroundColor(0xFFFFFFFF);
            host.getView().findViewById(R.id.ebook_container).setBackgroundColor(0xFFFFFFFF);

            host.mSelectionView.mBackgroundColorForBottomView = 0xFFFFFFFF;
        }
    }

    /**
     * The hash combines the book id with the web view width and height, so each screen size has
     * its own cached pages. After a rotation, the cache for the new size is read.
     */
    public Vector<EBookPageInfo> readPaginationCache() {
        String hash = AppSettings.getInstance().getEBookSettings().paginationHashForBook(host.mBook.getBookID(),
                host.mWebView.getWidth(), host.mWebView.getHeight());

        return host.mBook.ReadPageCache(hash);
    }

    /**
     * Also refreshes the whole-book page list. Returns the page number of the first entry whose
     * document identifier matches, ignoring case, or -1 when there is no cache or no match.
     */
    public int findFirstPageForCurrentDocument(){
        int pageForDocument = -1;
        if (host != null && host.mBook != null && host.mWebView != null){
            host.mPagesForWholeBook = readPaginationCache();
            if (host.mPagesForWholeBook == null) return pageForDocument;
            for (EBookPageInfo pageInfo : host.mPagesForWholeBook){
                if (pageInfo.getDocumentIdentifier().equalsIgnoreCase(host.mDocument.getIdentifier())){
                    pageForDocument = pageInfo.getPageNumber();
                    break;
                }
            }
        }
        
        return pageForDocument;
    }

    private void moveDocumentToLastReadBlr() {
        Fragment currenDocument = DocumentRegistry.getInstance().getCurrentDocument();
        // The container is hidden only when the host is the current e-book document. The reload
        // then starts from the saved last-read BLR, set as the rotation BLR.
        if ((currenDocument instanceof EBookFragment) && currenDocument == host) {
            this.fadeView(host.ebookContainer, true);
        }


        if ((host.mBook != null)) {
            host.setmRotationBLR(host.mBook.getLastReadBLR());
        }
        host.reload(false);

        if (host != null && host.mSelectionView != null) {
            host.mSelectionView.createBottomHiderView(null);
        }
    }

    public void onEvent(EvtCreateNewBookmark evtCreateNewBookmark) {
        Fragment currenDocument = DocumentRegistry.getInstance().getCurrentDocument();
        // Only the current document acts. The bookmark is made at the fixed selection point 100,
        // 20, with no BLR.
        if (currenDocument == host) {
            host.mSelectionX = 100;
            host.mSelectionY = 20;

            host.bmHandler.createBookmark(true, null, host.mSelectionX, host.mSelectionY);
            clearSelection() ;
        }
    }


    public void  onEvent(EvtChangeCurrentEbookSettings event) {
        if (host == null)
            return;

        if (host.mBook == null) {
            return;
        }

        // Only the fragment showing the same book changes its read mode, and the mode is saved.
        // Switching to scroll mode shows the bottom bar separator.
        if (host.mBook.getBookID() != event.getEbookFragment().mBook.getBookID()) {
            // this is a different book fragment. We are not interested
            return;
        }

        int currentMode = event.getBookReadMode();
        host.mBook.setPaginate(currentMode);
        try {
            host.mBook.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (host.mBook.getPaginate() == EBookSettings.BookReadMode.SCROLL_MODE.getValue()) {
            EventBus.getDefault().post(new EvtShowBottomBarSeparator());

        }
        host.updateNavigationArrowsViewPosition();
        hideVerseSelectionView();


    }

    public void deleteSelectedAnnotation() {

        // Links are looked up before anything is deleted. An annotation without a note or bookmark
        // is deleted outright and the deletion is logged; one with a note or bookmark only loses
        // its highlight. Links are then removed, and highlight and tag reloads are posted. The
        // view removed is selectedAnnotationForDeletion, not mSelectionAnnotation.
        final List<DBLink> linksReleatedToDeletedAnnotation =
                DBLink.findLinksForAnnotation(host.mSelectionAnnotation.getId());
        final List<DBLink> referrerLinks =
                DBLink.getLinksThatPointToThisAnnotation(host.mSelectionAnnotation);
        try {
            if (host.mSelectionAnnotation.getNoteID() == null
                    && host.mSelectionAnnotation.getBookmarkID() == null) {
                //first delete the annotation from local db
                host.mSelectionAnnotation.delete();

                //analytics
                DBBook dbBook = DBBook.findBookByBookID(host.mSelectionAnnotation.getBookID());
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_DELETEHIGHLIGHT(host.mSelectionAnnotation.getDocumentID(),dbBook.getTitle());
            } else {
                host.mSelectionAnnotation.deleteHighlightInfo();
            }
            if (linksReleatedToDeletedAnnotation != null && linksReleatedToDeletedAnnotation.size() > 0) {
                DBLink.removeAllLinksFromAnnotation(host.mSelectionAnnotation);
            }
            //finally reload the highlights from local db
            EventBus.getDefault().post(new EvtReloadHighlightsFromDB(host.mBook.getBookID()));

            //reload the tags
            EventBus.getDefault().post(new EvtReloadTags());
        } catch (Exception e) {
            e.printStackTrace();
        }

        //delete also the html from webview
        if (host != null && host.mAnnotationsView != null) {

            //remove the annotation view from the webview
            if (host.mAnnotationsView.selectedAnnotationForDeletion != null) {
                host.mAnnotationsView.deleteAnnotationView(host.mAnnotationsView.selectedAnnotationForDeletion, true, null);

                if (linksReleatedToDeletedAnnotation != null && linksReleatedToDeletedAnnotation.size() > 0) {
                    host.mAnnotationsView.removeLinkViewForAnnotationThatPointsToThisBlr(referrerLinks, null);
                }
            }
        }
        host.getController().clearSelection();
    }

    /**
     * Removes the annotation's links from the database and its view from the overlay, then the
     * link views that point to it. When such views are removed, the highlight is redrawn afterward
     * if the annotation still has tags.
     */
    public void removeAllLinksForAnnotationFromLinkIconMenu(final DBAnnotation theAnnotation) {
        final List<DBLink> linksReleatedToDeletedAnnotation =
                DBLink.findLinksForAnnotation(theAnnotation.getId());
        final List<DBLink> referrerLinks =
                DBLink.getLinksThatPointToThisAnnotation(theAnnotation);
        try {
            if (linksReleatedToDeletedAnnotation != null
                    && linksReleatedToDeletedAnnotation.size() > 0) {
                DBLink.removeAllLinksFromAnnotation(theAnnotation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //delete also the html from webview
        if (host != null && host.mAnnotationsView != null) {

            //remove the annotation view from the webview
            if (theAnnotation != null) {
                host.mAnnotationsView.deleteAnnotationView(theAnnotation, false, null);

                if (linksReleatedToDeletedAnnotation != null && linksReleatedToDeletedAnnotation.size() > 0) {
                    host.mAnnotationsView.removeLinkViewForAnnotationThatPointsToThisBlr(referrerLinks, new Runnable() {
                        @Override
                        public void run() {
                            // redraw the highlight if the annotation still has tags
                            List<DBTag> tags = DBTag.tagsForAnnotation(theAnnotation.getId());
                            if (tags != null && !tags.isEmpty()) {
                                AnnotationViewCoordinatesCalculator.getInstance().handleHighlightAnnotation(host.mAnnotationsView, theAnnotation, host.mWebView,true);
                            }
                        }
                    });
                }
            }
        }
    }


    public void onEventMainThread(final EvtDeleteAnnotationAndLink event) {
        if (host == null || host.mBook == null)
            return;

        // An annotation of this book is cleaned up directly. Otherwise the link end in this book
        // is looked up; failing that, the other link end is used when it belongs to this book.
        if (event.getAnnotation().getBookID() == host.mBook.getBookID()) {
            //annotation must be deleted from this webview

            if (event.getAnnotation() != null) {

                //delete all links from parent-annotation
                removeAllLinksForAnnotationFromLinkIconMenu(event.getAnnotation());

            }
        } else {
            DBAnnotation theAnnotation = event.getLinkThatPointsToDeletedLinkFromBook(host.mBook.getBookID());
            if (theAnnotation != null) {
                removeAllLinksForAnnotationFromLinkIconMenu(theAnnotation);
            } else {
                // otherwise check whether the other link end belongs to this book
                if (event.getOtherLinkEndAnnotation() != null && event.getOtherLinkEndAnnotation().getBookID() == host.mBook.getBookID()) {
                    //delete all links from parent-annotation
                    removeAllLinksForAnnotationFromLinkIconMenu(event.getOtherLinkEndAnnotation());
                }
            }
        }
    }

    public void onEvent(EvtBookFavorite event) {
        DBBook book;
        // Falls back to the resumed book when no book is loaded. The favorite flag changes only on
        // that object and is not saved here.
        if (host.mBook != null) {
            book = host.mBook;
        } else {
            book = host.mBookResumed;
        }
        if (book == null) {
            return;
        }
        if (book.getMediaId() == event.getMediaId()) {
            book.setFavorite(event.isFavorite());
        }
    }

    private void updateOpenedDate() {
        // Sets and saves the opened date; a failed save is printed.
        host.mBook.setOpened(new Date());
        try {
            host.mBook.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public EBookFragmentControllerStudyPlan getStudyPlanController() {
        return studyPlanController;
    }

    public EBookFragmentControllerStudyPlan getStudyPlanControllerOrCreateIfNull() {
        if (studyPlanController == null) {
            studyPlanController = new EBookFragmentControllerStudyPlan(host);
        }
        return studyPlanController;
    }

    /**
     * Finishes reading for all weekly study plans of the current controller, drops it
     * and creates a new study plan controller for the same ebook fragment.
     */
    public EBookFragmentControllerStudyPlan recreateStudyPlanControllerForSameEbookFragment() {
        if (studyPlanController != null) {

            studyPlanController.finishReadingForAllWeeklyStudyPlansForOpenBook();
            studyPlanController = null;

        }
        return getStudyPlanControllerOrCreateIfNull();
    }

    public void onEvent(final EvtStudyPlanCreated evtStudyPlanCreated) {
        // Acts only on overall plans for this book, and only once the web view has a size, since
        // the position sample uses the view's height. The current position becomes the rotation
        // BLR, and the fragment reloads at it.
        if (evtStudyPlanCreated.getBookId() == host.getFragmentBookId() && evtStudyPlanCreated.getStudyPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_OVERALL
                && host.mWebView != null && host.mWebView.getHeight() != 0 && host.mWebView.getWidth() != 0) {
            // remember the current position and reload the fragment
            callBlrAtPoint(new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    host.setmRotationBLR(value);
                    host.reloadFragment();
                }
            });
        }
    }


    /**
     * Listener called when a study plan is added.
     * If the study plan belongs to the book of this fragment, the weekly study plans are refreshed.
     * @param addedStudyPlan
     */
    public void onEventMainThread(EvtStudyPlanAdded addedStudyPlan) {
        List<DBBook> book = DBLinkStudyPlanToEBook.findBooksForStudyPlanId(addedStudyPlan.getStudyPlanId());

        if (book == null || book.isEmpty()) {
            return;
        }

        // Only the first linked book is compared.
        if (book.get(0).getBookID() != host.getFragmentBookId()) {
            return;
        }

        if(addedStudyPlan.getAddedStudyPlan().getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_OVERALL) {
            onEvent(new EvtStudyPlanCreated(1,book.get(0).getBookID(), addedStudyPlan.getStudyPlanId()));
        }
        // When the plan is one of this book's weekly plans, the list is refreshed. If all of them
        // are stopped, the host is told so.
        if (studyPlanController.isInWeeklyStudyPlansList(addedStudyPlan.getStudyPlanId())) {
            //something changed for the list of weekly-study-plans for EBook.
            studyPlanController.refreshWeeklyStudyPlansForEBookList();

            //if all weekly study plans for the EBook are stopped, notify the fragment
            if (studyPlanController.areAllWeeklyStudyPlansForEBookStopped()) {

                host.onStudyPlanForBookStartedOrStopped(false);

            }
        }

    }

    /**
     * Listener called when a study plan for a book is started or stopped.
     * @param evt
     */
    public void onEventMainThread(final EvtStudyPlanForBookStartedOrStopped evt) {
        // A start always notifies the host; a stop notifies it only when every weekly plan of the
        // book is stopped.
        if (host != null && host.getFragmentBookId() == evt.getBookId()) {
            if (evt.isStarted()) {
                host.onStudyPlanForBookStartedOrStopped(true);
            } else {
                if (studyPlanController != null && studyPlanController.areAllWeeklyStudyPlansForEBookStopped()) {
                    host.onStudyPlanForBookStartedOrStopped(false);
                }
            }
        }

    }

    /**
     * What is done in {@link #onEvent(EvtStudyPlanCreated)} should also be done here after the study-plans are added to list.
     * Additionally check if the new added or edite study plans are weekly and belong to the current book.
     * if so, make same treatment like in {@link #onEvent(EvtStudyPlanCreated)}
     *
     * @param studyPlansAddedOrUpdatedAfterSync
     */
    public void onEventMainThread(final EvtStudyPlansSyncFinished studyPlansAddedOrUpdatedAfterSync) {
        if (host == null || host.mBook == null) return;
        for (Pair<Integer, String> deletedStudyPlan :
                studyPlansAddedOrUpdatedAfterSync.getDeletedStudyPlansIds()) {
            //resend the event to self to make the same cleanup proceduer as if the study plan was deleted by our self
            onEvent(new EvtStudyPlanDeleted(deletedStudyPlan.first, deletedStudyPlan.second));
        }
        // Deleted plans have already gone through the normal delete handler above. Overall plans
        // of this book are handled like newly created ones, and the synced sessions are handled
        // once if any plan belongs to this book.
        boolean atLeastOneStudyPlanBelongsToThisBook = false;
        for (Pair<Integer, String> addedOrEditedStudyPlan : studyPlansAddedOrUpdatedAfterSync.getAddedOrEditedStudyPlans()) {
            if (addedOrEditedStudyPlan.first == (host.getFragmentBookId())) {
                atLeastOneStudyPlanBelongsToThisBook = true;
                DBStudyPlan studyPlan = DBStudyPlan.findStudyPlanByStudyPlanId(addedOrEditedStudyPlan.second);
                if (studyPlan != null && studyPlan.getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_OVERALL) {
                    onEvent(new EvtStudyPlanCreated(1, addedOrEditedStudyPlan.first, addedOrEditedStudyPlan.second));
                }
            }

        }
        //if at least one added or edited study plan belongs to the current book, handle the synced sessions
        if (atLeastOneStudyPlanBelongsToThisBook) {
            studyPlanController.handleSessionSync();

        }


    }


    /**
     * Assure that keepScreenOn is applied properly.
     *
     * @param keepScreenOnSettingChanged
     */
    public void onEventMainThread(EvtKeepScreenOnSettingChanged keepScreenOnSettingChanged) {
        if (host != null) {
            host.applyKeepScreenOnSetting();
        }
    }


    public void onEvent(EvtRedrawAnnotationsAndTagsAFterTagColorChanged tagsChanged) {
        // Only annotations of this book are redrawn, and each redraw posts its own tag reload.
        for (DBAnnotation annotation : tagsChanged.getTagAnnotations()) {
            if (annotation.getBookID() == host.mBook.getBookID()) {
                //redraw now
                redrawAnnotation(annotation);
            }
        }
    }


    /**
     * Redraws the annotation views on the UI thread and reloads the tags
     * @param annotation
     */
    public void redrawAnnotation(final DBAnnotation annotation) {

        // The annotation's view is removed before its tag or note view and its highlight are
        // rebuilt, so no old view stays behind. The tag reload is posted from the calling thread
        // and may arrive before this runnable runs.
        host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //delete this annotation from highlight tags view
                host.mAnnotationsView.deleteAnnotationView(annotation, true, null);

                //create new annotation tags view
                host.mAnnotationsView.handleTagOrNoteForAnnotation(host.mBook, annotation, host.mWebView, true);

                //also recalculate links and make the necessary repositioning in the ebook page
                AnnotationViewCoordinatesCalculator.getInstance().handleHighlightAnnotation(host.mAnnotationsView, annotation, host.mWebView, true);

            }
        });


        //post event to reload the tags
        EventBus.getDefault().post(new EvtReloadTags());

    }


    public void onEvent(EvtAnnotationUpdated evt) {
    }
}
