/*
 * Runs the screen for creating a new study plan or editing an existing one. All plan state lives
 * in the StudyPlansController singleton's selected plan, which must be set before the view is
 * built. Form widgets write straight into that plan. Sub-screens for book, days, dates, duration,
 * notifications and statistics are opened by posting EvtShowStudyPlansSetter, and their results
 * come back as EvtStudyPlanControllerSelectedStudyPlanPropertyChanged, which refreshes the labels.
 * Done checks the input, may ask for a name or a confirmation, and then builds the plan's log
 * entries on a computation thread. The result is handed back to the main looper to close the
 * screen or show a toast.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.forusers.heinsinputdialogs.HeinsInputDialog;
import br.com.forusers.heinsinputdialogs.interfaces.OnInputStringListener;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToEBook;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToStudyPlanLog;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.datamodel.DBStudyPlanLog;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.events.v4.EvtShowStudyPlansSetter;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanAlarmManagerSetTimeForNextFire;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanControllerSelectedStudyPlanPropertyChanged;
import com.torvotro.bookshelf.events.v4.EvtStudyPlansCLosePressed;
import com.torvotro.bookshelf.events.v4.EvtStudyPlansCloseButtonPressed;
import com.torvotro.bookshelf.events.v4.EvtStudyPlansSyncFinished;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.StudyPlansController;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.StudyPlansSelectBook;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.StudyPlansSelectDate;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.StudyPlansSelectEndDate;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.StudyPlansSelectReadingDuration;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.StudyPlansStatistics;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.commons.lang.StringUtils;
import org.jeasy.rules.api.Rule;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

/**
 * Serves as the click listener for the form rows and Done/Close, as a dialog button listener and
 * as the radio check listener, with each callback choosing its branch by view id. The fields hold
 * only view references, the resolved table-of-contents path and the radio states captured for edit
 * mode; the plan itself is always read from the controller.
 */
