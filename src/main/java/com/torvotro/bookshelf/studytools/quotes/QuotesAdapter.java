/*
 * Shows a list of quotes as swipeable rows in a RecyclerView, each with its text, its authors
 * looked up by quote id, and a favorite badge. Swiping a row left slides it open to reveal share,
 * favorite and, for user-added quotes, delete buttons; the next touch anywhere, or any button
 * press, slides it closed. `swipedPosition` and `rlSwipedView` are shared by every row's listeners
 * so that at most one row is tracked as open. Favorite and delete write the change to the
 * database, record a sync-log code, post an EventBus event and refresh the list. A tap without
 * movement posts an event to open the quote and highlights it by `selectedQuoteId`.
 */
package com.torvotro.bookshelf.studytools.quotes;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.datamodel.DBLinkAuthorToQuote;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteAuthor;
import com.torvotro.bookshelf.datamodel.DBQuoteSource;
import com.torvotro.bookshelf.datamodel.DBQuoteSyncLog;
import com.torvotro.bookshelf.documents.ebooks.OnSwipeTouchListener;
import com.torvotro.bookshelf.events.EvtDeleteQuote;
import com.torvotro.bookshelf.events.EvtFavoriteQuote;
import com.torvotro.bookshelf.events.EvtOpenQuoteFragment;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.share.ImageShareDialog;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.utils.v4.AutoFitTextView;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class QuotesAdapter extends RecyclerView.Adapter<QuotesAdapter.QuotesViewHolder> {
    private final LayoutInflater inflater;
    private FragmentActivity activity;
    /**
     * The adapter works on its own copy of the caller's list, so removals done here by delete or
     * by the favorite filter do not touch the list passed in.
     */
    private CopyOnWriteArrayList<DBQuote> quotesArray;
    /**
     * When true, a quote that stops being a favorite is removed from this list in
     * `quotesFavoriteChange`.
     */
    private boolean favoriteFilterOn;
    /**
     * Adapter position of the row currently slid open, or -1 when no row is open; set in
     * `onSwipeLeft` and reset by every closing path.
     */
    private int swipedPosition = -1;
    /**
     * The last view handed to `slideView`; used to close an open row when the touch or button
     * belongs to a different row than the open one.
     */
    private RelativeLayout rlSwipedView;
    /**
     * Tap tolerance in the pixels of `MotionEvent.getX`: a press at x=100 released at 109 counts
     * as a tap, while a release at 110 does not, because both comparisons are strict.
     */
    private final int X_OFFSET_TOUCH = 10;//X offset of a swipe touch
    /**
     * Quote id of the last tapped row; the matching row is drawn in teal on each bind.
     */
    private String selectedQuoteId="";
    QuotesAdapter(FragmentActivity activity, List<DBQuote> quotesArray,boolean favoriteFilterOn){
        this.quotesArray = new CopyOnWriteArrayList<>(quotesArray);
        this.activity = activity;
        this.favoriteFilterOn = favoriteFilterOn;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public QuotesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.quotes_item, parent, false);
        return new QuotesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final QuotesViewHolder holder, final int position) {
        synchronized (quotesArray) {

            final DBQuote currentQuote = quotesArray.get(position);

            // Holders are recycled, so a view may still carry the slide offset of another row;
            // only the row recorded as open keeps its translation.
            if (swipedPosition != position) {
                holder.rlMoveable.animate().cancel();
                holder.rlMoveable.setTranslationX(0);
            }

            //Set quote text
            holder.tvQuoteContent.setText(currentQuote.getQuoteText());

        // Both branches set a color, so a recycled holder never keeps the highlight of its
        // previous quote.
        if (selectedQuoteId != null && selectedQuoteId.equals(currentQuote.getQuoteId())) {
            holder.tvQuoteContent.setTextColor(Utils.getColor(activity, R.color.teal));
        } else {
            holder.tvQuoteContent.setTextColor(Utils.getColor(activity, R.color.white));

        }

            //set quote author
            final List<DBQuoteAuthor> dbQuoteAuthor = DBLinkAuthorToQuote.getQuoteAuthorByQuoteId(currentQuote.getId());
            // The joined author string is captured by the share listener and reused in the
            // accessibility text below.
            final String quotesAuthors = getQuoteAuthors(dbQuoteAuthor);

            // "&mdash;" is an HTML entity, so the text goes through Utils.fromHtml. Authors "A &
            // B" render as "— A & B ".
            String quotesAuthorsString = "&mdash; " + quotesAuthors + " ";
            holder.tvQuoteAuthor.setText(Utils.fromHtml(quotesAuthorsString));

            //set favorite icon
            if (currentQuote.isFavorite()) {
                holder.llFavorite.setVisibility(View.VISIBLE);
            } else {
                holder.llFavorite.setVisibility(View.GONE);
            }

            //share button
            holder.btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared text is the quote wrapped in double quotes, e.g. `Be brief`
                    // becomes `"Be brief"`.
                    StringBuilder quoteWithContent = new StringBuilder();
                    quoteWithContent.append("\"").append(currentQuote.getQuoteText()).append("\"");
                    DBQuoteSource quoteSourceObj = DBQuoteSource.findSourceByPrimaryId(currentQuote.getSourceId());

                    ImageShareDialog dialog;
                    // Tablets get a device-default dialog whose window is resized to fixed
                    // dimension resources; other devices use the app dialog theme at its own size.
                    if (AppSettings.getInstance().isTablet()) {
                        dialog = new ImageShareDialog(activity, android.R.style.Theme_DeviceDefault_Dialog, quotesAuthors, quoteSourceObj.getName(), quoteWithContent.toString(), null);

                        WindowManager.LayoutParams attrs = null;
                        if (dialog.getWindow() != null) {
                            // The attributes object is changed in place; the dialog reads it when
                            // it is shown.
                            attrs = dialog.getWindow().getAttributes();
                            attrs.width = (int) activity.getResources().getDimension(R.dimen.v4_image_popup_width);
                            attrs.height = (int) activity.getResources().getDimension(R.dimen.v4_image_popup_height);
                        }
                    } else {
                        dialog = new ImageShareDialog(activity, R.style.ImageDialogTheme, quotesAuthors, quoteSourceObj.getName(), quoteWithContent.toString(), null);
                    }

                    // Shows the dialog only while the activity is still alive, but the analytics
                    // event below is logged either way.
                    if (activity != null && !activity.isDestroyed())
                        dialog.show();

                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_QUOTESHARE(currentQuote.getServerQuoteId(), dbQuoteAuthor);
                }
            });

            //set delete button
            if (currentQuote.isUserAdded()) {
                holder.btnDelete.setVisibility(View.VISIBLE);

                holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // If this row is the open one it is slid back directly; otherwise the last
                        // slid view is closed.
                        if (swipedPosition == position) {
                            slideView(holder.rlMoveable, 0);
                        } else {
                            slideView(rlSwipedView, 0);
                        }

                        swipedPosition = -1;

                        //delete author to Quote link
                        DBLinkAuthorToQuote.removeAuthorsForQuote(currentQuote.getId());

                        //delete quote
                        currentQuote.setIsDeleted(true);
                        try {
                            currentQuote.update();
                            DBQuoteSyncLog.updateSyncLogWithCode(currentQuote.getQuoteId(), 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Removes the item at the position captured when this row was bound, then
                        // rebinds the whole list.
                        quotesArray.remove(position);
                        notifyDataSetChanged();

                        EventBus.getDefault().post(new EvtDeleteQuote(currentQuote.getQuoteId()));
                    }
                });
            } else {
                holder.btnDelete.setVisibility(View.GONE);
                holder.btnDelete.setOnClickListener(null);
            }

            // The button label reflects the state at bind time; after a toggle,
            // `quotesFavoriteChange` triggers a rebind that updates it.
            if (currentQuote.isFavorite()) {
                holder.btnFavorite.setText(activity.getResources().getString(R.string.btn_unfavorite));
            } else {
                holder.btnFavorite.setText(activity.getResources().getString(R.string.btn_favorite));
            }

            //set fav button
            holder.btnFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Toggles and saves the flag, posts the event, logs sync code 1, then
                        // re-reads the stored state through `quotesFavoriteChange` before closing
                        // the open row. Analytics uses the new state: toggling an unfavorited
                        // quote logs a mark-favorite event.
                        currentQuote.setFavorite(!currentQuote.isFavorite());
                        currentQuote.update();

                        EventBus.getDefault().post(new EvtFavoriteQuote(currentQuote.getQuoteId()));

                        DBQuoteSyncLog.updateSyncLogWithCode(currentQuote.getQuoteId(), 1);

                        //change fav UI status
                        quotesFavoriteChange(currentQuote.getQuoteId());

                        if (swipedPosition == position) {
                            slideView(holder.rlMoveable, 0);
                        } else {
                            slideView(rlSwipedView, 0);
                        }
                        swipedPosition = -1;

                        if (currentQuote.isFavorite()) {
                            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_QUOTEMARKFAVORITE(currentQuote.getServerQuoteId(), dbQuoteAuthor);
                        } else {
                            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_QUOTEREMOVEFAVORITE(currentQuote.getServerQuoteId(), dbQuoteAuthor);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            //Swipe and tap handling for the quote item
            holder.rlMoveable.setOnTouchListener(new OnSwipeTouchListener(activity) {
                boolean swipeOccured = false;
                float x;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Each event goes to the base swipe listener first, so `onSwipeLeft` below can
                    // fire before this method checks the action.
                    super.onTouch(holder.rlMoveable, event);
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        //(view item is showing) slide back to center if "button" bar is showing
                        if (swipedPosition != -1) {

                            if (swipedPosition == position) {
                                slideView(holder.rlMoveable, 0);
                            } else {
                                slideView(rlSwipedView, 0);
                            }
                            swipeOccured = false;
                            swipedPosition = -1;
                            return true;

                        }
                        x = event.getX();//if state == normal
                        swipeOccured = false;

                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        // The keyboard is hidden on every release over a row, whether or not the
                        // release counts as a tap.
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);//Hide keyboard on every quote item click
                        if (activity != null && activity.getCurrentFocus() != null){
                            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                        }
                        // A release counts as a tap only if no swipe happened, no row is open, and
                        // x moved less than `X_OFFSET_TOUCH` either way since the press.
                        if (!swipeOccured && swipedPosition == -1) {
                            //If user hasn't swiped and none of the buttons are showing
                            if (event.getX() < x + X_OFFSET_TOUCH && event.getX() > x - X_OFFSET_TOUCH) {//simulate a click
                                swipeOccured = false;

                                // The open event carries the whole current list along with the
                                // tapped quote; the selection is then set and all rows rebound so
                                // the teal highlight moves.
                                EventBus.getDefault().post(new EvtOpenQuoteFragment(currentQuote, quotesArray, false));
                                selectedQuoteId = currentQuote.getQuoteId();
                                notifyDataSetChanged();
                            }
                            return super.onTouch(holder.rlMoveable, event);
                        }
                    }
                    return super.onTouch(holder.rlMoveable, event);
                }

                @Override
                public void onSwipeLeft() {
                    super.onSwipeLeft();

                    // The slide distance comes from one of two dimension resources, chosen by
                    // whether the quote is user-added, which is the case where the delete button
                    // is also shown.
                    int Xoffset = (int) (currentQuote.isUserAdded() ? activity.getResources().getDimension(R.dimen.user_quotes_slide_offset) : activity.getResources().getDimension(R.dimen.quotes_slide_offset));
                    swipeOccured = true;

                    slideView(holder.rlMoveable, -Xoffset);

                    // Recording the position makes the next press on any row close this one first.
                    swipedPosition = position;
                }
            });

            //Set the following: have Talkback tell user that "Quote by "authorName"..."tap to see full content"
            StringBuilder quoteContentDescription = new StringBuilder();
            // Builds the accessibility text in the order: label, quote text, authored-by label,
            // authors, then a favorite note if set, then the tap hint.
            quoteContentDescription.append(activity.getString(R.string.content_description_quote)).append(currentQuote.getQuoteText()).append(activity.getString(R.string.content_description_authored_by)).append(quotesAuthors).append(". ");
            if (currentQuote.isFavorite()) {
                quoteContentDescription.append(activity.getString(R.string.content_description_marked_as_favorite)).append(" ");
            }
            quoteContentDescription.append(activity.getString(R.string.content_description_tap_to_open));
            holder.rlMoveable.setContentDescription(quoteContentDescription);
        }
    }

    @Override
    public int getItemCount() {
        return quotesArray.size();
    }

    /**
     * extract the author name(s) and create a & separated string.
     */
    private String getQuoteAuthors(List<DBQuoteAuthor> dbQuoteAuthors) {
        StringBuilder quoteAuthors = new StringBuilder();
        if (dbQuoteAuthors != null) {
            for (int i = 0; i < dbQuoteAuthors.size(); i++) {
                quoteAuthors.append(dbQuoteAuthors.get(i).getFullName());
                if (i != dbQuoteAuthors.size() - 1) {
                    quoteAuthors.append(" & ");
                }
            }
        }

        return quoteAuthors.toString();
    }


    /**
     * This method is used to slide the quote item either right or left using animation.
     */
    private void slideView(RelativeLayout view, int offset) {
        // Starts a 300 ms translation to `offset`; 0 closes the row and a negative value slides it
        // left. The view is remembered even when closing.
        view.animate().translationX(offset);
        view.animate().setDuration(300);
        view.animate().start();
        rlSwipedView = view;

    }


    /**
     * Refreshes the favorite state of the quote with the given quoteId from the database,
     * removing it from the list when the favorite filter is on and it is no longer a favorite.
     */
    void quotesFavoriteChange(String quoteId) {
        // The favorite flag is read back from the database by quote id rather than taken from the
        // in-memory object.
        for (int j = 0; j < quotesArray.size(); j++) {
            if (quotesArray.get(j).getQuoteId().equals(quoteId)) {
                quotesArray.get(j).setFavorite(DBQuote.findQuoteById(quoteId).isFavorite());
                if (favoriteFilterOn && !quotesArray.get(j).isFavorite()) {
                    quotesArray.remove(quotesArray.get(j));
                }
            }
        }
        // The refresh is posted to the main looper, so it runs on the UI thread and after the loop
        // has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Holds the row views looked up once per inflated item: the sliding layout, the text fields,
     * the favorite badge and the three buttons.
     */
    static class QuotesViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlMoveable;
        TextView tvQuoteContent;
        TextView tvQuoteAuthor;
        LinearLayout llFavorite;
        AutoFitTextView btnShare;
        AutoFitTextView btnDelete;
        AutoFitTextView btnFavorite;

        QuotesViewHolder(final View itemView) {
            super(itemView);
            rlMoveable = itemView.findViewById(R.id.rlMoveable);
            tvQuoteContent = itemView.findViewById(R.id.tvQuoteContent);
            tvQuoteAuthor = itemView.findViewById(R.id.tvQuoteAuthor);
            btnFavorite = itemView.findViewById(R.id.btnFavorite);
            btnShare = itemView.findViewById(R.id.btnShare);
            btnDelete = itemView.findViewById(R.id.btnDelete);
            llFavorite = itemView.findViewById(R.id.llFavorite);
        }
    }
}
