/*
 * Lists quote authors with a quote count for the host's current filter, and loads the chosen
 * author's quotes into the host's quote list. Tapping a row highlights it, records it as selected
 * and starts a background task. That task shows the host's loader, optionally switches the host to
 * its second screen, fetches quotes by filter, and then installs a new `QuotesAdapter`. The host
 * component is shared state, read for `selectedFilterType`, `isTaskActive` and its views. The task
 * also writes the current tab and author id into static fields of `QuotesStudyToolFragment4`.
 */
package com.torvotro.bookshelf.studytools.quotes;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.v4.studytools.quotes.QuotesStudyToolFragment4;
import com.belvinix.bookshelf.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class QuotesAuthorsAdapter extends RecyclerView.Adapter<QuotesAuthorsAdapter.QuotesAuthorsViewHolder> {
    private final LayoutInflater inflater;
    private QuotesViewComponent host;
    private CopyOnWriteArrayList<QuoteAuthor> authorsList;
    /**
     * The selected author; when null, binding defaults it to the first author in the list.
     */
    private QuoteAuthor selectedQuote;
    /**
     * Value written to `QuotesStudyToolFragment4.quotesTab` whenever a load task is created.
     */
    private static final int AUTHORS_TAB = 2;
    /**
     * Filter codes compared with the host's `selectedFilterType`, both for counts and for which
     * quotes a task loads.
     */
    private static final int ALL_FILTER = 0;
    private static final int FAVORITE_FILTER = 1;
    private static final int USERADDED_FILTER = 2;

    QuotesAuthorsAdapter(List<QuoteAuthor> authorsList, QuotesViewComponent host, QuoteAuthor selectedQuote){
        this.host = host;
        this.selectedQuote = selectedQuote;
        this.authorsList = new CopyOnWriteArrayList<>(authorsList);
        inflater = this.host.activity.getLayoutInflater();
    }

    @Override
    public QuotesAuthorsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.quote_type_item, parent, false);
        return new QuotesAuthorsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final QuotesAuthorsViewHolder holder, int position) {
        synchronized (authorsList) {

            // Names are shown as "Last, First", e.g. last name "Austen" and first name "Jane" give
            // "Austen, Jane".
            final QuoteAuthor author = authorsList.get(position);
            StringBuilder authorText = new StringBuilder();
            authorText.append(author.getQuoteAuthor().getLastName());
            authorText.append(", ");
            authorText.append(author.getQuoteAuthor().getFirstName());
            holder.tvName.setText(authorText);

            int quoteCount = 0;
            // A filter value other than the three codes leaves the count at 0.
            switch (host.selectedFilterType) {
                case FAVORITE_FILTER:
                    quoteCount = author.getFavQuotesCount();
                    break;
                case USERADDED_FILTER:
                    quoteCount = author.getUserAddedCount();
                    break;
                case ALL_FILTER:
                    quoteCount = author.getQuotesCount();
                    break;
            }

            // Picks the singular or plural resource form for the count and passes the count as its
            // format argument.
            String quoteCountText = host.getResources().getQuantityString(R.plurals.quote_small, quoteCount, quoteCount);// example: quote/quotes
            holder.tvQuotesCount.setText(quoteCountText);

            holder.rlWrapper.setOnClickListener(item -> {

                // While the host reports a running task, taps are ignored, so at most one load is
                // started from a tap at a time.
                if(authorsList!=null && authorsList.size()>0 && !host.isTaskActive) {//Check isTaskActive to avoid user clicking and opening the quote frame multiple times.
                    markSelectedItem(holder);
                    selectedQuote = author;
                    loadQuotesForAuthor(author, true);
                    notifyDataSetChanged();
                }
            });

            if(selectedQuote==null) {
                selectedQuote = authorsList.get(0);
            }

            // Selection is matched by the displayed "Last, First" text, not by identity, so two
            // authors with identical names would both be highlighted.
            boolean isSelected = selectedQuote != null && holder.tvName.getText().toString().equals(selectedQuote.getQuoteAuthor().getLastName() + ", " + selectedQuote.getQuoteAuthor().getFirstName());

            if(isSelected){
                markSelectedItem(holder);
            } else {
                unmarkSelectedItem(holder.rlWrapper, holder.tvName);
            }

            //Set the following: have Talkback tell user that "Author “authorName”....double tap to select/selected"
            StringBuilder authorContentDescription = new StringBuilder();
            // Accessibility text: author label, name, a closing quote mark, the count text, and
            // then either the selected note or the tap-to-select hint.
            authorContentDescription.append(host.activity.getString(R.string.content_description_author)).append(holder.tvName.getText()).append("\". ").append(quoteCountText).append(". ");
            if(isSelected){
                authorContentDescription.append (host.activity.getString(R.string.content_description_selected));
            }else {
                authorContentDescription.append(host.activity.getString(R.string.content_description_tap_to_select));
            }
            holder.rlWrapper.setContentDescription(authorContentDescription.toString());
        }
    }

    @Override
    public int getItemCount() {
        return authorsList.size();
    }

    static class QuotesAuthorsViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvQuotesCount;
        RelativeLayout rlWrapper;

        public QuotesAuthorsViewHolder(View itemView) {
            super(itemView);
            rlWrapper = itemView.findViewById(R.id.rlWrapper);
            tvName = itemView.findViewById(R.id.tvName);
            tvQuotesCount = itemView.findViewById(R.id.tvQuotesCount);
        }
    }

    /**
     *This method marks the selected item in quote author list.
     */
    private void markSelectedItem(QuotesAuthorsViewHolder holder){
        // Selected rows get the gray background resource and a fixed hex text color;
        // `unmarkSelectedItem` restores a transparent background and white text.
        holder.rlWrapper.setBackgroundResource(R.color.v4_selected_gray);
        holder.tvName.setTextColor(Color.parseColor("#41D8BB"));
    }

    /**
     *This method unmarks the item in quote author list.
     */
    private void unmarkSelectedItem(RelativeLayout rlWrapper, TextView tvName) {
        rlWrapper.setBackgroundResource(R.color.transparent);
        tvName.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * A null list is ignored entirely, so the selection and host are also left unchanged;
     * otherwise all three are replaced and every row is rebound.
     */
    void updateView(List<QuoteAuthor> quotesArray, QuotesViewComponent host, QuoteAuthor selectedQuote) {
        if (quotesArray != null) {
            authorsList = new CopyOnWriteArrayList<>(quotesArray);
            this.selectedQuote = selectedQuote;
            this.host = host;
            notifyDataSetChanged();
        }
    }

    /**
     * Load Quotes for the Author, base on the selected Filter.
     */
    void loadQuotesForAuthor(QuoteAuthor author, boolean switchTabs){
        // Runs on the host's shared executor, not the default AsyncTask executor.
        new GetQuotesFromAuthorsTask(author,switchTabs, host).executeOnExecutor(QuotesViewComponent.MY_EXECUTOR);
    }

    /**
     * AsyncTask to do the task of loading Quotes for an Author, based on the Filter selected.
     */
    private static class GetQuotesFromAuthorsTask extends AsyncTask<String, List<DBQuote>, List<DBQuote>> {
        private final WeakReference<QuotesViewComponent> quotesViewComponentWeakReference;
        QuoteAuthor author;
        private final boolean shouldSwitchTabs;
        private final int selectedFilterType;

        GetQuotesFromAuthorsTask(QuoteAuthor author, boolean switchTabs, QuotesViewComponent component){
            this.author = author;
            shouldSwitchTabs = switchTabs;
            selectedFilterType = component.selectedFilterType;
            quotesViewComponentWeakReference = new WeakReference<>(component);
            // These static fields are written when the task is constructed, before it runs.
            QuotesStudyToolFragment4.quotesTab = AUTHORS_TAB;
            if(this.author!=null) {
                QuotesStudyToolFragment4.quoteId = this.author.getQuoteAuthor().getId();
            }
        }

        @Override
        protected List<DBQuote> doInBackground(String... strings) {
            List<DBQuote> data = null;
            // A null author yields an empty list. A filter outside the three codes leaves `data`
            // null, and `onPostExecute` then hides the loader without showing any list.
            if(author!=null) {
                switch (selectedFilterType) {
                    case ALL_FILTER:
                        data = author.getQuotesListForAuthor();
                        break;
                    case FAVORITE_FILTER:
                        data = author.getFavoriteQuotesListForAuthor();
                        break;
                    case USERADDED_FILTER:
                        data = author.getUserAddedQuotesListForAuthor();
                        break;
                }
            } else {
                data = new ArrayList<>();
            }
            return data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
                QuotesViewComponent component = quotesViewComponentWeakReference.get();
                if (component != null) {
                    component.pbLoader.setVisibility(View.VISIBLE);
                    component.quotesRecyclerView.setVisibility(View.INVISIBLE);
                    // When asked to, the host switches from the author screen to the quotes screen
                    // before loading.
                    if (shouldSwitchTabs) {
                        component.switchViews(component.rlQuotesTypes, component.rlQuotesSecondScreen, 0);
                    }
                }
        }

        @Override
        protected void onPostExecute(List<DBQuote> quotes) {
            super.onPostExecute(quotes);

            QuotesViewComponent component = quotesViewComponentWeakReference.get();
            if (component != null) {
                component.pbLoader.setVisibility(View.GONE);
                if (quotes != null) {

                    //Display quotes for the Author
                    component.quotesRecyclerView.setVisibility(View.VISIBLE);
                    // The new adapter's favorite filter is on only for the favorite filter, so
                    // unfavoriting a quote there removes it from the list.
                    component.quotesAdapter = new QuotesAdapter(component.activity, quotes, selectedFilterType == FAVORITE_FILTER);
                    component.quotesRecyclerView.setAdapter(component.quotesAdapter);

                   // The header shows the author's full name, or an empty string when no author
                   // was given.
                   String authorName = author != null ? author.getQuoteAuthor().getFullName() : "";
                    component.tvQuotesHeader.setText(authorName);
                }
            }
        }
    }




}
