/*
 * Drives the study-plan add form from My Account under Robolectric. It checks the form's refusals:
 * no book chosen, or no weekday left checked. It creates a weekly plan through each step of the
 * form, stores it, and opens the plan's book from its row. A last test calls
 * StudyPlansController's weekly schedule calculation directly, without any screen, to pin down
 * which days it produces.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.idle;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.openMyAccount;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.texts;
import static com.belvinix.bookshelf.testsupport.Screen.tapWord;
import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.BOOK;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.back;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.checkOnly;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.chooseEntireBook;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.dialogTexts;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.openAddForm;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToStudyPlanLog;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.StudyPlansController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

/** Study plans from My Account: create one, the form's refusals and the schedule arithmetic. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class StudyPlanJobsTest {
    @Rule
    public final TestRule eachTest = StudyPlanScreens.eachTest();

    @Test
    public void aPlanWithoutABookIsRefused() {
        MainActivity4 activity = openMyAccount();
        openAddForm(activity);
        activity.findViewById(R.id.done).performClick();
        idle(3);
        // Without a book the save is refused with a dialog, and no plan is stored.
        assertTrue(dialogTexts().contains("Select a book for the study plan."));
        assertEquals(0, DBStudyPlan.findAllStudyPlansWithoutDeleted().size());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void aWeeklyPlanIsCreatedForADownloadedBookThroughItsSteps() {
        MainActivity4 activity = openStudyPlansWithDownloadedBook();
        openAddForm(activity);
        chooseEntireBook(activity);
        // dates: the end a month after today
        step(activity, R.id.ll_select_end_date, R.id.start_date_picker);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 1);
        DatePicker picker = activity.findViewById(R.id.start_date_picker);
        // Calendar months and DatePicker months both count from zero, so the values pass across
        // unchanged.
        picker.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        back(activity);
        // days: Monday and Wednesday only
        step(activity, R.id.ll_select_day, R.id.cb_monday);
        // Only Monday and Wednesday stay checked, giving weekdays 2 | 8, which is 10, as asserted
        // below.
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
        // The plan links to the downloaded book through its first e-book link.
        assertEquals(BOOK, plan.getLinksToEBooks().get(0).getBookId());
        // the plan row is stored before its log entries' links (both on a background thread)
        waitUntil("log entries saved", () -> DBLinkStudyPlanToStudyPlanLog.findLogEntriesForStudyPlanIdOrderByLogDate(plan.getPlanId()) != null);
        waitUntil("plan listed", () -> texts(activity).contains("Garden weekdays"));

        // The plan's Start reading, on its row in the list, opens its book.
        waitUntil("plan row listed", () -> StudyPlanScreens.planRow(activity, "Garden weekdays") != null);
        AppScreens.showDetails(activity);
        tapWord(activity.getWindow().getDecorView(), "Start reading");
        // Both the document type and the book id are checked, so an unrelated open reader cannot
        // satisfy the wait.
        waitUntil("reader open on the plan's book", () -> DocumentRegistry.getInstance().getCurrentDocument() instanceof EBookFragment
                && ((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument()).getFragmentBookId() == BOOK);
        DocumentRegistry.getInstance().removeAllDocuments(); // the tabs stay with the process, not this test
    }

    @Test
    public void aPlanWithNoDaysIsRefused() {
        MainActivity4 activity = openMyAccount();
        openAddForm(activity);
        // The weekdays before the change are saved to show that a refused change leaves them
        // untouched.
        int days = StudyPlansController.getInstance().getSelectedStudyPlan().getWeekdays();
        step(activity, R.id.ll_select_day, R.id.cb_monday);
        checkOnly(activity);
        back(activity);
        assertTrue(dialogTexts().contains("Select at least one weekday please!"));
        assertEquals(days, StudyPlansController.getInstance().getSelectedStudyPlan().getWeekdays());
        // The day list stays open after the refusal, so the user can pick again.
        assertTrue(activity.findViewById(R.id.cb_monday).isShown());
    }

    @Test
    public void aWeeklyScheduleHasOneEntryPerChosenWeekdayUpToTheEndDayInclusive() {
        StudyPlansController spc = StudyPlansController.getInstance();
        // The controller is a shared singleton, and a fresh plan here sets the state the
        // calculation reads.
        spc.setSelectedStudyPlan(new DBStudyPlan());
        DBStudyPlan plan = spc.getSelectedStudyPlan();
        plan.setPlanType(DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY);
        plan.setWeekdays(2 | 8); // Monday, Wednesday
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 2, 9, 0, 0); // Monday 09:00
        plan.setStartDate(c.getTime());
        // The end time is earlier in the day than the start time; the entry for the end day must
        // still be produced.
        c.set(2026, Calendar.MARCH, 11, 8, 0, 0); // Wednesday 08:00, earlier in the day than the start
        plan.setEndDate(c.getTime());
        DBBook book = new DBBook();
        book.setBookID(BOOK);
        spc.getChoosenBooks().add(book);

        assertTrue(spc.calculateStudyPlanLogEntriesForWeeklyTypeStudyPlan());
        // Formatting only month and day makes the check ignore each entry's time of day.
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("MM-dd", java.util.Locale.US);
        List<String> days = new java.util.ArrayList<>();
        for (com.torvotro.bookshelf.datamodel.DBStudyPlanLog log : spc.getStudyPlanLogEntries()) {
            days.add(day.format(log.getLogDate()));
        }
        // From a Monday start to a Wednesday end, the schedule gets both chosen days in each of
        // two weeks, four entries, the last on the end day itself.
        assertEquals(java.util.Arrays.asList("03-02", "03-04", "03-09", "03-11"), days);
    }

    /** Signs in a new account, downloads its free e-book and opens My Account. */
    private static MainActivity4 openStudyPlansWithDownloadedBook() {
        return StudyPlanScreens.startWithDownloadedBook();
    }
}
