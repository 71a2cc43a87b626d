/*
 * Drives the app under Robolectric through one default study plan on a downloaded book, which it
 * changes, renames, deletes and inspects from the My Account list. Each test checks the local plan
 * row and its schedule entries, reached through the link table. Tests that sync also run
 * LibraryMediator.syncLibrary and then read the stub server's "studyPlans" syncit section back
 * through StubServerState. Dialogs are found through ShadowDialog and checked by their texts.
 * Results are polled with waitUntil because saving and syncing finish asynchronously. swipeLeft
 * hands a swipe straight to the list's ItemTouchHelper callback.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.idle;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.texts;
import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.addDefaultPlan;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.back;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.checkOnly;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.dialogTexts;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.openPlanForEdit;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.openStudyPlans;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.shown;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.step;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.tapDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.documents.audio.AudioJobsTest;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToStudyPlanLog;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.datamodel.DBStudyPlanLog;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** A study plan once made, from My Account: edit it, delete it, see its statistics; each synced through syncit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class StudyPlanEditJobsTest {
    @Rule
    public final TestRule eachTest = StudyPlanScreens.eachTest();

    /**
     * The plan's name is used both to create the plan and to find its row in the list by text.
     */
    private static final String NAME = "Garden every day";

    @Test
    public void changingThePlansDaysAsksThenReplacesItsScheduleAndSyncsIt() {
        MainActivity4 activity = StudyPlanScreens.startWithDownloadedBook();
        addDefaultPlan(activity, NAME);
        // The plan id is kept because the list is looked up by name, while the database and server
        // copies are looked up by id.
        String planId = DBStudyPlan.findAllStudyPlansWithoutDeleted().get(0).getPlanId();

        openPlanForEdit(activity, NAME);
        activity.findViewById(R.id.ll_select_day).performClick();
        idle(3);
        // Opening the day picker on a saved plan asks first, and the day checkboxes only appear
        // after OK.
        assertTrue(dialogTexts().contains("Changing the reading days recalculates the study plan. Continue?"));
        tapDialogButton("OK");
        waitUntil("days shown", () -> shown(activity, R.id.cb_monday));
        checkOnly(activity, R.id.cb_monday);
        back(activity);
        activity.findViewById(R.id.done).performClick();
        idle(3);
        // Saving with new days asks whether to replace the book's plan, and nothing is rewritten
        // until OK is tapped.
        assertTrue(dialogTexts().contains("This book already has a study plan. Replace it?"));
        tapDialogButton("OK");

        waitUntil("plan replaced", () -> {
            DBStudyPlan p = DBStudyPlan.findStudyPlanByStudyPlanId(planId);
            // Weekdays equal to 2 means only the Monday bit is set, matching checkOnly with Monday
            // alone.
            return p != null && p.getWeekdays() == 2;
        });
        waitUntil("list shows Mondays", () -> shown(activity, R.id.add_study_plan) && texts(activity).contains("Mon"));
        List<DBStudyPlanLog> logs = DBLinkStudyPlanToStudyPlanLog.findLogEntriesForStudyPlanIdOrderByLogDate(planId);
        assertTrue(logs.size() >= 12 && logs.size() <= 14);                  // three months of Mondays
        Calendar day = Calendar.getInstance();
        for (DBStudyPlanLog log : logs) {
            day.setTime(log.getLogDate());
            // Every regenerated entry must fall on a Monday; the entry's date string labels any
            // failing entry.
            assertEquals(log.getLogDate().toString(), Calendar.MONDAY, day.get(Calendar.DAY_OF_WEEK));
        }
        // A replacement still leaves exactly one undeleted plan.
        assertEquals(1, DBStudyPlan.findAllStudyPlansWithoutDeleted().size());

        // the library sync sends it through syncit
        LibraryMediator.syncLibrary(null);
        String email = AppSettings.getInstance().getEmail();
        waitUntil("plan on the server", () -> {
            JSONObject sent = StubServerState.syncit(email, "studyPlans").optJSONObject(planId);
            // The server copy keeps the plan fields under "data", so its weekdays must also read
            // 2.
            return sent != null && sent.optJSONObject("data").optInt("weekdays") == 2;
        });
        waitUntil("syncit answered", () -> !Server.getInstance().isInEBookSync());   // the plan is marked synced once the answer is in
        // NONE shows the plan's pending metadata change was cleared once the syncit answer
        // arrived.
        assertEquals(GenericSyncStatusCode.NONE, DBStudyPlan.findStudyPlanByStudyPlanId(planId).getMetadataUpdate());
    }

    @Test
    public void renamingAPlanNeedsNoConfirmationAndKeepsItsSchedule() {
        MainActivity4 activity = StudyPlanScreens.startWithDownloadedBook();
        addDefaultPlan(activity, NAME);
        DBStudyPlan before = DBStudyPlan.findAllStudyPlansWithoutDeleted().get(0);
        List<DBStudyPlanLog> logsBefore = DBLinkStudyPlanToStudyPlanLog.findLogEntriesForStudyPlanIdOrderByLogDate(before.getPlanId());

        openPlanForEdit(activity, NAME);
        ((EditText) activity.findViewById(R.id.et_plan_name)).setText("Garden evenings");
        android.app.Dialog last = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.done).performClick();
        idle(3);
        // The check passes when no new dialog opened, when the latest one is not showing, or when
        // it is not the replace question.
        assertTrue("no confirmation asked", ShadowDialog.getLatestDialog() == last || !ShadowDialog.getLatestDialog().isShowing()
                || !dialogTexts().contains("This book already has a study plan. Replace it?"));
        waitUntil("list shown", () -> StudyPlanScreens.planRow(activity, "Garden evenings") != null);

        DBStudyPlan after = DBStudyPlan.findStudyPlanByStudyPlanId(before.getPlanId());
        assertEquals("Garden evenings", after.getStudyPlanName());
        assertEquals(before.getId(), after.getId());                         // the same row, not a replacement
        // The schedule keeps the same number of entries, so a rename does not rebuild it.
        assertEquals(logsBefore.size(), DBLinkStudyPlanToStudyPlanLog.findLogEntriesForStudyPlanIdOrderByLogDate(before.getPlanId()).size());
    }

    @Test
    public void aPlanStoredWithAnEmptyContentsItemOpensForEdit() throws Exception {
        MainActivity4 activity = StudyPlanScreens.startWithDownloadedBook();
        addDefaultPlan(activity, NAME);
        // its contents item id stored empty, as Select entire book first sets it
        DBStudyPlan plan = DBStudyPlan.findAllStudyPlansWithoutDeleted().get(0);
        plan.setTocItemId("");
        // The empty id is written to the database, so the reload below reads it back from storage.
        plan.update();
        RecyclerView list = activity.findViewById(R.id.my_account_details_recycler_view);
        RecyclerView.Adapter<?> before = list.getAdapter();
        activity.findViewById(R.id.study_plans_settings).performClick();
        // Tapping the study-plans entry again installs a new adapter; waiting for it ensures the
        // row now comes from the altered record.
        waitUntil("study plans listed again", () -> list.getAdapter() != before);

        openPlanForEdit(activity, NAME);
        // The form opening with the plan's name shows that the empty contents item did not stop
        // the edit screen.
        assertEquals(NAME, ((EditText) activity.findViewById(R.id.et_plan_name)).getText().toString());
    }

    @Test
    public void swipingAPlanAwayAndConfirmingDeletesItHereAndOnTheServer() throws Exception {
        MainActivity4 activity = StudyPlanScreens.startWithDownloadedBook();
        addDefaultPlan(activity, NAME);
        String planId = DBStudyPlan.findAllStudyPlansWithoutDeleted().get(0).getPlanId();
        String email = AppSettings.getInstance().getEmail();
        LibraryMediator.syncLibrary(null);
        // The plan must reach the server before the delete, so the later delete is sent for a plan
        // the server already holds.
        waitUntil("plan on the server", () -> StubServerState.syncit(email, "studyPlans").has(planId));

        RecyclerView list = activity.findViewById(R.id.my_account_details_recycler_view);
        swipeLeft(list, list.findViewHolderForAdapterPosition(0));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts().contains("Delete this study plan?"));
        // The positive button of the latest dialog confirms the delete.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(5);

        assertTrue(DBStudyPlan.findAllStudyPlansWithoutDeleted().isEmpty());
        assertFalse(texts(activity).contains(NAME));
        assertNull(DBStudyPlan.findStudyPlanByStudyPlanId(planId));          // kept, marked DELETE, until synced
        // Local schedule entries stay after the delete until a sync succeeds.
        assertFalse(DBLinkStudyPlanToStudyPlanLog.findLogEntriesForStudyPlanIdOrderByLogDate(planId).isEmpty());
        // a syncit that fails (sent to the staging server, which can't be reached) keeps it for the next one
        AudioJobsTest.syncLibrary(() -> AppSettings.getInstance().setProductionServerSelected(false));
        // Production is selected again so the next sync reaches the stub server.
        AppSettings.getInstance().setProductionServerSelected(true);
        // The failed sync left the schedule entries in place.
        assertFalse(DBLinkStudyPlanToStudyPlanLog.findLogEntriesForStudyPlanIdOrderByLogDate(planId).isEmpty());

        LibraryMediator.syncLibrary(null);
        waitUntil("delete on the server", () -> {
            JSONObject sent = StubServerState.syncit(email, "studyPlans").optJSONObject(planId);
            // The server receives the plan marked with the DELETE sync code rather than losing it.
            return sent != null && sent.optInt("sync_code") == GenericSyncStatusCode.DELETE.getValue();
        });
        waitUntil("its schedule gone here", () -> {
            List<DBStudyPlanLog> left = DBLinkStudyPlanToStudyPlanLog.findLogEntriesForStudyPlanIdOrderByLogDate(planId);
            // Either no list or an empty one counts as the schedule being removed after the
            // successful sync.
            return left == null || left.isEmpty();
        });
    }

    @Test
    public void statisticsCountTheDaysThatMetTheReadingGoal() {
        MainActivity4 activity = StudyPlanScreens.startWithDownloadedBook();
        addDefaultPlan(activity, NAME);
        DBStudyPlan plan = DBStudyPlan.findAllStudyPlansWithoutDeleted().get(0);
        // All schedule entries of the plan, used below as the denominator of the statistic.
        int days = DBLinkStudyPlanToStudyPlanLog.findLogEntriesForStudyPlanIdOrderByLogDate(plan.getPlanId()).size();
        // today read for the whole 30 min goal, as the reader records it
        DBStudyPlanLog today = DBLinkStudyPlanToStudyPlanLog.findSingleLogEntryForStudyPlanIdForDate(plan.getPlanId(), new Date());
        // Setting today's reading time equal to the plan's goal makes today count as a day that
        // met the goal.
        today.setDuration(plan.getDuration());
        try {
            today.update();
        } catch (Exception e) {
            throw new AssertionError(e);
        }

        openPlanForEdit(activity, NAME);
        step(activity, R.id.ll_study_plans_statistics, R.id.tv_session_done);
        List<String> shownTexts = texts(activity);
        assertTrue(shownTexts.toString(), shownTexts.contains("Statistics"));
        assertTrue(shownTexts.toString(), shownTexts.contains(NAME));
        // With only today meeting the goal, the counter reads one over the total entries; for
        // example, 13 entries give "1/13".
        assertEquals("1/" + days, ((TextView) activity.findViewById(R.id.tv_session_done)).getText().toString());
        assertTrue(shown(activity, R.id.bar_chart));
        // The statistics screen shows the bar chart and keeps the other chart view hidden.
        assertFalse(shown(activity, R.id.chart));
    }

    /** A left swipe on a row, as ItemTouchHelper reports it to the list's callback once the finger has left. */
    private static void swipeLeft(RecyclerView list, RecyclerView.ViewHolder row) throws Exception {
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) list.getItemDecorationAt(i);
            }
        }
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(row, ItemTouchHelper.LEFT);
        idle(3);
    }
}
