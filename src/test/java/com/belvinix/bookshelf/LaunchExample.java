package com.belvinix.bookshelf;

import android.app.Activity;
import android.content.Intent;

import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * The start command's example (README): launches the manifest's launcher activity under
 * Robolectric, against the stub server, prints the texts the screen shows and writes
 * target/launch-screen.png. Not part of the test suite (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        StubServer.start();
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("Launcher activity: " + launch.getComponent().getClassName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        Activity shown = controller.get();
        Intent next = org.robolectric.Shadows.shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            System.out.println("Started next: " + next.getComponent().getClassName());
        }
        System.out.println("Screen texts:");
        for (String text : Screen.visibleTexts(shown.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = new File("target/launch-screen.png");
        Screen.savePng(shown, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
