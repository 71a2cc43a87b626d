/*
 * Runs an author search against the server on an AsyncTask background thread. doInBackground first
 * makes sure a session exists. With no hash, it logs in with the stored credentials and searches
 * from the login callback, or posts EvtCancelAllSearchTasks if the login still leaves no hash.
 * With a hash, it searches at once. Gson parses the search response into the public
 * authorSearchObject field, and doInBackground returns that field.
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

public class AuthorSearchTask extends AsyncTask {

    /**
     * Stays null until the search callback has parsed a response.
     */
    public NgServerSearchResult authorSearchObject;
    private String searchPhrase;
    private String searchMainCategory;

    public AuthorSearchTask(String searchPhrase, String searchMainCategory) {
        this.searchPhrase = searchPhrase;
        this.searchMainCategory = searchMainCategory;
    }

    @Override
    protected NgServerSearchResult doInBackground(Object[] params) {

        try {
            if (Server.getInstance().getHash() == null) {
                Server.getInstance().login(AppSettings.getInstance().getEmail(), AppSettings.getInstance().getPassword(), new Runnable() {
                    @Override
                    public void run() {
                        if (Server.getInstance().getHash() != null) {
                            performAuthorSearch(searchPhrase);
                        } else {
                            EventBus.getDefault().post(new EvtCancelAllSearchTasks());
                        }
                    }
                }, false, false);
            } else {
                performAuthorSearch(searchPhrase);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return authorSearchObject;
    }

    private void performAuthorSearch(String searchPhrase) {

        // Only the phrase, the main category and the device language are filled in; the language
        // is lower-cased, so a German locale sends "de".
        Server.getInstance().postNGAuthorSearchAPIv4(new NgSearchObjectV4(
                searchPhrase,
                searchMainCategory,
                null,
                null,
                null,
                Locale.getDefault().getLanguage().toLowerCase(),
                50,
                null),
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.e("AUTHOR",value);
                        Gson gson = new Gson();
                        // Replaces the field with the parsed result each time a response arrives.
                        authorSearchObject = gson.fromJson(value, NgServerSearchResult.class);
                    }
                });
    }
}
