/*
 * Shows a list of strings, with a check image only on the row at selectedIndex. That row's content
 * description also gets a "selected" string for screen readers. Each row view is reused through a
 * holder kept in its tag. setSelectedIndex moves the mark and makes the list redraw.
 */
package com.torvotro.bookshelf.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinix.bookshelf.R;

import java.util.List;

public class SortListAdapter extends ArrayAdapter<String> {

	private LayoutInflater inflater;
	/**
	 * Starts at 0, so the first row is marked until setSelectedIndex is called; an index outside
	 * the list marks no row.
	 */
	private int selectedIndex = 0;
	
	public SortListAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
		
		this.inflater = LayoutInflater.from(getContext());
	}

	private class ViewHolder {
		TextView textView;
		ImageView imvChecked;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = null;
		
		// A view is inflated only when there is none to reuse; the holder stored in its tag lets
		// later reuse skip the findViewById lookups.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.library_filter_item, parent, false);
			
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.imvChecked = (ImageView) convertView.findViewById(R.id.imvChecked);
			
			view = convertView;
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;			
		}
		
		String item = getItem(position);
		holder.textView.setText(item);
		
		boolean isSelected = position == this.selectedIndex;
		if (isSelected) {
			holder.imvChecked.setVisibility(View.VISIBLE);
		} else {
			// Set explicitly because a reused view may still show the check from the row it showed
			// before.
			holder.imvChecked.setVisibility(View.GONE);
		}
		
		// For example, item "Title" at the selected position gives "Title " followed by the
		// selected string; other rows get just the item text.
		StringBuilder cd = new StringBuilder();
		cd.append(getItem(position));
		if (isSelected) {
			cd.append(" ").append(getContext().getString(R.string.content_description_selected));
		}
		
		view.setContentDescription(cd);
		
		return view;
	}

	public void setSelectedIndex(int newIndex) {
		this.selectedIndex = newIndex;
		// Makes the list call getView again, so both the old and the new selected rows redraw.
		notifyDataSetChanged();
	}
	
}
