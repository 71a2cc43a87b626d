/*
 * Runs a title search on a background thread, first logging in with the stored credentials when
 * the server has no session hash. The request callback logs the raw response and parses it into
 * serverTitleSearchResult, which doInBackground returns. The task shows no dialog and has no
 * post-execute step, so callers read the public field or the task result.
 */
package com.torvotro.bookshelf.v4.search;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.ValueCallback;

import com.torvotro.bookshelf.events.v4.EvtCancelAllSearchTasks;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgServerSearchResult;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.util.Locale;

/**
 * Declared with the raw AsyncTask type, so doInBackground takes Object[] and can narrow its return
 * type to NgServerSearchResult.
 */
public class MediaTitleTask extends AsyncTask {
    private String searchPhrase;
    private String searchMainCategory;
    public NgServerSearchResult serverTitleSearchResult;

    public MediaTitleTask(String searchPhrase, String mainCategory) {
        this.searchPhrase = searchPhrase;
        this.searchMainCategory = mainCategory;
    }

    @Override
    protected NgServerSearchResult doInBackground(Object[] objects) {
        try {
            // Login-then-search as in the content search: if login yields no hash,
            // EvtCancelAllSearchTasks is posted instead of searching.
            if(Server.getInstance().getHash() == null){
                //If we don't have a hash, make sure we're logged in before we search
                Server.getInstance().login(AppSettings.getInstance().getEmail(), AppSettings.getInstance().getPassword(), new Runnable() {
                    @Override
                    public void run() {
                        if(Server.getInstance().getHash() != null){
                            performMediaTitleSearch(searchPhrase);
                        }
                        else{
                            //cancel the event
                            EventBus.getDefault().post(new EvtCancelAllSearchTasks());
                        }
                    }
                }, false, false);
            }
            else{
                performMediaTitleSearch(searchPhrase);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return serverTitleSearchResult;
    }

    private void performMediaTitleSearch(String getSearchPhrase){
        // Same request as the content search except that no paragraph id is sent.
        NgSearchObjectV4 ngSearchObjectV4 = new NgSearchObjectV4(getSearchPhrase, searchMainCategory, null, null, null, Locale.getDefault().getLanguage().toLowerCase(), 50, null);
        Server.getInstance().postNGMediaTitlesSearchAPIv4(ngSearchObjectV4, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The raw JSON is logged under the tag "TITLE" before it is parsed.
                Log.e("TITLE", value);
                serverTitleSearchResult = new Gson().fromJson(value, NgServerSearchResult.class);
            }
        });
    }

}
