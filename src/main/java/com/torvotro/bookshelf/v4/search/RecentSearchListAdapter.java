/*
 * Binds an array of recent search phrases to list rows, each with a search icon and the phrase
 * text. Rows are recycled through a ViewHolder stored in the view tag. Tapping a row posts
 * EvtPerformSearchFromRecentSearchList with the row's text and logs which phrase and position were
 * picked. A helper also colours a row for the white, sepia or default theme.
 */
package com.torvotro.bookshelf.v4.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.events.v4.EvtPerformSearchFromRecentSearchList;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

public class RecentSearchListAdapter extends ArrayAdapter {
    private Context context;
    /**
     * This is the same array handed to the superclass, and getView indexes it directly by
     * position.
     */
    private String[] recentSearchedPhrases;

    public RecentSearchListAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        recentSearchedPhrases = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The first use of a row inflates the layout and caches its three child views in a holder
        // on the tag; a recycled row reuses that holder and skips findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.recent_search_list_item, parent, false);

            holder.rlItemLayout = (RelativeLayout) convertView.findViewById(R.id.itemLayout);
            holder.ivSearchIcon = (ImageView) convertView.findViewById(R.id.searchIcon);
            holder.tvRecentSearchPhrase = (TextView) convertView.findViewById(R.id.recentSearchPhrasTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final String searchPhrase = recentSearchedPhrases[position];

        // The icon shows only for a phrase with non-whitespace content; null or blank phrases hide
        // it and free its space with GONE.
        if (searchPhrase != null && !searchPhrase.trim().equals("")) {
            holder.ivSearchIcon.setVisibility(View.VISIBLE);
        } else {
            holder.ivSearchIcon.setVisibility(View.GONE);
        }
        holder.tvRecentSearchPhrase.setText(searchPhrase);

        final ViewHolder finalHolder = holder;
        // The listener is replaced on every bind so a recycled row captures the phrase and
        // position it shows now, not those from its earlier use.
        holder.rlItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard checks the displayed text untrimmed: a phrase of "  " hides the icon,
                // yet with length 2 it still posts the search.
                if (finalHolder.tvRecentSearchPhrase.getText() != null && finalHolder.tvRecentSearchPhrase.getText().toString().length() > 0) {
                    EventBus.getDefault().post(new EvtPerformSearchFromRecentSearchList(finalHolder.tvRecentSearchPhrase.getText().toString()));
                    // Analytics takes the captured phrase and position rather than the displayed
                    // text.
                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_RECENTSEARCHSELECTED(searchPhrase, position);
                }
            }
        });

        return convertView;
    }

    /**
     * Holds the child views found once for each inflated row.
     */
    private class ViewHolder {
        RelativeLayout rlItemLayout;
        TextView tvRecentSearchPhrase;
        ImageView ivSearchIcon;
    }

    /**
     * White and sepia themes use their own background with the search text colour; any other theme
     * value falls through to the search background with white text, and the row and its inner
     * layout always get the same background.
     */
    private void applyRecentSearchAndSuggestionTheme(View convertView, ViewHolder viewHolder) {
        if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())) {
            convertView.setBackgroundColor(Utils.getColor(context, R.color.gsi_white));
            viewHolder.rlItemLayout.setBackgroundColor(Utils.getColor(context, R.color.gsi_white));
            viewHolder.tvRecentSearchPhrase.setTextColor(Utils.getColor(context, R.color.db_search_text_color));
        } else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())) {
            convertView.setBackgroundColor(Utils.getColor(context, R.color.gsi_sepia));
            viewHolder.rlItemLayout.setBackgroundColor(Utils.getColor(context, R.color.gsi_sepia));
            viewHolder.tvRecentSearchPhrase.setTextColor(Utils.getColor(context, R.color.db_search_text_color));
        } else {
            convertView.setBackgroundColor(Utils.getColor(context, R.color.search_background));
            viewHolder.rlItemLayout.setBackgroundColor(Utils.getColor(context, R.color.search_background));
            viewHolder.tvRecentSearchPhrase.setTextColor(Utils.getColor(context, R.color.white));
        }
    }

}
