/*
 * Callbacks for a book's recommendations and reviews: loaded lists, plus leaving, updating and
 * posting a review.
 */
package com.torvotro.bookshelf.v4.info;

import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;

import java.util.List;

interface BookAdditionalInfoInterface {
    void onRecommendationsLoaded(List<DiscoveryItem> recommendations);
    void onReviewsLoaded(List<BookReview> reviewList);

    void onLeaveReviewClicked(BookReview review);
    void onReviewUpdated(BookReview review);
    void onReviewPosted(BookReview review);
}
