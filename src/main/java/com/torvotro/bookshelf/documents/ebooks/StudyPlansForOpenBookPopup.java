/*
 * Shows a popup listing the study plans linked to one book, with a footer that either opens the
 * full study plan list or starts a new plan for this book. Construction inflates and themes the
 * view, shows a progress container and starts a background load. When the load finishes, it fills
 * the shared plan list, builds the adapter and picks the footer label. While shown, the popup
 * listens on the default EventBus for dismiss requests and for sync completions, which reload the
 * list. Dismissing unregisters it, stops the adapter's duration timer and closes the dimming
 * window that show opened.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToEBook;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.events.EvtDismissOpenDocumentsPopup;
import com.torvotro.bookshelf.events.v4.EvtDismissStudyPlansPopup;
import com.torvotro.bookshelf.events.v4.EvtShowAllStudyPlans;
import com.torvotro.bookshelf.events.v4.EvtStudyPlansSyncFinished;
import com.torvotro.bookshelf.services.indexing.IndexManager;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.myAccount.AddStudyPlanFragmentFactory;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.StudyPlansController;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StudyPlansForOpenBookPopup extends BookshelfPopup implements View.OnClickListener{
    /**
     * Passed unchanged to the list adapter when the background load builds it.
     */
    private final EBookFragmentControllerStudyPlan controllerForWeeklyStudyPlans;

    private final Context mContext;
    /**
     * Loads the book's plans off the main thread and applies them to the popup afterwards. It is
     * static and holds the popup only weakly, so a pending load does not keep a dismissed popup
     * reachable, and a collected popup simply skips the update.
     */
    private static class LoadStudyPlansForBook extends AsyncTask<Void, Void, Void> {
        private final WeakReference<StudyPlansForOpenBookPopup> popupWeakReference;
        private final int bookId;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order,
         * so the main thread sees the finished list.
         */
        private List<DBStudyPlan> loadedStudyPlans;

        LoadStudyPlansForBook(StudyPlansForOpenBookPopup studyPlansForOpenBookPopup, int bookId) {
            this.popupWeakReference = new WeakReference<>(studyPlansForOpenBookPopup);
            this.bookId = bookId;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            List<DBStudyPlan> studyPlans = DBLinkStudyPlanToEBook.findStudyPlansForBookId(bookId);
            // A null query result is treated as no plans, so onPostExecute never adds null and the
            // footer takes the add-plan branch.
            if(studyPlans == null){
                studyPlans = new ArrayList<>();
            }

            // The shared list and the adapter are filled and built in onPostExecute, on the main thread.
            loadedStudyPlans = studyPlans;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            StudyPlansForOpenBookPopup popup = popupWeakReference.get();
            if(popup != null){
                // Clearing before adding leaves the list with exactly one copy of the loaded
                // plans, even if a sync reload filled it first.
                popup.studyPlansForEBook.clear();
                popup.studyPlansForEBook.addAll(loadedStudyPlans);
                // The adapter is built over the popup's shared list, which the sync handler later
                // rewrites in place before notifying it.
                popup.adapter = new StudyPlansForBookListViewAdapter(popup.mContext, popup.studyPlansForEBook, popup.controllerForWeeklyStudyPlans, popup.lvOpenDocuments);
                // The progress container is swapped for the list now that the data is present.
                popup.loadingContainer.setVisibility(View.GONE);
                popup.lvOpenDocuments.setVisibility(View.VISIBLE);
                popup.lvOpenDocuments.setAdapter(popup.adapter);
                if(popup.tvViewAllStudyPlans != null){
                    // The tag records which action the footer performs, and onClick reads it back:
                    // true opens all study plans, false starts a new plan for this book. For
                    // example, a book with zero linked plans gets the add-plan text and tag false.
                    if(popup.adapter.getCount() > 0){
                        popup.tvViewAllStudyPlans.setText(R.string.view_all_study_plans);
                        popup.tvViewAllStudyPlans.setTag(true);
                    } else {
                        popup.tvViewAllStudyPlans.setText(R.string.add_study_plan_to_book);
                        popup.tvViewAllStudyPlans.setTag(false);
                    }
                    popup.tvViewAllStudyPlans.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Full-screen window that show creates to dim the screen behind the popup; onDismissCalled
     * closes it.
     */
    private PopupWindow dimTheScreenPopup;

    private final ViewGroup mViewRoot;
    private final int bookId;
    private TextView tvViewAllStudyPlans;
    private StudyPlansForBookListViewAdapter adapter;
    private ListView lvOpenDocuments;
    private List<DBStudyPlan> studyPlansForEBook;
    private View loadingContainer;

    /**
     * The book id and shared list must be set before createView, because createView starts the
     * load task, which uses both.
     */
    StudyPlansForOpenBookPopup(Activity context, ViewGroup viewRoot, EBookFragmentControllerStudyPlan controllerForWeeklyStudyPlans, int bookId) {
        super(context);
        this.mContext = context;
        mViewRoot = viewRoot;
        this.studyPlansForEBook = new ArrayList<>();
        this.controllerForWeeklyStudyPlans = controllerForWeeklyStudyPlans;
        this.bookId = bookId;

        createView();

        this.setAnimationStyle(R.style.GeneralSettingsAnimation);
        // A non-null background is needed for outside touches to dismiss a PopupWindow on older
        // platform versions; the empty bitmap draws nothing.
        this.setBackgroundDrawable(new BitmapDrawable(null, "")); // Popup Background
        this.setOutsideTouchable(true);
        this.setFocusable(true);
    }

    private void createView(){
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View popupView = layoutInflater.inflate(R.layout.study_plans_for_document_popup, mViewRoot);
        this.setContentView(popupView);

        popupView.findViewById(R.id.btn_new_study_plan).setOnClickListener(this);

        TextView titleText = (TextView) popupView.findViewById(R.id.odpTitle);

        this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // Tablets size the popup to its content; phones stretch it across the full width.
        if(AppSettings.getInstance().isTablet())
            this.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        else
            this.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);

        View linearLayoutMain = popupView.findViewById(R.id.odp_ll_main);
        View linearLayoutTitle = popupView.findViewById(R.id.odpDialogTopBar);

        TextView tvProgressBarText = popupView.findViewById(R.id.progress_bar_text);

        View footerView = layoutInflater.inflate(R.layout.v4_study_plans_for_book_footer, mViewRoot);
        tvViewAllStudyPlans = footerView.findViewById(R.id.tv_view_all_study_plans);
        if(tvViewAllStudyPlans != null){
            tvViewAllStudyPlans.setOnClickListener(this);
        }
        lvOpenDocuments = popupView.findViewById(R.id.odp_lv_open_docs);
        // The footer is added before any adapter is set, because the load task sets the adapter
        // later. The list starts hidden behind the progress container until the load finishes.
        lvOpenDocuments.addFooterView(footerView);
        lvOpenDocuments.setVisibility(View.GONE);
        loadingContainer = popupView.findViewById(R.id.progress_bar_container);
        loadingContainer.setVisibility(View.VISIBLE);

        // Default text colors are black; the black theme overrides them below
        titleText.setTextColor(Utils.getColor(mContext, R.color.black));
        tvProgressBarText.setTextColor(Utils.getColor(mContext, R.color.black));

        // Theme selection compares the stored theme string case-insensitively against each enum
        // value. A theme that matches none keeps the layout's own backgrounds and the black text
        // set above. Tablets use shaped drawables and phones use flat colors.
        if(AppSettings.getInstance().isTablet()){
            if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())){
                linearLayoutMain.setBackgroundResource(R.drawable.open_documents_dialog_shape_white);
                linearLayoutTitle.setBackgroundResource(R.drawable.odp_title_shape);
            }
            else if(AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())){
                linearLayoutMain.setBackgroundResource(R.drawable.open_documents_dialog_shape);
                linearLayoutTitle.setBackgroundResource(R.drawable.odp_title_library_shape_sepia);
            }
            else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue())){
                linearLayoutTitle.setBackgroundResource(R.drawable.odp_title_library_shape);
                linearLayoutMain.setBackgroundResource(R.drawable.open_documents_dialog_library_shape);

                titleText.setTextColor(Utils.getColor(mContext, R.color.v4_sub_details_text_color));
                tvProgressBarText.setTextColor(Utils.getColor(mContext, R.color.v4_sub_details_text_color));
            }
        } else {
            if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())){
                linearLayoutTitle.setBackgroundResource(R.color.light_gray);
                linearLayoutMain.setBackgroundResource(R.color.gsi_white);
            }
            else if(AppSettings.getInstance().getTheme().equalsIgnoreCase( AppSettings.AppThemes.THEME_SEPIA.getValue())){
                linearLayoutMain.setBackgroundResource(R.color.gsi_sepia);
                linearLayoutTitle.setBackgroundResource(R.color.document_popup_title_sepia_background);
            }
            else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue())){
                linearLayoutMain.setBackgroundResource(R.color.document_popup_background);
                linearLayoutTitle.setBackgroundResource(R.color.document_popup_title_background);

                titleText.setTextColor(Utils.getColor(mContext, R.color.v4_sub_details_text_color));
                tvProgressBarText.setTextColor(Utils.getColor(mContext, R.color.v4_sub_details_text_color));
            }
        }

        // The load starts as soon as the view is built, before show, so the list may already be
        // filled when the popup appears. The thread-pool executor keeps it from queuing behind
        // other AsyncTasks that run on the default serial executor.
        LoadStudyPlansForBook loadStudyPlansForBook = new LoadStudyPlansForBook(this, bookId);
        loadStudyPlansForBook.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Registers for events only if not already registered, so repeated show calls don't register
     * twice. It then opens the full-screen dimming window and finally the popup itself, placed at
     * the offsets read from the odp dimensions.
     */
    public void show(View anchor) {
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View data = inflater.inflate(R.layout.fade_popup, (ViewGroup) getContentView().findViewById(R.id.fadePopup));
        dimTheScreenPopup = new PopupWindow(data, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        dimTheScreenPopup.showAtLocation(data, Gravity.NO_GRAVITY, 0, 50);
        BookshelfApp.startDimScreenAnimation(data, 1000);

        this.showAtLocation(anchor, Gravity.TOP | Gravity.START, (int)mContext.getResources().getDimension(R.dimen.odp_right_offset), (int)mContext.getResources().getDimension(R.dimen.odp_top_offset));
    }


    /**
     * Any open-documents dismiss request also closes this popup.
     */
    @SuppressWarnings("UnusedParameters")
    public void onEvent(EvtDismissOpenDocumentsPopup evtToDismissOpenDocumentsPopup) {
        dismiss();
    }

    /**
     * Reloads the plans on the posting thread, then updates the shared list and notifies the
     * adapter on the main thread, where adapter calls must run.
     */
    public void onEvent(EvtStudyPlansSyncFinished evt){
        List<DBStudyPlan> studyPlans = DBLinkStudyPlanToEBook.findStudyPlansForBookId(bookId);
        if(studyPlans == null){
            studyPlans = new ArrayList<>();
        }
        // Copied into a final local so the posted lambda can capture it.
        final List<DBStudyPlan> reloadedStudyPlans = studyPlans;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            studyPlansForEBook.clear();
            studyPlansForEBook.addAll(reloadedStudyPlans);
            // The adapter is created by the background load and may not exist yet
            if (adapter != null)
                adapter.notifyDataSetChanged();
        });
    }

    /**
     * Unregisters so the bus stops delivering events to a dismissed popup. The adapter may still
     * be null if the load had not finished.
     */
    @Override
    public void onDismissCalled() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        if (adapter != null)
            adapter.stopstudyPlansDurationTimer();

        dimTheScreenPopup.dismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_new_study_plan: onNewStudyPlanClicked(); break;
            case R.id.tv_view_all_study_plans:{
                // The tag is the Boolean set by the load task; it chooses between listing all
                // plans and creating a new one.
                if((boolean) tvViewAllStudyPlans.getTag()){
                    viewAllStudyPlans();
                } else {
                    onNewStudyPlanClicked();
                }
            } break;
        }
    }

    /**
     * Creating a plan is refused while the book is still being indexed; a toast is shown and the
     * popup stays open.
     */
    private void onNewStudyPlanClicked(){
        if(IndexManager.checkIfIndexingIsInProgressForBook(bookId)){
            Toast.makeText(BookshelfApp.getAppContext(), R.string.message_book_is_indexing, Toast.LENGTH_SHORT).show();
            return;
        }

        // Before the add-plan screen opens, the shared controller is primed with an empty plan and
        // with this book as the only chosen book, or no book if the lookup finds none. It also
        // gets the shown-from value 1 and is set to create rather than edit.
        dismiss();
        StudyPlansController.getInstance().setSelectedStudyPlan(new DBStudyPlan());
        List<DBBook> choosenBooks = new ArrayList<>();
        DBBook dbBook = DBBook.findBookByBookID(bookId);
        if(dbBook != null){
            choosenBooks.add(dbBook);
        }
        StudyPlansController.getInstance().setChoosenBooks(choosenBooks);
        StudyPlansController.getInstance().setShownFrom(1);
        StudyPlansController.getInstance().setShowForEdit(false);
        // mContext must be a MainActivity4 here, or the cast throws.
        AddStudyPlanFragmentFactory.showAddStudyPlanFragment((MainActivity4) mContext);
    }

    /**
     * Closes the popup and leaves it to an EvtShowAllStudyPlans subscriber to open the full list.
     */
    private void viewAllStudyPlans(){
        dismiss();
        EventBus.getDefault().post(new EvtShowAllStudyPlans());
    }

    /**
     * Lets other screens close this popup by posting EvtDismissStudyPlansPopup.
     */
    public void onEvent(EvtDismissStudyPlansPopup evtDismissStudyPlansPopup){
        dismiss();
    }
}
