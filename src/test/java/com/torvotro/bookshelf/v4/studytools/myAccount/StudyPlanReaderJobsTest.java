/*
 * Drives a freshly signed-in app through reading a downloaded book under a study plan, and checks
 * the reader's side of that plan. Each test adds a plan through StudyPlanScreens, posts the event
 * that opens the book in the reader, and waits until the reader's study session has started; from
 * then on the session's clock supplies the reading time. The first test follows that time into the
 * day's log and on to the stub server through a library sync. The other two wait for the goal
 * banner or the milestone banner and hand it to countsDownAndCloses.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.addDefaultPlan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToStudyPlanLog;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.datamodel.DBStudyPlanLog;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.documents.ebooks.FramedWebViewShadow;
import com.torvotro.bookshelf.documents.ebooks.ReaderTestSupport;
import com.torvotro.bookshelf.documents.ebooks.StudyPlanLogEntryButtonView;
import com.torvotro.bookshelf.events.v4.EvtStartReadingEBook;
import com.torvotro.bookshelf.events.v4.EvtStudyPlansCheckForCompletion;
import com.torvotro.bookshelf.settings.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/** Study plans followed in the reader: the day's reading time counts towards its goal and is synced; the goal met, or a milestone marked as read, shows a banner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp-port", shadows = FramedWebViewShadow.class)
public class StudyPlanReaderJobsTest {
    /**
     * Before each test the rule resets the study plan state that earlier tests left in static
     * singletons, and after it the rule waits for the downloads and indexing the test started.
     */
    @Rule
    public final TestRule eachTest = StudyPlanScreens.eachTest();

    /**
     * A media id, which EvtStartReadingEBook takes; StudyPlanScreens downloads the same title
     * under its book id 3101.
     */
    private static final int MEDIA = 1101; // "The Quiet Garden"
    private static final String NAME = "Garden every day";

    @Before
    public void freshState() {
        // The registry is a singleton, so without this a reader fragment from an earlier test
        // could satisfy the getCurrentDocument waits below before this test's reader opens.
        DocumentRegistry.getInstance().removeAllDocuments(); // tabs of an earlier app start
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void readingTheBookCountsTowardsTodaysGoalShowsWhatIsLeftAndSyncsIt() {
        MainActivity4 activity = StudyPlanScreens.startWithDownloadedBook();
        addDefaultPlan(activity, NAME);
        // The plan just added is taken as the first non-deleted plan, so the test relies on it
        // being the only one.
        DBStudyPlan plan = DBStudyPlan.findAllStudyPlansWithoutDeleted().get(0);

        // a tap on the downloaded title in the library
        EventBus.getDefault().post(new EvtStartReadingEBook(MEDIA));
        // All three must hold: the reader fragment is current, its document has loaded, and the
        // study session for the book has begun; only then does reading time count.
        waitUntil("reader open with the plan running", () -> DocumentRegistry.getInstance().getCurrentDocument() instanceof EBookFragment
                && ((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument()).mDocument != null
                && ((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument()).isStudySessionForBookStarted());
        EBookFragment reader = (EBookFragment) DocumentRegistry.getInstance().getCurrentDocument();

        // the reader's study plan button lists the plan with the time left today
        AppSettings.getInstance().setShowingPopup(false);
        Screen.tapWord(activity.getWindow().getDecorView(), "Plans");
        waitUntil("plan listed with its time left", () -> {
            PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ListView rows = popup == null ? null : popup.getContentView().findViewById(R.id.odp_lv_open_docs);
            if (rows == null || rows.getAdapter() == null || rows.getAdapter().getCount() < 2) {   // the plan and the footer
                return false;
            }
            // Row 0 is built by the adapter's getView, so its texts can be read whether or not the
            // list has laid it out.
            View row = rows.getAdapter().getView(0, null, rows);
            TextView left = row.findViewById(R.id.sp_lvi_tv_plan_duration);
            // With the default 30-minute goal and a few seconds read, the time left reads like
            // 00:29:57; the pattern accepts 00:20:00 to 00:29:59, so an untouched 00:30:00 fails.
            return NAME.contentEquals(((TextView) row.findViewById(R.id.sp_lvi_plan_name)).getText())
                    && left.getText().toString().matches("00:2\\d:\\d\\d");
        });
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        AppSettings.getInstance().setShowingPopup(false);

        long readUntil = System.currentTimeMillis() + 2500;               // reading on (the session runs on the clock)
        // Polls until 2.5 s of wall time have passed, so the session has at least two whole
        // seconds to record.
        waitUntil("2.5 s of reading", () -> System.currentTimeMillis() >= readUntil);
        StudyPlanScreens.app.pause();                                       // the reader leaves the screen
        // The day's log is looked up by plan id and today's date only after pause, which is when
        // the test expects the session's time to have been written.
        DBStudyPlanLog today = DBLinkStudyPlanToStudyPlanLog.findSingleLogEntryForStudyPlanIdForDate(plan.getPlanId(), new Date());
        // At least 2 s because 2.5 s were waited, and under 60 s, which bounds what one short test
        // can have read.
        assertTrue("read " + today.getDuration() + " s", today.getDuration() >= 2 && today.getDuration() < 60);
        StudyPlanScreens.app.resume();

        LibraryMediator.syncLibrary(null);
        String email = AppSettings.getInstance().getEmail();
        // Formatted in the US locale so the digits do not follow the device locale; a server
        // logDate matches when it starts with this day.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Polls the stub server's stored studyPlans for this user until the plan's entry holds a
        // log for today with exactly the duration read locally, since the sync lands later than
        // this call.
        waitUntil("today's reading on the server", () -> {
            JSONObject sent = StubServerState.syncit(email, "studyPlans").optJSONObject(plan.getPlanId());
            JSONArray logs = sent == null ? null : sent.optJSONObject("data").optJSONArray("logEntries");
            // The null check in the loop condition covers a plan not yet sent, or one sent without
            // log entries.
            for (int i = 0; logs != null && i < logs.length(); i++) {
                JSONObject log = logs.optJSONObject(i);
                if (log.optString("logDate").startsWith(day) && log.optInt("duration") == today.getDuration()) {
                    return true;
                }
            }
            return false;
        });
        // Besides the log, the plan's name must reach the server under its plan id.
        assertEquals(NAME, StubServerState.syncit(email, "studyPlans").optJSONObject(plan.getPlanId()).optJSONObject("data").optString("studyPlanName"));
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void reachingTodaysGoalShowsABannerThatCountsDownAndCloseHidesIt() throws Exception {
        MainActivity4 activity = StudyPlanScreens.startWithDownloadedBook();
        addDefaultPlan(activity, NAME);
        DBStudyPlan plan = DBStudyPlan.findAllStudyPlansWithoutDeleted().get(0);
        // Changed on the model and saved with update(), so 2.5 s of reading already meets the
        // goal.
        plan.setDuration(2);    // a goal of 2 s a day (the form's shortest is 5 min)
        plan.update();

        EventBus.getDefault().post(new EvtStartReadingEBook(MEDIA));
        waitUntil("reader open with the plan running", () -> DocumentRegistry.getInstance().getCurrentDocument() instanceof EBookFragment
                && ((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument()).mDocument != null
                && ((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument()).isStudySessionForBookStarted());
        EBookFragment reader = (EBookFragment) DocumentRegistry.getInstance().getCurrentDocument();
        long readUntil = System.currentTimeMillis() + 2500;
        waitUntil("2.5 s of reading", () -> System.currentTimeMillis() >= readUntil);
        // the check the app runs every 2 minutes: the first counts the time read, the next finds the goal met
        EventBus.getDefault().post(new EvtStudyPlansCheckForCompletion());
        EventBus.getDefault().post(new EvtStudyPlansCheckForCompletion());

        View window = activity.getWindow().getDecorView();
        // The banner and its timer are looked up once; the wait then polls their state.
        View banner = reader.getView().findViewById(R.id.cl_study_plan_daily_finished);
        TextView timer = banner.findViewById(R.id.tv_weekly_timer_text);
        // The countdown starts at no more than 15 s, and any value from 10 to 15 is accepted
        // because polling may catch it a few seconds in; the banner's message must also be
        // visible.
        waitUntil("banner with its countdown", () -> banner.isShown() && timer.getText().toString().matches("Closes in 1[0-5] s")
                && Screen.visibleTexts(window).contains("You reached today's reading goal."));
        countsDownAndCloses(window, banner, timer);
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void markingAMilestoneAsReadShowsABannerThatCountsDownAndCloseHidesIt() throws Exception {
        MainActivity4 activity = StudyPlanScreens.startWithDownloadedBook();
        // Built through the form rather than with addDefaultPlan, because only the "Finish by a
        // date" choice places milestones in the text.
        StudyPlanScreens.openAddForm(activity);
        StudyPlanScreens.chooseEntireBook(activity);
        activity.findViewById(R.id.rbStudyPlanOverall).performClick();   // "Finish by a date": milestones in the text
        ((TextView) activity.findViewById(R.id.et_plan_name)).setText(NAME);
        activity.findViewById(R.id.done).performClick();
        waitUntil("plan listed", () -> StudyPlanScreens.planRow(activity, NAME) != null);

        // the page script places the chapter's milestones (id*blr~...) near the page's top left
        FramedWebViewShadow.ANSWERS.put("PointsForBLRArray", blrs -> blrs.replace("'", "").replaceAll("(\\d+)\\*[^~]*~", "$1*{40, 40}~"));
        // ANSWERS is a static map, so the finally block removes this answer for whatever test runs
        // next.
        try {
            EventBus.getDefault().post(new EvtStartReadingEBook(MEDIA));
            waitUntil("reader open", () -> DocumentRegistry.getInstance().getCurrentDocument() instanceof EBookFragment
                    && ((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument()).mDocument != null
                    && ((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument()).getView().isShown());
            EBookFragment reader = (EBookFragment) DocumentRegistry.getInstance().getCurrentDocument();
            ReaderTestSupport.reportLayout(reader, 1);
            View window = activity.getWindow().getDecorView();
            // A one-element array lets the lambda hand the found marker back to the test.
            View[] marker = new View[1];
            waitUntil("a milestone on the page", () -> {
                // Each poll measures and lays out the whole window at its current size, because
                // the check needs the marker to have a width, which only a layout pass gives it.
                window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
                window.layout(0, 0, window.getWidth(), window.getHeight());   // a frame's layout pass
                marker[0] = find(reader.getView(), StudyPlanLogEntryButtonView.class);
                return marker[0] != null && marker[0].isShown() && marker[0].getWidth() > 0;
            });
            Screen.tap(marker[0]);
            waitUntil("the milestone's popup", () -> {
                PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return popup != null && popup.isShowing() && popup.getContentView().findViewById(R.id.tv_sp_complete) != null;
            });
            // Searched from the popup's root view, because the popup's texts are not in the
            // activity's window.
            Screen.tapWord(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getRootView(), "Mark as read");

            View banner = reader.getView().findViewById(R.id.cl_study_plan_milestone_log_finished);
            TextView ahead = banner.findViewById(R.id.tv_milestone_ahead);
            TextView timer = banner.findViewById(R.id.tv_milestone_timer_text);
            waitUntil("banner with its countdown", () -> banner.isShown() && timer.getText().toString().matches("Closes in 1[0-5] s")
                    && Screen.visibleTexts(window).contains(ahead.getText().toString()));
            assertTrue(ahead.getText().toString(), ahead.getText().toString().matches("Milestone completed\\. Milestones (ahead|behind) of schedule: \\d+"));
            countsDownAndCloses(window, banner, timer);
        } finally {
            FramedWebViewShadow.ANSWERS.remove("PointsForBLRArray");
        }
    }

    /** The banner's countdown goes on, and Close hides the banner long before it would end. */
    private static void countsDownAndCloses(View window, View banner, TextView timer) {
        // The first reading is, for example, "Closes in 15 s"; once the text changes, the new
        // value must be 10 to 14 s, so the countdown went down and did not restart at 15.
        String first = timer.getText().toString();
        waitUntil("counting down", () -> !first.contentEquals(timer.getText()));
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("Closes in 1[0-4] s"));

        // Close is tapped with at least 10 s left, so a banner hidden a second later was hidden by
        // the tap.
        Screen.tapWord(window, "Close");
        // Runs one second of main-looper time so the work the tap posted can finish before the
        // check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(banner.isShown());
    }

    /**
     * Depth-first search in pre-order: it returns the view itself if it has the type, otherwise
     * the first match among its children in order, or null if there is none. A view that is not a
     * ViewGroup ends the loop at once.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
