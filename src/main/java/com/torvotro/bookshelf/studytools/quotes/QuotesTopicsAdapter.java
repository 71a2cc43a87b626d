/*
 * Lists quote topics as selectable rows, with counts that follow the host's current filter, and
 * loads the chosen topic's quotes in the background. Binding marks the row whose name matches
 * selectedQuote and defaults to the first topic when none is set. A tap stores the selection,
 * rebinds all rows and runs a GetQuotesFromTopicsTask on QuotesViewComponent.MY_EXECUTOR. The task
 * fixes the filter at construction, writes the topics tab and topic id into
 * QuotesStudyToolFragment4's static fields, fetches the matching list off the main thread, then
 * replaces the host's quotes adapter and header.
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

class QuotesTopicsAdapter extends RecyclerView.Adapter<QuotesTopicsAdapter.QuotesTopicsViewHolder> {

    /**
     * Holds a private copy of the topics; updateView swaps in a new copy instead of mutating this
     * one.
     */
    private CopyOnWriteArrayList<QuoteTopic> quoteTopics;
    private final LayoutInflater inflater;
    private QuotesViewComponent host;
    /**
     * The topic currently drawn as selected; when it is null, binding picks the first topic.
     */
    private QuoteTopic selectedQuote;

    /**
     * These filter values must match host.selectedFilterType for counts and loads to pick the
     * right list.
     */
    private static final int ALL_FILTER = 0;

    private static final int FAVORITE_FILTER = 1;

    private static final int USERADDED_FILTER = 2;

    /**
     * Stored in QuotesStudyToolFragment4.quotesTab by every topic load task this adapter builds.
     */
    private static final int TOPICS_TAB = 1;

    /**
     * Both host (with its activity) and availableQuotes must be non-null: the inflater is taken
     * from host.activity, and copying a null collection throws.
     */
    QuotesTopicsAdapter(List<QuoteTopic> availableQuotes, QuotesViewComponent host, QuoteTopic quote) {
        this.host = host;
        selectedQuote = quote;
        quoteTopics = new CopyOnWriteArrayList<>(availableQuotes);
        inflater = this.host.activity.getLayoutInflater();
    }

    @Override
    public QuotesTopicsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.quote_type_item, parent, false);
        return new QuotesTopicsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final QuotesTopicsViewHolder holder, final int position) {
        synchronized (quoteTopics) {
            // With an empty list, binding leaves the row's views exactly as they were.
            if (quoteTopics != null && quoteTopics.size() > 0) {
                holder.tvName.setText(quoteTopics.get(position).getQuoteTopic().getName());
                int count = 0;
                // A filter value outside the three cases keeps count at 0.
                switch (host.selectedFilterType) {
                    case USERADDED_FILTER:
                        count = quoteTopics.get(position).getUserAddedCount();
                        break;
                    case ALL_FILTER:
                        count = quoteTopics.get(position).getQuotesCount();
                        break;
                    case FAVORITE_FILTER:
                        count = quoteTopics.get(position).getFavQuotesCount();
                        break;
                }
                // The same count selects the plural form and is substituted into it, so different
                // counts can produce differently worded strings.
                String quantity = host.getResources().getQuantityString(R.plurals.quote_small, count, count);
                holder.tvQuotesCount.setText(quantity);
                // The listener captures position rather than the topic, so on a tap the topic is
                // read from whatever list quoteTopics holds at that moment.
                holder.rlWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap does nothing while host.isTaskActive is true or the list is empty.
                        if (quoteTopics != null && quoteTopics.size() > 0 && !host.isTaskActive) {
                            markSelectedItem(holder);
                            selectedQuote = quoteTopics.get(position);
                            loadQuotesForTopic(quoteTopics.get(position), true);
                            // Rebinding all rows is what clears the old selection's highlight,
                            // because colours are only set during binding.
                            notifyDataSetChanged();
                        }
                    }
                });

                // The first bind without a selection adopts the first topic.
                if (selectedQuote == null) {
                    selectedQuote = quoteTopics.get(0);
                }

                // Rows are matched to the selection by name, so topics that share a name are all
                // drawn as selected.
                boolean selected = selectedQuote != null && holder.tvName.getText().toString().equals(selectedQuote.getQuoteTopic().getName());

                if (selected) {
                    markSelectedItem(holder);
                } else {
                    unmarkSelectedItem(holder.rlWrapper, holder.tvName);
                }

                // The name here comes from tvName, which was set earlier in this bind. For a topic
                // with 5 quotes that is not selected, the label reads: the topic label, the name,
                // a closing quote and period, the plural string for 5, a period, then the tap
                // hint.
                StringBuilder description = new StringBuilder();
                description.append(host.activity.getString(R.string.content_description_topic));
                description.append(holder.tvName.getText());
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
    }

    @Override
    public int getItemCount() {
        return quoteTopics.size();
    }

    private void markSelectedItem(QuotesTopicsViewHolder holder) {

        holder.rlWrapper.setBackgroundResource(R.color.v4_selected_gray);
        holder.tvName.setTextColor(Color.parseColor("#41D8BB"));
    }

    private void unmarkSelectedItem(RelativeLayout holder, TextView tvName) {

        holder.setBackgroundResource(R.color.transparent);
        tvName.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * switchScreens true makes the task switch the host from the types panel to the second screen
     * before loading.
     */
    void loadQuotesForTopic(QuoteTopic currentQuoteTopic, boolean switchScreens) {
        GetQuotesFromTopicsTask task = new GetQuotesFromTopicsTask(currentQuoteTopic, switchScreens, host);
        task.executeOnExecutor(QuotesViewComponent.MY_EXECUTOR);
    }

    /**
     * A null list leaves everything unchanged. Otherwise the rows, selection and host are replaced
     * and all rows rebind, so passing a null quote selects the first topic again.
     */
    void updateView(List<QuoteTopic> topics, QuotesViewComponent host, QuoteTopic quote) {
        if (topics != null) {
            quoteTopics = new CopyOnWriteArrayList<>(topics);
            selectedQuote = quote;
            this.host = host;
            notifyDataSetChanged();
        }
    }

    static class QuotesTopicsViewHolder extends RecyclerView.ViewHolder {

        TextView tvName, tvQuotesCount;
        RelativeLayout rlWrapper;

        QuotesTopicsViewHolder(View itemView) {
            super(itemView);
            rlWrapper = (RelativeLayout) itemView.findViewById(R.id.rlWrapper);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            tvQuotesCount = (TextView) itemView.findViewById(R.id.tvQuotesCount);
        }
    }

    /**
     * Keeps the host through a WeakReference, so its UI callbacks become no-ops once the host is
     * gone.
     */
    private static class GetQuotesFromTopicsTask extends AsyncTask<String, List<DBQuote>, List<DBQuote>> {

        QuoteTopic topic;
        private final WeakReference<QuotesViewComponent> quotesViewComponentWeakReference;
        private final int selectedFilterType;
        private boolean shouldSwitchScreens;

        /**
         * The fragment's static tab and topic id change here, when the task is created, not when
         * it finishes. The filter is fixed at this point for the whole load.
         */
        GetQuotesFromTopicsTask(QuoteTopic currentQuoteTopic, boolean switchScreens, QuotesViewComponent host) {
            topic = currentQuoteTopic;
            shouldSwitchScreens = switchScreens;
            quotesViewComponentWeakReference = new WeakReference<>(host);
            selectedFilterType =  host.selectedFilterType;
            QuotesStudyToolFragment4.quotesTab = TOPICS_TAB;
            if (topic != null) {
                QuotesStudyToolFragment4.quoteId = topic.getQuoteTopic().getId();
            }
        }

        @Override
        protected List<DBQuote> doInBackground(String... strings) {

            List<DBQuote> result;
            if (topic != null) {
                // A filter outside the three cases returns null, so onPostExecute only hides the
                // loader and the list stays invisible.
                switch (selectedFilterType) {
                    case USERADDED_FILTER:
                        result = topic.getUserAddedQuotesListForTopic();
                        break;
                    case ALL_FILTER:
                        result = topic.getQuotesListForTopic();
                        break;
                    case FAVORITE_FILTER:
                        result = topic.getFavoriteQuotesListForTopic();
                        break;
                    default:
                        result = null;
                }
            } else {
                // A null topic loads an empty list and leaves the header blank.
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
                if (shouldSwitchScreens) {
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
                // Only a non-null result replaces the adapter and header; the loader is hidden
                // either way.
                if (quotes != null) {
                    host.quotesRecyclerView.setVisibility(View.VISIBLE);
                    // The favorite flag follows the filter this load used.
                    host.quotesAdapter = new QuotesAdapter(host.activity, quotes, selectedFilterType == FAVORITE_FILTER);
                    host.quotesRecyclerView.setAdapter(host.quotesAdapter);

                    String topicName = "";

                    if (topic != null) {
                        topicName = topic.getQuoteTopic().getName();
                    }

                    host.tvQuotesHeader.setText(topicName);
                }
            }
        }
    }
}
