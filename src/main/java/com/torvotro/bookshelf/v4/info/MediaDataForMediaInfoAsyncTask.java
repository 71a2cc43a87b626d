/*
 * Loads the media-info record for one media ID behind a progress dialog. It then publishes the
 * record on the EventBus together with the audiobook flag. The server reply arrives as a JSON
 * string through a callback, and Gson parses it into the field that the background step returns.
 */
package com.torvotro.bookshelf.v4.info;

import android.os.AsyncTask;
import android.webkit.ValueCallback;

import com.torvotro.bookshelf.events.v4.EvtGetSingleMediaDataForMediaInfoScreen;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.v4.search.searchResultObjects.SingleMediaData;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.R;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class MediaDataForMediaInfoAsyncTask extends AsyncTask<Void,Void,SingleMediaData>{

    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;
    private SingleMediaData singleMediaData;
    private String mediaId;
    private boolean isAudioBook;

    public MediaDataForMediaInfoAsyncTask(LoadWithProgressDialogInterface dialog, String mediaId, boolean isAudioBook){
        dialogWeakReference = new WeakReference<>(dialog);
        this.mediaId = mediaId;
        this.isAudioBook = isAudioBook;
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
    protected SingleMediaData doInBackground(Void... params) {
        // The callback writes the parsed reply into the singleMediaData field, and the field is
        // read once getMediaInfo has returned.
        Server.getInstance().getMediaInfo(mediaId, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Gson gson = new Gson();
                singleMediaData = gson.fromJson(s, SingleMediaData.class);
            }
        });
        return singleMediaData;
    }

    @Override
    protected void onPostExecute(SingleMediaData singleMediaData) {
        super.onPostExecute(singleMediaData);
        // Posts the field rather than the parameter; both refer to the object returned from
        // doInBackground. The event goes out before the dialog is dismissed.
        EventBus.getDefault().post(new EvtGetSingleMediaDataForMediaInfoScreen(this.singleMediaData, isAudioBook));
        LoadWithProgressDialogInterface dialog = dialogWeakReference.get();
        if(dialog != null) {
            dialog.dismissLoadingDataDialog();
        }
    }
}
