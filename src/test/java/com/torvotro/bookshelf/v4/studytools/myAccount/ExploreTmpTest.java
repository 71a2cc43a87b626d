package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.view.View;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.MainActivity4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class ExploreTmpTest {
    static void idle(int n) throws Exception { for (int i = 0; i < n; i++) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(20); } }
    @Test
    public void explore() throws Exception {
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        MainActivity4 a = Robolectric.buildActivity(MainActivity4.class).setup().get();
        idle(30);
        a.findViewById(R.id.btnMyAccount).performClick();
        idle(30);
        System.out.println("TEXTS " + Screen.visibleTexts(a.getWindow().getDecorView()));
        for (int id : new int[]{R.id.message_settings, R.id.tips_common_settings, R.id.wish_settings, R.id.notifications_settings, R.id.legal_information, R.id.study_plans_settings}) {
            try {
                a.findViewById(id).performClick();
                idle(40);
                System.out.println("TEXTS " + a.getResources().getResourceEntryName(id) + " " + Screen.visibleTexts(a.getWindow().getDecorView()));
            } catch (Throwable t) { System.out.println("FAIL " + a.getResources().getResourceEntryName(id)); t.printStackTrace(System.out); }
        }
    }
}
