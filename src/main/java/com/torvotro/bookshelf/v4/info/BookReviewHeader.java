/*
 * Summarises a loaded review list for a header. It holds a loading status, the average rating, a
 * pluralised "based upon" text and the current user's own review when present. Status stays
 * IN_PROGRESS until updateStatus receives a result.
 */
package com.torvotro.bookshelf.v4.info;

import android.app.Activity;

import com.torvotro.bookshelf.settings.AppSettings;
import com.belvinix.bookshelf.R;

import java.util.List;

class BookReviewHeader {

    private Activity activity;

    private float rating;
    private String basedUponText;
    private LoadingStatus status;

    private BookReview currentUserReview = null;

    enum LoadingStatus {
        IN_PROGRESS,
        COMPLETED,
        FAILED,
        NO_INTERNET_CONNECTION
    }

    BookReviewHeader(Activity activity) {
        this.activity = activity;
        status = LoadingStatus.IN_PROGRESS;
    }

    public LoadingStatus getStatus() {
        return status;
    }

    void updateStatus(List<BookReview> reviews) {
        // A null list maps to NO_INTERNET_CONNECTION and an empty list to FAILED; only a non-empty
        // list sets rating and basedUponText, which otherwise keep earlier values.
        if (reviews == null)
            status = LoadingStatus.NO_INTERNET_CONNECTION;
        else if (reviews.size() > 0) {
            status = LoadingStatus.COMPLETED;

            float overallRatingTotal = 0;

            String currentUserId = AppSettings.getInstance().getUserId();

            for (BookReview bookReview : reviews) {
                overallRatingTotal += bookReview.getRating();

                // The stored user id is a string and review user ids are ints, so they are
                // compared as text. When several reviews match, the last one wins, and an earlier
                // match is kept if none matches.
                if (currentUserId.equalsIgnoreCase("" + bookReview.getUserId()))
                    currentUserReview = bookReview;
            }

            // Plain mean: ratings 4, 5 and 3 give 12 / 3 = 4.0.
            rating = overallRatingTotal / (float)reviews.size();
            basedUponText = activity.getResources().getQuantityString(R.plurals.based_upon_reviews, reviews.size(), reviews.size());
        } else
            status = LoadingStatus.FAILED;
    }

    float getRating() {
        return rating;
    }

    String getBasedUponText() {
        return basedUponText;
    }

    public BookReview getCurrentUserReview() {
        return currentUserReview;
    }
}
