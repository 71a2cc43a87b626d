/*
 * Edits the notification settings of the plan currently selected in StudyPlansController. A toggle
 * turns notifications on, and the time picker stays disabled while the toggle is off.
 * onViewCreated finds, colours and pads the views and loads the plan's stored values. The back
 * button writes the toggle state and the picked time back to the plan, posts a property-changed
 * event and leaves. Time is stored as minutes since midnight.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.torvotro.bookshelf.events.v4.EvtStudyPlanControllerSelectedStudyPlanPropertyChanged;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.BaseStudyPlansSetter;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.StudyPlansController;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

public class StudyPlansNotifications extends BaseStudyPlansSetter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private View container;
    private TextView notificationLabel;
    private TimePicker timePicker;
    private ToggleButton toggleButton;
    /**
     * White text colour for the picker's number wheels; it is set in onViewCreated before
     * setTimePickerTextColor reads it.
     */
    private int color;

    @Override
    public int getLayoutResId() {
        return R.layout.study_plans_notifications;
    }

    @Override
    public void onViewCreated(MainActivity4 mainActivity, View rootView) {
        TextView title = rootView.findViewById(R.id.study_plans_title);
        title.setText(R.string.notifications);

        final View backButton = rootView.findViewById(R.id.study_plans_back_button);
        backButton.setOnClickListener(this);

        toggleButton = rootView.findViewById(R.id.enable_notifications_tgtb);

        toggleButton.setOnCheckedChangeListener(this);

        notificationLabel = rootView.findViewById(R.id.tv_notifications);
        timePicker = rootView.findViewById(R.id.study_plans_timePicker);

        color = Utils.getColor(rootView.getContext(), R.color.white);
        // container must be found before onConfigurationChanged is called below, since that method
        // pads it.
        container = rootView.findViewById(R.id.notifications_container);


        setTimePickerTextColor();

        timePicker.setIs24HourView(true);

        // The picker starts disabled, and the toggle listener enables it when notifications are
        // on.
        timePicker.setEnabled(false);

        onConfigurationChanged(mainActivity);

        if (StudyPlansController.getInstance().getSelectedStudyPlan() != null) {
            boolean enableNotification = StudyPlansController.getInstance().getSelectedStudyPlan().isEnableNotification();

            // Checking the toggle fires onCheckedChanged, which relabels and enables the picker.
            // If the stored value is false, the state does not change, the listener does not fire,
            // and the disabled state set above stands.
            toggleButton.setChecked(enableNotification);

            int notificationTime = StudyPlansController.getInstance().getSelectedStudyPlan().getNotificationTime();
            // Splits the stored minutes into 24-hour time, so 570 gives 9 hours and 30 minutes.
            int hours = notificationTime / 60;
            int minutes = notificationTime % 60;

            timePicker.setCurrentHour(hours);
            timePicker.setCurrentMinute(minutes);
        }
    }

    @Override
    public void onConfigurationChanged(Activity mainActivity) {
        int paddingValue = Utils.getListPaddingValue(mainActivity);
        container.setPadding(paddingValue, 0, paddingValue, 0);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The label names the opposite action, so while checked it shows the disable text.
        if (buttonView.getId() == R.id.enable_notifications_tgtb) {
            if (isChecked) {
                notificationLabel.setText(R.string.disable_notifications);
                timePicker.setEnabled(true);
            } else {
                notificationLabel.setText(R.string.enable_notifications);
                timePicker.setEnabled(false);
            }
        }
    }

    /**
     * Looks up the platform's internal hour, minute and AM/PM wheel ids by name so their text can
     * be recoloured.
     */
    private void setTimePickerTextColor() {
        Resources systemResources = Resources.getSystem();

        int hourNumberPickerId = systemResources.getIdentifier("hour", "id", "android");
        int minuteNumberPickerId = systemResources.getIdentifier("minute", "id", "android");
        int amPmPickerId = systemResources.getIdentifier("amPm", "id", "android");

        NumberPicker hourNumberPicker = timePicker.findViewById(hourNumberPickerId);
        NumberPicker minuteNumberPicker = timePicker.findViewById(minuteNumberPickerId);
        NumberPicker amPmPicker = timePicker.findViewById(amPmPickerId);

        setNumberPickerTextColour(hourNumberPicker);
        setNumberPickerTextColour(minuteNumberPicker);
        setNumberPickerTextColour(amPmPicker);
    }

    private void setNumberPickerTextColour(NumberPicker numberPicker) {
        // NumberPicker.setTextColor exists only from API 29, so older versions keep the default
        // colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        numberPicker.setTextColor(color);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.study_plans_back_button) {
            StudyPlansController.getInstance().getSelectedStudyPlan().setEnableNotification(toggleButton.isChecked());
            StudyPlansController.getInstance().getSelectedStudyPlan().setNotificationTime(calculateNotificationTimeInMinutes());
            EventBus.getDefault().post(new EvtStudyPlanControllerSelectedStudyPlanPropertyChanged());
            onBackPressed();
        }
    }

    /**
     * Inverse of the split in onViewCreated: 21:15 gives 21 * 60 + 15 = 1275.
     */
    private int calculateNotificationTimeInMinutes() {
        int minutes = timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();

        return minutes;
    }
}
