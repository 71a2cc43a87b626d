package com.torvotro.bookshelf.v4.studytools.myAccount;

import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.idle;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.openMyAccount;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.texts;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.waitForText;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Study plans from My Account: the add form and its refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class StudyPlanJobsTest {

    @Test
    public void aPlanWithoutABookIsRefused() {
        MainActivity4 activity = openMyAccount();
        activity.findViewById(R.id.study_plans_settings).performClick();
        waitUntil("study plans shown", () -> activity.findViewById(R.id.add_study_plan).isShown());
        activity.findViewById(R.id.add_study_plan).performClick();
        waitUntil("add form shown", () -> activity.findViewById(R.id.done) != null && activity.findViewById(R.id.done).isShown());
        System.out.println("FORM " + texts(activity));
        activity.findViewById(R.id.done).performClick();
        idle(3);
        Dialog refused = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + refused + " " + (refused == null ? "" : Screen.visibleTexts(refused.getWindow().getDecorView())));
        assertTrue(Screen.visibleTexts(refused.getWindow().getDecorView()).contains("Select a book for the study plan."));
        assertEquals(0, DBStudyPlan.findAllStudyPlansWithoutDeleted().size());
    }
}
