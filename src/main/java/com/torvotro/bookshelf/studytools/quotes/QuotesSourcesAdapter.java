/*
 * Lists quote sources as selectable rows, with each row's count following the host's current
 * filter, and loads the chosen source's quotes in the background. Binding marks the one row whose
 * name matches selectedQuote and falls back to the first entry when none is set. A tap records the
 * new selection, rebinds every row and starts a GetQuotesFromSourcesTask on the host's shared
 * executor. That task captures the filter when it is built, writes the tab and source id into
 * static fields of QuotesStudyToolFragment4, and on the main thread installs a new QuotesAdapter
 * for the loaded quotes and sets the header.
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

class QuotesSourcesAdapter extends RecyclerView.Adapter<QuotesSourcesAdapter.QuotesSourcesViewHolder> {

    /**
     * A copy of the caller's list, which updateView replaces as a whole rather than editing in
     * place.
     */
    private CopyOnWriteArrayList<QuoteSource> quoteSources;
    private final LayoutInflater inflater;
    private QuotesViewComponent host;
    /**
     * The entry drawn as selected; null means the first entry is picked on the next bind.
     */
    private QuoteSource selectedQuote;
    /**
     * These values are compared against host.selectedFilterType, both here and in the load task.
     */
    private static final int ALL_FILTER = 0;
    private static final int FAVORITE_FILTER = 1;
    private static final int USER_ADDED_FILTER = 2;
    /**
     * Written into QuotesStudyToolFragment4.quotesTab each time a source load task is built.
     */
    private static final int SOURCES_TAB = 3;

    /**
     * host must be non-null with its activity set, because the inflater comes from it, and
     * availableQuotes must be non-null, because the CopyOnWriteArrayList constructor rejects null.
     */
    QuotesSourcesAdapter(List<QuoteSource> availableQuotes, QuotesViewComponent host, QuoteSource quote) {
        this.host = host;
        selectedQuote = quote;
        quoteSources = new CopyOnWriteArrayList<>(availableQuotes);
        inflater = this.host.activity.getLayoutInflater();
    }

    @Override
    public QuotesSourcesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.quote_type_item, parent, false);
        return new QuotesSourcesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final QuotesSourcesViewHolder holder, int position) {
        synchronized (quoteSources) {
            final QuoteSource currentQuoteSource = quoteSources.get(position);
            holder.tvName.setText(currentQuoteSource.getQuoteSource().getName());
            int count = 0;

            // Any filter value other than the three listed leaves count at 0.
            switch (host.selectedFilterType) {
                case USER_ADDED_FILTER:
                    count = currentQuoteSource.getUserAddedQuotesCount();
                    break;
                case ALL_FILTER:
                    count = currentQuoteSource.getQuotesCount();
                    break;
                case FAVORITE_FILTER:
                    count = currentQuoteSource.getFavQuotesCount();
                    break;
            }

            // count both picks the plural form and fills the format argument, so a count of 1 and
            // a count of 5 can use different phrases from the same resource.
            String quantity = host.getResources().getQuantityString(R.plurals.quote_small, count, count);
            holder.tvQuotesCount.setText(quantity);
            // The listener captures this row's QuoteSource object, so a tap acts on the source
            // that was bound to this row.
            holder.rlWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while host.isTaskActive is true.
                    if (quoteSources != null && quoteSources.size() > 0 && !host.isTaskActive) {
                        markSelectedItem(holder);
                        selectedQuote = currentQuoteSource;
                        loadQuotesForSource(currentQuoteSource, true);
                        // Marking happens only during binding, so rebinding every row is what
                        // unmarks the previously selected one.
                        notifyDataSetChanged();
                    }
                }
            });

            // The first row to bind without a selection makes the first entry the default
            // selection.
            if (selectedQuote == null) {
                selectedQuote = quoteSources.get(0);
            }

            // Selection is matched by the displayed name rather than by identity, so two sources
            // with the same name would both be marked.
            boolean selected = selectedQuote != null && holder.tvName.getText().toString().equals(selectedQuote.getQuoteSource().getName());

            if (selected) {
                markSelectedItem(holder);
            } else {
                unmarkSelectedItem(holder.rlWrapper, holder.tvName);
            }

            // The spoken label is the source label, the name, a closing quote and period, the
            // quantity string, then either the selected text or the tap hint; for example, a
            // selected source with 3 quotes ends with the plural string for 3 followed by the
            // selected text.
            StringBuilder description = new StringBuilder();
            description.append(host.activity.getString(R.string.content_description_source));
            description.append(currentQuoteSource.getQuoteSource().getName());
            description.append("\". ");
            description.append(quantity);
            description.append(". ");
            if(selected){
                description.append(host.activity.getString(R.string.content_description_selected));
            } else {
                description.append(host.activity.getString(R.string.content_description_tap_to_select));
            }
            holder.rlWrapper.setContentDescription(description.toString());
        }
    }

    @Override
    public int getItemCount() {
        return quoteSources.size();
    }

    private void markSelectedItem(QuotesSourcesViewHolder holder) {

        holder.rlWrapper.setBackgroundResource(R.color.v4_selected_gray);
        holder.tvName.setTextColor(Color.parseColor("#41D8BB"));
    }

    private void unmarkSelectedItem(RelativeLayout holder, TextView tvName) {

        holder.setBackgroundResource(R.color.transparent);
        tvName.setTextColor(Color.parseColor("#FFFFFF"));
    }

    void loadQuotesForSource(QuoteSource currentQuoteSource, boolean switchViews) {
        GetQuotesFromSourcesTask task = new GetQuotesFromSourcesTask(currentQuoteSource, switchViews, host);
        task.executeOnExecutor(QuotesViewComponent.MY_EXECUTOR);
    }

    /**
     * A null list is ignored and the current rows stay. Otherwise the list, selection and host are
     * all replaced and every row is rebound, so a null quote falls back to the first entry again.
     */
    void updateView(List<QuoteSource> sources, QuotesViewComponent host, QuoteSource quote) {
        if (sources != null) {
            quoteSources = new CopyOnWriteArrayList<>(sources);
            selectedQuote = quote;
            this.host = host;
            notifyDataSetChanged();
        }
    }

    static class QuotesSourcesViewHolder extends RecyclerView.ViewHolder {

        TextView tvName, tvQuotesCount;
        RelativeLayout rlWrapper;

        QuotesSourcesViewHolder(View itemView) {
            super(itemView);
            rlWrapper = (RelativeLayout) itemView.findViewById(R.id.rlWrapper);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            tvQuotesCount = (TextView) itemView.findViewById(R.id.tvQuotesCount);
        }
    }

    /**
     * Holds the host only weakly, so once the host has been collected the UI callbacks do nothing.
     */
    private static class GetQuotesFromSourcesTask extends AsyncTask<String, List<DBQuote>, List<DBQuote>> {
        QuoteSource source;
        private final WeakReference<QuotesViewComponent> quotesViewComponentWeakReference;
        private boolean switchViews;
        private int selectedFilterType;

        /**
         * Runs on the caller's thread and updates the fragment's static tab and id before the load
         * starts. The filter is copied here, so a later filter change does not affect this load.
         */
        GetQuotesFromSourcesTask(QuoteSource currentQuoteSource, boolean switchViews, QuotesViewComponent host) {
            source = currentQuoteSource;
            this.switchViews = switchViews;
            selectedFilterType =  host.selectedFilterType;
            quotesViewComponentWeakReference = new WeakReference<>(host);
            QuotesStudyToolFragment4.quotesTab = SOURCES_TAB;
            if (source != null) {
                QuotesStudyToolFragment4.quoteId = source.getQuoteSource().getId();
            }
        }

        @Override
        protected List<DBQuote> doInBackground(String... strings) {

            List<DBQuote> result;
            if (source != null) {
                // An unknown filter yields null, so onPostExecute hides the loader but leaves the
                // list invisible and the header unchanged.
                switch (selectedFilterType) {
                    case USER_ADDED_FILTER:
                        result = source.getUserAddedQuotesList();
                        break;
                    case ALL_FILTER:
                        result = source.getQuotesList();
                        break;
                    case FAVORITE_FILTER:
                        result = source.getFavoriteQuotesList();
                        break;
                    default:
                        result = null;
                }
            } else {
                // A null source gives an empty list, which shows no quotes and an empty header.
                result = new ArrayList<>();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final QuotesViewComponent host = quotesViewComponentWeakReference.get();

            if (host != null) {
                host.pbLoader.setVisibility(View.VISIBLE);
                host.quotesRecyclerView.setVisibility(View.INVISIBLE);
                if (switchViews) {
                    host.switchViews(host.rlQuotesTypes, host.rlQuotesSecondScreen, 0);
                }
            }
        }

        @Override
        protected void onPostExecute(List<DBQuote> quotes) {
            super.onPostExecute(quotes);

            final QuotesViewComponent host = quotesViewComponentWeakReference.get();

            if (host != null) {
                host.pbLoader.setVisibility(View.GONE);

                if (quotes != null) {
                    host.quotesRecyclerView.setActivated(true);
                    host.quotesRecyclerView.setVisibility(View.VISIBLE);

                    // The favorite flag follows the filter this load used.
                    host.quotesAdapter = new QuotesAdapter(host.activity, quotes, selectedFilterType == FAVORITE_FILTER);
                    host.quotesRecyclerView.setAdapter(host.quotesAdapter);

                    String quoteName = "";

                    if (source != null) {
                        quoteName = source.getQuoteSource().getName();
                    }

                    host.tvQuotesHeader.setText(quoteName);
                }
            }
        }
    }
}
