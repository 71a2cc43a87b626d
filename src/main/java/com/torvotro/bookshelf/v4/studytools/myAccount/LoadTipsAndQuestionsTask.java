/*
 * Loads the tips and common questions list in the background, showing a loading dialog while it
 * runs. The server is queried only when the stored version marker differs from "5.2.4" or the last
 * sync is more than a day away. A successful reply replaces the local table. When nothing new was
 * saved, the stored rows are read instead. Afterwards the dialog is dismissed, any error message
 * is shown in an alert, and three EventBus events are posted carrying the list.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.torvotro.bookshelf.datamodel.DBTipsAndQuestions;
import com.torvotro.bookshelf.events.v4.EvtMyAccountShowDetails;
import com.torvotro.bookshelf.events.v4.EvtShowMyAccountDetailsInformation;
import com.torvotro.bookshelf.events.v4.EvtTipsAndQuestionsLoaded;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadTipsAndQuestionsTask extends AsyncTask<Void, Void, List<DBTipsAndQuestions>> {

    /**
     * Stays empty unless a failure branch sets it, and onPostExecute treats a non-empty value as
     * the signal to show the error alert.
     */
    private String errorMessage;
    private ProvideContextInterface contextInterface;
    /**
     * A weak reference does not keep the activity alive, so the dialog handler may be gone by the
     * time a callback runs.
     */
    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;

    LoadTipsAndQuestionsTask(ProvideContextInterface contextInterface) {
        this.contextInterface = contextInterface;
        errorMessage = "";

        this.dialogWeakReference = new WeakReference<LoadWithProgressDialogInterface>(
                contextInterface.getMainActivity());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        LoadWithProgressDialogInterface dialogHandler = dialogWeakReference.get();
        if (dialogHandler != null) {
            dialogHandler.showLoadingDataDialog(R.string.loading_data, -1);
        }
    }

    @Override
    protected List<DBTipsAndQuestions> doInBackground(Void... voids) {

        List<DBTipsAndQuestions> items = new ArrayList<>();

        // When neither condition holds, no request is made and the empty list leads to the stored
        // rows being read below.
        if (!AppSettings.getInstance().getLastTipsAndQuestionsVersion().equalsIgnoreCase("5.2.4") || isNotSyncedMoreThanDay()) {
            JSONObject object = Server.getInstance().getTipsAndCommonQuestions();
            if (object != null) {

                if (object.optBoolean("api_success")) {
                    JSONArray questionsArray = object.optJSONArray("questions");
                    if (questionsArray != null) {
                        // The table is cleared and the marker and sync time are stored before any
                        // item is saved. Later runs within a day therefore skip the request, even
                        // if some saves below fail.
                        DBTipsAndQuestions.clearTable();

                        AppSettings.getInstance().setLastTipsAndQuestionsVersion("5.2.4");
                        AppSettings.getInstance().setLastTipsAndQuestionsSyncTime(Calendar.getInstance().getTimeInMillis());

                        for (int i = 0; i < questionsArray.length(); i++) {
                            JSONObject itemObject = questionsArray.optJSONObject(i);
                            DBTipsAndQuestions itemDB = new DBTipsAndQuestions(itemObject);

                            // A failed save drops only that item from the result, and the loop
                            // carries on with the rest.
                            try {
                                itemDB.update();
                                items.add(itemDB);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // With no activity there is no way to read the string, so the message
                        // stays empty and no alert appears.
                        Activity activity = contextInterface.getMainActivity();
                        if (activity != null) {
                            errorMessage = activity.getString(R.string.missing_questions_error_message);
                        }
                    }
                } else {
                    // optString gives an empty string when the key is missing, and in that case no
                    // alert is shown.
                    errorMessage = object.optString("api_error_message");

                }

            } else {
                Activity activity = contextInterface.getMainActivity();
                if (activity != null) {
                    errorMessage = activity.getString(R.string.tips_and_questions_request_failed_message);
                }
            }
        }

        // This covers a skipped request, a failed request and a run where every save failed; each
        // falls back to whatever the table holds.
        if (items.size() == 0) {
            items = DBTipsAndQuestions.getAllTips();
        }

        return items;
    }

    @Override
    protected void onPostExecute(List<DBTipsAndQuestions> dbTipsAndQuestionses) {
        // This runs on the UI thread, so the dialog and the event subscribers are reached from
        // there.
        super.onPostExecute(dbTipsAndQuestionses);

        LoadWithProgressDialogInterface dialogHandler = dialogWeakReference.get();
        if (dialogHandler != null) {
            dialogHandler.dismissLoadingDataDialog();
        }

        Activity activity = contextInterface.getMainActivity();
        if (errorMessage.length() != 0 && activity != null) {
            showErrorDialog(activity, errorMessage);
        }

        // The events are posted even after an error, so the details screen still opens with the
        // fallback list.
        EventBus.getDefault().post(new EvtMyAccountShowDetails());
        EventBus.getDefault().post(new EvtShowMyAccountDetailsInformation(
                new TipsAndQuestionsDetails(contextInterface, dbTipsAndQuestionses)));
        EventBus.getDefault().post(new EvtTipsAndQuestionsLoaded(dbTipsAndQuestionses.size()));

    }

    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    public static final long ONE_DAY = 86400000L;

    private boolean isNotSyncedMoreThanDay() {

        long currentTime = Calendar.getInstance().getTimeInMillis();
        long lastSyncTime = AppSettings.getInstance().getLastTipsAndQuestionsSyncTime();

        // Math.abs also treats a clock moved backwards as stale; e.g. now 100,000,000 and last
        // 10,000,000 give 90,000,000 > 86,400,000, so true.
        return (Math.abs(currentTime - lastSyncTime) > ONE_DAY);

    }

    private void showErrorDialog(final Activity activity, final String errorMessage) {

        // Posting to the main looper shows the alert on a later pass of the UI loop, after
        // onPostExecute has returned.
        Handler handler = new Handler(activity.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.error);
                builder.setMessage(errorMessage);
                // The button only closes the alert; no retry is offered.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();

            }
        });

    }
}
