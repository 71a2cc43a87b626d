/*
 * Loads all study plans not marked deleted on a background thread, wraps them in StudyPlansDetails
 * and posts the events that show them in My Account. A loading dialog is shown before the work and
 * dismissed after it. The activity is held weakly, only for the dialog.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.os.AsyncTask;

import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.events.v4.EvtMyAccountShowDetails;
import com.torvotro.bookshelf.events.v4.EvtShowMyAccountDetailsInformation;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This class is used to load a list of study plans.
 */
class LoadStudyPlansTask extends AsyncTask<Void, Void, StudyPlansDetails> {

    private ProvideContextInterface provideContextInterface;
    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;

    LoadStudyPlansTask(ProvideContextInterface contextInterface) {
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
    protected StudyPlansDetails doInBackground(Void... voids) {
        // There is no activity check here, so the details are always built and both events always
        // posted.
        List<DBStudyPlan> listStudyPlans = DBStudyPlan.findAllStudyPlansWithoutDeleted();
        return new StudyPlansDetails(provideContextInterface, listStudyPlans);
    }

    @Override
    protected void onPostExecute(StudyPlansDetails studyPlansDetails) {
        super.onPostExecute(studyPlansDetails);

        LoadWithProgressDialogInterface dialogActivity = dialogWeakReference.get();
        if (dialogActivity != null) {
            dialogActivity.dismissLoadingDataDialog();
        }

        // The details event comes first, then the event that shows the view.
        EventBus.getDefault().post(new EvtShowMyAccountDetailsInformation(studyPlansDetails));
        EventBus.getDefault().post(new EvtMyAccountShowDetails());
    }
}
