/*
 * Feeds a RecyclerView of book reviews in which the first entry is a header summarising the
 * reviews and every later entry is a single review. getItemViewType picks the type from the
 * position alone. That type doubles as the layout resource that onCreateViewHolder inflates, and
 * the ViewHolder looks up only the views that layout has. onBindViewHolder casts the list entry to
 * BookReviewHeader or BookReview according to that type and sets the header's visible parts from
 * its loading status. Clicks on the header's review button go to the handler together with the
 * user's own review.
 */
package com.torvotro.bookshelf.v4.info;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.R;

import java.util.List;

class ReviewRecyclerViewAdapter extends RecyclerView.Adapter<ReviewRecyclerViewAdapter.ViewHolder> {
    /**
     * Layout IDs serve as view types, so a type can be inflated directly without any lookup.
     */
    private static final int VIEW_TYPE_HEADER = R.layout.v4_book_info_review_header_item;
    private static final int VIEW_TYPE_ITEM = R.layout.v4_book_info_review_item;

    private LayoutInflater layoutInflater;
    /**
     * Precondition: index 0 holds a BookReviewHeader and every other index a BookReview, or the
     * casts in onBindViewHolder fail.
     */
    private List<Object> reviews;
    private BookAdditionalInfoInterface leaveReviewHandler;

    ReviewRecyclerViewAdapter(Activity activity, List<Object> items, BookAdditionalInfoInterface handler) {
        this.layoutInflater = activity.getLayoutInflater();
        this.reviews = items;
        this.leaveReviewHandler = handler;
    }

    @Override
    public ReviewRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(viewType, parent, false);
        return new ReviewRecyclerViewAdapter.ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final ReviewRecyclerViewAdapter.ViewHolder holder, final int position) {
        if (holder.viewType == VIEW_TYPE_ITEM) {
            BookReview review = (BookReview) reviews.get(position);
            holder.name.setText(review.getName());
            holder.rating.setRating(review.getRating());
            holder.title.setText(review.getTitle());
            holder.text.setText(review.getReview());
        } else if (holder.viewType == VIEW_TYPE_HEADER) {
            final BookReviewHeader reviewHeader = (BookReviewHeader) reviews.get(position);

            // Each branch sets all four header views explicitly because a rebound header may still
            // show the state left by an earlier bind.
            if (reviewHeader.getStatus() == BookReviewHeader.LoadingStatus.COMPLETED) {
                holder.loadingReviewsView.setVisibility(View.GONE);
                holder.ratingLayout.setVisibility(View.VISIBLE);
                holder.leaveReviewButton.setVisibility(View.VISIBLE);
                holder.noReviewsView.setVisibility(View.GONE);

                holder.averageRatingBar.setRating(reviewHeader.getRating());
                holder.basedUponTextView.setText(reviewHeader.getBasedUponText());
            } else if (reviewHeader.getStatus() == BookReviewHeader.LoadingStatus.FAILED) {
                holder.loadingReviewsView.setVisibility(View.GONE);
                holder.ratingLayout.setVisibility(View.GONE);
                holder.leaveReviewButton.setVisibility(View.VISIBLE);
                holder.noReviewsView.setVisibility(View.VISIBLE);
                // Restores the layout's original message captured in the holder, since the
                // no-internet branch below overwrites the text of this same view.
                holder.noReviewsView.setText(holder.noReviewsText);
            } else if (reviewHeader.getStatus() == BookReviewHeader.LoadingStatus.NO_INTERNET_CONNECTION) {
                holder.loadingReviewsView.setVisibility(View.GONE);
                holder.ratingLayout.setVisibility(View.GONE);
                holder.leaveReviewButton.setVisibility(View.GONE);
                holder.noReviewsView.setVisibility(View.VISIBLE);
                holder.noReviewsView.setText(R.string.unable_to_load_reviews_no_internet_connection);
            } else {
                // Any other status shows only the loading view, with no rating, message or button.
                holder.loadingReviewsView.setVisibility(View.VISIBLE);
                holder.ratingLayout.setVisibility(View.GONE);
                holder.noReviewsView.setVisibility(View.GONE);
                holder.leaveReviewButton.setVisibility(View.GONE);
            }

            if (reviewHeader.getCurrentUserReview() == null) {
                holder.leaveReviewButton.setText(R.string.leave_a_review);
            } else {
                holder.leaveReviewButton.setText(R.string.update_review);
            }

            // The label ends up as edit when the header holds the user's own review and as
            // leave-a-review when that review is null.
            holder.leaveReviewButton.setText(reviewHeader.getCurrentUserReview() != null ? R.string.edit_review : R.string.leave_a_review);

            // Set again on each bind so the click reads the header bound last; the user's review
            // passed on may be null.
            holder.leaveReviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leaveReviewHandler.onLeaveReviewClicked(reviewHeader.getCurrentUserReview());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is a header: with five entries, position 0 gets the header layout and
        // positions 1 to 4 the review layout.
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    /**
     * Caches the child views of one layout; the fields belonging to the other layout stay null, so
     * viewType must be checked before touching them.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        int viewType;

        TextView name;
        RatingBar rating;
        TextView title;
        TextView text;

        View ratingLayout;
        RatingBar averageRatingBar;
        TextView basedUponTextView;
        Button leaveReviewButton;
        TextView noReviewsView;
        View loadingReviewsView;
        CharSequence noReviewsText;

        ViewHolder(View v, int type) {
            super(v);
            viewType = type;

            if (type == VIEW_TYPE_ITEM) {
                name = (TextView) v.findViewById(R.id.review_name);
                rating = (RatingBar) v.findViewById(R.id.review_rating);
                title = (TextView) v.findViewById(R.id.review_title);
                text = (TextView) v.findViewById(R.id.review_text);
            } else {
                ratingLayout = v.findViewById(R.id.rating_layout);
                averageRatingBar = (RatingBar) v.findViewById(R.id.average_book_rating);
                basedUponTextView = (TextView) v.findViewById(R.id.based_upon_text);
                noReviewsView = (TextView) v.findViewById(R.id.no_reviews_text);
                // Snapshots the message set in the layout before any bind replaces it, so the
                // FAILED state can show it again.
                noReviewsText = noReviewsView.getText();
                loadingReviewsView = v.findViewById(R.id.loading_reviews_view);
                leaveReviewButton = (Button) v.findViewById(R.id.leave_review);
            }
        }
    }
}
