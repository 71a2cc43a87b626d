/*
 * Shows one piece of content, passed in the launching intent under YOUTUBE_CONTENT, in a WebView
 * with JavaScript on. If the text mentions YouTube, a video id is pulled out by regex, or after
 * "youtu.be/" as a fallback, and the YouTube embed player URL for it is loaded. Any other text is
 * wrapped as an HTML body and loaded directly. The activity registers itself with BookshelfApp on
 * create, clears that on destroy, reports pause and resume, and closes when the done view is
 * tapped.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayYoutubeActivity extends AppCompatActivity implements OnClickListener {
    public static final String YOUTUBE_CONTENT = "youtube_content";
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

        Utils.setStatusBarColor(this,getWindow());

        BookshelfApp.setCurrentActivity(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        setContentView(R.layout.play_youtube_activity);

        // The launching intent must carry extras; a missing, null or empty string leaves the
        // WebView blank but the screen still opens.
        final String content = getIntent().getExtras().getString(YOUTUBE_CONTENT);

        mWebView =  findViewById(R.id.youtube_webview);
        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);

        if (content != null && !content.isEmpty()) {
            String sUrl = "";

            if (content.contains("youtu")) {
                Log.e("TTL exception:...","stage I");
                final Pattern p = Pattern.compile("(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*");
                final Matcher m = p.matcher(content);

                if (m.find()) {
                    sUrl = "http://www.youtube.com/embed/"+m.group()+"?modestbranding=1&showinfo=0&fs=0";
                    mWebView.loadUrl(sUrl);
                } else {
                    if (content.contains("youtu.be")) {
                        // the video id runs from "youtu.be/" up to the query, or to the end if there is none
                        int idStart = content.indexOf("youtu.be/")+9;
                        int idEnd = content.lastIndexOf("?");
                        if (idEnd < idStart) {
                            idEnd = content.length();
                        }
                        sUrl = "http://www.youtube.com/embed/"+content.substring(idStart,idEnd)+"?modestbranding=1&showinfo=0&fs=0";
                        mWebView.loadUrl(sUrl);

                    }else{
                        // A link that mentions "youtu" but yields no id is treated as an HTML
                        // fragment, the same as in the outer else branch.
                        mWebView.loadDataWithBaseURL(null, "<html><style>audio {display:block; margin:auto;}</style><body>" + content + "</body></html>", "text/html", "utf-8", null);
                    }
                }
            } else {
                // Content is inserted unescaped as body markup; the style centres any audio
                // element, and a null base URL means no origin is supplied.
                mWebView.loadDataWithBaseURL(null, "<html><style>audio {display:block; margin:auto;}</style><body>" + content + "</body></html>", "text/html", "utf-8", null);
            }
        }

        final View tvDone = findViewById(R.id.tv_done);
        tvDone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.tv_done) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BookshelfApp.setCurrentActivity(null);
        // The WebView is stopped and its cache, including disk files, and history are cleared
        // before destroy(), since it must not be used after being destroyed.
        mWebView.stopLoading();
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.destroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        BookshelfApp.activityPaused();
    }
    @Override
    protected void onResume() {
        super.onResume();
        BookshelfApp.activityResumed();
    }

    // prevent onclick to open external default browser
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // load the requested url inside this WebView
            view.loadUrl(url);
            // Returning true tells the WebView the URL was handled here, so no external handler is
            // started.
            return true;
        }
    }
}
