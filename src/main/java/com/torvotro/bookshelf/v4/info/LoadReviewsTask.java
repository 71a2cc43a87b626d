/*
 * Fetches the reviews for one media ID on a background thread. The list goes unchanged to the
 * handler's reviews callback on the main thread, with no progress dialog.
 */
package com.torvotro.bookshelf.v4.info;

import android.os.AsyncTask;

import com.torvotro.bookshelf.server.Server;

import java.util.List;

class LoadReviewsTask extends AsyncTask<Void,Void,List<BookReview>> {

    private int mediaId;
    private BookAdditionalInfoInterface responseHandler;

    LoadReviewsTask(int mediaId, BookAdditionalInfoInterface responseHandler){
        this.mediaId = mediaId;
        this.responseHandler = responseHandler;
    }

    @Override
    protected List<BookReview> doInBackground(Void... params) {
        return Server.getInstance().getReviewsForBook(mediaId);
    }

    @Override
    protected void onPostExecute(List<BookReview> bookReviews) {
        super.onPostExecute(bookReviews);
        responseHandler.onReviewsLoaded(bookReviews);
    }
}
