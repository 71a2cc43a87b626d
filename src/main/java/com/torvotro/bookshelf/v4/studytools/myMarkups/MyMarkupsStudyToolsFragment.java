/*
 * Shows a "My Markups" screen where four radio buttons choose which child fragment fills the
 * selected_markup_fragment container. The bookmarks button uses a bookmarks fragment, and tags,
 * notes and highlights share one annotations fragment. The chosen tab is stored in AppSettings as
 * one of the SUB_FRAGMENT_* values. That value is read back when the view is built, when
 * showMainAnnotationsView is called and when an EvtOpenAnnotationsForSelectedBook event arrives
 * over EventBus. A child already in the container, found by its tag, is reused before a new one is
 * created. Back presses are handed to whichever child is visible.
 */
package com.torvotro.bookshelf.v4.studytools.myMarkups;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.events.EvtShowBookmarks;
import com.torvotro.bookshelf.events.v4.EvtCloseApp;
import com.torvotro.bookshelf.events.v4.EvtOpenAnnotationsForSelectedBook;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.annotations.v4.AnnotationsStudyToolFragment4;
import com.torvotro.bookshelf.studytools.annotations.v4.MarkupsFilterDialog;
import com.torvotro.bookshelf.studytools.bookmarks.v4.BookmarksStudyToolFragment4;
import com.torvotro.bookshelf.v4.studytools.BaseStudytoolsNavigationFragment;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

public class MyMarkupsStudyToolsFragment extends BaseStudytoolsNavigationFragment implements CompoundButton.OnCheckedChangeListener {
    public static final String TAG = "MyMarkupsStudyToolsFragment";

    private BookmarksStudyToolFragment4 bookmarksStudyToolFragment4;
    private AnnotationsStudyToolFragment4 annotationsStudyToolFragment4;
    private RadioGroup topRadioGroup;
    private RadioButton bookmarks;
    private RadioButton tags;
    private RadioButton notes;
    private RadioButton highlights;

    /**
     * These values are what setCurrentMarkupsNavigationState stores. selectCorrectMarkupTab treats
     * any unknown value as bookmarks, while onEvent does nothing for it.
     */
    public static final int SUB_FRAGMENT_BOOKMARKS = 0;
    public static final int SUB_FRAGMENT_TAGS = 1;
    public static final int SUB_FRAGMENT_NOTES = 2;
    public static final int SUB_FRAGMENT_HIGHLIGHTS = 3;

    /**
     * Retaining the instance keeps the child fragment references across configuration changes.
     * onCreateView still runs again and re-checks the stored tab.
     */
    public static MyMarkupsStudyToolsFragment newInstance() {
        MyMarkupsStudyToolsFragment s = new MyMarkupsStudyToolsFragment();
        s.setRetainInstance(true);
        return s;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v4_fragment_my_markups, container, false);

