/*
 * Lets the user choose a weekly reading duration as an hour wheel (0–11) and a minute wheel in
 * five-minute steps. onViewCreated sets the wheel ranges, labels and colours, then turns the
 * selected plan's duration in seconds into wheel positions, or uses a default when no plan is
 * selected. The back button turns the wheels back into seconds. A zero total shows a reusable
 * dialog and keeps the screen open. Any other total is stored only on weekly plans, then the
 * change event is posted and the screen left.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount.studyplans;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.datamodel.DBStudyPlanLog;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanControllerSelectedStudyPlanPropertyChanged;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;

import me.drakeet.materialdialog.MaterialDialog;

public class StudyPlansSelectReadingDuration extends BaseStudyPlansSetter implements View.OnClickListener{
    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    private View containerView;
    /**
     * Display labels for the minute wheel, matched index for index with MINUTES_INT_VALUES and
     * with getMinutesSelectedValue; all three must keep the same length and order.
     */
    private static final String[] MINUTES_VALUES = new String[] {"00", "05","10","15","20","25","30", "35", "40", "45", "50", "55"};
    /**
     * Minute amounts for each wheel position, read by calculateDurationInSeconds through the
     * wheel's index.
     */
    private static final int[] MINUTES_INT_VALUES = new int[] {00, 05,10,15,20,25,30,35,40,45,50,55};
    /**
     * Built once in onViewCreated and reused for every zero-duration back press.
     */
    private MaterialDialog wrongDurationDialog;

    @Override
    public int getLayoutResId() {
        return R.layout.study_plans_select_duration;
    }

    @Override
    public void onViewCreated(MainActivity4 activity, View view) {
        ((TextView)view.findViewById(R.id.study_plans_title)).setText(R.string.study_plans_select_duration);
        view.findViewById(R.id.study_plans_back_button).setOnClickListener(this);
        hoursPicker = (NumberPicker)view.findViewById(R.id.hour_picker);
        hoursPicker.setMinValue(0);
        // The hour wheel runs 0–11, so the largest duration that can be chosen is 11 h 55 min.
        final int HOUR_VALUES = 11;
        hoursPicker.setMaxValue(HOUR_VALUES);
        minutesPicker = (NumberPicker)view.findViewById(R.id.minute_picker);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(MINUTES_VALUES.length -1);
        // The labels replace the wheel's numbers on screen, but getValue still returns the index
        // 0–11, not the minutes.
        minutesPicker.setDisplayedValues(MINUTES_VALUES);

        int textColour = Utils.getColor(view.getContext(), R.color.v4_primary_text_color);
        setNumberPickerTextColor(hoursPicker, textColour);
        setNumberPickerTextColor(minutesPicker, textColour);

        containerView = view.findViewById(R.id.duration_container);
        onConfigurationChanged(activity);
        if(StudyPlansController.getInstance().getSelectedStudyPlan() != null){
            // Example: a stored 5400 s gives toHours 1, so the hour wheel shows 1.
            int hours = (int)TimeUnit.SECONDS.toHours(StudyPlansController.getInstance().getSelectedStudyPlan().getDuration());
            if(hours <= hoursPicker.getMaxValue()){
                hoursPicker.setValue(hours);
            }else{
                hoursPicker.setValue(0);
            }
            // Continuing the example: 5400 s is 90 minutes, and 90 % 60 = 30 maps to index 6, the
            // "30" label.
            long minutes = TimeUnit.SECONDS.toMinutes(StudyPlansController.getInstance().getSelectedStudyPlan().getDuration()) % 60;
            // Minute remainders that are not a multiple of five fall through to index 0.
            minutesPicker.setValue(getMinutesSelectedValue((int)minutes));
        }else{
            hoursPicker.setValue((int)TimeUnit.SECONDS.toHours(DBStudyPlanLog.DEFAULT_WEEKLY_STUDY_PLAN_DURATION_IN_SECONDS));
            long minutes = TimeUnit.SECONDS.toMinutes(DBStudyPlanLog.DEFAULT_WEEKLY_STUDY_PLAN_DURATION_IN_SECONDS) ;
            minutesPicker.setValue(getMinutesSelectedValue((int)minutes));
        }
        // The dialog is created here because an activity is needed, and onClick guards against it
        // still being null.
        wrongDurationDialog = new MaterialDialog(activity);
    }

    @Override
    public void onConfigurationChanged(Activity activity){
        int padding = Utils.getListPaddingValue(activity);;
        containerView.setPadding(padding,0,padding,0);
    }

    private void setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            numberPicker.setTextColor(color);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.study_plans_back_button){
            // Zero means hour 0 with the "00" label, an empty duration, which is refused.
            if(calculateDurationInSeconds() != 0){
                // The event is posted and the screen closed even when the plan is not weekly and
                // nothing was stored.
                setDurationIfStudyPlanIsWeekly();
                EventBus.getDefault().post(new EvtStudyPlanControllerSelectedStudyPlanPropertyChanged());
                onBackPressed();
            }else{
                if(wrongDurationDialog != null){
                    wrongDurationDialog.setTitle(R.string.wrong_duration_set_title)
                            .setMessage(R.string.wrong_duration_set_message)
                            .setNegativeButton(R.string.ok,v1 -> wrongDurationDialog.dismiss())
                            .setCanceledOnTouchOutside(true).show();
                }
            }
          }
    }

    private int calculateDurationInSeconds(){
        // Example: hour 2 and minute index 9 give 7200 + 60 × 45 = 9900 s.
        return 60 * 60 * hoursPicker.getValue() + (60 * MINUTES_INT_VALUES[minutesPicker.getValue()]);
    }

    private void setDurationIfStudyPlanIsWeekly(){
        // Plans that are not weekly, or no selected plan at all, keep their duration unchanged.
        if(StudyPlansController.getInstance().getSelectedStudyPlan() != null && StudyPlansController.getInstance().getSelectedStudyPlan().getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY){
            int newDuration = calculateDurationInSeconds();
            StudyPlansController.getInstance().getSelectedStudyPlan().setDuration(newDuration);
        }
    }

    /**
     * Maps a minute count to its wheel index, which is minutes / 5 for 5 to 55; 0 and any other
     * value map to index 0.
     */
    private int getMinutesSelectedValue(int minutes){
        switch(minutes){
            case 5:
                return 1;
            case 10:
                return 2;
            case 15:
                return 3;
            case 20:
                return 4;
            case 25:
                return 5;
            case 30:
                return 6;
            case 35:
                return 7;
            case 40:
                return 8;
            case 45:
                return 9;
            case 50:
                return 10;
            case 55:
                return 11;
                default:
                return 0;
        }
    }
}
