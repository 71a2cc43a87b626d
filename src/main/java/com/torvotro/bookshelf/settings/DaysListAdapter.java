/*
 * Supplies the rows of a day-of-week list, one per fixed English day name, and shows a check mark
 * on the row whose position equals the day stored in the quote settings. Rows are inflated once
 * and recycled through a holder stored in the view tag.
 */
package com.torvotro.bookshelf.settings;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

/**
 * Lists the days of the week and marks the day currently selected in the quote settings.
 */
public class DaysListAdapter extends BaseAdapter {

    /**
     * Order matters: position 0 is Sunday and 6 is Saturday, and positions are compared directly
     * with the stored day number.
     */
    private final String daysOfWeek[] = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private Activity activity;

    public DaysListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return daysOfWeek.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return  i;
    }

    @Override
    public View getView(int i, View inView, ViewGroup viewGroup) {

        View view;
        // The holder caches the row's views so recycled rows skip findViewById.
        Holder holder;
        if (inView == null) {
            // Not a recycled view so take the time to build it...
            view = this.activity.getLayoutInflater().inflate(R.layout.general_settings_font_list_item, viewGroup, false);

            holder = new Holder();
            holder.dayName = (TextView) view.findViewById(R.id.font_name);
            holder.fontSelected = view.findViewById(R.id.font_name_checked);
            view.setTag(holder);
        }
        else {
            view = inView;
            holder = (Holder) view.getTag();
        }

        // Set the name of the day.
        holder.dayName.setText(daysOfWeek[i]);
        holder.dayName.setTextColor(Utils.getColor(this.activity, R.color.black));
        holder.dayName.setText(daysOfWeek[i]);

        // For example a stored day of 2 checks the Tuesday row; both branches set visibility
        // because a recycled row may still show the check from its previous day.
        if (i == AppSettings.getInstance().getQuoteFrSettings().getDayInt()) {
            holder.fontSelected.setVisibility(View.VISIBLE);
        } else {
            holder.fontSelected.setVisibility(View.GONE);
        }

        return view;
    }

    private static class Holder {
        TextView dayName;
        View fontSelected;
    }

}
