/*
 * Keeps an overlay of marker views above an ebook web view: highlight rectangles, bookmark icons,
 * tag, note and link buttons, study plan log icons, text selection boxes and temporary verse
 * highlights, all added as children of the inner layout found in onFinishInflate. A drawing pass
 * starts in AnnotationsDrawingStrategy, which turns off web view touch handling, loads the
 * chapter's annotations and study plan log entries from the database, and hands them with this
 * view to AnnotationViewCoordinatesCalculator. The draw methods here turn points from the page's
 * PointForBLR script, or given rects, into margins inside the inner layout. Each position is
 * snapped to the edge of its page, column or screen, depending on tablet or phone, scroll or paged
 * book, and column count. Lookup and removal methods walk the inner layout's children, mostly
 * matching by exact class and annotation id, and several removals are posted to the main looper so
 * they run later on the main thread.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBLink;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToStudyPlanLog;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.datamodel.DBStudyPlanLog;
import com.torvotro.bookshelf.datamodel.DBTag;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class AnnotationsViewWithBiDiScroll extends FrameLayout {

    /**
     * Id given to views made by createTemporaryHighlightViewForRect; clearAnnotationsViews and
     * deleteStudyPlanLogEntriesButtonViews skip children with this id, so those views outlive a
     * redraw of the annotations.
     */
    public static final int VERSEHIGHLIGHTVIEWID = 1050;

    /**
     * Main-looper handler used only by the retry runnable that drawAnnotationsOverChapterContent
     * posts.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Container that every marker view is added to and searched in; it stays null until
     * onFinishInflate runs, so all other methods need inflation to have finished first.
     */
    private FrameLayout mFrameLayout;
    //Selection
    private Vector<SelectionView> mSelectionViews;
    /**
     * Height of the square marker used for annotation buttons and also for bookmark and study plan
     * icons, converted from dp to pixels at each use.
     */
    private static final float ANNOTATION_MARKER_HEIGHT_IN_DP = 25;
    private static final float ANNOTATION_MARKER_WIDTH_IN_DP = 25;
    /**
     * Annotation-button offsets are subtracted from the right edge of the page, column or screen,
     * so a larger value moves the button further left.
     */
    private static final float ANNOTATION_MARKER_PHONE_SCROLL_MODE_INPAGE_OFFSET_IN_DP = 30;
    private static final float ANNOTATION_MARKER_PHONE_SINGLE_COLUMN_PAGE_MODE_INPAGE_OFFSET_IN_DP = 30;
    private static final float ANNOTATION_MARKER_TABLET_DOUBLE_COLUMN_PAGE_MODE_INPAGE_OFFSET_IN_DP = 30;
    /**
     * The tablet scroll-mode offset is a fractional 43 dp, so its pixel value depends on the
     * truncation in the int casts where it is used.
     */
    private static final float ANNOTATION_MARKER_TABLET_SCROLL_MODE_INPAGE_OFFSET_IN_DP = 43.0f;
    private static final float ANNOTATION_MARKER_TABLET_SINGLE_COLUMN_PAGE_MODE_INPAGE_OFFSET_IN_DP = 50;

    /**
     * Bookmark offsets are added to the left edge of the page or column, so bookmark and study
     * plan icons sit on the opposite side from annotation buttons.
     */
    private static final float BOOKMARK_PHONE_SCROLL_MODE_INPAGE_OFFSET_IN_DP = 5.0f;
    private static final float BOOKMARK_PHONE_SINGLE_COLUMN_PAGE_MODE_INPAGE_OFFSET_IN_DP = 5.0f;
    private static final float BOOKMARK_TABLET_DOUBLE_COLUMN_PAGE_MODE_INPAGE_OFFSET_IN_DP = 5.0f;
    private static final float BOOKMARK_TABLET_SCROLL_MODE_INPAGE_OFFSET_IN_DP = 5.0f;
    private static final float BOOKMARK_TABLET_SINGLE_COLUMN_PAGE_MODE_INPAGE_OFFSET_IN_DP = 5.0f;

    /**
     * Annotations of the current chapter ordered by start BLR, replaced on each
     * readAnnotationsForDocument call and passed as-is to the coordinates calculator.
     */
    private ArrayList<DBAnnotation> mAnnotations;
    /**
     * Study plan log entries for the current book and document, loaded together with mAnnotations.
     */
    private ArrayList<DBStudyPlanLog> mAnnotationsForStudyPlans;
    public DBAnnotation selectedAnnotationForDeletion;

    /**
     * The constructors only pass arguments to FrameLayout; mFrameLayout is assigned later, when
     * inflation calls onFinishInflate.
     */
    public AnnotationsViewWithBiDiScroll(Context context) {
        super(context);
    }

    public AnnotationsViewWithBiDiScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnnotationsViewWithBiDiScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the inner container; null before onFinishInflate has run.
     */
    public FrameLayout getFrameLayout() {
        return mFrameLayout;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looks the inner container up by id among this view's children; setContentWidth,
        // setContentHeight and every search below depend on this lookup having found it.
        mFrameLayout = findViewById(R.id.annotationsLayout);
    }

    /**
     * Takes a width in dp, converts it to pixels, applies it to the inner container, then copies
     * the inner container's width and height onto this view.
     */
    public void setContentWidth(int w) {
        ViewGroup.LayoutParams viewN = getFrameLayout().getLayoutParams();
        viewN.width = (int) BookshelfApp.convertDPToPixels(w);
        getFrameLayout().setLayoutParams(viewN);
        ViewGroup.LayoutParams view = getLayoutParams();
        // Copying both dimensions keeps this view exactly the size of the inner container, so its
        // scroll offsets and the margins of the markers stay in the same coordinate space.
        view.width = viewN.width;
        view.height = viewN.height;
        setLayoutParams(view);
    }

    /**
     * Same as setContentWidth but for height: the dp value is converted, set on the inner
     * container, and both dimensions are mirrored onto this view.
     */
    public void setContentHeight(int h) {
        ViewGroup.LayoutParams viewN = getFrameLayout().getLayoutParams();
        viewN.height = (int) BookshelfApp.convertDPToPixels(h);
        getFrameLayout().setLayoutParams(viewN);
        ViewGroup.LayoutParams view = getLayoutParams();
        view.height = viewN.height;
        view.width = viewN.width;
        setLayoutParams(view);
    }

    /**
     * Passes the new intensity to each child that is a HighlightView or a subclass of it (the
     * instanceof test admits subclasses); every other child is left untouched.
     */
    public void resetHighlightIntensity(int intensity) {
        for (int index = 0; index < mFrameLayout.getChildCount(); index++) {
            View subview = mFrameLayout.getChildAt(index);
            if (subview instanceof HighlightView) {
                ((HighlightView) subview).resetAlpha(intensity);
            }
        }
    }

    public final void clearAnnotationsViews() {
        //only clear the annotations views, not the highlighting selection ones
        for (int index = mFrameLayout.getChildCount() - 1; index >= 0; index--) {
            View subview = mFrameLayout.getChildAt(index);
            if (subview.getId() != VERSEHIGHLIGHTVIEWID) {
                mFrameLayout.removeView(subview);
            }
        }

    }

    /**
     * Removes study plan log buttons whose log entry links to a plan with this id, compared
     * ignoring case, so "ABC" also matches "abc". Buttons whose entry links to no plan at all are
     * removed too, while buttons with a null log entry stay. Children with the temporary verse
     * highlight id are never touched.
     */
    public final void deleteStudyPlanLogEntriesButtonViews(final String studyPlanID) {
        List<View> buttonSubviews = new ArrayList<View>();
        for (int index = mFrameLayout.getChildCount() - 1; index >= 0; index--) {
            View subview = mFrameLayout.getChildAt(index);
            if (subview.getId() != VERSEHIGHLIGHTVIEWID) {
                if (subview instanceof StudyPlanLogEntryButtonView) {
                    StudyPlanLogEntryButtonView studyPlanClickedView = (StudyPlanLogEntryButtonView) subview;
                    if (studyPlanClickedView != null && studyPlanClickedView.getmStudyPlaLogEntry() != null) {
                        DBStudyPlan rezPlan = DBLinkStudyPlanToStudyPlanLog.findStudyPlanIdForLogEntry(studyPlanClickedView.getmStudyPlaLogEntry().getId());
                        // A null plan means the lookup found no plan for this entry, and such a
                        // button is removed whatever studyPlanID was passed.
                        if (rezPlan != null) {
                            String studyPlanIDToCheck = rezPlan.getPlanId();
                            if (studyPlanIDToCheck != null && studyPlanIDToCheck.equalsIgnoreCase(studyPlanID)) {
                                buttonSubviews.add(subview);
                            }
                        } else {
                            buttonSubviews.add(subview);
                        }
                    }
                }
            }
        }

        // Matches are collected first and removed here, so the child list is not changed while the
        // scan above is still indexing into it.
        for (int i = buttonSubviews.size() - 1; i >= 0; i--) {
            if (buttonSubviews.get(i) != null) {
                mFrameLayout.removeView(buttonSubviews.get(i));
            }
        }

        //refresh the view
        mFrameLayout.invalidate();
    }

    /**
     * Loads both lists synchronously on the calling thread; the cast needs the finder to return an
     * ArrayList at runtime, or a ClassCastException is thrown.
     */
    public void readAnnotationsForDocument(final int bookID, final String chapterIdentifier, final String documentHref) {
        mAnnotations = (ArrayList<DBAnnotation>) DBAnnotation.findAnnotationsForDocumentInBookOrderByStartBlr(bookID, chapterIdentifier);
        //book 2934 looks up its study plan log entries by chapter identifier, all others by document href
        mAnnotationsForStudyPlans = DBStudyPlanLog.findStudyPlanLogEntriesForOverallStudyPlanByBookIdAndDocumentId(bookID, bookID==DBBook.SCRIPTURES_ID_EN?chapterIdentifier:(documentHref));
    }

    /**
     * Runs one drawing pass: the before hook, removal of the old marker views, a fresh database
     * read, then the hand-off to the calculator. When book or document is null it returns at once
     * and neither hook runs, so whatever afterDrawAnnotationsOp would signal is not signalled for
     * this call.
     */
    private void drawAnnotationsOverChapterContent(final DBBook book, final DBDocument document, final EBookWebView webView, final boolean isForHorizontalScroll, final Runnable beforeDrawAnnotationsOp, final Runnable afterDrawAnnotationsOp) {
        //make sure the ebooks is opened
        if (book == null || document == null) {
            return;
        }

        if (beforeDrawAnnotationsOp != null) {
            beforeDrawAnnotationsOp.run();
        }
        // Old markers are removed before the new read so markers of a previous chapter never stay
        // visible over this one.
        clearAnnotationsViews();

        // The read has to finish before the calculator call below, because mAnnotations and
        // mAnnotationsForStudyPlans are passed by reference right after it.
        readAnnotationsForDocument(book.getBookID(), document.getIdentifier(), document.getHref());

        // Counts how many times the runnable below has been rescheduled; it is shared with the
        // runnable through the closure.
        final AtomicInteger atomicInteger = new AtomicInteger(0);

        // First runs after 10 ms. While mAnnotations is non-null and empty it reschedules itself
        // every 100 ms until the counter reaches 3: runs at about 10, 110, 210 and 310 ms, the
        // last one seeing 3 and stopping. A null list ends it at once with no reschedule, and a
        // non-empty list removes any pending copy.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAnnotations != null) {
                    if (mAnnotations.size() <= 0 && atomicInteger.intValue() != 3) {
                        atomicInteger.set(atomicInteger.intValue() + 1);
                        mHandler.postDelayed(this, 100);
                    } else {
                        mHandler.removeCallbacks(this);
                    }

                }
            }
        }, 10);

        if (book == null || document == null) {
            return;
        }
        // Passes this view, both loaded lists and the after hook to the calculator; the strategy
        // class's after hook is what makes the overlay visible and turns touch handling back on.
        AnnotationViewCoordinatesCalculator.getInstance().handleAllAnnotationsForChapterV4(
                AnnotationsViewWithBiDiScroll.this,
                book,
                mAnnotations,
                mAnnotationsForStudyPlans,
                webView,
                isForHorizontalScroll,
                afterDrawAnnotationsOp
        );
    }

    /**
     * Searches through the array of HighlightViews to find those related to the provided annotation
     * returns an arraylist of rects with the coordinates within the annotationsView
     */
    public ArrayList<Rect> getRectsForHighlightAnnotation(DBAnnotation annotation) {
        // Matches by exact class, so HighlightView subclasses are not included here even though
        // resetHighlightIntensity includes them. Each rect is the view's laid-out bounds in the
        // inner container; an annotation drawn over three lines yields three rects, and an unknown
        // id yields an empty list.
        ArrayList<Rect> rvRect = new ArrayList<>();

        View subview;
        Rect rect;
        for (int index = 0; index < mFrameLayout.getChildCount(); index++) {
            subview = mFrameLayout.getChildAt(index);
            if (subview.getClass().equals(HighlightView.class)) {
                if (((HighlightView) subview).getAnnotation().getId() == annotation.getId()) {
                    rect = new Rect(subview.getLeft(), subview.getTop(), subview.getRight(), subview.getBottom());
                    rvRect.add(rect);
                }
            }
        }
        return rvRect;
    }

    /**
     * Posts the search and removal to the main looper, so nothing is removed before this method
     * returns even when called on the main thread. A null annotation does nothing and never runs
     * runAfterHighlightDeletion.
     */
    public void deleteAnnotationView(final DBAnnotation annotation, final boolean tagOnly, final Runnable runAfterHighlightDeletion) {
        if (annotation == null) {
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<View> buttonSubviews = new ArrayList<>();
                // Scans from the last child back, so the candidate list is built in reverse child
                // order.
                for (int index = mFrameLayout.getChildCount() - 1; index >= 0; index--) {
                    View subview = mFrameLayout.getChildAt(index);
                    // Bookmarks match by bookmark id rather than by annotation id.
                    if (subview.getClass().equals(BookmarkButtonView.class)) {
                        if (((BookmarkButtonView) subview).getAnnotation().getBookmarkID().equals(annotation.getBookmarkID())) {
                            buttonSubviews.add(subview);
                        }
                    } else if (subview.getClass().equals(AnnotationButtonView.class)) {
                        // A button that shows only tags is a candidate only when tagOnly is set;
                        // any other button of this annotation is always a candidate.
                        if (((AnnotationButtonView) subview).getAnnotation().getId() == annotation.getId()) {
                            if (((AnnotationButtonView) subview).hasTagsOnly()) {
                                if (tagOnly)
                                    buttonSubviews.add(subview);
                            } else {
                                buttonSubviews.add(subview);
                            }
                        }
                    } else if (subview.getClass().equals(HighlightView.class)) {
                        // When both annotations carry highlight content, highlights match on equal
                        // content, so a highlight of a different annotation with the same content
                        // is also collected.
                        if (subview != null && ((HighlightView) subview).getAnnotation() != null && ((HighlightView) subview).getAnnotation().getHighlightContent() != null && annotation.getHighlightContent() != null) {
                            if (((HighlightView) subview).getAnnotation().getHighlightContent().equals(annotation.getHighlightContent())) {
                                buttonSubviews.add(subview);
                            }
                        } else if (subview != null && ((HighlightView) subview).getAnnotation().getId() == annotation.getId()) {
                            buttonSubviews.add(subview);
                        }
                    }
                }
                if (!buttonSubviews.isEmpty()) {
                    //check to see that we don't have a highlight for the note here - if we do, remove the highlight from the delete list
                    removeHighlightForNoteFromDeleteCandidates(buttonSubviews);
                    for (int i = buttonSubviews.size() - 1; i >= 0; i--) {
                        View view = buttonSubviews.get(i);
                        if (mFrameLayout != null && view != null) {
                            if (view instanceof BookmarkButtonView) {
                                mFrameLayout.removeView(view);
                            } else if (view instanceof AnnotationButtonView) {
                                // A note-only button is removed outright; any other button calls
                                // reconsiderImageToShow, and only a false result from that call
                                // removes it, while true keeps the button on screen.
                                if (((AnnotationButtonView) view).checkHasNoteOnly()) {
                                    mFrameLayout.removeView(view);
                                } else if (!((AnnotationButtonView) view).reconsiderImageToShow()) {
                                    mFrameLayout.removeView(view);
                                }
                            } else if (view instanceof HighlightView) {
                                // Highlights are removed and redrawn one by one, so an annotation
                                // drawn as several rects runs runAfterHighlightDeletion once per
                                // removed rect.
                                mFrameLayout.removeView(view);

                                //refresh the view
                                mFrameLayout.invalidate();

                                if (runAfterHighlightDeletion != null) {
                                    runAfterHighlightDeletion.run();
                                }
                            }
                        }
                    }
                }
            }

            // Picks the id of a note-only button among the candidates (scanning from the end, the
            // lowest-index one wins if there are several) and then drops every highlight candidate
            // with that id. With no note-only button the id stays -1.
            private void removeHighlightForNoteFromDeleteCandidates(List<View> buttonSubviews) {
                int idOfAnnotationWithNote = -1;
                for (int i = buttonSubviews.size() - 1; i >= 0; i--) {
                    View view = buttonSubviews.get(i);
                    if (view instanceof AnnotationButtonView) {
                        if (((AnnotationButtonView) view).checkHasNoteOnly()) {
                            if (((AnnotationButtonView) view).getAnnotation() != null) {
                                idOfAnnotationWithNote = ((AnnotationButtonView) view).getAnnotation().getId();
                            }
                        }
                    }
                }

                //now we either have an id if we hava a note, or we have not.  Either way, if I find the id in any highlightview that I can delete, then I won't delete that highlight view
                for (int i = buttonSubviews.size() - 1; i >= 0; i--) {
                    View view = buttonSubviews.get(i);
                    if (view instanceof HighlightView) {
                        if (((HighlightView) view).getAnnotation() != null && ((HighlightView) view).getAnnotation().getId() == idOfAnnotationWithNote) {
                            //I need to remove this from the list, it points to a note
                            buttonSubviews.remove(view);
                        }
                    }
                }
            }
        });
    }

    /**
     * For each button whose annotation id matches one of the links, it refreshes the button's
     * image and, if the annotation has no tags left, calls deleteAnnotationView with tagOnly set,
     * which posts a further removal. This work is delayed 300 ms; a null or empty list schedules
     * nothing.
     */
    public void removeLinkViewForAnnotationThatPointsToThisBlr(final List<DBLink> links, final Runnable runAfterAll) {

        if (links != null && links.size() > 0) {
            //search for the link icon that points there and remove it
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int index = mFrameLayout.getChildCount() - 1; index >= 0; index--) {
                        View subview = mFrameLayout.getChildAt(index);
                        if (subview.getClass().equals(AnnotationButtonView.class)) {
                            AnnotationButtonView wButtonView = (AnnotationButtonView) subview;
                            for (DBLink link : links) {
                                if (wButtonView.getAnnotation() != null && wButtonView.getAnnotation().getId() == link.getAnnotationId()) {
                                    wButtonView.reconsiderImageToShow();
                                    //reconsider deletion
                                    List<DBTag> tags = DBTag.tagsForAnnotation(link.getAnnotationId());
                                    if (tags.isEmpty()) {
                                        try {
                                            deleteAnnotationView(wButtonView.getAnnotation(), true, null);
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }, 300);

        }
        // runAfterAll is posted without delay and is not chained to the 300 ms task, so it runs
        // before the link-button cleanup.
        if (runAfterAll != null) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(runAfterAll);
        }
    }

    /**
     * x and y are in inner-container coordinates, as getHitRect reports bounds in the parent's
     * space. Among highlights and bookmarks that contain the point, the narrowest wins; for a 300
     * px highlight and a 50 px bookmark both under the point, the bookmark's annotation is
     * returned. Equal widths keep the earlier child, and no hit returns null.
     */
    public DBAnnotation getAnnotationAtPoint(int x, int y) {
        DBAnnotation annotation = null;
        Rect rect = new Rect();
        Rect selectedRect = new Rect();
        View subview;

        for (int index = 0; index < mFrameLayout.getChildCount(); index++) {
            subview = mFrameLayout.getChildAt(index);
            if (subview.getClass().equals(HighlightView.class)) {
                subview.getHitRect(rect);
                if (rect.contains(x, y)) {
                    if (annotation != null) {
                        if (rect.width() < selectedRect.width()) {
                            selectedRect.set(rect);
                            annotation = ((HighlightView) subview).getAnnotation();
                        }
                    } else {
                        annotation = ((HighlightView) subview).getAnnotation();
                        // selectedRect only becomes meaningful after this first hit, which is why
                        // the width comparison above is done only when an annotation is already
                        // chosen.
                        selectedRect.set(rect);
                    }
                }
            }
            if (subview.getClass().equals(BookmarkButtonView.class)) {
                subview.getHitRect(rect);
                if (rect.contains(x, y)) {
                    if (annotation != null) {
                        if (rect.width() < selectedRect.width()) {
                            selectedRect.set(rect);
                            annotation = ((BookmarkButtonView) subview).getAnnotation();
                        }
                    } else {
                        annotation = ((BookmarkButtonView) subview).getAnnotation();
                        selectedRect.set(rect);
                    }
                }
            }
        }

        return annotation;
    }

    /**
     * Compares the argument with each bookmark view's annotation id, not with its bookmark id, and
     * returns the first exact-class match or null.
     */
    public BookmarkButtonView getBookmarkView(int annotationWithBookmarkId) {
        View subview;
        for (int index = 0; index < mFrameLayout.getChildCount(); index++) {
            subview = mFrameLayout.getChildAt(index);
            if (subview.getClass().equals(BookmarkButtonView.class)) {
                //check tag id
                BookmarkButtonView view = (BookmarkButtonView) subview;
                if (annotationWithBookmarkId == view.getAnnotation().getId()) {
                    return view;
                }
            }
        }
        return null;
    }
    /**
     * Removes whatever view is given; null is ignored.
     */
    public void removeBookmarkView(View view){
        if(view!=null && mFrameLayout!=null){
            mFrameLayout.removeView(view);
        }
    }

    /**
     * Returns the first button in child order, the earliest added, whose hit rect contains the
     * point; unlike getAnnotationAtPoint there is no narrowest rule.
     */
    public AnnotationButtonView getAnnotationButtonViewAtPoint(int x, int y) {
        Rect rect = new Rect();
        View subview;
        for (int index = 0; index < mFrameLayout.getChildCount(); index++) {
            subview = mFrameLayout.getChildAt(index);
            if (subview.getClass().equals(AnnotationButtonView.class)) {
                subview.getHitRect(rect);
                if (rect.contains(x, y)) {
                    return (AnnotationButtonView) subview;
                }
            }
        }

        return null;
    }

    /**
     * Same first-hit search as getAnnotationButtonViewAtPoint, for study plan log buttons.
     */
    public StudyPlanLogEntryButtonView getStudyPlanLogEntryButtonViewAtPoint(int x, int y) {
        Rect rect = new Rect();
        View subview;
        for (int index = 0; index < mFrameLayout.getChildCount(); index++) {
            subview = mFrameLayout.getChildAt(index);
            if (subview.getClass().equals(StudyPlanLogEntryButtonView.class)) {
                subview.getHitRect(rect);
                if (rect.contains(x, y)) {
                    return (StudyPlanLogEntryButtonView) subview;
                }
            }
        }

        return null;
    }

    /**
     * Matches by annotation id and returns the first exact-class match, or null when none is
     * found.
     */
    public AnnotationButtonView getAnnotationButtonViewForAnnotation(DBAnnotation annotation) {
        View subview;
        for (int index = 0; index < mFrameLayout.getChildCount(); index++) {
            subview = mFrameLayout.getChildAt(index);
            if (subview.getClass().equals(AnnotationButtonView.class)) {
                if (((AnnotationButtonView) subview).getAnnotation().getId() == annotation.getId()) {
                    return (AnnotationButtonView) subview;
                }
            }
        }
        return null;
    }

    /**
     * Removes at most one button, the same one getAnnotationButtonViewAtPoint would return.
     */
    public void removeAnnotationButtonViewAtPoint(int x, int y) {
        AnnotationButtonView wAnnotationButtonView = getAnnotationButtonViewAtPoint(x, y);
        if (wAnnotationButtonView == null) {
            return;
        }
        mFrameLayout.removeView(wAnnotationButtonView);
    }

    /**
     * Searches through the array of HighlightViews to find those related to the provided annotation
     * and updates them with the newer annotation
     */
    public void updateAnnotation(DBAnnotation annotation) {
        View subview;
        for (int index = 0; index < mFrameLayout.getChildCount(); index++) {
            subview = mFrameLayout.getChildAt(index);
            if (subview.getClass().equals(HighlightView.class)) {
                // Only exact-class HighlightViews get the new object; buttons and bookmarks of the
                // same annotation keep the instance they were built with.
                if (((HighlightView) subview).getAnnotation().getId() == annotation.getId()) {
                    //set the new one
                    ((HighlightView) subview).setAnnotation(annotation);
                }
            }
        }
    }

    /**
     * Expects rects joined by '|'; the backslashes are needed because split takes a regular
     * expression. Each parsed rect is shifted by this view's scroll so screen coordinates become
     * container coordinates: a rect with left 10 while scrolled to x 1080 gets left 1090. The
     * offsets are read now, before the views are built on the main thread.
     */
    public final void createSelectionView(String selectionRectsAsString) {
        String[] strRects = selectionRectsAsString.split("\\|");
        final ArrayList<Rect> rects = new ArrayList<>();
        for (String rectStr : strRects) {
            Rect rect = Utils.rectFromString(rectStr);
            int scrollY = getScrollY();
            int scrollX = getScrollX();
            rect.left += scrollX;
            rect.right += scrollX;
            rect.top += scrollY;
            rect.bottom += scrollY;
            rects.add(rect);
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                createSelectionViewFromRects(rects);
            }
        });
    }

    /**
     * Replaces the whole previous selection: old SelectionViews are removed from the container
     * before the new ones are added, so only one selection is ever shown from this list. Each view
     * is sized to its rect and placed with top and left margins, which FrameLayout honours under
     * NO_GRAVITY. An empty list only clears.
     */
    private void createSelectionViewFromRects(ArrayList<Rect> rects) {

        if (mSelectionViews == null) {
            mSelectionViews = new Vector<>();
        } else {
            //clean all of them
            for (SelectionView selectionView : mSelectionViews) {
                mFrameLayout.removeView(selectionView);
            }

            mSelectionViews.clear();
        }
        for (Rect rct : rects) {
            SelectionView selectionView = new SelectionView(getActivityContext(getContext()));
            LayoutParams acOPImgBtnLayoutParams = new LayoutParams(
                    rct.width(), rct.height(),
                    Gravity.NO_GRAVITY);
            acOPImgBtnLayoutParams.setMargins(rct.left, rct.top, 0, 0);
            mFrameLayout.addView(selectionView, acOPImgBtnLayoutParams);
            mSelectionViews.add(selectionView);
        }
    }

    /**
     * Follows the ContextWrapper chain through getBaseContext until it reaches an Activity; it
     * returns null when the chain ends at a non-wrapper or at null.
     */
    private Activity getActivityContext(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivityContext(((ContextWrapper) context).getBaseContext());
            }
        }
        return null;
    }

    /**
     * Does nothing when no selection has been made yet or it is already empty.
     */
    public final void clearSelection() {

        if (mSelectionViews == null || mSelectionViews.size() == 0) {
            return;
        }
        for (SelectionView selectionView : mSelectionViews) {
            mFrameLayout.removeView(selectionView);
        }

        mSelectionViews.clear();
    }

    /**
     * Adds a plain view over the rect, using the rect's coordinates as given with no scroll shift,
     * unlike createSelectionView. Its id makes it survive clearAnnotationsViews; none of the
     * searches here match it, since they test for specific view classes.
     */
    public void createTemporaryHighlightViewForRect(Rect rct) {
        View view = new View(getActivityContext(getContext()));
        view.setBackgroundColor(-2143168325);
        view.setBackgroundResource(R.drawable.highlight_rounded_corner);
        view.setId(VERSEHIGHLIGHTVIEWID);
        android.widget.FrameLayout.LayoutParams acOPImgBtnLayoutParams = new android.widget.FrameLayout.LayoutParams(
                rct.width(), rct.height(),
                Gravity.NO_GRAVITY);
        acOPImgBtnLayoutParams.setMargins(rct.left, rct.top, 0, 0);
        mFrameLayout.addView(view, acOPImgBtnLayoutParams);
    }

    public void getPointForAnnotationBlrForLinkCreator(final EBookWebView webView, DBAnnotation annotation, final DBBook book) {
        // The start BLR is inserted between single quotes in the script call; the result comes
        // back JSON-encoded, so a string result arrives wrapped in double quotes.
        String getPointForBLRStartbLR = String.format("PointForBLR('%s');", annotation.getStartBLR());
        webView.evaluateJavascript(getPointForBLRStartbLR, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                if (value != null && !value.equalsIgnoreCase("null")) {
                    Point point = Utils.pointFromString(value);
                    // On paged books the point from the page is relative to the visible page, so
                    // adding the web view's horizontal scroll turns it into a position across all
                    // pages.
                    if (!book.isScrollBook()) {
                        point.x += webView.getScrollX();
                    }
                    BookshelfApp.getLinkCreator().setFromAnnotationLinkIconPoint(point);
                }
            }
        });
    }

    /**
     * Forwards to the calculator, which works out the point and may draw the button.
     */
    private void calculatePointForTagOrNoteForAnnotationAndDrawIt(final EBookWebView webView, final DBAnnotation annotation, final DBBook book, final boolean isForHorizontalScroll) {
        AnnotationViewCoordinatesCalculator.getInstance().calculatePointForTagOrNoteForAnnotationAndEventuallyDrawIt(this, webView, annotation, book, isForHorizontalScroll);
    }

    /**
     * Snaps the button to the right edge of the page or column holding the point. Tablet, one
     * column, width 1000, x 2350: (2350 / 1000) * 1000 = 2000, then + 1000 − 50 dp gives the right
     * edge of the page spanning 2000–3000. Scroll books put it at a fixed distance from the right
     * and shift y by the vertical scroll. The point is changed in place.
     */
    public void drawAnnotationButtonViewAtPoint(EBookWebView webView, DBAnnotation annotation, DBBook book, Point point, boolean isForHorizontalScroll) {

        // The original x is kept because the snapping below changes point.x, and the decision to
        // draw at all rests on this original value.
        int initialX = point.x;

        AnnotationButtonView wAnnotationButtonView = new AnnotationButtonView(getActivityContext(getContext()), annotation);
        if (AppSettings.getInstance().isTablet()) {
            if (book.isScrollBook()) {
                point.x = (webView.getWidth() - ((int) BookshelfApp.convertDPToPixels(ANNOTATION_MARKER_TABLET_SCROLL_MODE_INPAGE_OFFSET_IN_DP)));
                point.y += getScrollY();
            } else if (BookshelfApp.DOCUMENT_COLUMNS == 1) {
                //correct the point
                point.x = ((point.x / webView.getWidth()) * webView.getWidth()) + webView.getWidth() - (int) BookshelfApp.convertDPToPixels(ANNOTATION_MARKER_TABLET_SINGLE_COLUMN_PAGE_MODE_INPAGE_OFFSET_IN_DP);
                if (isForHorizontalScroll) {
                    point.x += getScrollX();
                }

            } else {
                if (isForHorizontalScroll) {
                    point.x += getScrollX();
                }
                // Two columns, width 1000, x 2350: evaluated left to right, (2350 / 500) * 1000 /
                // 2 = 2000, plus 500 minus the offset puts the button at the right edge of the
                // column spanning 2000–2500. Here the scroll is added before snapping, whereas the
                // one-column branch adds it after.
                point.x = (point.x / (webView.getWidth() / 2)) * webView.getWidth() / 2 + (webView.getWidth() / 2) - (int) BookshelfApp.convertDPToPixels(ANNOTATION_MARKER_TABLET_DOUBLE_COLUMN_PAGE_MODE_INPAGE_OFFSET_IN_DP);
                if (BookshelfApp.deviceHasNonIntegerDensity()) {
                    // On non-integer densities, adds the density times (x / width / 2) in integer
                    // steps; x 2470 with width 1000 gives 2 / 2 = 1, so one density unit is added.
                    point.x += (int) ((point.x / webView.getWidth() / 2) * BookshelfApp.getDeviceDensity());
                }
            }
        } else {
            if (book.isScrollBook()) {
                //correct the point
                point.x = (webView.getWidth() - ((int) BookshelfApp.convertDPToPixels(ANNOTATION_MARKER_PHONE_SCROLL_MODE_INPAGE_OFFSET_IN_DP)));
                point.y += getScrollY();
            } else {
                //correct the point
                if (BookshelfApp.deviceHasNonIntegerDensity()) {
                    // Adds half a dp for each page before this one: x 2350 with width 1000 is page
                    // 2 and gets two half-dps on top of the snapped edge.
                    point.x = (int) (((point.x / webView.getWidth()) * webView.getWidth()) + webView.getWidth()
                            + ((point.x / webView.getWidth()) * BookshelfApp.convertDPToPixels(0.5f))
                            - (int) BookshelfApp.convertDPToPixels(ANNOTATION_MARKER_PHONE_SINGLE_COLUMN_PAGE_MODE_INPAGE_OFFSET_IN_DP));
                } else {
                    point.x = ((point.x / webView.getWidth()) * webView.getWidth())
                            + webView.getWidth()
                            - (int) BookshelfApp.convertDPToPixels(ANNOTATION_MARKER_PHONE_SINGLE_COLUMN_PAGE_MODE_INPAGE_OFFSET_IN_DP);
                }
                if (isForHorizontalScroll) {
                    point.x += getScrollX();
                }
            }
        }

        LayoutParams acOPImgBtnLayoutParams = new LayoutParams(
                (int) BookshelfApp.convertDPToPixels(ANNOTATION_MARKER_WIDTH_IN_DP), (int) BookshelfApp.convertDPToPixels(ANNOTATION_MARKER_HEIGHT_IN_DP),
                Gravity.NO_GRAVITY);
        acOPImgBtnLayoutParams.setMargins(point.x, point.y, 0, 0);

        // A button is drawn only when the original x is positive; a point at 0 or left of it
        // produces nothing.
        if (initialX > 0) {
            //replace an existing button of the same annotation at this point
            AnnotationButtonView foundView = getAnnotationButtonViewAtPoint(point.x, point.y);
            if (foundView == null || foundView.getAnnotation() == null) {
                //nothing to do
            } else if (foundView.getAnnotation().getId() == annotation.getId()) {
                removeAnnotationButtonViewAtPoint(point.x, point.y);
            }

            // The view is built in every case, but it is added only when the annotation has a
            // link, a note or tags.
            if (wAnnotationButtonView.isAnnotationHasLink() || wAnnotationButtonView.isAnnotationHasNote() || wAnnotationButtonView.isAnnotationHasTags()) {
                mFrameLayout.addView(wAnnotationButtonView, acOPImgBtnLayoutParams);
            }
        }
    }

    private void calculatePointForBookmarkAndEventuallyDrawIt(final EBookWebView webView, final DBAnnotation annotation, final DBBook book, final boolean isForHorizontalScroll, final BookshelfApp.IObjectCallbackRunnable resultRunnable) {
        String getPointForBLRStartbLR = String.format("PointForBLR('%s');", annotation.getStartBLR());
        webView.evaluateJavascript(getPointForBLRStartbLR, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Unlike getPointForAnnotationBlrForLinkCreator, null, empty and "null" results
                // are rejected before the quotes are stripped; nothing is drawn without a point.
                if (value != null && value.length() > 0 && !value.equalsIgnoreCase("null")) {
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    Point point = Utils.pointFromString(value);
                    drawBookmarkAtPoint(webView, annotation, book, point, isForHorizontalScroll, resultRunnable);
                }
            }
        });
    }

    /**
     * Only forwards to calculatePointForBookmarkAndEventuallyDrawIt with the same arguments.
     */
    private void calculatePointForBookmarkAndDrawIt(final EBookWebView webView, final DBAnnotation annotation, final DBBook book, final boolean isForHorizontalScroll, final BookshelfApp.IObjectCallbackRunnable resultRunnable) {
        calculatePointForBookmarkAndEventuallyDrawIt(webView, annotation, book, isForHorizontalScroll, resultRunnable);
    }

    /**
     * Mutates the given point in place and snaps it to the left edge of its page or column plus a
     * small offset, returning margins for a 25 dp square icon. Phone, paged, width 1000, x 2350:
     * 2000 plus 5 dp. On tablets in scroll mode y is shifted by the vertical scroll only when
     * isForHorizontalScroll is set, while on phones it always is.
     */
    private FrameLayout.LayoutParams calculateBookmarkIconGraphicalCoordinates(EBookWebView webView, DBBook book, Point point, boolean isForHorizontalScroll) {
        if (AppSettings.getInstance().isTablet()) {
            if (book.isScrollBook()) {
                point.x = (int) BookshelfApp.convertDPToPixels(BOOKMARK_TABLET_SCROLL_MODE_INPAGE_OFFSET_IN_DP);
                if (isForHorizontalScroll) {
                    point.y += getScrollY();
                }
            } else if (BookshelfApp.DOCUMENT_COLUMNS == 1) {
                //correct the point
                point.x = ((point.x / webView.getWidth()) * webView.getWidth()) + (int) BookshelfApp.convertDPToPixels(BOOKMARK_PHONE_SINGLE_COLUMN_PAGE_MODE_INPAGE_OFFSET_IN_DP);
                if (isForHorizontalScroll) {
                    point.x += getScrollX();
                }

            } else {
                if (isForHorizontalScroll) {
                    point.x += getScrollX();
                }
                // Two columns, width 1000, x 2350: (2350 / 500) * 500 = 2000, plus 5 dp, puts the
                // icon at the left edge of the column spanning 2000–2500.
                point.x = (point.x / (webView.getWidth() / 2)) * (webView.getWidth() / 2) + (int) BookshelfApp.convertDPToPixels(BOOKMARK_TABLET_DOUBLE_COLUMN_PAGE_MODE_INPAGE_OFFSET_IN_DP);
                if (BookshelfApp.deviceHasNonIntegerDensity()) {
                    point.x += (int) ((point.x / webView.getWidth() / 2) * BookshelfApp.getDeviceDensity());
                }
            }
        } else {
            if (book.isScrollBook()) {
                point.x = (int) BookshelfApp.convertDPToPixels(BOOKMARK_PHONE_SCROLL_MODE_INPAGE_OFFSET_IN_DP);
                point.y += getScrollY();
            } else {
                //correct the point
                point.x = ((point.x / webView.getWidth()) * webView.getWidth()) + (int) BookshelfApp.convertDPToPixels(BOOKMARK_PHONE_SINGLE_COLUMN_PAGE_MODE_INPAGE_OFFSET_IN_DP);
                if (BookshelfApp.deviceHasNonIntegerDensity()) {
                    // On non-integer densities x is raised again by half a dp for each page index
                    // and by the in-page offset once more, using the already snapped x to find the
                    // page index.
                    point.x = (int) (point.x +
                            (((point.x / webView.getWidth()) * BookshelfApp.convertDPToPixels(0.5f)) +
                            (int) BookshelfApp.convertDPToPixels(BOOKMARK_PHONE_SINGLE_COLUMN_PAGE_MODE_INPAGE_OFFSET_IN_DP)));
                }
                if (isForHorizontalScroll) {
                    point.x += getScrollX();
                }
            }
        }

        FrameLayout.LayoutParams acOPImgBtnLayoutParams = new FrameLayout.LayoutParams(
                (int) BookshelfApp.convertDPToPixels(ANNOTATION_MARKER_WIDTH_IN_DP), (int) BookshelfApp.convertDPToPixels(ANNOTATION_MARKER_HEIGHT_IN_DP),
                Gravity.NO_GRAVITY);
        acOPImgBtnLayoutParams.setMargins(point.x, point.y, 0, 0);
        return acOPImgBtnLayoutParams;
    }

    /**
     * The original x decides visibility because calculateBookmarkIconGraphicalCoordinates
     * overwrites pointOnPage.x.
     */
    public void drawBookmarkAtPoint(EBookWebView webView, DBAnnotation annotation, DBBook book, Point pointOnPage, boolean isForHorizontalScroll, BookshelfApp.IObjectCallbackRunnable resultRunnable) {
        int initialX = pointOnPage.x;

        FrameLayout.LayoutParams acOPImgBtnLayoutParams = calculateBookmarkIconGraphicalCoordinates(webView, book, pointOnPage, isForHorizontalScroll);

        BookmarkButtonView wAnnotationButtonView = new BookmarkButtonView(getActivityContext(getContext()), annotation);

        // With width 1080, an original x of 500 is drawn and reported to resultRunnable; 0, 1080
        // or 1200 are skipped. In the other mode the bookmark is always added and resultRunnable
        // is never called.
        if (isForHorizontalScroll) {
            //only draw bookmarks that lie on the visible page
            if (initialX > 0 && initialX < webView.getWidth()) {
                mFrameLayout.addView(wAnnotationButtonView, acOPImgBtnLayoutParams);
                if (resultRunnable != null) {
                    resultRunnable.runWithParameter(acOPImgBtnLayoutParams);
                }
            }

        } else {
            mFrameLayout.addView(wAnnotationButtonView, acOPImgBtnLayoutParams);
        }
    }

    /**
     * Uses the same placement and visible-page test as drawBookmarkAtPoint, but takes its context
     * from getContext directly and has no result callback.
     */
    public void drawStudyPlanLogIconAtPoint(EBookWebView webView, DBStudyPlanLog log, DBBook book, Point pointOnPage, boolean isForHorizontalScroll) {
        int initialX = pointOnPage.x;

        FrameLayout.LayoutParams acOPImgBtnLayoutParams = calculateBookmarkIconGraphicalCoordinates(webView, book, pointOnPage, isForHorizontalScroll);

        StudyPlanLogEntryButtonView wAnnotationButtonView = new StudyPlanLogEntryButtonView(getContext(), log);

        if (isForHorizontalScroll) {
            if (initialX > 0 && initialX < webView.getWidth()) {
                mFrameLayout.addView(wAnnotationButtonView, acOPImgBtnLayoutParams);
            }

        } else {
            mFrameLayout.addView(wAnnotationButtonView, acOPImgBtnLayoutParams);
        }
    }

    /**
     * Annotations without a bookmark id get no bookmark icon and resultRunnable is not called.
     */
    public void handleBookmarkAnnotation(DBBook book, final DBAnnotation annotation, final EBookWebView webView, final boolean isForHorizontalScroll, final BookshelfApp.IObjectCallbackRunnable resultRunnable) {
        if (annotation.getBookmarkID() != null) {
            calculatePointForBookmarkAndDrawIt(webView, annotation, book, isForHorizontalScroll, resultRunnable);
        }
    }

    /**
     * Forwards to calculatePointForTagOrNoteForAnnotationAndDrawIt, which hands the work to the
     * calculator.
     */
    public void handleTagOrNoteForAnnotation(DBBook book, final DBAnnotation annotation, final EBookWebView webView, final boolean isForHorizontalScroll) {
        calculatePointForTagOrNoteForAnnotationAndDrawIt(webView, annotation, book, isForHorizontalScroll);
    }

    /**
     * Adds one HighlightView per rect, each sized to its rect. In the horizontal mode the margins
     * are shifted by the scroll and a rect is drawn only when 0 < left < web view width, so with
     * width 1080 a rect at left 0 or 1200 is skipped; otherwise every rect is drawn as given.
     */
    void drawHighlightAnnotation(DBAnnotation annotation, ArrayList<Rect> arrayRects, boolean isForHorizontalScroll, EBookWebView webView) {
        Rect normalizedRect;
        //draw the newly requested annotation
        for (Rect rct : arrayRects) {
            normalizedRect = rct;
            HighlightView anHighlightView = new HighlightView(getActivityContext(getContext()), annotation);
            FrameLayout.LayoutParams acOPImgBtnLayoutParams = new FrameLayout.LayoutParams(
                    normalizedRect.width(), normalizedRect.height(),
                    Gravity.NO_GRAVITY);
            if (isForHorizontalScroll) {
                acOPImgBtnLayoutParams.setMargins(normalizedRect.left + getScrollX(), normalizedRect.top + getScrollY(), 0, 0);
            } else {
                acOPImgBtnLayoutParams.setMargins(normalizedRect.left, normalizedRect.top, 0, 0);
            }
            if (isForHorizontalScroll) {
                if (normalizedRect.left + getScrollX() > getScrollX() && normalizedRect.left + getScrollX() < getScrollX() + webView.getWidth()) {
                    mFrameLayout.addView(anHighlightView, acOPImgBtnLayoutParams);
                }
            } else {
                mFrameLayout.addView(anHighlightView, acOPImgBtnLayoutParams);
            }
        }
    }

    /**
     * Chooses when existing annotations are drawn; the choice is kept in a static field, so it is
     * shared by every fragment in the process.
     */
    public static class AnnotationsDrawingStrategy {
        public static final int DRAW_EXISTING_ANNOTATIONS_AFTER_DOCUMENT_LOAD = 0;
        public static final int DRAW_EXISTING_ANNOTATIONS_AFTER_EVERY_DOCUMENT_SCROLL = 1;
        public static final int DRAW_EXISTING_ANNOTATIONS_DO_NOT_DRAW = 2;

        private static int currentDrawStrategy;

        /**
         * Records the strategy and then acts on it; only the after-load strategy draws anything
         * here, and the other two values just record the choice.
         */
        public static void executeAnnotationsDrawingStrategy(int annotationDrawStrategy, final EBookFragment ebookFragment) {
            currentDrawStrategy = annotationDrawStrategy;
            switch (annotationDrawStrategy) {
                case DRAW_EXISTING_ANNOTATIONS_AFTER_DOCUMENT_LOAD:
                    drawAnnotationsAfterHtmlChapterIsRendered(ebookFragment.mBook.isScrollBook(), ebookFragment);
                    break;
                case DRAW_EXISTING_ANNOTATIONS_AFTER_EVERY_DOCUMENT_SCROLL:
                    break;
                case DRAW_EXISTING_ANNOTATIONS_DO_NOT_DRAW:
                    break;
            }
        }

        /**
         * Scroll books pass true as isForHorizontalScroll and paged books pass false. Both
         * branches turn off the web view's touch handling before drawing, and afterwards make the
         * overlay visible, turn touch handling back on and count down
         * cdlAnnotationsDrawingFinishedSynchronizer.
         */
        private static void drawAnnotationsAfterHtmlChapterIsRendered(boolean isScrollbook, final EBookFragment ebookFragment) {
            //draw the annotations as soon as the html is complete - that is, when annotations haven't been loaded yet
            if (!isScrollbook) {
                ebookFragment.mAnnotationsView.drawAnnotationsOverChapterContent(
                        ebookFragment.mBook,
                        ebookFragment.mDocument,
                        ebookFragment.mWebView,
                        false,
                        new Runnable() {
                            @Override
                            public void run() {
                                //execute before annotations drawing
                                ebookFragment.webViewEnableListeningForOnTouchEvents(false);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                //execute upon finishing annotations drawing
                                if (ebookFragment != null && ebookFragment.getActivity() != null) {
                                    ebookFragment.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ebookFragment.mAnnotationsView.setVisibility(View.VISIBLE);
                                            ebookFragment.webViewEnableListeningForOnTouchEvents(true);
                                            ebookFragment.cdlAnnotationsDrawingFinishedSynchronizer.countDown();
                                        }
                                    });
                                }
                            }
                        });
            } else {
                ebookFragment.mAnnotationsView.drawAnnotationsOverChapterContent(
                        ebookFragment.mBook,
                        ebookFragment.mDocument,
                        ebookFragment.mWebView,
                        true,
                        new Runnable() {
                            @Override
                            public void run() {
                                //execute before annotations drawing
                                ebookFragment.webViewEnableListeningForOnTouchEvents(false);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                //execute upon finishing annotations drawing
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ebookFragment.mAnnotationsView.setVisibility(View.VISIBLE);
                                        ebookFragment.webViewEnableListeningForOnTouchEvents(true);
                                        ebookFragment.cdlAnnotationsDrawingFinishedSynchronizer.countDown();
                                    }
                                });
                            }
                        });
            }
        }
    }
}
