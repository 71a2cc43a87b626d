package com.torvotro.bookshelf.v4.studytools.myAccount;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static com.torvotro.bookshelf.v4.studytools.myAccount.StudyPlanScreens.addDefaultPlan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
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
import com.torvotro.bookshelf.events.v4.EvtStartReadingEBook;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import de.greenrobot.event.EventBus;

/** A weekly study plan followed in the reader: the day's reading time counts towards its goal and is synced. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp-port", shadows = FramedWebViewShadow.class)
public class StudyPlanReaderJobsTest {
    @Rule
    public final TestRule eachTest = StudyPlanScreens.eachTest();

    private static final int MEDIA = 1101; // "The Quiet Garden"
    private static final String NAME = "Garden every day";

    @Before
    public void freshState() {
        DocumentRegistry.getInstance().removeAllDocuments(); // tabs of an earlier app start
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void readingTheBookCountsTowardsTodaysGoalShowsWhatIsLeftAndSyncsIt() {
        MainActivity4 activity = StudyPlanScreens.startWithDownloadedBook();
        addDefaultPlan(activity, NAME);
        DBStudyPlan plan = DBStudyPlan.findAllStudyPlansWithoutDeleted().get(0);

        // a tap on the downloaded title in the library
        EventBus.getDefault().post(new EvtStartReadingEBook(MEDIA));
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
            View row = rows.getAdapter().getView(0, null, rows);
            TextView left = row.findViewById(R.id.sp_lvi_tv_plan_duration);
            return NAME.contentEquals(((TextView) row.findViewById(R.id.sp_lvi_plan_name)).getText())
                    && left.getText().toString().matches("00:2\\d:\\d\\d");
        });
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        AppSettings.getInstance().setShowingPopup(false);

        long readUntil = System.currentTimeMillis() + 2500;               // reading on (the session runs on the clock)
        waitUntil("2.5 s of reading", () -> System.currentTimeMillis() >= readUntil);
        StudyPlanScreens.app.pause();                                       // the reader leaves the screen
        DBStudyPlanLog today = DBLinkStudyPlanToStudyPlanLog.findSingleLogEntryForStudyPlanIdForDate(plan.getPlanId(), new Date());
        assertTrue("read " + today.getDuration() + " s", today.getDuration() >= 2 && today.getDuration() < 60);
        StudyPlanScreens.app.resume();

        LibraryMediator.syncLibrary(null);
        String email = AppSettings.getInstance().getEmail();
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        waitUntil("today's reading on the server", () -> {
            JSONObject sent = StubServerState.syncit(email, "studyPlans").optJSONObject(plan.getPlanId());
            JSONArray logs = sent == null ? null : sent.optJSONObject("data").optJSONArray("logEntries");
            for (int i = 0; logs != null && i < logs.length(); i++) {
                JSONObject log = logs.optJSONObject(i);
                if (log.optString("logDate").startsWith(day) && log.optInt("duration") == today.getDuration()) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(NAME, StubServerState.syncit(email, "studyPlans").optJSONObject(plan.getPlanId()).optJSONObject("data").optString("studyPlanName"));
    }
}
