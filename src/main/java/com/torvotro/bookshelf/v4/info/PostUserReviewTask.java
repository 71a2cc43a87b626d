/*
 * Sends a user's review to the server on a background thread behind a progress dialog, either
 * creating it or updating an existing one by its ID. The isNewReview flag picks both the server
 * call and the handler callback: a create is reported through onReviewPosted and an update through
 * onReviewUpdated. The dialog is closed before the handler runs.
 */
package com.torvotro.bookshelf.v4.info;

import android.os.AsyncTask;

import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.R;

import java.lang.ref.WeakReference;

class PostUserReviewTask extends AsyncTask<Void,Void,BookReview> {

    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;

    private BookReview userReview;
    private boolean isNewReview;
    private BookAdditionalInfoInterface resultHandler;

    PostUserReviewTask(LoadWithProgressDialogInterface dialog, BookReview review, boolean isNewReview, BookAdditionalInfoInterface resultHandler) {
        this.userReview = review;
        this.isNewReview = isNewReview;
        this.resultHandler = resultHandler;
        this.dialogWeakReference = new WeakReference<>(dialog);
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
    protected BookReview doInBackground(Void... params) {
        BookReview review;
        if(isNewReview){
            // Both paths send the same JSON body from getAsJSONForPost; only the update also
            // passes the review's ID.
            review = Server.getInstance().sendNewUserReview(userReview.getAsJSONForPost());
        }else{
            review = Server.getInstance().updateUserReview(userReview.getAsJSONForPost(), userReview.getId());
        }
        return review;
    }

    @Override
    protected void onPostExecute(BookReview bookReview) {
        super.onPostExecute(bookReview);
        LoadWithProgressDialogInterface dialog = dialogWeakReference.get();
        if(dialog != null) {
            dialog.dismissLoadingDataDialog();
        }
        // The handler receives the review returned by the server, not the review given to the
        // constructor.
        if(isNewReview){
            resultHandler.onReviewPosted(bookReview);
        }else{
            resultHandler.onReviewUpdated(bookReview);
        }
    }

}