public class AddStudyPlanFragment extends Fragment implements View.OnClickListener, DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private View llStudyPlan;
    RadioButton rbOverall;
    RadioButton rbWeekly;
    private EditText etPlanName;
    private ViewFlipper viewFlipper;
    private TextView tvSelectedBook;
    private TextView tvStartDate;
    private TextView tvEndDate;
    private TextView tvDurationDecription;
    private TextView tvNotification;
    private TextView tvSelectedTocItem;
    /**
     * WEEKLY_CHILD and OVERALL_CHILD are the ViewFlipper child indexes shown for the weekly and
     * overall plan types.
     */
    private static final int WEEKLY_CHILD = 0;
    private static final int OVERALL_CHILD = 1;
    /**
     * The pattern uses the US locale, so month abbreviations are the English ones whatever the
     * device locale is.
     */
    private SimpleDateFormat dateFormater = new SimpleDateFormat("MMM-dd-yyyy", Locale.US);
    /**
     * Root-first chain of table-of-contents items: index 0 is the top item, the last entry is the
     * selected item. It stays null until onCreateView or the property-changed event fills it, and
     * setTocSequenceText does nothing while it is null.
     */
    private List<DBTOCItem> tocSequence;
    private TextView tvWeekdays;
    private LinearLayout durationLayout;
    private View durationSeparator;
    /**
     * Radio states taken after edit-mode setup; the Cancel button of the type-change dialog writes
     * them back. In new-plan mode they are never assigned and stay false.
     */
    boolean weeklyStateInitial;
    boolean overallStateInitial;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v4_add_study_plan_fragment, container, false);
        view.findViewById(R.id.done).setOnClickListener(this);
        view.findViewById(R.id.close).setOnClickListener(this);
        llStudyPlan = view.findViewById(R.id.add_study_plan_container);

        etPlanName = (EditText) view.findViewById(R.id.et_plan_name);
        // Every text change, including the setText calls made later in this method and in onEvent,
        // is copied into the selected plan's name. Filling the field therefore also sets the plan
        // name.
        etPlanName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (StudyPlansController.getInstance().getSelectedStudyPlan()!=null) {
                    StudyPlansController.getInstance().getSelectedStudyPlan().setStudyPlanName(etPlanName.getText().toString());
                }
            }
        });


        // Each radio has two listeners. The check listener applies the plan type as soon as the
        // radio becomes checked, and the click listener then shows the edit-mode confirmation, so
        // the type is already changed while that dialog is open.
        rbOverall = (RadioButton) view.findViewById(R.id.rbStudyPlanOverall);
        rbOverall.setOnCheckedChangeListener(this);
        rbOverall.setOnClickListener(this);
        rbWeekly = (RadioButton) view.findViewById(R.id.rbStudyPlanWeekly);
        rbWeekly.setOnCheckedChangeListener(this);
        rbWeekly.setOnClickListener(this);
        view.findViewById(R.id.ll_select_book).setOnClickListener(this);
        view.findViewById(R.id.ll_study_plans_notifications).setOnClickListener(this);
        view.findViewById(R.id.ll_select_day).setOnClickListener(this);
        view.findViewById(R.id.ll_select_start_date).setOnClickListener(this);
        view.findViewById(R.id.ll_select_end_date).setOnClickListener(this);
        View llStudyPlanStatistics = view.findViewById(R.id.ll_study_plans_statistics);
        llStudyPlanStatistics.setOnClickListener(this);
        tvSelectedBook = (TextView) view.findViewById(R.id.tv_selected_book_name);
        tvStartDate = (TextView) view.findViewById(R.id.tv_start_date);
        tvEndDate = (TextView) view.findViewById(R.id.tv_end_date);
        durationLayout = (LinearLayout) view.findViewById(R.id.ll_select_duration);
        durationSeparator = view.findViewById(R.id.select_duration_separator);
        durationLayout.setOnClickListener(this);
        tvDurationDecription = (TextView) view.findViewById(R.id.tv_select_duration_desciption);
        tvWeekdays = (TextView) view.findViewById(R.id.tv_weekdays);
        tvNotification = (TextView) view.findViewById(R.id.tv_notification_desc);
        tvSelectedTocItem = (TextView) view.findViewById(R.id.tv_selected_toc_item);
        viewFlipper = (ViewFlipper) view.findViewById(R.id.vf_study_plans_settings);
        View tvStatistics = view.findViewById(R.id.tv_statistics);
        View tvStatisticsDescription = view.findViewById(R.id.tv_statistics_description);

        // onConfigurationChanged applies the same horizontal padding again.
        int paddingValue = Utils.getListPaddingValue(getActivity());
        llStudyPlan.setPadding(paddingValue, 0, paddingValue, 0);

        // Inserts the plan's first linked book at index 0 of the chosen books, the slot that the
        // rest of this class reads as the selected book. The insert happens on each view creation,
        // and an unlinked plan leaves the list as it was.
        List<DBBook> booksForStudyPlanId = DBLinkStudyPlanToEBook.findBooksForStudyPlanId(StudyPlansController.getInstance().getSelectedStudyPlan().getPlanId());
        if(booksForStudyPlanId!=null && booksForStudyPlanId.size()>0) {
            StudyPlansController.getInstance().getChoosenBooks().add(0, booksForStudyPlanId.get(0));
        }


        if(StudyPlansController.getInstance().isShowForEdit()) {

            DBStudyPlan existingStudyPlan = StudyPlansController.getInstance().getSelectedStudyPlan();
            String selectedTOCItem = existingStudyPlan.getTocItemId();


            // when the toc item id is not numeric, it is resolved from the synced toc item label path
            if(StudyPlansController.getInstance().getChoosenBooks().size()>0) {

                // With no synced label path, the book's media title is used as the path, so the
                // split below yields a single part, the title itself. This needs the media row to
                // exist for the chosen book.
                if(existingStudyPlan.getTocItemFromSync()==null) {
                    DBMedia mediaForBook = DBMedia.findMediaById(StudyPlansController.getInstance().getChoosenBooks().get(0).getMediaId());
                    String mediaForBookTitle = mediaForBook.getTitle();
                    existingStudyPlan.setTocItemFromSync(mediaForBookTitle);
                }


                // A stored id that is missing or not digits is replaced by an id looked up from
                // the path. A path "A|B|C" splits into three parts, and the label "C" is searched
                // within the chosen book.
                if(selectedTOCItem==null || !StringUtils.isNumeric(selectedTOCItem)){

                    int chosenBookId = StudyPlansController.getInstance().getChoosenBooks().get(0).getBookID();
                    String[] tocParts = existingStudyPlan.getTocItemFromSync().split("\\|");
                    if(tocParts.length>0){
                        // Only the last path segment is matched, and only within the chosen book's
                        // items.
                        DBTOCItem tocItemForBook = DBTOCItem.findTOCItemByLabelInBook(chosenBookId, tocParts[tocParts.length-1]);
                        if(tocItemForBook != null){
                            selectedTOCItem = Integer.toString(tocItemForBook.getId());
                        }else{
                            // When no label matches, the first root item of the book is used; with
                            // no root items the id keeps its non-numeric value and the block below
                            // is skipped.
                            List<DBTOCItem> rootTocItemsForBook = DBTOCItem.findTocItemsForRoot(StudyPlansController.getInstance().getChoosenBooks().get(0).getBookID());
                            if (!rootTocItemsForBook.isEmpty()){
                                selectedTOCItem = Integer.toString(rootTocItemsForBook.get(0).getId());
                            }
                        }
                    }
                }

            }

            // Builds tocSequence by climbing parent ids from the selected item. An item 42 whose
            // parent is 7, where the lookup of 7's parent yields null, gives [7, 42].
            if(StringUtils.isNotEmpty(selectedTOCItem) && StringUtils.isNumeric(selectedTOCItem)) {
                tocSequence = new ArrayList<DBTOCItem>();
                DBTOCItem currentItem = DBTOCItem.findById(Integer.valueOf(selectedTOCItem));
                // Only a found item becomes the controller's selected item; if the lookup fails,
                // the loop below ends at once and tocSequence stays empty.
                if (currentItem != null) {
                    StudyPlansController.getInstance().setSelectedTOCItem(currentItem);
                }
                do {
                    if (currentItem != null) {
                        tocSequence.add(0, currentItem);
                        DBTOCItem parent = DBTOCItem.findById(currentItem.getParentID());
                        currentItem = parent;
                    }

                } while (currentItem != null);
            }



            // Renders tocSequence, which can be null here when no numeric id was resolved;
            // setTocSequenceText returns early in that case.
            setTocSequenceText();
            etPlanName.setText(existingStudyPlan.getStudyPlanName());
            List<DBBook> books = DBLinkStudyPlanToEBook.findBooksForStudyPlanId(existingStudyPlan.getPlanId());
            // Edit mode expects at least one book linked to the plan; an empty list would throw at
            // get(0).
            tvSelectedBook.setText(books.get(0).getTitle());
            tvStartDate.setText(String.format(getActivity().getString(R.string.sp_startdate), dateFormater.format(existingStudyPlan.getStartDate())));
            tvEndDate.setText(String.format(getActivity().getString(R.string.sp_enddate), dateFormater.format(StudyPlansController.getInstance().getSelectedStudyPlan().getEndDate())));
            // setTvDuration also refreshes the weekday text.
            setTvDuration();
            setTvNotifications();

            // plan type 1 is the overall (milestone) plan
            if(existingStudyPlan.getPlanType()==DBStudyPlan.STUDY_PLAN_TYPE_OVERALL){
                rbOverall.setChecked(true);
            }

            // These are captured after the saved plan type is applied, so cancelling a type change
            // restores the radios to the saved type.
            overallStateInitial = rbOverall.isChecked();
            weeklyStateInitial = rbWeekly.isChecked();




        }else {



            // A new plan with a chosen book starts on the book's first table-of-contents item. The
            // whole-book path is that single item, and the plan name defaults to its label through
            // the text watcher.
            if (StudyPlansController.getInstance().getChoosenBooks().size() > 0) {
                List<DBTOCItem> tocItems = DBTOCItem.findAllTocItemsForBook(StudyPlansController.getInstance().getChoosenBooks().get(0).getBookID());
                // The chosen book must have at least one table-of-contents item, or get(0) throws.
                StudyPlansController.getInstance().setSelectedTOCItem(tocItems.get(0));
                tocSequence = new ArrayList<DBTOCItem>();
                tocSequence.add(tocItems.get(0));
                setTocSequenceText();
                etPlanName.setText(tocSequence.get(tocSequence.size() - 1).getLabel());
                tvSelectedBook.setText(StudyPlansController.getInstance().getChoosenBooks().get(0).getTitle());
            }
            // Statistics have no data for an unsaved plan, so the row is greyed out and made
            // non-clickable.
            tvStatistics.setEnabled(false);
            tvStatisticsDescription.setEnabled(false);
            llStudyPlanStatistics.setClickable(false);
            setTvDuration();

            // Only the labels are set to today and three months ahead; these lines do not change
            // the dates stored on the plan.
            tvStartDate.setText(String.format(getActivity().getString(R.string.sp_startdate), dateFormater.format(Calendar.getInstance().getTime())));
            Calendar calendar = Calendar.getInstance(); // default end date is three months from today
            // Calendar clamps the day of month, so the 30th of November plus three months gives
            // the last day of February.
            calendar.add(Calendar.MONTH, 3);
            tvEndDate.setText(String.format(getActivity().getString(R.string.sp_enddate), dateFormater.format(calendar.getTime())));

        }


        return view;
    }


    @Override
    public void onResume() {
        // The isRegistered check avoids a double registration on each resume, since registration
        // is only undone in onDestroy.
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int paddingValue = Utils.getListPaddingValue(getActivity());
        llStudyPlan.setPadding(paddingValue, 0, paddingValue, 0);
    }

    @Override
    public void onDestroy() {
        // Because unregistering waits until destroy, events keep arriving while the fragment is
        // paused or stopped.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }
    //Event bus interface
    public void onEvent(EvtStudyPlanControllerSelectedStudyPlanPropertyChanged e) {
        if(StudyPlansController.getInstance().getSelectedStudyPlan()!=null) {
            if(StudyPlansController.getInstance().getChoosenBooks()!=null && StudyPlansController.getInstance().getChoosenBooks().size()>0 && StudyPlansController.getInstance().getChoosenBooks().get(0)!=null) {
                tvSelectedBook.setText(StudyPlansController.getInstance().getChoosenBooks().get(0).getTitle());
                tocSequence = StudyPlansController.getInstance().getTocSequence();
                setTocSequenceText();
                // The name follows the selection here even after the user typed a name, while for
                // any other book it is only filled when empty.
                if(StudyPlansController.getInstance().getChoosenBooks().get(0).getBookID() == DBBook.SCRIPTURES_ID_EN){  // for this book the plan is named after the selected toc item
                    if(tocSequence!=null && tocSequence.size() >0){
                        etPlanName.setText(tocSequence.get(tocSequence.size()-1).getLabel());
                    }
                }else{
                    if(etPlanName.getText()==null ||etPlanName.getText().length()==0  ) {
                        etPlanName.setText(StudyPlansController.getInstance().getChoosenBooks().get(0).getTitle());
                    }
                }
            }
            // Only a set date overwrites its label, so the defaults from onCreateView stay until a
            // date is chosen.
            if(StudyPlansController.getInstance().getSelectedStudyPlan().getStartDate()!=null) {
                tvStartDate.setText(String.format(getActivity().getString(R.string.sp_startdate), dateFormater.format(StudyPlansController.getInstance().getSelectedStudyPlan().getStartDate())));
            }
            if(StudyPlansController.getInstance().getSelectedStudyPlan().getEndDate()!=null) {
                tvEndDate.setText(String.format(getActivity().getString(R.string.sp_enddate),dateFormater.format(StudyPlansController.getInstance().getSelectedStudyPlan().getEndDate())));
            }
            setTvNotifications();
            setTvDuration();
        }
    }

    /**
     * Delivered on the main thread. Each deleted entry is a Pair whose second value holds a plan
     * id and is compared case-insensitively with the plan being edited; a match closes the screen.
     * New-plan mode ignores this event.
     */
    public void onEventMainThread(EvtStudyPlansSyncFinished e) {

        if(StudyPlansController.getInstance().isShowForEdit()) {
            String selectedStudyPlanId = StudyPlansController.getInstance().getSelectedStudyPlan().getPlanId();
            for (Pair nextStudyPlanId : e.getDeletedStudyPlansIds()) {
                if (nextStudyPlanId != null) {
                    if (((String) nextStudyPlanId.second).equalsIgnoreCase(selectedStudyPlanId)) {
                        onClosePressed();
                    }
                }
            }
        }
    }

    /**
     * Index 0 is the top item and shows the "entire book" text. From index 1 on, that text is
     * dropped and labels are joined with " : ", and the part after the last colon is cut. [root,
     * Part A, Chapter 2] becomes "Part A : Chapter 2 ".
     */
    private void setTocSequenceText() {
        if (null == tocSequence) {
            return;
        }

        String combainedName = "";
        for (int i = 0; i < tocSequence.size(); i++) {
            if (i == 0) {
                combainedName = getActivity().getString(R.string.sp_entire_book_selected);
                continue;
            }

            if (i == 1) {
                combainedName = "";
            }

            if (tocSequence.get(i)!=null && tocSequence.get(i).getLabel() != null) {
                combainedName += tocSequence.get(i).getLabel() + " : ";
            }
        }
        if (combainedName.lastIndexOf(":") > -1) {
            combainedName = combainedName.substring(0, combainedName.lastIndexOf(":"));
        }
        tvSelectedTocItem.setText(combainedName);
    }

    /**
     * Shows the duration in minutes, then rebuilds the weekday text, so both rows refresh
     * together.
     */
    private void setTvDuration() {
        tvDurationDecription.setText(String.format(getActivity().getString(R.string.sp_read_duration), "" + StudyPlansController.getInstance().getSelectedStudyPlan().getDurationInMinutes()));
        setTvSelectedWeekdays();
    }

    // weekdays is a bit mask: Sunday = 1, Monday = 2, ... Saturday = 64
    private void setTvSelectedWeekdays() {
        // Days are tested in week order and joined with " | ". A mask of 42 (2 + 8 + 32) shows
        // Monday, Wednesday and Friday; bits above 64 are ignored, and 0 gives an empty text.
        int weekdays = StudyPlansController.getInstance().getSelectedStudyPlan().getWeekdays();
        StringBuilder strDays = new StringBuilder();
        if ((weekdays & 1) == 1)
            strDays.append(BookshelfApp.getAppContext().getString(R.string.sunday_short));

        if ((weekdays & 2) == 2) {
            if (strDays.length() != 0)
                strDays.append(" | ");
            strDays.append(BookshelfApp.getAppContext().getString(R.string.monday_short));
        }
        if ((weekdays & 4) == 4) {
            if (strDays.length() != 0)
                strDays.append(" | ");
            strDays.append(BookshelfApp.getAppContext().getString(R.string.tuesday_short));
        }
        if ((weekdays & 8) == 8) {
            if (strDays.length() != 0)
                strDays.append(" | ");
            strDays.append(BookshelfApp.getAppContext().getString(R.string.wednesday_short));
        }
        if ((weekdays & 16) == 16) {
            if (strDays.length() != 0)
                strDays.append(" | ");
            strDays.append(BookshelfApp.getAppContext().getString(R.string.thursday_short));
        }
        if ((weekdays & 32) == 32) {
            if (strDays.length() != 0)
                strDays.append(" | ");
            strDays.append(BookshelfApp.getAppContext().getString(R.string.friday_short));
        }
        if ((weekdays & 64) == 64) {
            if (strDays.length() != 0)
                strDays.append(" | ");
            strDays.append(BookshelfApp.getAppContext().getString(R.string.saturday_short));
        }
        tvWeekdays.setText(strDays.toString());
    }

    /**
     * The stored time is a minute count split into hour and minute for the format string: 450
     * gives 7 and 30. When notifications are off, the "none" text is shown.
     */
    private void setTvNotifications() {
        if (StudyPlansController.getInstance().getSelectedStudyPlan().isEnableNotification()) {
            int h = StudyPlansController.getInstance().getSelectedStudyPlan().getNotificationTime();
            int hour = h / 60;
            int minute = h % 60;
            tvNotification.setText(String.format(getActivity().getString(R.string.sp_notification), hour, minute));
        } else {
            tvNotification.setText(getActivity().getString(R.string.sp_notification_none));
        }
    }

    /**
     * The keyboard is hidden on every click before dispatching by view id. In edit mode, changing
     * book, days or dates first asks for confirmation; the OK label sits on the dialog's negative
     * button and only that button goes on to the change.
     */
    @Override
    public void onClick(View v) {
        closeKeyboard();
        int id = v.getId();
        if (id == R.id.done) {
            onDonePressed();
        } else if (id == R.id.close) {
            onCloseButtonPressed();
        } else if (id == R.id.ll_select_book) {
            if (StudyPlansController.getInstance().isShowForEdit()) {
                final MaterialDialog materialDialog = new MaterialDialog(getActivity());
                materialDialog
                        .setTitle(R.string.title_edit_study_plan_info)
                        .setMessage(R.string.message_confirm_study_plan_change_book)
                        .setNegativeButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                materialDialog.dismiss();
                                onSelectBookPressed();
                            }
                        })
                        .setPositiveButton(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                materialDialog.dismiss();
                            }
                        })
                        .setCanceledOnTouchOutside(true)
                        .show();
            } else {
                onSelectBookPressed();
            }
        } else if (id == R.id.ll_select_day) {
            if (StudyPlansController.getInstance().isShowForEdit()) {

                final MaterialDialog materialDialog = new MaterialDialog(getActivity());
                materialDialog
                        .setTitle(R.string.title_edit_study_plan_info)
                        .setMessage(R.string.message_confirm_study_plan_change_days)
                        .setNegativeButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                materialDialog.dismiss();
                                onSelectDayPressed();
                            }
                        })
                        .setPositiveButton(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                materialDialog.dismiss();
                            }
                        })
                        .setCanceledOnTouchOutside(true)
                        .show();
            } else {
                onSelectDayPressed();
            }
        } else if (id == R.id.ll_select_duration) {
            // Duration, notifications and statistics open without a confirmation, also in edit
            // mode.
            onDurationPressed();
        } else if (id == R.id.ll_study_plans_notifications) {
            onNotificationsPressed();
        } else if (id == R.id.ll_select_start_date) {
            if (StudyPlansController.getInstance().isShowForEdit()) {

                final MaterialDialog materialDialog = new MaterialDialog(getActivity());
                materialDialog
                        .setTitle(R.string.title_edit_study_plan_info)
                        .setMessage(R.string.message_confirm_study_plan_change)
                        .setNegativeButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                materialDialog.dismiss();
                                onStartDatePressed();
                            }
                        })
                        .setPositiveButton(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                materialDialog.dismiss();
                            }
                        })
                        .setCanceledOnTouchOutside(true)
                        .show();
            } else {
                onStartDatePressed();
            }
        } else if (id == R.id.ll_select_end_date) {
            if (StudyPlansController.getInstance().isShowForEdit()) {

                final MaterialDialog materialDialog = new MaterialDialog(getActivity());
                materialDialog
                        .setTitle(R.string.title_edit_study_plan_info)
                        .setMessage(R.string.message_confirm_study_plan_change_end_date)
                        .setNegativeButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                materialDialog.dismiss();
                                onEndDatePressed();
                            }
                        })
                        .setPositiveButton(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                materialDialog.dismiss();
                            }
                        })
                        .setCanceledOnTouchOutside(true)
                        .show();
            } else {
                onEndDatePressed();
            }
        } else if (id == R.id.ll_study_plans_statistics) {
            onStatisticsPressed();
        } else if (id == R.id.rbStudyPlanWeekly) {

            // In new-plan mode a click does nothing more, since onCheckedChanged has already
            // switched the type.
            if (StudyPlansController.getInstance().isShowForEdit()) {
                final MaterialDialog materialDialog = new MaterialDialog(getActivity());
                materialDialog
                        .setTitle(R.string.title_edit_study_plan_info)
                        .setMessage(R.string.message_confirm_study_plan_change_type)
                        .setNegativeButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Confirming a switch to weekly resets the duration to the weekly
                                // default and updates the label, guarded in case the fragment has
                                // been detached.
                                if (StudyPlansController.getInstance().getSelectedStudyPlan()!=null && StudyPlansController.getInstance().isShowForEdit()) {
                                    //reset
                                    StudyPlansController.getInstance().getSelectedStudyPlan().setDuration(DBStudyPlanLog.DEFAULT_WEEKLY_STUDY_PLAN_DURATION_IN_SECONDS); //30min
                                    if(tvDurationDecription!=null && getActivity()!=null) {
                                        tvDurationDecription.setText(String.format(getActivity().getString(R.string.sp_read_duration), "" + StudyPlansController.getInstance().getSelectedStudyPlan().getDurationInMinutes()));
                                    }
                                }
                                materialDialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                materialDialog.dismiss();
                                // Restoring the saved radio states fires onCheckedChanged again,
                                // which writes the saved plan type back into the selected plan and
                                // switches the flipper back.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        rbOverall.setChecked(overallStateInitial);
                                        rbWeekly.setChecked(weeklyStateInitial);
                                    }
                                }, 200);
                            }
                        })
                        .setCanceledOnTouchOutside(true)
                        .show();
            }
        } else if (id == R.id.rbStudyPlanOverall) {
            if (StudyPlansController.getInstance().isShowForEdit()) {
                final MaterialDialog materialDialog = new MaterialDialog(getActivity());
                materialDialog
                        .setTitle(R.string.title_edit_study_plan_info)
                        .setMessage(R.string.message_confirm_study_plan_change_type)
                        .setNegativeButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Confirming overall keeps the type that the check listener
                                // already applied; unlike the weekly branch, the duration is not
                                // reset.
                                materialDialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                materialDialog.dismiss();
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        rbOverall.setChecked(overallStateInitial);
                                        rbWeekly.setChecked(weeklyStateInitial);
                                    }
                                }, 200);
                            }
                        })
                        .setCanceledOnTouchOutside(true)
                        .show();
            }

        }
    }

    /**
     * Each opener posts a fresh setter screen inside EvtShowStudyPlansSetter; whoever handles that
     * event shows it, and its result returns through the property-changed event.
     */
    private void onStatisticsPressed() {
        EventBus.getDefault().post(new EvtShowStudyPlansSetter(new StudyPlansStatistics()));
    }

    private void onSelectBookPressed() {
        EventBus.getDefault().post(new EvtShowStudyPlansSetter(new StudyPlansSelectBook()));
    }

    private void onDurationPressed() {
        EventBus.getDefault().post(new EvtShowStudyPlansSetter(new StudyPlansSelectReadingDuration()));
    }

    private void onEndDatePressed() {
        EventBus.getDefault().post(new EvtShowStudyPlansSetter(new StudyPlansSelectEndDate()));
    }


    private void onStartDatePressed() {
        EventBus.getDefault().post(new EvtShowStudyPlansSetter(new StudyPlansSelectDate()));
    }

    /**
     * The day picker is seeded with the plan's current weekday mask before it is posted.
     */
    private void onSelectDayPressed() {

        StudyPlansSelectDays studyPlansSelectDaysFragment = new StudyPlansSelectDays();
        studyPlansSelectDaysFragment.setDaysFlag(StudyPlansController.getInstance().getSelectedStudyPlan().getWeekdays());
        EventBus.getDefault().post(new EvtShowStudyPlansSetter(studyPlansSelectDaysFragment));
    }

    private void onNotificationsPressed() {
        StudyPlansNotifications f = new StudyPlansNotifications();
        EventBus.getDefault().post(new EvtShowStudyPlansSetter(f));
    }

    /**
     * Clears edit mode before posting, so a subscriber that reads the controller already sees it
     * off; it differs from onClosePressed only in the event type it posts.
     */
    public void onCloseButtonPressed() {

        closeKeyboard();

        StudyPlansController.getInstance().setShowForEdit(false);
        EventBus.getDefault().post(new EvtStudyPlansCloseButtonPressed());
    }

    /**
     * Used after a save, after a sync that deleted the edited plan, and by the delayed close for
     * non-zero plan types.
     */
    public void onClosePressed() {

        closeKeyboard();

        StudyPlansController.getInstance().setShowForEdit(false);
        EventBus.getDefault().post(new EvtStudyPlansCLosePressed());
    }

    /**
     * Needs an attached activity; the window token is null when the field is not in a window, and
     * then nothing is hidden.
     */
    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && etPlanName!=null && etPlanName.getWindowToken()!=null)
            imm.hideSoftInputFromWindow(etPlanName.getWindowToken(), 0);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE)
            dialog.cancel();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        int different = compoundButton.getId();
        if (different == R.id.rbStudyPlanWeekly) {

            if (isChecked) {
                viewFlipper.setDisplayedChild(WEEKLY_CHILD);
                durationLayout.setVisibility(View.VISIBLE);
                durationSeparator.setVisibility(View.VISIBLE);
                // The weekly type shows the duration row and separator; the overall branch hides
                // both with GONE, so they take no space.
                StudyPlansController.getInstance().getSelectedStudyPlan().setPlanType(DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY);

            }
        } else if (different == R.id.rbStudyPlanOverall) {

            if (isChecked) {
                viewFlipper.setDisplayedChild(OVERALL_CHILD);
                durationLayout.setVisibility(View.GONE);
                durationSeparator.setVisibility(View.GONE);
                StudyPlansController.getInstance().getSelectedStudyPlan().setPlanType(DBStudyPlan.STUDY_PLAN_TYPE_OVERALL);
            }

        }
    }

    /**
     * Does nothing when detached from its activity.
     */
    private void showSaveStudyPlanProgressDialog() {
        if (getActivity() != null) {
            ((MainActivity4) getActivity()).showLoadingDataDialog(R.string.message_saving_study_plan, -1);
        }
    }

    /**
     * Checks in this order: a book is chosen, a weekly plan ends after it starts, the plan has a
     * name. Each failure shows a dialog and returns, and saving only starts once all three pass.
     */
    private void onDonePressed() {

        if(StudyPlansController.getInstance().getChoosenBooks()==null || StudyPlansController.getInstance().getChoosenBooks().size()==0){

            final MaterialDialog materialDialog = new MaterialDialog(getActivity());
            materialDialog
                    .setTitle(R.string.title_study_plan_info)
                    .setMessage(R.string.message_book_is_not_selected)
                    .setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            materialDialog.dismiss();
                        }
                    })
                    .setCanceledOnTouchOutside(true)
                    .show();

            return;
        }

        // weekly plans need an end date strictly after the start date
        if(StudyPlansController.getInstance().getSelectedStudyPlan().getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY){
            // The start calendar takes the end's time of day, so only calendar days are compared.
            // Start at 10:00 and end at 08:00 on the same day is rejected, while any end on a
            // later day passes.
            Calendar startCalendar = new GregorianCalendar();
            startCalendar.setTime(StudyPlansController.getInstance().getSelectedStudyPlan().getStartDate());
            Calendar endCalendar = new GregorianCalendar();
            endCalendar.setTime(StudyPlansController.getInstance().getSelectedStudyPlan().getEndDate());

            startCalendar.set(Calendar.HOUR_OF_DAY, endCalendar.get(Calendar.HOUR_OF_DAY));
            startCalendar.set(Calendar.MINUTE, endCalendar.get(Calendar.MINUTE));
            startCalendar.set(Calendar.SECOND, endCalendar.get(Calendar.SECOND));
            startCalendar.set(Calendar.MILLISECOND, endCalendar.get(Calendar.MILLISECOND));


            if(!startCalendar.getTime().before(StudyPlansController.getInstance().getSelectedStudyPlan().getEndDate())) {
                final MaterialDialog materialDialog = new MaterialDialog(getActivity());
                materialDialog
                        .setTitle(R.string.title_study_plan_info)
                        .setMessage(R.string.message_study_plan_end_date_has_to_be_strictly_after_start_date)
                        .setPositiveButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                materialDialog.dismiss();
                            }
                        })
                        .setCanceledOnTouchOutside(true)
                        .show();

                return;
            }
        }


        if (StudyPlansController.getInstance().getSelectedStudyPlan().getStudyPlanName() == null || StudyPlansController.getInstance().getSelectedStudyPlan().getStudyPlanName().length() == 0) {

            HeinsInputDialog prompt = new HeinsInputDialog(getActivity());
            prompt.setPositiveButton(new OnInputStringListener() {
                @Override
                public boolean onInputString(AlertDialog alertDialog, String s) {
                    // Empty input is ignored and leaves the plan unsaved; a non-empty name is
                    // stored and saving continues.
                    if (s != null && s.length() > 0) {
                        StudyPlansController.getInstance().getSelectedStudyPlan().setStudyPlanName(s);
                        askUserForPermissionToSaveStudyPlanAndSaveIt(getActivity());
                    }
                    return false;
                }
            });
            prompt.setTitle(R.string.study_pan);
            prompt.setHint(R.string.study_plan_hint);
            prompt.show();

            return;
        }

        askUserForPermissionToSaveStudyPlanAndSaveIt(getActivity());
    }

    /**
     * Returns at once without an activity. Edit mode runs the save rule engine to decide whether
     * the user must confirm; new plans are saved asynchronously with no rules and no follow-up.
     */
    private void askUserForPermissionToSaveStudyPlanAndSaveIt(final Activity startedFromActivity) {
        if (startedFromActivity == null) {
            return;
        }

        if (StudyPlansController.getInstance().isShowForEdit()) {
            Map<Rule, Boolean> rulesCheck = StudyPlansController.RuleEngineEditedStudyPlanSave.executeRules(true);
            boolean showDialog = StudyPlansController.RuleEngineEditedStudyPlanSave.decideToShowConfirmationDialog(rulesCheck);

            // When no confirmation is needed, the plan row is updated directly on the calling
            // thread, the alarm is rescheduled and the screen closes. If update throws, the trace
            // is printed and the screen stays open.
            if (showDialog == false) {
                try {
                    StudyPlansController.getInstance().getSelectedStudyPlan().update();
                    EventBus.getDefault().post(new EvtStudyPlanAlarmManagerSetTimeForNextFire());
                    onClosePressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // The rule results are kept in a final local so the dialog callback can pass them to
            // the save and to the follow-up.
            final Map<Rule, Boolean> finalRulesCheck = rulesCheck;

            final MaterialDialog alert = new MaterialDialog(startedFromActivity);
            alert.setTitle(R.string.title_save_study_plan)
                    .setMessage(R.string.message_replace_study_plan)
                    .setPositiveButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                            // The follow-up runs on the main looper only after a successful save,
                            // then clears the selected plan.
                            doSaveStudyPlanAsync(finalRulesCheck, new Runnable() {
                                @Override
                                public void run() {
                                    //when saving is complete, execute this
                                    StudyPlansController.RuleEngineEditedStudyPlanSave.notifyOpenEBooksIfStudyPlanTypeChange(finalRulesCheck);
                                }
                            });
                        }
                    })
                    .setCanceledOnTouchOutside(false)
                    .show();
        } else {
            doSaveStudyPlanAsync(null, null);
        }
    }

    /**
     * The progress dialog is shown on the calling thread before the work starts on the computation
     * scheduler. When the work ends, the main-thread subscriber logs any stored error and
     * reschedules the alarm, whether or not the save succeeded.
     */
    private void doSaveStudyPlanAsync(final Map<Rule, Boolean> finalRulesCheck, final Runnable executeAfterStudyPlanIsSaved) {
        showSaveStudyPlanProgressDialog();
        Observable<Object> requestDataObs = Async.start(new Func0<Object>() {
            @Override
            public Object call() {
                calculateStudyPlan(finalRulesCheck, executeAfterStudyPlanIsSaved);
                return null;
            }
        }, Schedulers.computation());

        requestDataObs
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        String errorInCalculateStudyPlan = StudyPlansController.getInstance().getErrorInCalculateStudyPlan();

                        if(errorInCalculateStudyPlan!=null) {
                            Log.e("studylogs study plan:..","saving finished...WITH ERROR:..." + errorInCalculateStudyPlan);
                        }
                        //reschedule the next study plan alarm
                        EventBus.getDefault().post(new EvtStudyPlanAlarmManagerSetTimeForNextFire());
                    }
                });
    }

    /**
     * Saves only when a book and a table-of-contents item are selected and the first book is not
     * archived; otherwise the result stays false and the user sees the not-saved toast. Exceptions
     * are printed, and the finally block always reports back on the main looper.
     */
    private void calculateStudyPlan(Map<Rule, Boolean> finalRulesCheck, final Runnable executeAfterStudyPlanIsSaved) {
        boolean resultCreatedOk = false;
        try {
            if (   StudyPlansController.getInstance().getChoosenBooks() != null
                && StudyPlansController.getInstance().getChoosenBooks().size() > 0
                && StudyPlansController.getInstance().getSelectedTOCItem() != null
                && StudyPlansController.getInstance().getChoosenBooks().get(0).isArchived() == false) {
                    if (StudyPlansController.getInstance().getSelectedStudyPlan().getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_OVERALL) {
                        // An overall plan is written only when its log entries were computed from
                        // the selected item.
                        if (StudyPlansController.getInstance().calculateStudyPlanLogEntriesForOverallTypeStudyPlan(StudyPlansController.getInstance().getSelectedTOCItem())) {
                            StudyPlansController.getInstance().saveStudyPlanIntoDB();
                            resultCreatedOk = true;
                        }


                    } else if (StudyPlansController.getInstance().getSelectedStudyPlan().getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY) {

                        // When the rules report a type change, the plan's old log entries are
                        // deleted first and then their links. The deletion walks backwards, from
                        // the last entry to the first.
                        if (StudyPlansController.RuleEngineEditedStudyPlanSave.decideThatStudyPlanTypeIsChanged(finalRulesCheck)) {
                            //delete from db all log entries for study plan
                            List<DBStudyPlanLog> entries = DBLinkStudyPlanToStudyPlanLog.findLogEntriesForStudyPlanIdOrderByLogDate(StudyPlansController.getInstance().getSelectedStudyPlan().getPlanId());
                            if (entries != null && !entries.isEmpty()) {
                                for (int i = entries.size() - 1; i >= 0; i--) {
                                    if (entries.get(i) != null) {
                                        entries.get(i).delete();
                                    }
                                }
                                //delete all links connecting log entries to selected study plan.
                                List<DBLinkStudyPlanToStudyPlanLog> linksPerStudyPlan = DBLinkStudyPlanToStudyPlanLog.findLinksToLogEntriesForStudyPlanId(StudyPlansController.getInstance().getSelectedStudyPlan().getPlanId());
                                // Links are only looked up and deleted when at least one log entry
                                // was found.
                                if (linksPerStudyPlan != null && !linksPerStudyPlan.isEmpty()) {
                                    for (int i = linksPerStudyPlan.size() - 1; i >= 0; i--) {
                                        if (linksPerStudyPlan.get(i) != null) {
                                            linksPerStudyPlan.get(i).delete();
                                        }
                                    }
                                }
                            }
                        }

                        // Weekly entries are always recomputed; the plan row is written only if
                        // all were calculated and stored.
                        boolean allEntriesCalculatedAndStoredOk = StudyPlansController.getInstance().calculateStudyPlanLogEntriesForWeeklyTypeStudyPlan();

                        if (allEntriesCalculatedAndStoredOk) {
                            StudyPlansController.getInstance().saveStudyPlanIntoDB();
                            resultCreatedOk = true;
                        }
                    }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // The outcome is copied to a final local so the main-looper runnable can read it.
            final boolean createdResultOk = resultCreatedOk;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The loading dialog is dismissed whether the save succeeded or not. This runs
                    // on the main looper after the show that doSaveStudyPlanAsync posted before
                    // starting this work, so a fast finish cannot leave the dialog up.
                    if (getActivity() != null) {
                        ((MainActivity4) getActivity()).dismissLoadingDataDialog();
                    }

                    if (createdResultOk) {
                        // The type is read now because the follow-up posted below clears the
                        // selected plan before the 300 ms delayed close runs.
                        final int justCreatedStudyPlanType = StudyPlansController.getInstance().getSelectedStudyPlan().getPlanType();

                        // Analytics are logged for newly created plans only, labelled "Milestone"
                        // for the overall type and "Timed" otherwise.
                        if (!StudyPlansController.getInstance().isShowForEdit()) {
                            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_STUDY_PLAN_CREATED(StudyPlansController.getInstance().getChoosenBooks().get(0).getBookID(), StudyPlansController.getInstance().getSelectedStudyPlan().getStudyPlanName(), StudyPlansController.getInstance().getSelectedStudyPlan().getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_OVERALL ? "Milestone" : "Timed");
                        }

                        // Posting again queues the follow-up and the clearing of the selected plan
                        // after this runnable and before the delayed close.
                        if (executeAfterStudyPlanIsSaved != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    executeAfterStudyPlanIsSaved.run();
                                    StudyPlansController.getInstance().clearSelectedStudyPlan();
                                }
                            });
                        }

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A type value of 0 closes through the close-button event, and any
                                // other value through the plain close event.
                                if (justCreatedStudyPlanType == 0) {
                                    onCloseButtonPressed();
                                } else {
                                    onClosePressed();
                                }
                            }
                        }, 300);

                    } else {
                        // Shown on the application context, so it appears even if the fragment has
                        // been detached.
                        Toast.makeText(BookshelfApp.getAppContext(), "Study Plan not saved...", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