        View topNavigationBar = view.findViewById(R.id.my_markups_top_navigation_bar);
        // On tablets the bar width is clamped to the shorter screen side, so a 2560x1600 display
        // gives 1600 px in either orientation. The cast requires the bar's parent to be a
        // LinearLayout.
        if (AppSettings.getInstance().isTablet()) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topNavigationBar.getLayoutParams();
            params.width = Math.min(metrics.widthPixels, metrics.heightPixels);
            topNavigationBar.setLayoutParams(params);
        }

        // Listeners are attached before selectCorrectMarkupTab. That way, checking the stored
        // tab's button fires onCheckedChanged and loads its child, but only if that button was not
        // already checked.
        topRadioGroup = (RadioGroup) view.findViewById(R.id.radioGroup2);
        bookmarks = (RadioButton) view.findViewById(R.id.btnBookmarks);
        bookmarks.setOnCheckedChangeListener(this);
        tags = (RadioButton) view.findViewById(R.id.btnTags);
        tags.setOnCheckedChangeListener(this);
        notes = (RadioButton) view.findViewById(R.id.btnNotes);
        notes.setOnCheckedChangeListener(this);
        highlights = (RadioButton) view.findViewById(R.id.btnHighlights);
        highlights.setOnCheckedChangeListener(this);

        selectCorrectMarkupTab();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered check stops repeated resumes from registering the same subscriber
        // twice. Any exception from registration is passed to
        // preventRestoringStateOnNextApplicationLaunch instead of propagating.
        try {
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
        } catch (Exception e) {
            BookshelfApp.preventRestoringStateOnNextApplicationLaunch(getActivity(), e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering only here keeps events arriving while the fragment is paused or hidden.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFiltersClicked(View v) {
        AppSettings.getInstance().setShowingPopup(true);
        // The dialog gets the id of the checked radio button, so it knows which tab is active.
        MarkupsFilterDialog filtersDialog = new MarkupsFilterDialog(getActivity(), topRadioGroup.getCheckedRadioButtonId());
        filtersDialog.show(v);
    }

    /**
     * Re-shows the child that matches the stored tab. For the tags state nothing happens.
     */
    public void onEvent(EvtOpenAnnotationsForSelectedBook event) {
        switch (AppSettings.getInstance().getCurrentMarkupsNavigationState()) {
            case SUB_FRAGMENT_BOOKMARKS:
                (bookmarksStudyToolFragment4).onEvent(new EvtShowBookmarks());
                break;
            case SUB_FRAGMENT_NOTES:
                (annotationsStudyToolFragment4).showNotesTab();
                break;
            case SUB_FRAGMENT_HIGHLIGHTS:
                (annotationsStudyToolFragment4).showHighlightsTab();
                break;
            case SUB_FRAGMENT_TAGS:
            default:
                break;
        }
    }

    /**
     * Public entry point that re-checks the stored tab; it has the same effect as the call in
     * onCreateView.
     */
    public void showMainAnnotationsView() {
        selectCorrectMarkupTab();
    }

    private void selectCorrectMarkupTab() {
        switch (AppSettings.getInstance().getCurrentMarkupsNavigationState()) {
            case SUB_FRAGMENT_TAGS:
                tags.setChecked(true);
                break;
            case SUB_FRAGMENT_NOTES:
                notes.setChecked(true);
                break;
            case SUB_FRAGMENT_HIGHLIGHTS:
                highlights.setChecked(true);
                break;
            case SUB_FRAGMENT_BOOKMARKS:
            default:
                bookmarks.setChecked(true);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
        // RadioGroup also calls back with false for the button losing its check, and that call is
        // ignored. Only the newly checked button is handled.
        if (value) {
            switch (compoundButton.getId()) {
                case R.id.btnBookmarks: {
                    // The state is saved before the child is shown, so later reads in onEvent and
                    // selectCorrectMarkupTab agree with the visible tab.
                    AppSettings.getInstance().setCurrentMarkupsNavigationState(SUB_FRAGMENT_BOOKMARKS);

                    Fragment f = openExistingFragmentInContainer(this, BookmarksStudyToolFragment4.TAG, R.id.selected_markup_fragment);
                    // Either branch assigns bookmarksStudyToolFragment4, which the next call
                    // depends on.
                    if (f == null) {
                        createNewBookmarksFragment();
                    } else {
                        bookmarksStudyToolFragment4 = ((BookmarksStudyToolFragment4) f);
                    }
                    bookmarksStudyToolFragment4.prepareForDisplayingBookmarksForCurrentDocument(0);
                    break;
                }
                case R.id.btnTags: {
                    // Tags go through the shared helper with bulk mode off and the same 300 ms
                    // delay used for notes and highlights.
                    showTagView(false, 300);
                    break;
                }
                case R.id.btnNotes: {
                    AppSettings.getInstance().setCurrentMarkupsNavigationState(SUB_FRAGMENT_NOTES);

                    Fragment f = openExistingFragmentInContainer(this, AnnotationsStudyToolFragment4.TAG, R.id.selected_markup_fragment);
                    if (f == null) {
                        createNewNoteFragment();
                    } else {
                        annotationsStudyToolFragment4 = ((AnnotationsStudyToolFragment4) f);
                    }

                    // The notes view is switched on a Handler 300 ms later instead of immediately,
                    // so the call runs after this callback and the container change above have
                    // returned.
                    new Handler().postDelayed(() -> (annotationsStudyToolFragment4).showNotesTab(), 300);
                    break;
                }
                case R.id.btnHighlights: {
                    AppSettings.getInstance().setCurrentMarkupsNavigationState(SUB_FRAGMENT_HIGHLIGHTS);

                    Fragment f = openExistingFragmentInContainer(this, AnnotationsStudyToolFragment4.TAG, R.id.selected_markup_fragment);
                    if (f == null) {
                        createNewHighlightFragment();
                    } else {
                        annotationsStudyToolFragment4 = ((AnnotationsStudyToolFragment4) f);
                    }

                    new Handler().postDelayed(() -> (annotationsStudyToolFragment4).showHighlightsTab(), 300);
                    break;
                }
            }
        }
    }

    /**
     * This is the tags path; bulkMode is passed through unchanged to showTagsTab. A new
     * annotations fragment is built inline here instead of in a create helper.
     */
    private void showTagView(boolean bulkMode, final int delay) {
        AppSettings.getInstance().setCurrentMarkupsNavigationState(SUB_FRAGMENT_TAGS);

        Fragment f = openExistingFragmentInContainer(this, AnnotationsStudyToolFragment4.TAG, R.id.selected_markup_fragment);
        if (f == null) {
            annotationsStudyToolFragment4 = AnnotationsStudyToolFragment4.newInstance();
            // TAB_SHOW is a static field shared by all AnnotationsStudyToolFragment4 instances, so
            // it is set before the new fragment is opened. The three creation paths differ only in
            // the value they assign.
            AnnotationsStudyToolFragment4.TAB_SHOW = AnnotationsStudyToolFragment4.TYPE_TAG;
            openNewFragmentInContainer(this, annotationsStudyToolFragment4, AnnotationsStudyToolFragment4.TAG, R.id.selected_markup_fragment);
        } else {
            annotationsStudyToolFragment4 = ((AnnotationsStudyToolFragment4) f);
        }

        new Handler().postDelayed(() -> (annotationsStudyToolFragment4).showTagsTab(bulkMode), delay);
    }

    /**
     * Replaces the field with a fresh bookmarks fragment and places it in the container under its
     * tag. That tag is how openExistingFragmentInContainer finds it next time.
     */
    private void createNewBookmarksFragment() {
        bookmarksStudyToolFragment4 = BookmarksStudyToolFragment4.newInstance();
        openNewFragmentInContainer(this, bookmarksStudyToolFragment4, BookmarksStudyToolFragment4.TAG, R.id.selected_markup_fragment);
    }

    private void createNewNoteFragment() {
        annotationsStudyToolFragment4 = AnnotationsStudyToolFragment4.newInstance();
        AnnotationsStudyToolFragment4.TAB_SHOW = AnnotationsStudyToolFragment4.TYPE_NOTE;
        openNewFragmentInContainer(this, annotationsStudyToolFragment4, AnnotationsStudyToolFragment4.TAG, R.id.selected_markup_fragment);
    }

    private void createNewHighlightFragment() {
        annotationsStudyToolFragment4 = AnnotationsStudyToolFragment4.newInstance();
        AnnotationsStudyToolFragment4.TAB_SHOW = AnnotationsStudyToolFragment4.TYPE_HIGHLIGHT;
        openNewFragmentInContainer(this, annotationsStudyToolFragment4, AnnotationsStudyToolFragment4.TAG, R.id.selected_markup_fragment);
    }

    /**
     * Does nothing until a bookmarks child has been created.
     */
    public void showBookmarksListFromDialog() {
        if (bookmarksStudyToolFragment4 != null)
            bookmarksStudyToolFragment4.showBookmarksListFromDialog();
    }

    @Override
    public void onBackButtonPressed() {
        // If the bookmarks child is visible, a tablet closes the app at once. A phone first
        // returns to the list of books with bookmarks when that list is hidden, and closes only
        // when it is already shown. If only the annotations child is visible, its controller
        // handles the press. If neither is visible, nothing happens.
        if (bookmarksStudyToolFragment4 != null && bookmarksStudyToolFragment4.isVisible()) {
            if (AppSettings.getInstance().isTablet()) {
                EventBus.getDefault().post(new EvtCloseApp());

            } else /* Phone */ {
                if (bookmarksStudyToolFragment4.getBookmarkBooksRelativeLayout().getVisibility() !=
                        View.VISIBLE) {
                    bookmarksStudyToolFragment4.changeUIToShowBooksWithBookmarks();

                } else {
                    EventBus.getDefault().post(new EvtCloseApp());
                }
            }

        } else if (annotationsStudyToolFragment4 != null && annotationsStudyToolFragment4.isVisible()) {
            annotationsStudyToolFragment4.getController().onBackPressed();
        }
    }

    @Override
    public boolean hasShoppingCartIcon() {
        return false;
    }

    @Override
    public boolean hasWishListIcon() {
        return false;
    }

    @Override
    public String getDocumentClass() {
        return "MyMarkupsStudyToolsFragment";
    }

    @Override
    public int getNavigationFragmentName() {
        return R.string.my_markups;
    }

    @Override
    public boolean hasFilters() {
        return true;
    }

    public enum CurrentBooksFilter {
        ALL, DOWNLOADED
    }
}
