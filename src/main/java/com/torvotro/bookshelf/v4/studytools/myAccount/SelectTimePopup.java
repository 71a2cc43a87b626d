/*
 * Shows a centered popup with a 24-hour TimePicker over a dimmed full-screen layer, preloaded from
 * the saved quote show time. Only when the done button is tapped are the picked hour and minute
 * written into the Calendar read from settings. That Calendar is then saved back,
 * EvtQuoteAlarmSettingsCahnged is posted and the popup closes. doCustomShow displays the popup and
 * creates the dim layer that onDismissCalled closes. The picker text is recolored by finding the
 * platform's hour, minute and AM/PM NumberPicker children and setting their private selector wheel
 * paint.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.torvotro.bookshelf.events.EvtQuoteAlarmSettingsCahnged;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.Calendar;

class SelectTimePopup extends BookshelfPopup {

    private static final int TIME_PICKER_INTERVAL = 15;
    private final LayoutInflater layoutInflater;
    /**
     * Loaded from settings in createView and changed on done before being handed back to
     * setShowTime.
     */
    private Calendar calendar;
    /**
     * Assigned only in doCustomShow; onDismissCalled needs it set.
     */
    private PopupWindow dimTheScreenPopup;
    private Activity activity;
    private TimePicker timePicker;
    int textColor;

    SelectTimePopup(Activity activity) {
        super(activity);
        this.activity = activity;
        textColor = Utils.getColor(activity, R.color.v4_primary_text_color);
        layoutInflater = LayoutInflater.from(activity);
        createView(activity);
        setAnimationStyle(R.style.ZoomableDialogAnim);
        setBackgroundDrawable(new BitmapDrawable(null, ""));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /**
     * The dim layer is shown 50 px down first, then this popup is centered over view's window.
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
        dimTheScreenPopup.dismiss();
    }

    /**
     * Creates the popup's view and sets up the time picker and the done button.
     *
     * @param activity - activity of popup
     */
    private void createView(final Activity activity) {
        // Set up the main view
        View popupView = layoutInflater.inflate(R.layout.select_time_popup, null);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

        // Use a different width on tablets in landscape.
        if(AppSettings.getInstance().isTablet() && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setWidth(activity.getResources().getDimensionPixelSize(R.dimen.select_day_popup_width_landscape));
        } else {
            setWidth(activity.getResources().getDimensionPixelSize(R.dimen.select_day_popup_width));
        }
        setContentView(popupView);

        // Set up time picker
        calendar = AppSettings.getInstance().getQuoteFrSettings().getShowTime();

        timePicker = (TimePicker) popupView.findViewById(R.id.timePicker1);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        setTimePickersTextColor();

        // Don't allow keyboard modification parameters
        timePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Set 24 hour view
        timePicker.setIs24HourView(true);

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
            }
        });

        // Done button logic
        View done = popupView.findViewById(R.id.tv_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set new time
                int minute = timePicker.getMinute();

                // Only the hour and minute change; all other Calendar fields keep their stored
                // values when it goes back to settings.
                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                calendar.set(Calendar.MINUTE, minute);

                // Save this in settings
                AppSettings.getInstance().getQuoteFrSettings().setShowTime(calendar);

                // Load new time pref
                EventBus.getDefault().post(new EvtQuoteAlarmSettingsCahnged());

                // Close the popup
                dismiss();
            }
        });
    }

    /**
     * This sets the color of the time picker text.
     */
    private void setTimePickersTextColor() {
        // The platform's ids for the picker's hour, minute and AM/PM children are looked up by
        // name in the android package of the system resources.
        Resources system = Resources.getSystem();
        int hourId = system.getIdentifier("hour", "id", "android");
        int minuteId = system.getIdentifier("minute", "id", "android");
        int amPmId = system.getIdentifier("amPm", "id", "android");

        // Hour.
        NumberPicker hourPicker = (NumberPicker) timePicker.findViewById(hourId);
        // Minute.
        NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(minuteId);
        // AM/PM.
        NumberPicker amPmPicker = (NumberPicker) timePicker.findViewById(amPmId);

        set_numberpicker_text_colour(hourPicker);
        set_numberpicker_text_colour(minutePicker);
        set_numberpicker_text_colour(amPmPicker);
    }

    /**
     * This sets the color of a single numberpicker text field.
     */
    private void set_numberpicker_text_colour(NumberPicker number_picker) {
        // For each child the NumberPicker's private mSelectorWheelPaint is recolored, then the
        // child is cast to EditText and its text recolored. Any failure, such as a missing field
        // or a child that is not an EditText, is printed and the loop goes on to the next child.
        final int count = number_picker.getChildCount();
        int color = Utils.getColor(activity, R.color.v4_primary_text_color);
        for (int i = 0; i < count; i++) {
            View child = number_picker.getChildAt(i);
            try {
                Field selectorWheelPaintField = number_picker.getClass()
                        .getDeclaredField("mSelectorWheelPaint");
                selectorWheelPaintField.setAccessible(true);
                ((Paint) selectorWheelPaintField.get(number_picker)).setColor(color);
                ((EditText) child).setTextColor(color);
                // Invalidating makes the picker redraw with the new paint color.
                number_picker.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
