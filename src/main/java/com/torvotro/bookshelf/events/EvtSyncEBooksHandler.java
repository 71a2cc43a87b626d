/*
 * Restarts ebook syncing through Server.getEBooks4 in response to two events. Both handlers first
 * cancel the timer shared through BookshelfApp and clear it to null, so no old timer is left in
 * place when the new request starts. The main-activity event supplies its own response callback.
 * The settings event builds a callback that logs the outcome and, on success, requests messages.
 */
package com.torvotro.bookshelf.events;

import android.util.Log;

import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.server.ServerResponse;
import com.belvinix.bookshelf.BookshelfApp;

import org.json.JSONObject;

public class EvtSyncEBooksHandler {

    public void onEvent(EvtSyncEBookMainActivity evtSyncEBookMainActivity) {
        if (BookshelfApp.getSyncingBooksTimer() != null) {
            BookshelfApp.getSyncingBooksTimer().cancel();
            BookshelfApp.setSyncingBooksTimer(null);
        }

        // The callback comes straight from the event, so whatever responce it holds reaches
        // getEBooks4 unchanged.
        Server.getInstance().getEBooks4(evtSyncEBookMainActivity.getResponce());
        Log.i("Syncing", "Restart EBook Sync timer !!!");
    }

    public void onEvent(EvtSyncEBookSettings evtSyncEBookSettings) {
        // Exceptions thrown while starting the request are caught and printed here and never reach
        // the caller. Failures reported later by the server arrive through onFailed instead.
        try {
            if (BookshelfApp.getSyncingBooksTimer() != null) {
                BookshelfApp.getSyncingBooksTimer().cancel();
                BookshelfApp.setSyncingBooksTimer(null);
            }

            Server.getInstance().getEBooks4(new ServerResponse() {

                public void onSuccess(JSONObject data) {
                    Log.i("Syncing", "EBooks syncing finished successfully");


                    // Messages are requested only after the ebook sync succeeds; the failure path
                    // does not request them.
                    Server.getInstance().getMessages(new ServerResponse() {
                        @Override
                        public void onSuccess(JSONObject data) {

                        }

                        @Override
                        public void onFailed(Exception ex) {

                        }
                    });


                }

                public void onFailed(Exception ex) {
                    Log.e("Syncing", "Sync Ebooks failed");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
