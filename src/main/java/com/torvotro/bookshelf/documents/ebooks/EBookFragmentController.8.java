package com.torvotro.bookshelf.documents.ebooks;

import android.util.Pair;
import android.webkit.ValueCallback;
import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBLink;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToEBook;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.datamodel.DBTag;
import com.torvotro.bookshelf.events.EvtAnnotationUpdated;
import com.torvotro.bookshelf.events.EvtBookFavorite;
import com.torvotro.bookshelf.events.EvtReloadHighlightsFromDB;
import com.torvotro.bookshelf.events.EvtReloadTags;
import com.torvotro.bookshelf.events.EvtShowBottomBarSeparator;
import com.torvotro.bookshelf.events.v4.EvtChangeCurrentEbookSettings;
import com.torvotro.bookshelf.events.v4.EvtDeleteAnnotationAndLink;
import com.torvotro.bookshelf.events.v4.EvtKeepScreenOnSettingChanged;
import com.torvotro.bookshelf.events.v4.EvtRedrawAnnotationsAndTagsAFterTagColorChanged;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanAdded;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanCreated;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanDeleted;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanForBookStartedOrStopped;
import com.torvotro.bookshelf.events.v4.EvtStudyPlansSyncFinished;
import com.torvotro.bookshelf.settings.EBookSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;

import de.greenrobot.event.EventBus;
import java.util.Date;
import java.util.List;

/**
 * Subscriber for the greenrobot EventBus. Methods named onEvent run on the posting thread, and
 * methods named onEventMainThread run on the main thread. Each handler checks whether the event
 * concerns the book shown by the host fragment.
 */
public class EBookFragmentController {


    private EBookFragment host;


    private EBookFragmentControllerStudyPlan studyPlanController;


    public void  onEvent(EvtChangeCurrentEbookSettings event) {
        if (host == null)
            return;

        if (host.mBook == null) {
            return;
        }

        // The settings event names the fragment it came from, so fragments showing other books
        // ignore it.
        if (host.mBook.getBookID() != event.getEbookFragment().mBook.getBookID()) {
            // this is a different book fragment. We are not interested
            return;
        }

        int currentMode = event.getBookReadMode();
        // The new mode is set in memory before persisting it. If update() fails, the error is only
        // printed, and the scroll-mode check below still sees the new value.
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

        // Both link lists are read before any database rows are removed, because the web view
        // cleanup further down needs them after the links are gone.
        final List<DBLink> linksReleatedToDeletedAnnotation =
                DBLink.findLinksForAnnotation(host.mSelectionAnnotation.getId());
        final List<DBLink> referrerLinks =
                DBLink.getLinksThatPointToThisAnnotation(host.mSelectionAnnotation);
        try {
            // An annotation with neither a note nor a bookmark is deleted outright. Otherwise only
            // its highlight data is cleared, so the note or bookmark survives.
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
            // Database failures are only printed. The web view cleanup and clearing the selection
            // still run.
            e.printStackTrace();
        }

        //delete also the html from webview
        if (host != null && host.mAnnotationsView != null) {

            //remove the annotation view from the webview
            if (host.mAnnotationsView.selectedAnnotationForDeletion != null) {
                host.mAnnotationsView.deleteAnnotationView(host.mAnnotationsView.selectedAnnotationForDeletion, true, null);

                // The referrer link views are removed only when the annotation had links of its
                // own, not whenever referrerLinks is non-empty.
                if (linksReleatedToDeletedAnnotation != null && linksReleatedToDeletedAnnotation.size() > 0) {
                    host.mAnnotationsView.removeLinkViewForAnnotationThatPointsToThisBlr(referrerLinks, null);
                }
            }
        }
        host.getController().clearSelection();
    }

    /**
     * Removes the links of an annotation without deleting the annotation itself, then removes the
     * matching views.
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
                    // Only the links are gone, so once the link views are removed the highlight is
                    // drawn again if the annotation still has tags.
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

        // If the annotation is in this book, its own links are removed. Otherwise the event is
        // asked for an annotation in this book that links to it, and failing that, the other link
        // end is used if it belongs to this book.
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
        // mBookResumed is the fallback when mBook has not been set yet.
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

    /**
     * Created lazily for the current host, and kept until it is recreated.
     */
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

            // Reading is finished for the old controller's weekly plans before it is dropped, so
            // nothing stays open on the discarded instance.
            studyPlanController.finishReadingForAllWeeklyStudyPlansForOpenBook();
            studyPlanController = null;

        }
        return getStudyPlanControllerOrCreateIfNull();
    }

    public void onEvent(final EvtStudyPlanCreated evtStudyPlanCreated) {
        // Acts only on type 1 plans for this book, and only while the web view has a nonzero size.
        // Otherwise no position is captured and the fragment is not reloaded.
        if (evtStudyPlanCreated.getBookId() == host.getFragmentBookId() && evtStudyPlanCreated.getStudyPlanType() == 1
                && host.mWebView != null && host.mWebView.getHeight() != 0 && host.mWebView.getWidth() != 0) {
            // remember the current position and reload the fragment
            callBlrAtPoint(new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // The position is stored before reloadFragment() so the reload can return to
                    // it.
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

        // Only the first book linked to the plan is compared with this fragment.
        if (book.get(0).getBookID() != host.getFragmentBookId()) {
            return;
        }

        if(addedStudyPlan.getAddedStudyPlan().getPlanType() == 1) {
            // Handled the same way as a freshly created plan, synchronously, before the weekly
            // list is checked.
            onEvent(new EvtStudyPlanCreated(1,book.get(0).getBookID(), addedStudyPlan.getStudyPlanId()));
        }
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
        if (host != null && host.getFragmentBookId() == evt.getBookId()) {
            if (evt.isStarted()) {
                host.onStudyPlanForBookStartedOrStopped(true);
            } else {
                // A start is reported at once. A stop is reported only when every weekly plan for
                // this book is stopped.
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
        // Deletions are replayed before additions, so a plan removed during sync is cleaned up
        // before the added or edited plans are examined.
        for (Pair<Integer, String> deletedStudyPlan :
                studyPlansAddedOrUpdatedAfterSync.getDeletedStudyPlansIds()) {
            //resend the event to self to make the same cleanup proceduer as if the study plan was deleted by our self
            onEvent(new EvtStudyPlanDeleted(deletedStudyPlan.first, deletedStudyPlan.second));
        }
        boolean atLeastOneStudyPlanBelongsToThisBook = false;
        for (Pair<Integer, String> addedOrEditedStudyPlan : studyPlansAddedOrUpdatedAfterSync.getAddedOrEditedStudyPlans()) {
            // In these pairs, first is the book id and second the study plan id. The Integer is
            // unboxed for the comparison.
            if (addedOrEditedStudyPlan.first == (host.getFragmentBookId())) {
                atLeastOneStudyPlanBelongsToThisBook = true;
                DBStudyPlan studyPlan = DBStudyPlan.findStudyPlanByStudyPlanId(addedOrEditedStudyPlan.second);
                if (studyPlan != null && studyPlan.getPlanType() == 1) {
                    onEvent(new EvtStudyPlanCreated(1, addedOrEditedStudyPlan.first, addedOrEditedStudyPlan.second));
                }
            }

        }
        //if at least one added or edited study plan belongs to the current book, handle the synced sessions
        if (atLeastOneStudyPlanBelongsToThisBook) {
            // Runs once after the loop, no matter how many plans of this book were synced.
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

        // View changes go to the UI thread because onEvent handlers run on the posting thread. The
        // tag reload event below is posted right away, not after this block runs.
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
