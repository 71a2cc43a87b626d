package com.belvinix.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * The start command's example (README): launches the manifest's launcher activity under
 * Robolectric, against the stub server, prints the texts the screen shows and writes
 * target/launch-screen.png. With -Demail=... -Dpassword=... it also signs in through the form
 * and shows each screen the app opens next (target/launch-screen-2.png, ...).
 * Not part of the test suite (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String email = System.getProperty("email");
        for (int screen = 1; intent != null && screen <= 3; screen++) {
            System.out.println("Screen " + screen + ": " + intent.getComponent().getClassName());
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle(2000);
            for (String text : Screen.visibleTexts(activity.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
            File png = new File("target/launch-screen" + (screen == 1 ? "" : "-" + screen) + ".png");
            Screen.savePng(activity, png);
            System.out.println("  screenshot: " + png.getAbsolutePath());
            if (email == null) {
                return;
            }
            if (screen == 1) {
                ((EditText) activity.findViewById(R.id.email)).setText(email);
                ((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("password", ""));
                activity.findViewById(R.id.email_sign_in_button).performClick();
            }
            intent = null;
            for (int i = 0; intent == null && i < 100; i++) {
                idle(100);
                intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
    }

    private static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
