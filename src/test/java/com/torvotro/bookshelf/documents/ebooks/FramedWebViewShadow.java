package com.torvotro.bookshelf.documents.ebooks;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.torvotro.bookshelf.utils.JavascriptHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Robolectric's WebView runs no script and hands its frame to a provider that does nothing, so a
 * WebView never gets a size (the reader waits for a width). This shadow keeps the frame as View
 * does, records the scripts the app runs, and answers the reader's script calls (BLRAtPoint, ...)
 * that a test names in {@link #ANSWERS} (function name → answer from the arguments), standing in for
 * the page scripts of a real WebView.
 */
@Implements(WebView.class)
public class FramedWebViewShadow extends ShadowWebView {
    public static final Map<String, Function<String, String>> ANSWERS = new HashMap<>();
    static final List<String> SCRIPTS = new ArrayList<>();
    private static final Pattern CALL = Pattern.compile("javascript:(?:window\\.)?CallJS\\.setValue\\('([^']*)',\\s*(\\w+)\\((.*)\\)\\)$", Pattern.DOTALL);
    private static final Pattern PLAIN = Pattern.compile("^\\s*(\\w+)\\((.*)\\);?\\s*$", Pattern.DOTALL);

    @RealObject
    private WebView realWebView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, realWebView).setFrame(left, top, right, bottom);
    }

    @Override
    @Implementation
    public void loadUrl(String url) {
        super.loadUrl(url);
        Matcher m = CALL.matcher(url);
        if (m.find()) {
            SCRIPTS.add(m.group(2) + "(" + m.group(3) + ")");
            Function<String, String> answer = ANSWERS.get(m.group(2));
            Object handler = getJavascriptInterface("CallJS");
            if (answer != null && handler instanceof JavascriptHandler) {
                final String ts = m.group(1);
                final String value = answer.apply(m.group(3));
                new Handler(Looper.getMainLooper()).post(() -> ((JavascriptHandler) handler).setValue(ts, value));
            }
        }
    }

    /** A real WebView takes the touches it is given (its page hears them), so a finger's lift reaches it too. */
    @Implementation(methodName = "onTouchEvent")
    protected boolean takeTouch(MotionEvent event) {
        return true;
    }

    /** A real WebView tells its client when the page has loaded; the reader's post-load work starts there. */
    @Override
    @Implementation
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        if (getWebViewClient() != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                getWebViewClient().onPageStarted(realWebView, baseUrl, null);
                getWebViewClient().onPageFinished(realWebView, baseUrl);
            });
        }
    }

    @Override
    @Implementation
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        Matcher m = PLAIN.matcher(script);
        if (m.find()) {
            SCRIPTS.add(m.group(1) + "(" + m.group(2) + ")");
            Function<String, String> answer = ANSWERS.get(m.group(1));
            if (answer != null && callback != null) {
                final String value = "\"" + answer.apply(m.group(2)) + "\"";
                new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
            }
        }
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
