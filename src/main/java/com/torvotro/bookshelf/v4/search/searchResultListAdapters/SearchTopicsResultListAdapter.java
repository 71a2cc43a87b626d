/*
 * Binds quote topics matching a search to rows showing the formatted topic name and a pluralized
 * count of its quotes, and tracks one selected row. getView reuses recycled rows through a
 * ViewHolder, counts quotes by building a QuoteTopic for each bound row, and colors the selected
 * name green. A click marks and redraws the row, then posts an event to show the topic's quotes,
 * followed by a clear-selection event carrying this adapter. clearSelectedItem resets the
 * selection to none.
 */
package com.torvotro.bookshelf.v4.search.searchResultListAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.events.v4.EvtClearSearchListsSelections;
import com.torvotro.bookshelf.events.v4.EvtShowQuotesForTopic;
import com.torvotro.bookshelf.studytools.quotes.QuoteTopic;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Adapter for topic search in SearchFragment
 */
public class SearchTopicsResultListAdapter extends ArrayAdapter {

  private List<DBQuoteTopic> topics;
  private Context context;
  /**
   * Position of the clicked topic, or -1 when none is selected.
   */
  private int selectedItemIndex = -1;

  /**
   * @param topics             list of topics, matching search
   */
  public SearchTopicsResultListAdapter(Context context, int textViewResourceId, List<DBQuoteTopic> topics) {
    super(context, textViewResourceId, topics);
    this.context = context;
    this.topics = topics;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    if(convertView == null) {
      holder = new ViewHolder();

      LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = vi.inflate(R.layout.search_topic_list_item, null);

      holder.llItem = convertView.findViewById(R.id.topicItem);
      holder.tvName = (TextView) convertView.findViewById(R.id.topicsQuotesText);
      holder.tvNumberOfQuotes = (TextView) convertView.findViewById(R.id.topicsNumberOfQuotes);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    final DBQuoteTopic topic = topics.get(position);
    // The topic name is the only argument given to the quote_topic_format string.
    holder.tvName.setText(String.format(context.getResources().getString(R.string.quote_topic_format), topic.getName()));

    // Computed on every bind, so the count reflects the topic's quotes when the row is drawn.
    int numberOfQuotes = new QuoteTopic(topic).getQuotesListForTopic().size();
    // The count is passed twice: once to choose the plural form and once as the format argument,
    // so 1 and 5 can produce differently worded labels.
    holder.tvNumberOfQuotes.setText(context.getResources().getQuantityString(R.plurals.quote_small, numberOfQuotes, numberOfQuotes));

    holder.llItem.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Rebinding makes the clicked name green and every other name white before the events are
        // posted.
        selectedItemIndex = position;
        notifyDataSetChanged();

        EventBus.getDefault().post(new EvtShowQuotesForTopic(topic));

        EventBus.getDefault().post(new EvtClearSearchListsSelections(SearchTopicsResultListAdapter.this));
      }
    });

    // Both branches set the color because a recycled row keeps its previous color.
    if(selectedItemIndex == position) {
      holder.tvName.setTextColor(context.getResources().getColor(R.color.db_green, context.getTheme()));
    } else {
      holder.tvName.setTextColor(context.getResources().getColor(R.color.white, context.getTheme()));
    }

    return convertView;

  }

  /**
   * Sets the selection to none and rebinds, so every topic name is shown in white.
   */
  public void clearSelectedItem() {
    selectedItemIndex = -1;
    notifyDataSetChanged();
  }

  private class ViewHolder {
    private View llItem;
    private TextView tvName;
    private TextView tvNumberOfQuotes;
  }
}
