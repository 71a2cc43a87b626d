/*
 * Checks how local changes to message status turn into a sync payload and reach the stub server.
 * The first test puts three messages straight into the database with different status and sync
 * flags. It then calls DBMessage.getMessagesSyncInfo and onSyncSent directly. The second test
 * drives the running app through EventBus events and BookshelfApp.syncMessagesServerRequest, then
 * reads what the stub server stored through StubServerState.syncit. Both depend on a message's
 * metadata flag, which is set when its status changes and cleared once a send is answered.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBMessage;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.events.EvtDeleteMessage;
import com.torvotro.bookshelf.events.EvtOpenMessageDocument;
import com.torvotro.bookshelf.settings.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.greenrobot.event.EventBus;

/** The message states the app sends through syncit ("Messages"): read and deleted, each once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class MessageSyncTest {
    /**
     * These are the server ids of the two messages that the second test waits to see fetched for a
     * new account.
     */
    private static final int WELCOME = 9001;
    private static final int NEWS = 9002;

    @Test
    public void onlyChangedMessagesAreSentEachAsAnEditOfItsStatusAndOnlyOnce() throws Exception {
        // A fresh account, so the payload is made up only of the three messages created below.
        TestAccounts.signInNewAccount();
        // Unread with no pending change, so it is left out; that is why three messages give two
        // objects.
        message(1, DBMessage.MessageStatus.UNREAD, GenericSyncStatusCode.NONE);
        message(2, DBMessage.MessageStatus.READ, GenericSyncStatusCode.EDIT);
        message(3, DBMessage.MessageStatus.DELETED, GenericSyncStatusCode.DELETE);
        // The stored last sync id is copied into the payload, as the next assertion checks with 7.
        AppSettings.getInstance().setMessagesLastSyncId(7);

        JSONObject payload = DBMessage.getMessagesSyncInfo();
        assertEquals(7, payload.getLong("last_sync_id"));
        JSONArray objects = payload.getJSONArray("objects");
        assertEquals(2, objects.length());
        for (int i = 0; i < objects.length(); i++) {
            JSONObject o = objects.getJSONObject(i);
            int id = Integer.parseInt(o.getString("identifier"));
            // Message 3 carries the DELETE flag locally, yet it goes out with the EDIT code and a
            // DELETED status in its data.
            assertEquals(GenericSyncStatusCode.EDIT.getValue(), o.getInt("sync_code"));   // a delete too is an edit of the status
            assertEquals("Messages", o.getString("type"));
            assertEquals(id == 2 ? DBMessage.MessageStatus.READ.getValue() : DBMessage.MessageStatus.DELETED.getValue(),
                    o.getJSONObject("data").getInt("messageStatus"));
        }
        // Building the payload does not clear the flags, so a second call still returns the same
        // two objects.
        assertEquals(2, DBMessage.getMessagesSyncInfo().getJSONArray("objects").length());   // kept until the server answers
        // Passing the sent payload back clears the flags of the messages it lists, so a third read
        // finds none.
        DBMessage.onSyncSent(payload);
        assertEquals(0, DBMessage.getMessagesSyncInfo().getJSONArray("objects").length());
    }

    @Test
    public void anOpenedMessageReachesTheServerAsReadAndADeletedOneLeavesTheInbox() throws Exception {
        String[] account = TestAccounts.newAccount();
        MainActivity4 activity = AppScreens.start(account[0], account[1]);
        // Messages arrive from the server after start, so the events below can only be posted once
        // both ids are in the database.
        waitUntil("messages fetched", () -> DBMessage.findMessageByServerID(WELCOME) != null && DBMessage.findMessageByServerID(NEWS) != null);

        // as a tap on the first message, and a swipe on the second
        EventBus.getDefault().post(new EvtOpenMessageDocument(activity, DBMessage.findMessageByServerID(WELCOME), 0));
        EventBus.getDefault().post(new EvtDeleteMessage(DBMessage.findMessageByServerID(NEWS), 1));
        AppScreens.idle(5);
        // After the events run on the main looper, the opened message is flagged EDIT locally even
        // though nothing has been sent yet.
        assertEquals(GenericSyncStatusCode.EDIT, DBMessage.findMessageByServerID(WELCOME).getMetadataUpdate());

        BookshelfApp.syncMessagesServerRequest();                           // as the daily alarm or the next resume
        waitUntil("states on the server", () -> {
            // syncit gives the objects the stub server holds for this account and type, keyed by
            // identifier as a string, hence "" + WELCOME.
            JSONObject sent = StubServerState.syncit(account[0], "Messages");
            return sent.has("" + WELCOME) && sent.has("" + NEWS);
        });
        JSONObject sent = StubServerState.syncit(account[0], "Messages");
        assertEquals(DBMessage.MessageStatus.READ.getValue(), sent.getJSONObject("" + WELCOME).getJSONObject("data").getInt("messageStatus"));
        assertEquals(DBMessage.MessageStatus.DELETED.getValue(), sent.getJSONObject("" + NEWS).getJSONObject("data").getInt("messageStatus"));
        // The flags clear only when the app handles the server's answer, which can come after the
        // server already holds both objects, so this needs its own wait.
        waitUntil("flags cleared", () -> DBMessage.findMessageByServerID(WELCOME).getMetadataUpdate() == GenericSyncStatusCode.NONE);

        // the server leaves the deleted message out from now on, and the next sync forgets it here
        BookshelfApp.syncMessagesServerRequest();
        // Only this second sync removes the deleted message locally; the first sync just sent its
        // status.
        waitUntil("deleted message forgotten", () -> DBMessage.findMessageByServerID(NEWS) == null);
        assertEquals(DBMessage.MessageStatus.READ.getValue(), DBMessage.findMessageByServerID(WELCOME).getMessageStatus());
        // The read message stays, so the inbox is not emptied along with the deleted one.
        assertFalse(DBMessage.getAllMessages().isEmpty());
    }

    /**
     * Builds a message from minimal server JSON, gives it a date, sets its status and sync flag,
     * and saves it with update.
     */
    private static void message(int serverId, DBMessage.MessageStatus status, GenericSyncStatusCode change) throws Exception {
        DBMessage m = DBMessage.createFromJson(new JSONObject().put("id", serverId).put("title", "Message " + serverId).put("body", "Body " + serverId));
        m.setDate(new java.util.Date());
        m.setMessageStatus(status.getValue());
        m.setMetadataUpdate(change);
        m.update();
    }
}
