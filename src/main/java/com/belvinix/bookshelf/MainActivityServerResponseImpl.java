package com.belvinix.bookshelf;

import android.util.Log;

import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.events.EvtInitialSyncFinishedSucessfully;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.server.ServerResponse;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * This class implements the basic async server signals for starting and finishing synchronize the app on first start.
 */
public class MainActivityServerResponseImpl implements ServerResponse {

    /**
     * Single shared instance, created on first getInstance call.
     */
    private static MainActivityServerResponseImpl instance;

    private MainActivityServerResponseImpl()
    {
        super();
    }

    public static MainActivityServerResponseImpl getInstance()
    {
        if(instance == null)
        {
            instance = new MainActivityServerResponseImpl();
        }
        return instance;
    }

    @Override
    public void onSuccess(JSONObject obj) {
        // show offline mode indicator
        EventBus.getDefault().post(new EvtInitialSyncFinishedSucessfully(true));

        // now synchronize annotations
        Server.getInstance().syncAnnotations(new ServerResponse() {
            @Override
            public void onSuccess(JSONObject obj) {
                Server.getInstance().syncTipsAndCommonQuestionsOnBackground();
                // Quotes are requested only when no quote sync is running and the database has no
                // quotes.
                if (Server.getInstance().getQuoteSyncActive() == false && DBQuote.findQuotesCount() == 0) { //make sure not to sync quotes if they're being synced already or if we already have quotes
                    Server.getInstance().getQuotesRequest();
                }
            }

            @Override
            public void onFailed(Exception e) {
                // An annotation sync failure is only logged. The success event has already been
                // posted.
                Log.e("SYNCTIMER:...", "Sync annotations failed: "+e.getMessage());
                e.printStackTrace();
            }
        });

    }

    @Override
    public void onFailed(Exception e) {
        // Signal the app to show online/offline mode indicator
        EventBus.getDefault().post(new EvtInitialSyncFinishedSucessfully(false));
        e.printStackTrace();
    }

}
