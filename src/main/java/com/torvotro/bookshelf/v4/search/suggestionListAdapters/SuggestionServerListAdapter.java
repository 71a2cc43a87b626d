/*
 * Shows server suggestion strings as rows of a suggestion list and turns a tap on a row into a
 * search request posted on the default EventBus. getView inflates a row only when no recycled view
 * is given, keeps the row's views in a ViewHolder stored as its tag, and on every bind sets the
 * row's text and a new click listener for that position's string. The list passed to the
 * constructor is kept so each row's text can be read by position.
 */
package com.torvotro.bookshelf.v4.search.suggestionListAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.events.v4.EvtPerformSearchFromSearchSuggestionV4;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.List;

public class SuggestionServerListAdapter extends ArrayAdapter{
	private List<String> serverSuggestionList;
	private Context context;
	
	public SuggestionServerListAdapter(Context context, int resource,
			List<String> objects) {
		super(context, resource, objects);
		this.context = context;
		this.serverSuggestionList = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View view;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.suggestion_item_layout, parent, false);
			
			viewHolder.itemLayout = (LinearLayout) view.findViewById(R.id.suggestionItemLayout);
			viewHolder.suggestionText = (TextView) view.findViewById(R.id.suggestionTextView);
			viewHolder.referenceArrow = (ImageView) view.findViewById(R.id.referenceArrow);
			
			// The tag carries the holder so a recycled row reaches its views without another
			// lookup.
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			view = convertView;
		}
		
		// Captured as final so that the listener below sends exactly the text bound to this row.
		final String currentSuggestion = serverSuggestionList.get(position);
		
		viewHolder.suggestionText.setText(currentSuggestion);
		
		// Replaced on each bind; otherwise a recycled row would post the suggestion of the
		// position it last showed.
		viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new EvtPerformSearchFromSearchSuggestionV4(currentSuggestion));
			}
		});
		return view;
	}
	
	private void applyRecentSearchAndSuggestionTheme(View view, ViewHolder viewHolder) {
		if(AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())) {
			view.setBackgroundColor(Utils.getColor(context, R.color.gsi_white));
			viewHolder.itemLayout.setBackgroundColor(Utils.getColor(context, R.color.gsi_white));
			viewHolder.suggestionText.setTextColor(Utils.getColor(context, R.color.db_search_text_color));
		} else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())) {
			view.setBackgroundColor(Utils.getColor(context, R.color.gsi_sepia));
			viewHolder.itemLayout.setBackgroundColor(Utils.getColor(context, R.color.gsi_sepia));
			viewHolder.suggestionText.setTextColor(Utils.getColor(context, R.color.db_search_text_color));
		} else {
			view.setBackgroundColor(Utils.getColor(context, R.color.search_background));
			viewHolder.itemLayout.setBackgroundColor(Utils.getColor(context, R.color.search_background));
			viewHolder.suggestionText.setTextColor(Utils.getColor(context, R.color.white));
		}
	}
	
	/**
	 * Holds one row's views for reuse through the row's tag.
	 */
	class ViewHolder {
        private TextView suggestionText;
        private LinearLayout itemLayout;
        private ImageView referenceArrow;
    }
}
