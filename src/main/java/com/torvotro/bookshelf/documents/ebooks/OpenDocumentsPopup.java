/*
 * Shows a focusable popup that lists opened documents through OpenDocumentsListViewAdapter, with a
 * study-sessions footer and commands for a new tab, edit mode and close all. createView builds the
 * content once and picks backgrounds and text colours from device type, the library flag and the
 * app theme. show registers this popup on EventBus, puts a separate dimming window on screen and
 * then shows the popup over it. onDismissCalled, overriding BookshelfPopup, collapses a swiped
 * row, unregisters and removes the dimming window.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torvotro.bookshelf.documents.AbstractOpenedDocument;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.events.EvtAppToggleStudyTools;
import com.torvotro.bookshelf.events.EvtDismissOpenDocumentsPopup;
import com.torvotro.bookshelf.events.EvtEBookDocumentNew;
import com.torvotro.bookshelf.events.EvtOpenDocumentPopupHideCloseButton;
import com.torvotro.bookshelf.events.EvtOpenLibrary;
import com.torvotro.bookshelf.events.v4.EvtCloseAllDocuments;
import com.torvotro.bookshelf.events.v4.EvtShowStudySessionsPopup;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class OpenDocumentsPopup extends BookshelfPopup implements View.OnClickListener {

    private OpenDocumentsListViewAdapter adapter;
    private Activity activity;
    private ViewGroup mViewRoot;
    private TextView tvEdit;
    /**
     * Saved by show, then used to place the dimming window and passed on with the study-sessions
     * event.
     */
    private View anchor;
    /**
     * Assigned only in showDimmedPopupWindow, so onDismissCalled relies on show having run first.
     */
    private PopupWindow dimTheScreenPopup;
    private boolean isPopupOpenedFromLibrary;

    public OpenDocumentsPopup(Activity context, ViewGroup viewRoot, ArrayList<AbstractOpenedDocument> documents, boolean isPopupOpenedFromLibrary) {
        super(context);

        activity = context;
        mViewRoot = viewRoot;
        this.isPopupOpenedFromLibrary = isPopupOpenedFromLibrary;
        createView(documents);

        setAnimationStyle(R.style.OpenDocsAnimation);
        setBackgroundDrawable(new BitmapDrawable(null, ""));
        // Outside-touchable together with focusable, so the popup takes input focus and receives
        // touches outside its bounds.
        setOutsideTouchable(true);
        setFocusable(true);
    }

    private void createView(ArrayList<AbstractOpenedDocument> documents) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.open_documents_popup, mViewRoot);
        setContentView(view);

        tvEdit = (TextView) view.findViewById(R.id.odp_tv_edit);
        tvEdit.setOnClickListener(this);

        View tvCloseAll = view.findViewById(R.id.odp_tv_close_all);
        tvCloseAll.setOnClickListener(this);

        TextView tvTitle = (TextView) view.findViewById(R.id.odpTitle);
        TextView addTabTextView = (TextView) view.findViewById(R.id.odp_add_tab_textView);
        adapter = new OpenDocumentsListViewAdapter(activity, documents, isPopupOpenedFromLibrary);

        // Height wraps the content; width wraps on tablets and fills the screen on phones.
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        if (AppSettings.getInstance().isTablet()) {
            setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        }

        final View mainLL = view.findViewById(R.id.odp_ll_main);
        final View titleBar = view.findViewById(R.id.odpDialogTopBar);
        View appTab = view.findViewById(R.id.odp_add_tab_command);
        appTab.setOnClickListener(this);
        // Rows start outside edit mode, which onEditButtonClicked later toggles.
        adapter.setShowCloseButton(false);
        View listFooter = inflater.inflate(R.layout.v4_open_documents_footer, mViewRoot);
        listFooter.findViewById(R.id.open_study_sessions).setOnClickListener(this);
        ListView lvOpenPublications = (ListView) view.findViewById(R.id.odp_lv_open_docs);
        // The footer is added before setAdapter, which older Android versions require for ListView
        // footers.
        lvOpenPublications.addFooterView(listFooter);
        lvOpenPublications.setAdapter(adapter);

        // Tablets use drawable shapes and phones use plain colours. The library popup and the
        // black theme share the dark look with grey title text and white add-tab text.
        if (AppSettings.getInstance().isTablet()) {
            if (isPopupOpenedFromLibrary) {
                titleBar.setBackgroundResource(R.drawable.odp_title_library_shape);
                mainLL.setBackgroundResource(R.drawable.open_documents_dialog_library_shape);
                tvTitle.setTextColor(Color.parseColor("#8F8F8F"));
                addTabTextView.setTextColor(Color.parseColor("#FFFFFF"));

            } else {
                tvTitle.setTextColor(Utils.getColor(activity, R.color.black));
                addTabTextView.setTextColor(Utils.getColor(activity, R.color.black));
                // A theme matching none of white, sepia or black leaves the layout backgrounds
                // unchanged.
                if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())) {
                    mainLL.setBackgroundResource(R.drawable.open_documents_dialog_shape_white);
                    titleBar.setBackgroundResource(R.drawable.odp_title_shape);
                } else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())) {
                    mainLL.setBackgroundResource(R.drawable.open_documents_dialog_shape);
                    titleBar.setBackgroundResource(R.drawable.odp_title_library_shape_sepia);

                } else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue())) {

                    titleBar.setBackgroundResource(R.drawable.odp_title_library_shape);
                    mainLL.setBackgroundResource(R.drawable.open_documents_dialog_library_shape);
                    tvTitle.setTextColor(Color.parseColor("#8F8F8F"));
                    addTabTextView.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }

        } else {
            if (isPopupOpenedFromLibrary) {
                titleBar.setBackgroundResource(R.color.document_popup_title_background);
                mainLL.setBackgroundResource(R.color.document_popup_background);
                tvTitle.setTextColor(Utils.getColor(activity, R.color.v4_sub_details_text_color));
                addTabTextView.setTextColor(Color.parseColor("#FFFFFF"));

            } else {
                tvTitle.setTextColor(Utils.getColor(activity, R.color.black));
                addTabTextView.setTextColor(Utils.getColor(activity, R.color.black));

                if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())) {
                    titleBar.setBackgroundResource(R.color.light_gray);
                    mainLL.setBackgroundResource(R.color.gsi_white);
                } else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())) {
                    mainLL.setBackgroundResource(R.color.gsi_sepia);
                    titleBar.setBackgroundResource(R.color.document_popup_title_sepia_background);

                } else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue())) {

                    mainLL.setBackgroundResource(R.color.document_popup_background);
                    titleBar.setBackgroundResource(R.color.document_popup_title_background);
                    tvTitle.setTextColor(Utils.getColor(activity, R.color.v4_sub_details_text_color));
                    addTabTextView.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }

        }

    }

    public void show(View anchor) {
        this.anchor = anchor;
        // Guarded because EventBus rejects registering the same subscriber twice, and show can run
        // again on the same instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The dimming window is shown first, then this popup at the top-end corner, offset by the
        // odp_right_offset and odp_top_offset dimensions.
        showDimmedPopupWindow(false);
        showAtLocation(anchor, Gravity.TOP | Gravity.END, (int) activity.getResources().getDimension(R.dimen.odp_right_offset), (int) activity.getResources().getDimension(R.dimen.odp_top_offset));


    }

    /**
     * The dimming window is not focusable, so focus stays with the document popup. Here it is only
     * called with false, which fills the screen and places the window at y 50.
     */
    private void showDimmedPopupWindow(boolean isFromTabLayout) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupWindow = layoutInflater.inflate(R.layout.fade_popup, (ViewGroup) getContentView().findViewById(R.id.fadePopup));
        // Leaves the status bar plus 70 px clear at the top and the navigation bar at the bottom.
        // For example, a 2000 px decor view with a 63 px status bar and a 126 px navigation bar
        // gives a height of 2000 - 259 = 1741 at y 133. Either bar height falls back to 300 px
        // when the system dimension is missing.
        if (isFromTabLayout) {
            // fall back to 300 px when the system dimension is not defined
            int navigationBarHeight = 300;
            Resources resources = activity.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigationBarHeight = resources.getDimensionPixelSize(resourceId);
            }
            int statusBarHeight = 300;
            resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = resources.getDimensionPixelSize(resourceId);
            }

            dimTheScreenPopup = new PopupWindow(popupWindow, WindowManager.LayoutParams.MATCH_PARENT,
                    activity.getWindow().getDecorView().getHeight() - (navigationBarHeight + statusBarHeight + (70)), false);
            dimTheScreenPopup.showAtLocation(anchor, Gravity.TOP | Gravity.END, 0, statusBarHeight + (70));

        } else {
            dimTheScreenPopup = new PopupWindow(popupWindow, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, false);
            dimTheScreenPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 50);

        }
        BookshelfApp.startDimScreenAnimation(popupWindow, 1000);
    }

    /**
     * Delivered while registered, for example when the adapter handles a tap or closes the last
     * document.
     */
    public void onEvent(EvtDismissOpenDocumentsPopup e) {
        dismiss();
    }

    @Override
    public void onDismissCalled() {
        adapter.clearSwipedItem();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        dimTheScreenPopup.dismiss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.odp_add_tab_command) {
            onNewTabButtonClicked();
        } else if (id == R.id.odp_tv_edit) {
            onEditButtonClicked();
        } else if (id == R.id.odp_tv_close_all) {
            onCloseAllButtonClicked();
        } else if (id == R.id.open_study_sessions) {
            onOpenStudySessionsPressed();
        }
    }

    /**
     * Dismisses first, then asks for the study-sessions popup at the same anchor.
     */
    private void onOpenStudySessionsPressed() {
        dismiss();
        EventBus.getDefault().post(new EvtShowStudySessionsPopup(anchor));
    }

    /**
     * Dismisses first, then checks the open-document limit and shows a toast at the limit. A new
     * document event is posted only when getEmptyFragmentIndex reports -1; either way the library
     * opens and study tools are turned off.
     */
    private void onNewTabButtonClicked() {
        dismiss();

        if (DocumentRegistry.getInstance().getDocumentCount() < BookshelfApp.MAX_OPEN_DOCUMENTS_COUNT) {
            if (Utils.getEmptyFragmentIndex() == -1) {
                EventBus.getDefault().post(new EvtEBookDocumentNew());
            }

            // This is just to open the library
            EventBus.getDefault().post(new EvtOpenLibrary());
            EventBus.getDefault().post(new EvtAppToggleStudyTools(false));


        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.open_books_limit_text), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the hide-close-button event, then flips edit mode. The label becomes the bold done
     * text in edit mode and the normal edit text otherwise.
     */
    private void onEditButtonClicked() {

        EventBus.getDefault().post(new EvtOpenDocumentPopupHideCloseButton());
        adapter.setShowCloseButton(!adapter.isShowCloseButton());
        if (!adapter.isShowCloseButton()) {
            tvEdit.setText(activity.getResources().getText(R.string.odp_tv_edit_text));
            tvEdit.setTypeface(null, Typeface.NORMAL);

        } else {
            tvEdit.setText(activity.getResources().getText(R.string.odp_tv_done_text));
            tvEdit.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * The close-all event is posted before the popup is dismissed.
     */
    private void onCloseAllButtonClicked() {
        EventBus.getDefault().post(new EvtCloseAllDocuments());
        dismiss();
    }


}
