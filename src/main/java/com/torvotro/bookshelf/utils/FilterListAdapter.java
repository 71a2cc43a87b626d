/*
 * Lists category names as filter rows, showing a check mark and adding a spoken "selected" suffix
 * to the row whose position equals selectedIndex. Row views are recycled through a holder stored
 * in each view's tag.
 */
package com.torvotro.bookshelf.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBCategory;
import com.belvinix.bookshelf.R;

import java.util.List;

public class FilterListAdapter extends ArrayAdapter<DBCategory>
{
	private LayoutInflater inflater;
	/**
	 * Starts at 0, so the first row shows as selected until setSelectedIndex is called.
	 */
	private int selectedIndex;

	public FilterListAdapter(Context context, int resource, List<DBCategory> objects)
	{
		super(context, resource, objects);
		inflater = LayoutInflater.from(getContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		View rowView = convertView;

		// Only newly inflated rows look up their child views; recycled rows reuse the holder saved
		// in their tag.
		if (rowView == null) {
			holder = new ViewHolder();
			rowView = inflater.inflate(R.layout.library_filter_item, parent, false);
			holder.textView = (TextView)rowView.findViewById(R.id.tvTitle);
			holder.imvChecked = (ImageView)rowView.findViewById(R.id.imvChecked);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder)rowView.getTag();
		}

		holder.textView.setText(getItem(position).getName());

		boolean isSelected = selectedIndex == position;

		if (isSelected) {
			holder.imvChecked.setVisibility(View.VISIBLE);
		} else {
			// GONE must be set explicitly because a recycled row may still show the check mark
			// from its earlier position.
			holder.imvChecked.setVisibility(View.GONE);
		}

		// Screen readers hear the name, followed by the selected text only on the checked row.
		final StringBuilder contentDescriptionBuilder = new StringBuilder();
		contentDescriptionBuilder.append(getItem(position).getName());

		if (isSelected) {
			contentDescriptionBuilder.append(" ").append(getContext().getString(R.string.content_description_selected));
		}

		rowView.setContentDescription(contentDescriptionBuilder);

		return rowView;
	}

	public void setSelectedIndex(int index)
	{
		selectedIndex = index;
		// Redraws the rows so that the check mark moves to the new index.
		notifyDataSetChanged();
	}

	private class ViewHolder
	{
		TextView textView;
		ImageView imvChecked;
	}
}
