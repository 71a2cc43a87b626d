/*
 * Loads every stored message on a background thread, wraps the list in MessagesDetails and posts
 * two events that show it in My Account. A loading dialog is shown before the work and dismissed
 * after it. The activity is held weakly for the dialog, so the task does not keep it alive.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.os.AsyncTask;

import com.torvotro.bookshelf.datamodel.DBMessage;
import com.torvotro.bookshelf.events.v4.EvtMyAccountShowDetails;
import com.torvotro.bookshelf.events.v4.EvtShowMyAccountDetailsInformation;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;

public class LoadMessagesTask extends AsyncTask<Void, Void, MessagesDetails> {

    private ProvideContextInterface provideContextInterface;
    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;

    LoadMessagesTask(ProvideContextInterface contextInterface) {
        this.provideContextInterface = contextInterface;
        dialogWeakReference = new WeakReference<>(contextInterface.getMainActivity());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LoadWithProgressDialogInterface dialogActivity = dialogWeakReference.get();
        if (dialogActivity != null) {
            dialogActivity.showLoadingDataDialog(R.string.loading_data, -1);
        }
    }

    @Override
    protected MessagesDetails doInBackground(Void... voids) {
        List<DBMessage> messageList = DBMessage.getAllMessages();
        // Without an activity no details are built; onPostExecute then still dismisses the dialog
        // but posts nothing.
        if(provideContextInterface.getMainActivity() != null) {
            return new MessagesDetails(provideContextInterface, messageList);
        }
        return null;
    }

    @Override
    protected void onPostExecute(MessagesDetails messageDetails) {
        super.onPostExecute(messageDetails);
        LoadWithProgressDialogInterface dialogActivity = dialogWeakReference.get();
        if (dialogActivity != null) {
            dialogActivity.dismissLoadingDataDialog();
        }

        if(messageDetails == null) {
            return;
        }

        // The details event is posted before the event that shows the details view.
        EventBus.getDefault().post(new EvtShowMyAccountDetailsInformation(messageDetails));
        EventBus.getDefault().post(new EvtMyAccountShowDetails());
    }
}
