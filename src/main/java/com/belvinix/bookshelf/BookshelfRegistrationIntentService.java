/*
 * Fetches the GCM token for this app's sender id, registers it with the app server and subscribes
 * it to each topic in TOPICS. This work runs on the IntentService worker thread because the calls
 * block.
 */
package com.belvinix.bookshelf;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.torvotro.bookshelf.server.Server;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class BookshelfRegistrationIntentService extends IntentService {

    /**
     * Each entry is subscribed as "/topics/" plus its name, and the listener service drops
     * messages that come from such topics.
     */
    private static final String[] TOPICS = {"global"};

    public BookshelfRegistrationIntentService() {
        super(String.valueOf(R.string.app_name));
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);

            sendRegistrationToServer(token);

            // Subscribe to topic channels
            subscribeTopics(token);
        } catch (Exception e) {
            // A failed token fetch or subscription is only logged, and this run then ends.
            Log.d(String.valueOf(R.string.app_name), "Failed to complete token refresh", e);
        }
    }

    private void sendRegistrationToServer(String token) {
        try {
            // Errors here are only logged, so topic subscription still runs after a failed server
            // registration.
            Server.getInstance().registerPNSToken(token, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
