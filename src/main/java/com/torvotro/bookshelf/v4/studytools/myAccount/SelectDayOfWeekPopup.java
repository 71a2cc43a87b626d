/*
 * Shows a centered popup listing the seven weekdays over a dimmed full-screen layer. Picking a row
 * stores that day in the quote settings, posts EvtQuoteAlarmSettingsCahnged and closes the popup.
 * The constructor builds the view and adapter, and doCustomShow must be called to display it;
 * doCustomShow also creates the dim layer that onDismissCalled closes. The adapter reads the saved
 * day on every bind to place the check mark.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.events.EvtQuoteAlarmSettingsCahnged;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.QuoteFrSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

class SelectDayOfWeekPopup extends BookshelfPopup {

    /**
     * Full-screen dim layer; it is assigned only in doCustomShow, so onDismissCalled depends on
     * doCustomShow having run first.
     */
    private PopupWindow dimTheScreenPopup;
    private final LayoutInflater layoutInflater;
    /**
     * Index order matters: rows appear in this order, onClick maps each index to a DaysOfWeek
     * constant, and the check mark compares the index with the stored day.
     */
    private final String[] daysOfWeek = {
            "Sunday",
            "Monday",
            "Tuesday",
            "Wednesday",
            "Thursday",
            "Friday",
            "Saturday"
    };

    SelectDayOfWeekPopup(Activity activity) {
        super(activity);
        layoutInflater = LayoutInflater.from(activity);
        createView(activity);
        setAnimationStyle(R.style.ZoomableDialogAnim);
        setBackgroundDrawable(new BitmapDrawable(null, ""));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /**
     * The dim layer is shown first, 50 px down, then this popup is centered over view's window.
     * The dim window is created non-focusable, so focus goes to this popup.
     */
    void doCustomShow(View view) {
        // Popups hold a slightly different style where the background is dimmed when
        // the popup is opened so that the user is directed to the popup.
        // The following lines create the dim effect
        ViewGroup container = (ViewGroup) getContentView().findViewById(R.id.fadePopup);
        View theFadePopup = layoutInflater.inflate(R.layout.fade_popup, container);
        dimTheScreenPopup = new PopupWindow(theFadePopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        dimTheScreenPopup.showAtLocation(theFadePopup, Gravity.NO_GRAVITY, 0, 50);
        showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onDismissCalled() {
        // Closes the dim layer created in doCustomShow.
        dimTheScreenPopup.dismiss();
    }

    /**
     * Creates the popup's view and sets up the list of days of the week.
     * @param activity - activity of popup
     */
    private void createView(Activity activity) {
        // Set up the main view
        View popupView = layoutInflater.inflate(R.layout.select_day_of_week_popup, null);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // Width comes from a fixed dimension, while height follows the list content.
        setWidth(activity.getResources().getDimensionPixelSize(R.dimen.select_day_popup_width));
        setContentView(popupView);

        // Set up the list
        RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.day_of_week_recycler_view);
        recyclerView.setAdapter(new DayOfWeekAdapter(activity));
        // A vertical, non-reversed layout puts index 0, Sunday, at the top.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Adapter over daysOfWeek that is also the click listener for every row; the position stored
     * as each row's tag is how onClick knows which day was picked.
     */
    private class DayOfWeekAdapter extends RecyclerView.Adapter<DayOfWeekAdapter.ViewHolder> implements View.OnClickListener {

        private Activity activity;

        DayOfWeekAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public DayOfWeekAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            view = inflater.inflate(R.layout.day_of_week_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.dayText.setText(daysOfWeek[position]);
            // onClick reads this tag back and unboxes it, so it must stay an Integer position.
            holder.dayText.setTag(position);
            holder.dayText.setOnClickListener(this);

            // Read on every bind rather than cached, so rebinding reflects the latest saved day;
            // the check shows only where this value equals the position, e.g. a stored 1 marks
            // Monday.
            int currentDay = AppSettings.getInstance().getQuoteFrSettings().getDayInt();

            if(position == currentDay) {
                holder.checkView.setVisibility(View.VISIBLE);
            } else{
                holder.checkView.setVisibility(View.GONE);
            }

            // if this is the last index don't show the separator
            holder.separator.setVisibility(position == daysOfWeek.length - 1 ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return daysOfWeek.length;
        }

        @Override
        public void onClick(View v) {
            // Indexes 0 to 6 map Sunday to Saturday in the same order as daysOfWeek; any other
            // value skips setDay but still posts the event and dismisses.
            int index = (Integer) v.getTag();
            switch(index) {
                case 0:
                    AppSettings.getInstance().getQuoteFrSettings().setDay(QuoteFrSettings.DaysOfWeek.SUNDAY);
                    break;
                case 1:
                    AppSettings.getInstance().getQuoteFrSettings().setDay(QuoteFrSettings.DaysOfWeek.MONDAY);
                    break;
                case 2:
                    AppSettings.getInstance().getQuoteFrSettings().setDay(QuoteFrSettings.DaysOfWeek.TUESDAY);
                    break;
                case 3:
                    AppSettings.getInstance().getQuoteFrSettings().setDay(QuoteFrSettings.DaysOfWeek.WEDNESDAY);
                    break;
                case 4:
                    AppSettings.getInstance().getQuoteFrSettings().setDay(QuoteFrSettings.DaysOfWeek.THURSDAY);
                    break;
                case 5:
                    AppSettings.getInstance().getQuoteFrSettings().setDay(QuoteFrSettings.DaysOfWeek.FRIDAY);
                    break;
                case 6:
                    AppSettings.getInstance().getQuoteFrSettings().setDay(QuoteFrSettings.DaysOfWeek.SATURDAY);
                    break;
            }
            // Posted after the setting is written, so listeners that reload the settings see the
            // new day.
            EventBus.getDefault().post(new EvtQuoteAlarmSettingsCahnged());
            dismiss();
        }

        /**
         * Caches the title, check image and separator views of one day row.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            TextView dayText;
            View checkView;
            View separator;

            ViewHolder(View itemView) {
                super(itemView);
                dayText = (TextView) itemView.findViewById(R.id.tvTitle);
                checkView = itemView.findViewById(R.id.imvChecked);
                separator = itemView.findViewById(R.id.separator);
            }
        }
    }
}
