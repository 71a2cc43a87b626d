package com.belvinix.bookshelf.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belvinix.bookshelf.BookshelfGcmListenerService;
import com.belvinix.bookshelf.BookshelfInstanceIDListenerService;
import com.belvinix.bookshelf.BookshelfRegistrationIntentService;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.StubServer;
import com.google.android.gms.iid.InstanceID;
import com.torvotro.bookshelf.v4.studytools.myAccount.StubServerState;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * Push notifications through the GCM stand-in: a token refresh registers the token with the push
 * server (pns.bookshop.example) and subscribes the global topic; a direct message becomes a
 * notification, a topic message does not.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private Application app;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aTokenRefreshRegistersTheTokenWithThePushServer() throws Exception {
        Robolectric.buildService(BookshelfInstanceIDListenerService.class).create().get().onTokenRefresh();
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(BookshelfRegistrationIntentService.class.getName(), started.getComponent().getClassName());

        ShadowLog.clear();
        Robolectric.buildIntentService(BookshelfRegistrationIntentService.class, started).create().handleIntent();
        assertTrue(ShadowLog.getLogsForTag(String.valueOf(R.string.app_name)).isEmpty());

        // The push server holds the token the service sent.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        JSONArray registrations = StubServerState.state().getJSONArray("pns");
        assertEquals(1, registrations.length());
        assertEquals(token, registrations.getJSONObject(0).getString("Token"));
    }

    private static Intent message(String from) {
        return new Intent().putExtra("from", from).putExtra("message", "Two new books are in the store.")
                .putExtra("gcm.notification.title", "New this week").putExtra("sound", "None");
    }

    @Test
    public void aDirectMessageIsShownAsANotificationATopicMessageIsNot() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(BookshelfGcmListenerService.class, message("/topics/global")).create().startCommand(0, 1);
        assertTrue(Shadows.shadowOf(manager).getAllNotifications().isEmpty());

        Robolectric.buildService(BookshelfGcmListenerService.class, message("1234567890")).create().startCommand(0, 2);
        Notification shown = Shadows.shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New this week", Shadows.shadowOf(shown).getContentTitle().toString());
        assertEquals("Two new books are in the store.", Shadows.shadowOf(shown).getContentText().toString());
        assertEquals("push_notifications_channel_id", shown.getChannelId());
    }
}
