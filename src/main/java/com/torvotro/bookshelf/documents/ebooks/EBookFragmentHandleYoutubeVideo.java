package com.torvotro.bookshelf.documents.ebooks;

import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;

public class EBookFragmentHandleYoutubeVideo {

    // below Android O returns the thumbnail image path of the video, otherwise the prefixed source
    public static String replaceEmbeddedYoutubeVideoWithVideoThumbnail(String blockContents) {
        // Requires a "/" before the video id, optionally followed by a "?": ".../embed/abc?x=1" yields "abc".
        // Without a "?", the video id runs to the end of the source.
        int queryStart = blockContents.indexOf("?");
        String videoID = blockContents.substring(blockContents.lastIndexOf("/") + 1, queryStart < 0 ? blockContents.length() : queryStart);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return "img.youtube.com/vi/"+videoID+"/mqdefault.jpg";
        else
        return "db-" + blockContents;
    }


    public static void callJsToEmbedYoutubeVideos(EBookFragment eBookFragment) {
        // Runs only below Android O, the same versions on which thumbnails replace embedded
        // videos.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return;
        if(eBookFragment == null)
            return;
        if(eBookFragment.mWebView == null)
            return;
        eBookFragment.mWebView.evaluateJavascript("embedYoutubeVideos();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.e("callJsToEmbedYoutubeVideos returned:...", value +"");
            }
        });
    }


}
