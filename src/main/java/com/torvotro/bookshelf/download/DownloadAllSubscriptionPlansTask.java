/*
 * Fetches all subscription plans from the server on an AsyncTask background thread and stores the
 * returned "subscriptions" array in app settings.
 */
package com.torvotro.bookshelf.download;

import android.os.AsyncTask;

import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadAllSubscriptionPlansTask extends AsyncTask<Void,Void,Void>{

	@Override
	protected Void doInBackground(Void... params) {
		JSONObject subscriptionRet = Server.getInstance().getAllSubscriptionPlans();
        // optBoolean yields false when "success" is absent. So a null reply, a failed reply or a
        // missing array leaves the stored plans unchanged.
        if ((subscriptionRet != null) && subscriptionRet.optBoolean("success")) {
            JSONArray array = subscriptionRet.optJSONArray("subscriptions");
            if(array != null) {
            	AppSettings.getInstance().setAllAvailableSubscriptions(array);
            }
        }
		return null;
	}

}
