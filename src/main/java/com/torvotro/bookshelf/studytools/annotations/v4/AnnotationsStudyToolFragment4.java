/*
 * Hosts the annotations view with three tab buttons (tags, notes, highlights) and forwards tab
 * changes to annView. The current tab and the selected tag and book ids live in public static
 * fields, so they outlast any single instance and are shared with AnnotationsController4. That
 * controller also needs them to choose what to refresh. The fragment is retained, and its
 * controller is built once in onCreateView, registered on EventBus in onResume and unregistered
 * only in onDestroy.
 */
package com.torvotro.bookshelf.studytools.annotations.v4;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.annotations.AnnotationsViewComponent;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

public class AnnotationsStudyToolFragment4 extends Fragment {

    public static final String TAG = "AnnotationsStudyToolFragment4";
    /**
     * These values identify the tabs and also serve as annotation types in
     * EvtAnnotationRemovedFromSortedArray.
     */
    public static final int TYPE_TAG = 1;
    public static final int TYPE_HIGHLIGHT = 3;
    public static final int TYPE_NOTE = 2;
    /**
     * Static, so a recreated view shows the last chosen tab. onCreateView uses it to set which
     * button is activated.
     */
    public static int TAB_SHOW = TYPE_TAG;
    /**
     * In these ids, -1 means nothing is selected. Switching tabs resets them.
     */
    public static int selectedHighlightsBookId = -1;
    public static int selectedNotesBookId = -1;
    public static int selectedTagId = -1;
    /**
     * Public because AnnotationsController4 reads and changes it directly.
     */
    public AnnotationsViewComponent annView;
    Button btnHighlights;
    Button btnNotes;
    Button btnTags;

    private AnnotationsController4 controller;

    /**
     * Factory method to create a new retained instance of this fragment.
     */
    public static AnnotationsStudyToolFragment4 newInstance() {
        AnnotationsStudyToolFragment4 fragment = new AnnotationsStudyToolFragment4();
        // A retained instance survives configuration changes, so the controller field is kept and
        // the null check in onCreateView reuses it.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.v4_fragment_annotations_study_tools, container, false);

        annView = view.findViewById(R.id.annViewComponent);
        annView.setActivity(getActivity());

        btnTags = (Button) view.findViewById(R.id.btnTags) ;
        btnTags.setActivated(TAB_SHOW == TYPE_TAG);
        btnTags.setOnClickListener(activateClickListener);
        btnNotes = (Button) view.findViewById(R.id.btnNotes);
        btnNotes.setActivated(TAB_SHOW == TYPE_NOTE);
        btnNotes.setOnClickListener(activateClickListener);
        btnHighlights = (Button) view.findViewById(R.id.btnHighlights);
        btnHighlights.setActivated(TAB_SHOW == TYPE_HIGHLIGHT);
        btnHighlights.setOnClickListener(activateClickListener);

        // Only on phones is the close layout's parent shown. Tapping the close layout hides the
        // soft keyboard when a view has focus.
        if (!AppSettings.getInstance().isTablet()) {
            View closeLayoutView = view.findViewById(R.id.close_layout_annotation);
            ((View) closeLayoutView.getParent()).setVisibility(View.VISIBLE);
            closeLayoutView.setOnClickListener(v -> {
                View focused = getActivity().getCurrentFocus();
                if (focused != null) {
                    ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
            });
        }

        // Creating the controller only once keeps the single EventBus registration tied to one
        // object.
        if(controller == null) controller = new AnnotationsController4(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // hide keyboard
        // Registration waits until the view exists, and the isRegistered check keeps repeated
        // onResume calls from registering twice. Because unregistering happens only in onDestroy,
        // events keep arriving while the fragment is paused.
        if (annView != null && !EventBus.getDefault().isRegistered(controller)) EventBus.getDefault().register(controller);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(controller != null && EventBus.getDefault().isRegistered(controller)) EventBus.getDefault().unregister(controller);
    }

    /**
     * Any tab click clears all three selections first. The tags button passes false, so the
     * regular tag list is shown.
     */
    public View.OnClickListener activateClickListener = v -> {
        AnnotationsStudyToolFragment4.this.clearSelectedItemsIds();
        int id = v.getId();
        if (id == R.id.btnTags) {
            showTagsTab(false);
        } else if (id == R.id.btnNotes) {
            showNotesTab();
        } else if (id == R.id.btnHighlights) {
            showHighlightsTab();
        }
    };

    /**
     * Clears the selected highlights book even when called from the controller, so the tab opens
     * on the book list.
     */
    public void showHighlightsTab() {
        btnTags.setActivated(false);
        btnNotes.setActivated(false);
        btnHighlights.setActivated(true);
        TAB_SHOW = TYPE_HIGHLIGHT;
        selectedHighlightsBookId = -1;
        annView.showHighlights();
    }

    public void showNotesTab() {
        btnTags.setActivated(false);
        btnHighlights.setActivated(false);
        btnNotes.setActivated(true);
        TAB_SHOW = TYPE_NOTE;
        selectedNotesBookId = -1;
        annView.showNotes();
    }

    /**
     * When fromSearch is true the main tags view is shown; otherwise showTags runs. The controller
     * passes true when no tag is selected.
     */
    public void showTagsTab(boolean fromSearch) {
        btnNotes.setActivated(false);
        btnHighlights.setActivated(false);
        btnTags.setActivated(true);
        TAB_SHOW = TYPE_TAG;
        if(fromSearch) annView.showMainTagsView();
        else annView.showTags();
    }

    public void clearSelectedItemsIds() {
        AnnotationsStudyToolFragment4.selectedTagId = -1;
        AnnotationsStudyToolFragment4.selectedNotesBookId = -1;
        AnnotationsStudyToolFragment4.selectedHighlightsBookId = -1;
    }

    public AnnotationsController4 getController() {
        return controller;
    }
}
