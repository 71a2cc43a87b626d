/*
 * Binds the notification settings panel to the stored settings in AppSettings. initControlsForView
 * must run first: it finds every control inside the panel root, fills them from the settings, and
 * wires listeners that write changes back. Several of these changes also post
 * EvtQuoteAlarmSettingsCahnged. Because shouldRegisterForEvents returns true, the fragment
 * registers this object on the bus, so onEvent rereads day, interval, toggle and time from the
 * settings and refreshes the labels whenever that event is posted. The interval is cached in
 * showNotifInterval, where 0 means daily and 1 means weekly, and it decides which interval button
 * is highlighted and whether the day picker is enabled.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.events.EvtQuoteAlarmSettingsCahnged;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NotificationDetails extends BaseMyAccountDetails {
    private TextView tvDays;
    /**
     * Formats the stored time as 24-hour "HH:mm", so 7:05 pm shows as "19:05"; Locale.US keeps the
     * digits and format independent of the device locale.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
    private ToggleButton tbnNotif;
    private TextView tvNotifForward;
    /**
     * Cached copy of the stored interval, 0 for daily and 1 for weekly; it is set in
     * initControlsForView and changed only through intervalButtonClicked.
     */
    private int showNotifInterval;
    private LinearLayout llNotifPeriod;
    private TextView tvNotifDaily;
    private TextView tvNotifWeekly;

    NotificationDetails(ProvideContextInterface contextInterface) {
        super(contextInterface);
    }

    /**
     * The shared showing-popup flag is set before the day popup opens, so further taps open
     * nothing while the flag stays set.
     */
    private View.OnClickListener onDaySectionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppSettings appSettings = AppSettings.getInstance();
            if(!appSettings.isShowingPopup()) {
                appSettings.setShowingPopup(true);
                SelectDayOfWeekPopup popup = new SelectDayOfWeekPopup(getMainActivity());
                popup.doCustomShow(v);
            }
        }
    };

    /**
     * Opens the time picker popup under the same shared one-popup guard as the day section.
     */
    private View.OnClickListener onNotifSectionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppSettings appSettings = AppSettings.getInstance();
            if(!appSettings.isShowingPopup()) {
                appSettings.setShowingPopup(true);
                SelectTimePopup popup = new SelectTimePopup(getMainActivity());
                popup.doCustomShow(v);
            }
        }
    };

    /**
     * Stores the new on/off state and enables or disables the dependent controls. The event it
     * posts also reaches this object's onEvent, which then refreshes all labels from the settings.
     */
    private CompoundButton.OnCheckedChangeListener onNotifCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AppSettings.getInstance().getQuoteFrSettings().setShowNotif(isChecked);
            notfiStatusChangedUI(isChecked);
            EventBus.getDefault().post(new EvtQuoteAlarmSettingsCahnged());

        }
    };
    /**
     * Only stores the downloaded-book preference; it posts no event, and nothing else on the panel
     * depends on it.
     */
    private CompoundButton.OnCheckedChangeListener onShowDownloadedBookNotificationsClicked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AppSettings.getInstance().setNotificationsForDownloadedBookEnabled(isChecked);
        }
    };


    /**
     * Returning true makes MyAccountDetailsFragment register this object on EventBus, which is how
     * onEvent gets called.
     */
    @Override
    public boolean shouldRegisterForEvents() {
        return true;
    }

    /**
     * Rebuilds the displayed state from AppSettings. It uses fields set in initControlsForView, so
     * it relies on that method having run.
     */
    public void onEvent(EvtQuoteAlarmSettingsCahnged event) {
        // getDayInt is used directly as an index into Utils.DAYS_OF_WEEK, so the stored day must
        // be within that array's range.
        tvDays.setText(Utils.DAYS_OF_WEEK[AppSettings.getInstance().getQuoteFrSettings().getDayInt()]);
        notifIntervalButtonsUIChange();
        notfiStatusChangedUI(AppSettings.getInstance().getQuoteFrSettings().getShowNotif());
        tbnNotif.setChecked(AppSettings.getInstance().getQuoteFrSettings().getShowNotif());
        Calendar calendar = AppSettings.getInstance().getQuoteFrSettings().getShowTime();
        tvNotifForward.setText(sdf.format(calendar.getTime()));
        setNotifForwardContentDescription(calendar);
        setDaysContentDescription();
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        return null;
    }

    @Override
    public int getTitleResId() {
        return R.string.notification_settings;
    }

    @Override
    public MyAccountDetailsView getViewType() {
        return MyAccountDetailsView.NOTIFICATION_SETTINGS_VIEW;
    }

    @Override
    public String getWebViewContent() {
        return null;
    }

    /**
     * view is the notification panel root, and every control is found inside it; the other two
     * arguments are not used by this type.
     */
    @Override
    public void initControlsForView(View view, View view2, ImageView imageView) {
        ToggleButton tbUserNotifications = (ToggleButton) view.findViewById(R.id.tb_show_downloaded_book_notification);
        tbUserNotifications.setChecked(AppSettings.getInstance().areNotificationsForDownloadedBookEnabled());
        tbUserNotifications.setOnCheckedChangeListener(onShowDownloadedBookNotificationsClicked);

        tvDays = (TextView) view.findViewById(R.id.tvDays);
        tvDays.setText(Utils.DAYS_OF_WEEK[AppSettings.getInstance().getQuoteFrSettings().getDayInt()]);
        tvDays.setOnClickListener(onDaySectionClick);
        setDaysContentDescription();

        tbnNotif = (ToggleButton) view.findViewById(R.id.tbtn_quotes_notif);
        tbnNotif.setChecked(AppSettings.getInstance().getQuoteFrSettings().getShowNotif());
        tbnNotif.setOnCheckedChangeListener(onNotifCheckedListener);
        llNotifPeriod = (LinearLayout) view.findViewById(R.id.llNotifPeriod);
        // Read once here; later taps keep the field and the stored setting in step through
        // intervalButtonClicked.
        showNotifInterval = AppSettings.getInstance().getQuoteFrSettings().getShowNotifInterval();

        tvNotifDaily = (TextView) view.findViewById(R.id.tvNotifDaily);
        tvNotifWeekly = (TextView) view.findViewById(R.id.tvNotifWeekly);
        tvNotifDaily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing if daily is already selected or notifications are off. For
                // example, with weekly (1) and the toggle on, a tap stores 0, swaps the highlight
                // to daily and disables the day picker.
                if(showNotifInterval != 0 && tbnNotif.isChecked()) {
                    intervalButtonClicked(0);
                    EventBus.getDefault().post(new EvtQuoteAlarmSettingsCahnged());
                    setFrequencyContentDescription();
                }
            }
        });
        tvNotifWeekly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the daily handler: only acts when the interval is not already weekly
                // and the notification toggle is checked.
                if(showNotifInterval != 1 && tbnNotif.isChecked()){
                    intervalButtonClicked(1);
                    EventBus.getDefault().post(new EvtQuoteAlarmSettingsCahnged());
                    setFrequencyContentDescription();
                }
            }
        });

        tvNotifForward = (TextView) view.findViewById(R.id.tvNotfiForward);
        Calendar calendar = AppSettings.getInstance().getQuoteFrSettings().getShowTime();
        tvNotifForward.setText(sdf.format(calendar.getTime()));
        tvNotifForward.setOnClickListener(onNotifSectionClick);
        setNotifForwardContentDescription(calendar);
        setFrequencyContentDescription();
        notifIntervalButtonsUIChange();
        notfiStatusChangedUI(AppSettings.getInstance().getQuoteFrSettings().getShowNotif());
    }

    /**
     * The text is built as the prefix string, a space, the day name, ". ", and then either the
     * tap-to-edit or the disabled string. It reads tvDays.isEnabled(), so it has to run after the
     * enabled state changes, which is why notfiStatusChangedUI calls it after setEnabled.
     */
    private void setDaysContentDescription() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getMainActivity().getString(R.string.content_description_day_set_to));
        stringBuilder.append(" ");
        stringBuilder.append(Utils.DAYS_OF_WEEK[AppSettings.getInstance().getQuoteFrSettings().getDayInt()]);
        stringBuilder.append(". ");
        if(tvDays.isEnabled()){
            stringBuilder.append(getMainActivity().getString(R.string.content_description_tap_to_edit));
        } else {
            stringBuilder.append(getMainActivity().getString(R.string.content_description_disbaled));
        }
        tvDays.setContentDescription(stringBuilder);
    }

    private void setNotifForwardContentDescription(Calendar calendar) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getMainActivity().getString(R.string.content_description_time_set_for));
        stringBuilder.append(" ");
        stringBuilder.append(sdf.format(calendar.getTime()));
        stringBuilder.append(". ");
        stringBuilder.append(getMainActivity().getString(R.string.content_description_tap_to_edit));
        tvNotifForward.setContentDescription(stringBuilder);
    }

    /**
     * Each label gets its base string followed directly by the selected or not-selected string;
     * any interval other than 0 is treated as weekly.
     */
    private void setFrequencyContentDescription() {
        StringBuilder dailyStringBuilder = new StringBuilder();
        StringBuilder weeklyStringBuilder = new StringBuilder();
        dailyStringBuilder.append(getMainActivity().getString(R.string.content_description_daily));
        weeklyStringBuilder.append(getMainActivity().getString(R.string.content_description_weekly));

        if(showNotifInterval == 0){ // daily
            dailyStringBuilder.append(getMainActivity().getString(R.string.content_description_selected));
            weeklyStringBuilder.append(getMainActivity().getString(R.string.content_description_not_selected));
        } else { // weekly
            dailyStringBuilder.append(getMainActivity().getString(R.string.content_description_not_selected));
            weeklyStringBuilder.append(getMainActivity().getString(R.string.content_description_selected));
        }
        tvNotifDaily.setContentDescription(dailyStringBuilder);
        tvNotifWeekly.setContentDescription(weeklyStringBuilder);
    }

    /**
     * Stores the new interval before restyling, so the event posted by the caller reads the new
     * value from the settings.
     */
    private void intervalButtonClicked(int interval){
        showNotifInterval = interval;
        AppSettings.getInstance().getQuoteFrSettings().setShowNotifInterval(showNotifInterval);
        notifIntervalButtonsUIChange();
        notfiStatusChangedUI(tbnNotif.isChecked());
    }

    /**
     * The day picker is enabled only when notifications are on and the interval is weekly. On with
     * daily (0) disables it, on with weekly (1) enables it, and off always disables it, along with
     * the period row and the time field.
     */
    private void notfiStatusChangedUI(boolean isChecked){
        llNotifPeriod.setEnabled(isChecked);
        tvDays.setEnabled(isChecked && showNotifInterval == 1);
        setDaysContentDescription();
        tvNotifForward.setEnabled(isChecked);
    }

    /**
     * Highlights the selected interval with the filled stroke background and white text, and gives
     * the other button the plain stroke and the normal detail text colour.
     */
    private void notifIntervalButtonsUIChange(){
        if(showNotifInterval == 0){ // daily
            tvNotifDaily.setBackgroundResource(R.drawable.top_bottom_left_selected_stroke);
            tvNotifDaily.setTextColor(Color.WHITE);

            tvNotifWeekly.setBackgroundResource(R.drawable.top_bottom_right_stroke);
            tvNotifWeekly.setTextColor(Utils.getColor(getMainActivity(), R.color.v4_sub_details_text_color));
        }else{  // weekly
            tvNotifWeekly.setBackgroundResource(R.drawable.top_bottom_right_selected_stroke);
            tvNotifWeekly.setTextColor(Color.WHITE);

            tvNotifDaily.setBackgroundResource(R.drawable.top_bottom_left_stroke);
            tvNotifDaily.setTextColor(Utils.getColor(getMainActivity(), R.color.v4_sub_details_text_color));
        }
    }

}
