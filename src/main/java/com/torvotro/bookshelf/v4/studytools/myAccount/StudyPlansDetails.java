/*
 * Shows the account screen's list of study plans in a RecyclerView and handles adding, editing,
 * opening and deleting them. The list passed to the constructor is shared state: the adapter reads
 * it by position, and reloadContent refills it in place from the database when library, close or
 * sync events arrive. Each row shows the plan name, its first linked book, and either weekdays and
 * duration or start and end dates. Taps open the book or the plan editor through
 * StudyPlansController. Once attachSwipeListener has run, a left swipe asks for confirmation and
 * then flags the plan for deletion.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToEBook;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToStudyPlanLog;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.download.DownloadEBookExecutorService;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.events.v4.EvtBookAddedToLibrary;
import com.torvotro.bookshelf.events.v4.EvtBooksRemovedFromLibraryFinished;
import com.torvotro.bookshelf.events.v4.EvtEBookDocumentMakeCurrentFromOpenDocumentsPopup;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanDeleted;
import com.torvotro.bookshelf.events.v4.EvtStudyPlansCLosePressed;
import com.torvotro.bookshelf.events.v4.EvtStudyPlansCloseButtonPressed;
import com.torvotro.bookshelf.events.v4.EvtStudyPlansSyncFinished;
import com.torvotro.bookshelf.services.indexing.IndexManager;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.v4.studytools.library.LibraryDialogs;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.StudyPlansController;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.EBookMediator;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class StudyPlansDetails extends BaseMyAccountDetails implements View.OnClickListener {

    /**
     * The caller supplies this list and the adapter reads it by position; it is cleared and
     * refilled rather than replaced, so the adapter always sees the current contents.
     */
    private final List<DBStudyPlan> studyPlans;
    private final RecyclerView.Adapter adapter;
    /**
     * Used only for non-weekly plans, formatting start and end dates as month/day/year without
     * leading zeros, in US locale whatever the device settings.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy", Locale.US);
    /**
     * Created on first use by getTouchHelper and then kept, so detaching acts on the same helper
     * that was attached.
     */
    private ItemTouchHelper itemTouchHelper;


    /**
     * The adapter is built once and reads the studyPlans field, so later reloads only need to
     * notify it.
     */
    StudyPlansDetails(ProvideContextInterface provideContextInterface, List<DBStudyPlan> studyPlans) {
        super(provideContextInterface);

        this.studyPlans = studyPlans;
        adapter = new StudyPlansRecyclerViewAdapter();
    }

    /**
     * EventBus calls onEvent handlers on the posting thread; each handler here refreshes the list
     * from the database.
     */
    @SuppressWarnings("unused")
    public void onEvent(EvtStudyPlansCLosePressed evt) {
        reloadContent();
    }

    @SuppressWarnings("unused")
    public void onEvent(EvtStudyPlansCloseButtonPressed evt) {
        reloadContent();
    }

    @SuppressWarnings("unused")
    public void onEvent(EvtBooksRemovedFromLibraryFinished event) {
        reloadContent();
    }

    @SuppressWarnings("unused")
    public void onEvent(EvtBookAddedToLibrary event) {
        reloadContent();
    }

    /**
     * Refills the shared list with every plan not marked deleted and redraws all rows; it is also
     * the fallback when a swipe deletion throws.
     */
    private void reloadContent() {
        studyPlans.clear();
        studyPlans.addAll(DBStudyPlan.findAllStudyPlansWithoutDeleted());
        adapter.notifyDataSetChanged();

    }

    @Override
    public MyAccountDetailsView getViewType() {
        return MyAccountDetailsView.STUDY_PLANS_VIEW;
    }

    /**
     * Returns true since this class handles library, close and sync events.
     */
    @Override
    public boolean shouldRegisterForEvents() {
        return true;
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    @Override
    public int getTitleResId() {
        return R.string.study_plans;
    }

    @Override
    public String getWebViewContent() {
        return null;
    }



    /**
     * Only the right top button is wired, and a null button is skipped; the left button and logo
     * are left as they are.
     */
    @Override
    public void initControlsForView(View leftTopButton, View rightTopButton, ImageView mitLogo) {

        if (rightTopButton != null) {
            rightTopButton.setOnClickListener(this);
        }
    }

    /**
     * Reacts only to the add-study-plan view; a new DBStudyPlan becomes the selected plan before
     * the editor is shown.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_study_plan) {


            StudyPlansController.getInstance().setSelectedStudyPlan(new DBStudyPlan());
            StudyPlansController.getInstance().setShownFrom(0);
            AddStudyPlanFragmentFactory.showAddStudyPlanFragment(getMainActivity());
        }
    }

    /**
     * Adapter over the shared studyPlans list, with one row per plan, so the item count is the
     * list size.
     */
    private class StudyPlansRecyclerViewAdapter extends RecyclerView.Adapter<StudyPlansRecyclerViewAdapter.StudyPlanViewHolder> {

        @Override
        public StudyPlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View planView = inflater.inflate(R.layout.study_plan_list_item, parent, false);

            return new StudyPlanViewHolder(planView);
        }

        @Override
        public void onBindViewHolder(StudyPlanViewHolder holder, int position) {

            // Captured as final so the click listeners created below act on this row's plan; they
            // are set again on every bind, so a recycled holder does not keep an earlier plan.
            final DBStudyPlan studyPlan = studyPlans.get(position);
            MainActivity4 context = getMainActivity();

            holder.planName.setText(studyPlan.getStudyPlanName());

            // Only the first linked book is shown; a null or empty result shows a placeholder
            // string instead.
            List<DBBook> booksForStudyPlan = DBLinkStudyPlanToEBook.findBooksForStudyPlanId(studyPlan.getPlanId());

            if (booksForStudyPlan == null || booksForStudyPlan.isEmpty()) {
                holder.bookTitle.setText(R.string.no_book_assigned_to_this_study_plan);
            } else {
                holder.bookTitle.setText(booksForStudyPlan.get(0).getTitle());
            }

            // The linked books are looked up again at click time, so links changed since binding
            // are honoured. An archived first book offers a download. A book already open in a
            // reader fragment is brought forward with the plan restarted. Otherwise reading starts
            // through EBookMediator. With no linked book the tap does nothing.
            holder.planType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (studyPlan != null) {
                        List<DBBook> booksForStudyPlan = DBLinkStudyPlanToEBook.findBooksForStudyPlanId(studyPlan.getPlanId());
                        if (booksForStudyPlan != null && !booksForStudyPlan.isEmpty() && booksForStudyPlan.get(0) != null) {

                            if (booksForStudyPlan.get(0).isArchived()) {
                                showDownloadBookDialog(getMainActivity(), booksForStudyPlan.get(0));
                            } else {
                                Fragment eBookFragment = getFragmentIfEBookIsOpen(booksForStudyPlan.get(0).getBookID());
                                if (eBookFragment != null) {
                                    showOpenEbookFragmentAndStartStudyPlan(eBookFragment, studyPlan);
                                } else {
                                    EBookMediator.startReading(booksForStudyPlan.get(0));
                                }
                            }

                        }
                    }

                }
            });

            // Weekly plans show weekdays and a duration; any other type shows its start and end
            // dates in the same two fields.
            if (studyPlan.getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY) {
                holder.planType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.study_plan_list_pause, 0, 0, 0);
                StringBuilder days = new StringBuilder();

                // Weekday bits run from Sunday in bit 0 to Saturday in bit 6. For example, 0x2A
                // sets bits 1, 3 and 5, giving the Monday, Wednesday and Friday short names joined
                // by ", ". The separator is added only when text already exists, so there is no
                // leading comma, and a mask of 0 leaves the field empty.
                int daysInBitMask = studyPlan.getWeekdays();

                if ((daysInBitMask & 0x00000001) != 0) {
                    days.append(context.getString(R.string.sunday_short));
                }

                if ((daysInBitMask & 0x00000002) != 0) {
                    if (days.length() != 0) {
                        days.append(", ");
                    }

                    days.append(context.getString(R.string.monday_short));
                }

                if ((daysInBitMask & 0x00000004) != 0) {
                    if (days.length() != 0) {
                        days.append(", ");
                    }

                    days.append(context.getString(R.string.tuesday_short));
                }

                if ((daysInBitMask & 0x00000008) != 0) {
                    if (days.length() != 0) {
                        days.append(", ");
                    }

                    days.append(context.getString(R.string.wednesday_short));
                }

                if ((daysInBitMask & 0x00000010) != 0) {
                    if (days.length() != 0) {
                        days.append(", ");
                    }

                    days.append(context.getString(R.string.thursday_short));
                }

                if ((daysInBitMask & 0x00000020) != 0) {
                    if (days.length() != 0) {
                        days.append(", ");
                    }

                    days.append(context.getString(R.string.friday_short));
                }

                if ((daysInBitMask & 0x00000040) != 0) {
                    if (days.length() != 0) {
                        days.append(", ");
                    }

                    days.append(context.getString(R.string.saturday_short));
                }

                holder.daysSettings.setText(days);

                // Duration is held in seconds.
                int studyPlanDuration = studyPlan.getDuration();

                // Integer division tests for under one hour, and minutes are total minutes less
                // whole hours times 60. So 1800 shows "30min". 5400 gives 1 hour and 90 - 60 = 30
                // minutes, shown as "1h 30min". Anything under 60 seconds shows "00min".
                if (studyPlanDuration / 3600 < 1) {
                    holder.durationSettings.setText(String.format(Locale.US, "%02dmin", (TimeUnit.SECONDS.toMinutes(studyPlanDuration) - (TimeUnit.SECONDS.toHours(studyPlanDuration) * 60)))); //min
                } else {
                    holder.durationSettings.setText(String.format(Locale.US, "%dh %02dmin", TimeUnit.SECONDS.toHours(studyPlanDuration), (TimeUnit.SECONDS.toMinutes(studyPlanDuration) - (TimeUnit.SECONDS.toHours(studyPlanDuration) * 60))));
                }
            } else {
                // The start date goes in the days field and the end date in the duration field.
                holder.planType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.study_plan_list_normal, 0, 0, 0);
                holder.daysSettings.setText(sdf.format(studyPlan.getStartDate()));
                holder.durationSettings.setText(sdf.format(studyPlan.getEndDate()));
            }

            // Tapping the row itself opens the editor for this plan, subject to the checks in
            // onStudyPlanClick.
            holder.llmovable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    onStudyPlanClick(studyPlan);
                }
            });


        }


        /**
         * Checks run in order and stop at the first failure. If no linked book is found, the
         * missing-book dialog shows; an archived book offers a download; a book still being
         * indexed gets a toast. Only then is the plan selected and the editor shown. Unlike the
         * start-reading tap, the book comes from the plan's own first link.
         */
        private void onStudyPlanClick(DBStudyPlan studyPlan) {
            List links = studyPlan.getLinksToEBooks();
            // A null or empty link list counts as no book, and a link whose id matches no book
            // also leaves book null.
            DBBook book = (links == null || links.isEmpty()) ? null : DBBook.findBookByBookID(((DBLinkStudyPlanToEBook) links.get(0)).getBookId());

            if (book == null) {
                showMissingBookDialog(getMainActivity());
                return;
            }

            if (book.isArchived()) {
                showDownloadBookDialog(getMainActivity(), book);
                return;
            }

            if (IndexManager.checkIfIndexingIsInProgressForBook(book.getBookID())) {
                Toast.makeText(BookshelfApp.getAppContext(), R.string.message_book_is_indexing, Toast.LENGTH_SHORT).show();
                return;
            }

            // This is the same controller setup as adding a plan, plus the edit flag, so the
            // editor opens on this existing plan.
            StudyPlansController.getInstance().setSelectedStudyPlan(studyPlan);
            StudyPlansController.getInstance().setShownFrom(0);
            StudyPlansController.getInstance().setShowForEdit(true);
            AddStudyPlanFragmentFactory.showAddStudyPlanFragment(getMainActivity());
        }

        @Override
        public int getItemCount() {
            return studyPlans.size();
        }

        /**
         * Finds the row's views once per inflated row; planType holds the start-reading view and
         * llmovable the row container that takes edit clicks.
         */
        class StudyPlanViewHolder extends RecyclerView.ViewHolder {

            final LinearLayout llmovable;
            final TextView bookTitle;
            final TextView planName;
            final TextView daysSettings;
            final TextView durationSettings;
            final TextView planType;

            StudyPlanViewHolder(View itemView) {
                super(itemView);

                llmovable = itemView.findViewById(R.id.llMovableStudyPlan);
                bookTitle = itemView.findViewById(R.id.tv_book_selection);
                planName = itemView.findViewById(R.id.tv_plan_name);
                daysSettings = itemView.findViewById(R.id.tv_plan_days);
                durationSettings = itemView.findViewById(R.id.tv_plan_duration);
                planType = itemView.findViewById(R.id.tv_study_plan_start_reading);
            }
        }
    }

    /**
     * Both attach and detach go through getTouchHelper, so detaching removes the same helper that
     * was attached; passing null to attachToRecyclerView detaches it from its current view.
     */
    void attachSwipeListener(RecyclerView view) {

        getTouchHelper().attachToRecyclerView(view);
    }

    void detachSwipeListener() {
        getTouchHelper().attachToRecyclerView(null);
    }

    //	lazy initialization, itemTouchHelper
    private ItemTouchHelper getTouchHelper() {
        if (itemTouchHelper == null) {
            ItemTouchHelper.Callback touchHelperCallback = new StudyPlanTouchHelper();
            itemTouchHelper = new ItemTouchHelper(touchHelperCallback);
        }

        return itemTouchHelper;
    }

    /**
     * Drag flags are 0 and only left swipes are enabled, so rows cannot be reordered and onSwiped
     * is reached only by a left swipe.
     */
    private class StudyPlanTouchHelper extends ItemTouchHelper.SimpleCallback {
        public StudyPlanTouchHelper() {
            super(0, ItemTouchHelper.LEFT);
        }

        @Override
        public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
			/*this method gets fired once the swipe has finished*/
            if (ItemTouchHelper.LEFT == direction) {

                // The swiped row stays moved aside while this dialog is open, and each button
                // decides what happens to it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
                builder.setTitle(R.string.library_book_download_popup_title);
                builder.setMessage(R.string.delete_study_plan);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();

                            // The position is read when Yes is pressed, not when swiped. If the
                            // holder is no longer bound it is NO_POSITION, the get below throws,
                            // and the outer catch turns that into a full reload.
                            int position = viewHolder.getAdapterPosition();

                            DBStudyPlan studyPlan = studyPlans.get(position);

                            String planId = studyPlan.getPlanId();

                            // Any exception from here on is printed and the list is reloaded from
                            // the database.
                            List<DBBook> booksForStudyPlanId = DBLinkStudyPlanToEBook.findBooksForStudyPlanId(planId);
                            DBBook book = (booksForStudyPlanId == null || booksForStudyPlanId.isEmpty()) ? null : booksForStudyPlanId.get(0);


                            // A plan with no id is neither flagged nor removed. Otherwise a
                            // deletion event is posted only when a book is linked. The plan and
                            // its logs are then flagged DELETE for sync rather than removed from
                            // the database. The row is dropped from the list and the adapter at
                            // the same position, keeping the two in step.
                            if (planId != null) {
                                if (book != null) {
                                    EventBus.getDefault().post(new EvtStudyPlanDeleted(book.getBookID(), planId));
                                }

                                studyPlan.setMetadataUpdate(GenericSyncStatusCode.DELETE);

                                // A failed update is printed but still lets the logs be flagged
                                // and the row be removed.
                                try {
                                    studyPlan.update();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                DBLinkStudyPlanToStudyPlanLog.setMetadataUpdatedForStudyPlanLogs(planId, GenericSyncStatusCode.DELETE);

                                studyPlans.remove(position);
                                getAdapter().notifyItemRemoved(position);
                            }

                        } catch (Exception ee) {
                            ee.printStackTrace();
                            reloadContent();
                        }

                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // Rebinding all rows puts the swiped row back in place after the user
                        // declines.
                        getAdapter().notifyDataSetChanged();

                    }
                });

                builder.show();
            }
        }

        /**
         * Returning false refuses any move; with drag disabled this is not expected to be called.
         */
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }
    }


    /**
     * EventBus runs this on the main thread, reloading the list once a study plan sync has
     * finished.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(EvtStudyPlansSyncFinished e) {
        reloadContent();
    }

    /**
     * The caller passes a result of getFragmentIfEBookIsOpen, which is always an EBookFragment, so
     * the cast holds. The plan's user-stopped flag is cleared first, then an event asks for that
     * fragment to become the current document.
     */
    private void showOpenEbookFragmentAndStartStudyPlan(Fragment fragment, DBStudyPlan studyPlan) {
        EBookFragment activeFragment = (EBookFragment) fragment;

        activeFragment.getController().getStudyPlanController().setUserStopped(studyPlan.getPlanId(), false);
        EventBus.getDefault().post(new EvtEBookDocumentMakeCurrentFromOpenDocumentsPopup(fragment, false));
    }

    /**
     * Scans the registry's reader fragments in order and returns the first whose book id matches,
     * skipping fragments with no book. Returns null when none match or when the registry returns
     * null.
     */
    private Fragment getFragmentIfEBookIsOpen(int bookId) {
        List<EBookFragment> allDocumentsWithClassEBookFragment = DocumentRegistry.getInstance().getAllDocumentsWithClassEBookFragment();
        if (allDocumentsWithClassEBookFragment != null) {
            for (EBookFragment eBookFragment : allDocumentsWithClassEBookFragment) {
                if (eBookFragment.mBook != null && eBookFragment.mBook.getBookID() == bookId) {
                    return eBookFragment;
                }
            }
        }
        return null;
    }

    private void showMissingBookDialog(final Activity context) {
        // Posted to the main looper so the dialog is built on the UI thread whichever thread calls
        // this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.missing_book);
                builder.setMessage(R.string.message_missing_book);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clears the app-wide popup flag before closing.
                        AppSettings.getInstance().setShowingPopup(false);

                        dialog.dismiss();
                    }
                });

                // Showing a dialog on a finished activity fails, so a null or destroyed activity
                // gets no dialog.
                if (context != null && !context.isDestroyed()) {
                    builder.show();
                }
            }
        });
    }

    private void showDownloadBookDialog(final Activity context, final DBBook book) {

        // A book that is already downloading gets a toast instead of a second prompt.
        if (DownloadEBookExecutorService.getInstance().isBookDownloading(book)) {

            Toast.makeText(getMainActivity(), R.string.message_book_is_downloading, Toast.LENGTH_SHORT).show();
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.archived_book);
                builder.setMessage(R.string.message_archived_book);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppSettings.getInstance().setShowingPopup(false);
                        dialog.dismiss();

                        // Queues the download by posting an event with state QUEUED and progress
                        // 0.0; without a network, the can't-download dialog is shown instead.
                        if (BookshelfApp.isNetworkAvailable()) {
                            EventBus.getDefault().post(new EvtEBookDownload(book, EvtEBookDownload.EBOOKDOWNLOADSTATE.QUEUED, 0.0));
                        } else {
                            LibraryDialogs.showCantDownloadBookDialog(context, true);
                        }
                    }
                });
                // Declining only closes the dialog and, unlike Yes, leaves the popup flag
                // unchanged.
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                if (context != null && !context.isDestroyed()) {
                    builder.show();
                }
            }
        });
    }

}
