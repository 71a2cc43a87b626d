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

import timber.log.Timber;

public class EBookFragmentController {

  private static final int FICTIVE_SELECTION_FOR_BOOKMARK_X = 100;
  private static final int FICTIVE_SELECTION_FOR_BOOKMARK_Y = 20;

  private EBookFragment host;
  EBookFragmentControllerPageTurnAnimator pageTurnAnimationController;
  private AlertDialog updateBLRDialog;

  public String bookLastReadBLR;
  private String synchronizedLastBLR;
  private boolean hasNewSynchronizedLastBLR = false;

  private EBookFragmentControllerStudyPlan studyPlanController;

  /**
   * Set back to true by the indexing-finished event for this book.
   */
  boolean canDoLocalSearch = true;
  /**
   * True from QUEUED/STARTED until pagination completes, fails or is cancelled.
   */
  public boolean paginationOfWholeBookIsGoingOn = false;
  /**
   * Constructor.
   * @param host host ebook fragment
   */
  public EBookFragmentController(EBookFragment host) {
    this.host = host;
    pageTurnAnimationController = new EBookFragmentControllerPageTurnAnimator(this.host, -1, 200, null, new Runnable() {
      @Override
      public void run() {
        // Runs postLoadFinal only for paged books whose current page is a valid index, 0 to size -
        // 1 of the loaded pages.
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
        // The callback fades the container in only if it is still INVISIBLE, so an already visible
        // container is left alone.
        host.documentPostLoadHandler.postLoadFinal(new ValueCallback() {
          @Override
          public void onReceiveValue(Object o) {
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
    // Search is re-enabled only when the finished index belongs to this fragment's book.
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
    // Runs on the main looper after one second.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      Timber.d("DIALOG BOOKMARKS SHOWN II");

      int bid = AppSettings.getInstance().readBookmarksFragmentBookId();

      // The showing-popup flag stops a second bookmarks dialog from opening, and -1 means no
      // bookmarks book was saved.
      if (!AppSettings.getInstance().isShowingPopup() && bid != -1) {
        DBBook book = DBBook.findBookByBookID(bid);
        DBMedia media = DBMedia.findMediaById(book.getMediaId());

        if (media != null) {
          // The flag is set before show() so an overlapping call sees it.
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
          if (DocumentRegistry.getInstance().isCurrentDocumentEBook()) {
            if (host != null && DocumentRegistry.getInstance().getCurrentDocument() == host) {
              if (host.tvChapterName != null) {
                // Until page info is available, the waiting text is shown instead of the chapter
                // name.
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
      // Both the book ID and the document identifier must match, so notes from other books or
      // documents leave this view unchanged.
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
    if (host.mBook != null) {
      if (PaginatorService.getInstance().isBookPaginating(host.mBook)) {
        shouldContinuePaginating = true;
      }
    }
    // Whether this book was paginating is read before cancelAllPaginating(), since cancelling
    // would change that answer; only a book that was mid-pagination gets its page cache emptied.
    PaginatorService.getInstance().cancelAllPaginating();
    // We empty the pagination cache after a slight delay.
    if (host.mBook != null) {
      if (shouldContinuePaginating) {
        // Emptying the cache is delayed 200 ms rather than done at once, giving the cancelled run
        // a moment before its cache contents are deleted.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            host.mBook.deletePageCacheContents();
          }
        }, 200);
      }
    }
    // After settings change, the reader returns to the last read position and the navigation
    // arrows are repositioned.
    moveDocumentToLastReadBlr();
    host.updateNavigationArrowsViewPosition();
    hideVerseSelectionView();
  }

  /**
   * Event to updated number of currently open documents.
   * @param event {@link EvtEBookUpdateOpenDocumentsCounter}
   */
  public void onEvent(EvtEBookUpdateOpenDocumentsCounter event) {
    // Plain onEvent handlers are not the main-thread variant, so the counter update is moved onto
    // the UI thread.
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
    if (host.mBook == null) {
      return;
    }
    // Pagination events for other books are ignored, and scroll books have no pages to track.
    if (host.mBook.getBookID() != event.getOperation().getBook().getBookID()) {
      return;
    }

    if (host.mBook.isScrollBook()) {
      return;
    }
    switch (event.getStatus()) {
      case QUEUED:
      case STARTED:
        hidePagingViews();
        if (host != null && host.getActivity() != null) {
          paginationOfWholeBookIsGoingOn = true;
          // Lock the current orientation while paginating
          host.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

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
        // Progress is the share of documents done, e.g. document 3 of 12 gives 0.25 and shows
        // "25"; the int cast truncates, so 2 of 3 shows 66. A zero total shows 0 instead of
        // dividing by zero.
        float percentage;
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
        CssPaginationStrategy.adjustChapterPageNumbersAsPageNumbersInWholeEBook(host);

        // The flag stays true during this 100 ms delay and is cleared only after the title and
        // paging views are refreshed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            updateChapterTitleView();
            showPagingViews();

            if(AppSettings.getInstance().isTablet()) {
              if (host != null && host.getActivity() != null) {
                host.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
              }
            }
            paginationOfWholeBookIsGoingOn = false;

          }
        }, 100);

        break;

      case FAILED:
        // Any exception while handling a failure is caught and printed so it does not leave this
        // handler.
        try {
          paginationOfWholeBookIsGoingOn = false;
          hidePagingViews();
          host.mBook.onPaginationFailed();
          host.mBook.update();

          // A null page list with current page -1 is the state the page-turn guard in the
          // constructor treats as "no pages", so postLoadFinal is skipped there.
          host.setmPages(null);
          host.setmCurrentPage(-1);

          if (host != null && host.getActivity() != null) {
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

    if ((host.mBook != null) && (event.bookdID == host.mBook.getBookID())) {
      if (host.isVisible()) {

        // Create the bookmark at the selection start, offset above the selection position
        host.bmHandler.createBookmark(true, host.mSelectionStartBLR, 0, host.mSelectionY
          - (int) host.getActivity().getResources().getDimension(R.dimen.bookmarks_popup_y_offset));

        // The selection is cleared after the bookmark is created, since the bookmark reads the
        // selection's start BLR and y.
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
    // Only the ebook currently shown refreshes its last read position.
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

  public void onEventMainThread(EvtOpenLinkCreationBar event) {
    if (host != null && host.pflLinkCreationBar != null) {

      // Without an activity the explanation text stays empty, but the bar is still shown.
      String text = "";
      if (host.getActivity() != null) {
        text = host.getActivity().getResources().getString(R.string.link_creation_explanation_text);
        // The cover is fetched only when a link is being made from an annotation in a fragment
        // that has a book. It uses this fragment's book, and a failed load leaves the image
        // unchanged.
        if (BookshelfApp.getLinkCreator().getFromAnnotation() != null &&
          BookshelfApp.getLinkCreator().getFromDocumentFragment() != null &&
          BookshelfApp.getLinkCreator().getFromDocumentFragment().mBook != null) {
          DBMedia media = DBMedia.findMediaByBookId(host.mBook.getBookID());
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
        if (host.clStudyPlanMilestoneLogFinished.getVisibility() == View.VISIBLE) {
          return; // return if already showing
        }
        final String text;
        // Zero or positive offsets use the "ahead" message and negative ones the "behind" message.
        // Math.abs keeps the shown number positive, so -3 shows 3.
        if (evt.getOffsetIsAhead() >= 0) {
          text = String.format(host.getResources().getString(R.string.study_plan_milestone_finished_message_ahead), Math.abs(evt.getOffsetIsAhead()));
        } else {
          text = String.format(host.getResources().getString(R.string.study_plan_milestone_finished_message_behind), Math.abs(evt.getOffsetIsAhead()));
        }

        final TextView tvAheadBy = host.clStudyPlanMilestoneLogFinished.findViewById(R.id.tv_milestone_ahead);
        tvAheadBy.setText(text);

        TransitionManager.beginDelayedTransition((ViewGroup) host.clStudyPlanMilestoneLogFinished.getRootView(), new Slide().setDuration(500));
        host.clStudyPlanMilestoneLogFinished.setVisibility(View.VISIBLE);

        final String timerString = host.getResources().getString(R.string.study_plan_milestone_timer_message);

        // The tag holds the running timer. A repeat event updates the text but does not restart
        // the countdown, so the popup still hides 15 s after the first event.
        if (host.clStudyPlanMilestoneLogFinished.getTag() != null) {
          return; // do not launch timer if already launched..just update popup
        }

        CountDownTimer timer = new CountDownTimer(15000, 1000) {
          @Override
          public void onTick(long millisUntilFinished) {
            TextView tvTimer = host.clStudyPlanMilestoneLogFinished.findViewById(R.id.tv_milestone_timer_text);
            // Integer division truncates the seconds, e.g. 14,600 ms left shows 14.
            tvTimer.setText(String.format(timerString, millisUntilFinished / 1000 + ""));
          }

          @Override
          public void onFinish() {
            if (host != null && host.clStudyPlanMilestoneLogFinished != null) {
              TransitionManager.beginDelayedTransition((ViewGroup) host.clStudyPlanMilestoneLogFinished.getRootView(), new Slide().setDuration(500));
              host.clStudyPlanMilestoneLogFinished.setVisibility(View.GONE);
              // Clearing the tag lets the next milestone event start a fresh timer.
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
      // Only plan type 0 is checked against a daily reading duration here.
      if (session.getStudyPlan().getPlanType() != 0) { // skip if plan type is not 0
        continue;
      }
      if (session.getStudyPlanLog() == null) { // skip if log entry is null
        continue;
      }
      if (session.getStudyPlanLog().getDateCompleted() != null) { // skip if already completed
        continue;
      }


      // Once the elapsed reading seconds reach the plan duration, the log gets a completion date.
      // The check above then skips this session on later events.
      if (session.getReadSessionElapsedTimeInSeconds() >= (session.getStudyPlan().getDuration())) {
        // The date is set before update() so that it is the value persisted.
        session.getStudyPlanLog().setDateCompleted(new Date());
        try {

          session.getStudyPlanLog().update();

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
        // Not yet reached: the finish time is recorded first, then elapsed time is recomputed from
        // it for the next check.
        session.markReadSessionFinishTime();
        session.calculateReadingSessionElapsedTime();

      }


    }

  }

}
