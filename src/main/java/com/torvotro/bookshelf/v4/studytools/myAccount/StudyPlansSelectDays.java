/*
 * Shows seven weekday check boxes and converts between them and a bitmask with one bit per day,
 * from Sunday = 1 up to Saturday = 0x40. When the view is created, the boxes are wired up,
 * horizontal padding is applied and the boxes are checked from the current daysFlag, which
 * setDaysFlag can preset beforehand. Leaving through the back button or onBackPressed reads the
 * boxes into a mask. An empty mask shows a dialog and keeps the screen open. Otherwise the mask is
 * stored on the study plan selected in StudyPlansController, a property-changed event is posted,
 * and the base class handles going back.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torvotro.bookshelf.events.v4.EvtStudyPlanControllerSelectedStudyPlanPropertyChanged;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.BaseStudyPlansSetter;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.StudyPlansController;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import me.drakeet.materialdialog.MaterialDialog;

public class StudyPlansSelectDays extends BaseStudyPlansSetter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private CheckBox cbSunday;
    private CheckBox cbMonday;
    private CheckBox cbTuesday;
    private CheckBox cbWednesday;
    private CheckBox cbThursday;
    private CheckBox cbFriday;
    private CheckBox cbSaturday;
    /**
     * Only used to receive the list padding, which is applied whenever the configuration changes.
     */
    private View scrollView;
    /**
     * Held so the empty-selection dialog has an Activity to attach to; while it is still null the
     * dialog is skipped, but an empty mask is still rejected.
     */
    private Activity host;

    /**
     * Flag that represents the selected weekdays
     */
    private int daysFlag = 0;

    @Override
    public void onViewCreated(final MainActivity4 host, final View root) {
        this.host = host;
        root.findViewById(R.id.study_plans_back_button).setOnClickListener(this);

        TextView tvTitle = root.findViewById(R.id.study_plans_title);
        tvTitle.setText(R.string.styudy_plans_select_day);

        root.findViewById(R.id.study_plans_back_button).setOnClickListener(this);
        this.scrollView = root.findViewById(R.id.scroll_view);

        cbSunday = root.findViewById(R.id.cb_sunday);
        cbSunday.setOnCheckedChangeListener(this);

        cbMonday = root.findViewById(R.id.cb_monday);
        cbMonday.setOnCheckedChangeListener(this);

        cbTuesday = root.findViewById(R.id.cb_tuesday);
        cbTuesday.setOnCheckedChangeListener(this);

        cbWednesday = root.findViewById(R.id.cb_wednesday);
        cbWednesday.setOnCheckedChangeListener(this);

        cbThursday = root.findViewById(R.id.cb_thursday);
        cbThursday.setOnCheckedChangeListener(this);

        cbFriday = root.findViewById(R.id.cb_friday);
        cbFriday.setOnCheckedChangeListener(this);

        cbSaturday = root.findViewById(R.id.cb_saturday);
        cbSaturday.setOnCheckedChangeListener(this);

        // Applies the list padding for the current configuration right away, so the first layout
        // matches later configuration changes.
        onConfigurationChanged(host);
        // Checks the boxes from the stored mask, which is 0 unless setDaysFlag ran first; for
        // example 0x22 checks only Monday and Friday.
        setDaysFlagCheckBoxes(daysFlag);
    }

    @Override
    public void onBackPressed() {
        // This local shadows the field, and getDaysFlag also overwrites the field with the value
        // read from the boxes.
        int daysFlag = getDaysFlag();
        Log.e("weekdays flag is: ", "" + daysFlag);
        // A mask of 0 stops here after the dialog, so the plan is not changed and the screen stays
        // open.
        if (checkSelectedWeekdays(daysFlag)) {
            // The weekdays are written before the event is posted, so subscribers that react to
            // the event read the new mask.
            StudyPlansController.getInstance().getSelectedStudyPlan().setWeekdays(daysFlag);
            EventBus.getDefault().post(new EvtStudyPlanControllerSelectedStudyPlanPropertyChanged());
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(final Activity context) {
        // The same padding goes on the left and right; top and bottom are set to zero.
        int padding = Utils.getListPaddingValue(context);
        this.scrollView.setPadding(padding, 0, padding, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.study_plans_back_button:
                onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * Methods that return the flag of the days needed to activate
     */
    public int getDaysFlag() {
        // Starts again from zero on every call, so a box that is now unchecked clears its bit;
        // Monday, Wednesday and Saturday give 2 | 8 | 0x40 = 0x4A (74).
        daysFlag = 0;
        if (cbSunday.isChecked()) {
            daysFlag = daysFlag | 1;
        }
        if (cbMonday.isChecked()) {
            daysFlag = daysFlag | 2;
        }
        if (cbTuesday.isChecked()) {
            daysFlag = daysFlag | 4;
        }
        if (cbWednesday.isChecked()) {
            daysFlag = daysFlag | 8;
        }
        if (cbThursday.isChecked()) {
            daysFlag = daysFlag | 0x10;
        }
        if (cbFriday.isChecked()) {
            daysFlag = daysFlag | 0x20;
        }
        if (cbSaturday.isChecked()) {
            daysFlag = daysFlag | 0x40;
        }
        return daysFlag;
    }

    /**
     * Set checkboxes checked based on day flag
     */
    public void setDaysFlagCheckBoxes(int daysFlag) {
        // Each day's bit is tested on its own and sets the box both ways; bits above 0x40 are
        // ignored, so 0x41 (65) checks Sunday and Saturday and clears the other five.
        if ((daysFlag & 1) == 1) {
            cbSunday.setChecked(true);
        } else {
            cbSunday.setChecked(false);
        }
        if ((daysFlag & 2) == 2) {
            cbMonday.setChecked(true);
        } else {
            cbMonday.setChecked(false);
        }
        if ((daysFlag & 4) == 4) {
            cbTuesday.setChecked(true);
        } else {
            cbTuesday.setChecked(false);
        }
        if ((daysFlag & 8) == 8) {
            cbWednesday.setChecked(true);
        } else {
            cbWednesday.setChecked(false);
        }
        if ((daysFlag & 0x10) == 0x10) {
            cbThursday.setChecked(true);
        } else {
            cbThursday.setChecked(false);
        }
        if ((daysFlag & 0x20) == 0x20) {
            cbFriday.setChecked(true);
        } else {
            cbFriday.setChecked(false);
        }
        if ((daysFlag & 0x40) == 0x40) {
            cbSaturday.setChecked(true);
        } else {
            cbSaturday.setChecked(false);
        }

        // Keeps the field equal to the mask now shown by the boxes.
        this.daysFlag = daysFlag;
    }

    /**
     * Check if user selected at least one day of the week
     */
    private boolean checkSelectedWeekdays(int daysFlag) {
        // Only a mask of exactly 0 makes this return false.
        boolean selectedWeekdays = true;

        if (daysFlag == 0) {
            if (host != null) {
                final MaterialDialog materialDialog = new MaterialDialog(host);
                materialDialog.setTitle("Study Plan info")
                        .setMessage("Select at least one weekday please!")
                        .setPositiveButton("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                materialDialog.dismiss();
                            }
                        })
                        .setCanceledOnTouchOutside(true)
                        .show();
            }
            selectedWeekdays = false;
        }
        return selectedWeekdays;
    }

    /**
     * Only stores the mask; the boxes take it when onViewCreated calls setDaysFlagCheckBoxes, or
     * when that method is called directly.
     */
    public void setDaysFlag(int daysFlag) {
        this.daysFlag = daysFlag;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.study_plans_select_day;
    }
}
