package com.belvinix.bookshelf.testsupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** What a screen shows a person: its visible texts, a tap on a shown word, and a PNG of its window. */
public final class Screen {
    private Screen() {
    }

    /** Texts (or hints of empty fields) of the visible TextViews under root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The first visible TextView under root (in layout order) that reads this text, or null. */
    public static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A finger down and up on the middle of the shown word, sent to its window as a person's tap:
     * the view that takes it there (a placeholder image under its word) gets it. The word lies
     * whole within the window's width, on one line of its view as it shows it (in capitals on a button),
     * and its middle is not scrolled or clipped out of sight.
     */
    public static void tapWord(View window, String word) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // a frame: the window's layout pass
        tapWord(window, window, word);
    }

    /** As above, the word looked for within region only (where another part of the window shows the same word), with no frame first. */
    public static void tapWord(View window, View region, String word) {
        TextView label = findText(region, word);
        assertNotNull("\"" + word + "\" not shown in " + visibleTexts(region), label);
        int[] at = new int[2];
        label.getLocationInWindow(at);
        Rect shown = new Rect(); // the part no scrolling or clipping parent hides
        assertTrue(word + " on screen", label.isShown() && label.getWidth() > 0 && label.getHeight() > 0
                && label.getGlobalVisibleRect(shown) && shown.contains(at[0] + label.getWidth() / 2, at[1] + label.getHeight() / 2)
                && at[0] >= 0 && at[0] + label.getWidth() <= window.getWidth() && at[1] + label.getHeight() / 2f < window.getHeight()
                && android.text.Layout.getDesiredWidth(label.getTransformationMethod() == null ? word
                        : label.getTransformationMethod().getTransformation(word, label), label.getPaint())
                        <= label.getWidth() - label.getTotalPaddingLeft() - label.getTotalPaddingRight());
        tap(label);
    }

    /** A finger tap at the view's centre on screen, given to its window, which passes it to the view found there. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /**
     * A finger's quick swipe leftwards across the view's middle, from 3/4 of its width to 1/4, given to its window;
     * then the main looper's next 500 ms, for the row's slide.
     */
    public static void swipeLeft(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int step = 0; step <= 5; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = at[0] + view.getWidth() * (0.75f - 0.1f * step);
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * step, action, x, y, 0));
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The colour most of the box shows on the drawn screen (the part on it): the one behind a text in that box. */
    public static int colourBehind(Bitmap drawn, int left, int top, int right, int bottom) {
        Map<Integer, Integer> colours = new HashMap<>();
        for (int x = Math.max(0, left); x < Math.min(drawn.getWidth(), right); x++) {
            for (int y = Math.max(0, top); y < Math.min(drawn.getHeight(), bottom); y++) colours.merge(drawn.getPixel(x, y), 1, Integer::sum);
        }
        return Collections.max(colours.entrySet(), Map.Entry.comparingByValue()).getKey();
    }

    /** Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE)). */
    public static void savePng(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 1080;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
