package com.torvotro.bookshelf.v4.studytools.myAccount;

import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.idle;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.openMyAccount;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.openTab;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.texts;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.DownloadMediator;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToStudyPlanLog;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.services.DBBookDownloadService;
import com.torvotro.bookshelf.services.indexing.IndexManager;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.StudyPlansController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import de.greenrobot.event.EventBus;

/** Study plans from My Account: create, edit, delete, statistics, and the form's refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class StudyPlanJobsTest {
    private static final int BOOK = 3101; // "The Quiet Garden", free in a new account's library

    /** Downloads and indexing outlive a test; the next one must not meet them half done. */
    @After
    public void waitForBackgroundWork() {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !(DownloadMediator.booksDownloadProgressMap.isEmpty()
                && IndexManager.INDEXING_IN_PROGRESS_REGISTRY.isEmpty())) {
            idle(1);
        }
    }

    @Test
    public void aPlanWithoutABookIsRefused() {
        MainActivity4 activity = openMyAccount();
        openAddForm(activity);
        activity.findViewById(R.id.done).performClick();
        idle(3);
        assertTrue(dialogTexts().contains("Select a book for the study plan."));
        assertEquals(0, DBStudyPlan.findAllStudyPlansWithoutDeleted().size());
    }

    @Test
    public void aWeeklyPlanIsCreatedForADownloadedBookThroughItsSteps() {
        MainActivity4 activity = openStudyPlansWithDownloadedBook();
        openAddForm(activity);
        chooseEntireBook(activity);
        // dates: the end a month after today
        step(activity, R.id.ll_select_end_date, R.id.start_date_picker);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 1);
        DatePicker picker = activity.findViewById(R.id.start_date_picker);
        picker.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        back(activity);
        // days: Monday and Wednesday only
        step(activity, R.id.ll_select_day, R.id.cb_monday);
        checkOnly(activity, R.id.cb_monday, R.id.cb_wednesday);
        back(activity);
        // reading time: 1 h 30 min
        step(activity, R.id.ll_select_duration, R.id.hour_picker);
        ((NumberPicker) activity.findViewById(R.id.hour_picker)).setValue(1);
        ((NumberPicker) activity.findViewById(R.id.minute_picker)).setValue(6);
        back(activity);
        ((EditText) activity.findViewById(R.id.et_plan_name)).setText("Garden weekdays");
        activity.findViewById(R.id.done).performClick();

        waitUntil("plan saved", () -> DBStudyPlan.findAllStudyPlansWithoutDeleted().size() == 1);
        DBStudyPlan plan = DBStudyPlan.findAllStudyPlansWithoutDeleted().get(0);
        assertEquals("Garden weekdays", plan.getStudyPlanName());
        assertEquals(2 | 8, plan.getWeekdays());
        assertEquals(5400, plan.getDuration());
        assertEquals(BOOK, plan.getLinksToEBooks().get(0).getBookId());
        assertTrue(DBLinkStudyPlanToStudyPlanLog.findLogEntriesForStudyPlanIdOrderByLogDate(plan.getPlanId()).size() > 0);
        waitUntil("plan listed", () -> texts(activity).contains("Garden weekdays"));
    }

    @Test
    public void aPlanWithNoDaysIsRefused() {
        MainActivity4 activity = openMyAccount();
        openAddForm(activity);
        int days = StudyPlansController.getInstance().getSelectedStudyPlan().getWeekdays();
        step(activity, R.id.ll_select_day, R.id.cb_monday);
        checkOnly(activity);
        back(activity);
        assertTrue(dialogTexts().contains("Select at least one weekday please!"));
        assertEquals(days, StudyPlansController.getInstance().getSelectedStudyPlan().getWeekdays());
        assertTrue(activity.findViewById(R.id.cb_monday).isShown());
    }

    @Test
    public void aWeeklyScheduleHasOneEntryPerChosenWeekdayUpToTheEndDayInclusive() {
        StudyPlansController spc = StudyPlansController.getInstance();
        spc.setSelectedStudyPlan(new DBStudyPlan());
        DBStudyPlan plan = spc.getSelectedStudyPlan();
        plan.setPlanType(0);
        plan.setWeekdays(2 | 8); // Monday, Wednesday
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 2, 9, 0, 0); // Monday 09:00
        plan.setStartDate(c.getTime());
        c.set(2026, Calendar.MARCH, 11, 8, 0, 0); // Wednesday 08:00, earlier in the day than the start
        plan.setEndDate(c.getTime());
        DBBook book = new DBBook();
        book.setBookID(BOOK);
        spc.getChoosenBooks().add(book);

        assertTrue(spc.calculateStudyPlanLogEntriesForWeeklyTypeStudyPlan());
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("MM-dd", java.util.Locale.US);
        List<String> days = new java.util.ArrayList<>();
        for (com.torvotro.bookshelf.datamodel.DBStudyPlanLog log : spc.getStudyPlanLogEntries()) {
            days.add(day.format(log.getLogDate()));
        }
        assertEquals(java.util.Arrays.asList("03-02", "03-04", "03-09", "03-11"), days);
    }

    /** Signs in a new account, downloads its free e-book and opens My Account → study plans. */
    private static MainActivity4 openStudyPlansWithDownloadedBook() {
        TestAccounts.signInNewAccount();
        StudyPlansController.getInstance().setShowForEdit(false); // static; an earlier test may have left it on
        MainActivity4.mCurrentFragment = null;
        MainActivity4 activity = Robolectric.buildActivity(MainActivity4.class).setup().get();
        LibraryMediator.syncLibrary(null);
        waitUntil("library synced", () -> DBBook.findBookByBookID(BOOK) != null);
        // as a tap on the archived title in the library does
        EventBus.getDefault().post(new EvtEBookDownload(DBBook.findBookByBookID(BOOK), EvtEBookDownload.EBOOKDOWNLOADSTATE.QUEUED, 0.0));
        waitUntil("book downloaded", () -> {
            Intent intent;
            while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (DBBookDownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                    Robolectric.buildService(DBBookDownloadService.class, intent).create().startCommand(0, 1);
                }
            }
            return !DBBook.findBookByBookID(BOOK).isArchived() && !IndexManager.checkIfIndexingIsInProgressForBook(BOOK);
        });
        openTab(activity, R.id.btnMyAccount, R.id.message_settings);
        return activity;
    }

    private static void openAddForm(MainActivity4 activity) {
        activity.findViewById(R.id.study_plans_settings).performClick();
        waitUntil("study plans shown", () -> activity.findViewById(R.id.add_study_plan).isShown());
        activity.findViewById(R.id.add_study_plan).performClick();
        waitUntil("add form shown", () -> shown(activity, R.id.done));
    }

    private static void chooseEntireBook(MainActivity4 activity) {
        step(activity, R.id.ll_select_book, R.id.lv_books);
        ListView books = activity.findViewById(R.id.lv_books);
        waitUntil("book listed", () -> books.getAdapter() != null && books.getAdapter().getCount() > 0);
        View row = null;
        for (int i = 0; i < books.getAdapter().getCount(); i++) {
            View item = books.getAdapter().getView(i, null, books);
            TextView title = item.findViewById(R.id.book_title);
            row = "The Quiet Garden".contentEquals(title.getText()) ? item : row;
        }
        View tapped = row;
        // refused with a toast while the book is still being indexed
        waitUntil("contents shown", () -> {
            if (!shown(activity, R.id.book_info_container)) {
                tapped.findViewById(R.id.rlMovable).performClick();
                idle(2);
            }
            return shown(activity, R.id.book_info_container);
        });
        activity.findViewById(R.id.select_entire_book).performClick();
        waitUntil("form shown", () -> shown(activity, R.id.done));
        assertTrue(texts(activity).contains("The Quiet Garden"));
    }

    private static void step(MainActivity4 activity, int rowId, int shownId) {
        activity.findViewById(rowId).performClick();
        waitUntil("step shown", () -> shown(activity, shownId));
    }

    private static void back(MainActivity4 activity) {
        activity.findViewById(R.id.study_plans_back_button).performClick();
        idle(5);
    }

    private static void checkOnly(MainActivity4 activity, int... ids) {
        for (int id : new int[] {R.id.cb_sunday, R.id.cb_monday, R.id.cb_tuesday, R.id.cb_wednesday,
                R.id.cb_thursday, R.id.cb_friday, R.id.cb_saturday}) {
            boolean on = false;
            for (int wanted : ids) {
                on |= wanted == id;
            }
            ((CheckBox) activity.findViewById(id)).setChecked(on);
        }
    }

    private static boolean shown(MainActivity4 activity, int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown();
    }

    private static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return Screen.visibleTexts(d.getWindow().getDecorView());
    }


}
