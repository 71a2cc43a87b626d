/*
 * When the instance ID token is refreshed, starts the registration service to fetch the new token
 * and send it again.
 */
package com.belvinix.bookshelf;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class BookshelfInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, BookshelfRegistrationIntentService.class);
        startService(intent);
    }
}
