/*
 * Opens a product web page in an external viewer after first fetching web credentials on a
 * background thread. If the reply carries a usable login token, the token is added to the URL as a
 * token query parameter; otherwise the plain URL is opened. Nothing is launched if the activity
 * has been collected by the time the reply arrives.
 */
package com.torvotro.bookshelf.v4.info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class LoadProductPageWithCredentialsTask extends AsyncTask<Void,Void,JSONObject> {

    /**
     * The same activity is held twice: once as an Activity for starting intents and once as the
     * dialog interface.
     */
    private final WeakReference<Activity> activityWeakRef;
    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;

    private String url;

    public LoadProductPageWithCredentialsTask(MainActivity4 activity, String url){
        activityWeakRef = new WeakReference<Activity>(activity);
        this.url = url;
        dialogWeakReference = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LoadWithProgressDialogInterface dialog = dialogWeakReference.get();
        if(dialog != null) {
            dialog.showLoadingDataDialog(R.string.please_wait_, -1);
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        Context context = activityWeakRef.get();
        // Skips the credentials request when the activity is gone. A weak reference that has been
        // cleared stays cleared, so onPostExecute will also find no activity and the null result
        // goes nowhere.
        if(context != null) {
            return Server.getInstance().getWebCredentials();
        }else{
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        LoadWithProgressDialogInterface dialog = dialogWeakReference.get();
        if(dialog != null) {
            dialog.dismissLoadingDataDialog();
        }
        Activity activity = activityWeakRef.get();
        if(activity != null) {
            String token = "";
            JSONObject obj;
            if(jsonObject != null && jsonObject.optBoolean("success")){
                obj = jsonObject.optJSONObject("web_login_token");
                if(obj != null) {
                    token = obj.optString("token");
                }
            }
            // optString gives an empty string for a missing key and the text null for a JSON null,
            // so both cases fall back to the bare URL. Example: token abc opens the same URL with
            // token=abc added to its query.
            if(token != null && token.length() > 0 && !"null".equals(token)) {
                Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("token", token).build();
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }else{
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
    }
}
