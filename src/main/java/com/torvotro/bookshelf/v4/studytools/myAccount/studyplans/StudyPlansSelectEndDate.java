/*
 * Lets the user pick a study plan's end date and stores it on the plan selected in
 * StudyPlansController only when it passes checks against the plan's start date. It reuses the
 * start-date layout and picker id, with only the title changed. onViewCreated colours the picker,
 * loads the current end date and applies padding. The back button runs setEndDateToStudyPlan,
 * which sets allowSelectedDateTobeEndDate; the change event is posted and the screen left only
 * when that flag is true, otherwise a dialog explains the rejection.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount.studyplans;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanControllerSelectedStudyPlanPropertyChanged;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;

import me.drakeet.materialdialog.MaterialDialog;

public class StudyPlansSelectEndDate extends BaseStudyPlansSetter implements View.OnClickListener {

    private View container;
    private DatePicker datePicker;
    /**
     * Assigned at the very end of onViewCreated; it is only read when a dialog is built after a
     * click.
     */
    private Activity host;
    /**
     * Written by setEndDateToStudyPlan on every back press and read by onClick straight after it.
     */
    private boolean allowSelectedDateTobeEndDate = false;
    /**
     * White text colour for the wheels; it is assigned before setTimePickerTextColor runs.
     */
    private int color;

    @Override
    public int getLayoutResId() {
        return R.layout.study_plans_select_date;
    }

    @Override
    public void onViewCreated(MainActivity4 activity, View view) {
        view.findViewById(R.id.study_plans_back_button).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.study_plans_title)).setText(R.string.study_plans_select_end_date);
        // The shared layout names the picker start_date_picker even though here it holds the end
        // date.
        datePicker = (DatePicker) view.findViewById(R.id.start_date_picker);
        container = view.findViewById(R.id.start_date_container);
        color = Utils.getColor(view.getContext(),R.color.white);

        // Needs datePicker and color from the lines above, so it must stay after them.
        setTimePickerTextColor();
        // Preloads the plan's stored end date, so the selected plan must have one at this point.
        setDatePickerDate(StudyPlansController.getInstance().getSelectedStudyPlan().getEndDate());
        onConfigurationChanged(activity);
        host = activity;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.study_plans_back_button){
            setEndDateToStudyPlan();
            // Set by setEndDateToStudyPlan just above; a rejected date leaves the user on this
            // screen with a dialog.
            if(allowSelectedDateTobeEndDate) {
                EventBus.getDefault().post(new EvtStudyPlanControllerSelectedStudyPlanPropertyChanged());
                onBackPressed();
            }
         }
    }

    @Override
    public void onConfigurationChanged(Activity activity){
        int padding = Utils.getListPaddingValue(activity);;
        container.setPadding(padding,0,padding,0);
    }

    private void setTimePickerTextColor(){
        //Sets the text color of the date picker's day, month and year pickers manually

        Resources systemResources = Resources.getSystem();
        // The DatePicker's inner NumberPickers are not public, so their framework ids are looked
        // up by name.
        int dayId = systemResources.getIdentifier("day", "id", "android");
        int monthId = systemResources.getIdentifier("month", "id", "android");
        int yearId = systemResources.getIdentifier("year", "id", "android");

        NumberPicker dayPicker = (NumberPicker) datePicker.findViewById(dayId);
        NumberPicker monthPicker = (NumberPicker) datePicker.findViewById(monthId);
        NumberPicker yearPicker = (NumberPicker) datePicker.findViewById(yearId);

        setNumberPickerTextColour(dayPicker);
        setNumberPickerTextColour(monthPicker);
        setNumberPickerTextColour(yearPicker);
    }

    private void setNumberPickerTextColour(NumberPicker numberPicker) {
        // setTextColor on NumberPicker is available only from API 29; earlier versions keep the
        // default colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            numberPicker.setTextColor(color);
        }
    }

    private void setEndDateToStudyPlan() {
        // Builds a Calendar from the picker's year, zero-based month and day through the plan's
        // date helper.
        Calendar formatedDate = DBStudyPlan.formatDateStudyPlanStyle(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        // Start is passed first and the chosen end second, the reverse of the start-date screen;
        // abs makes the test ignore the sign of the result.
        int yearDiff = BookshelfApp.getDiffYears(StudyPlansController.getInstance().getSelectedStudyPlan().getStartDate(), formatedDate.getTime());
        if(Math.abs(yearDiff) > 0){
            // A gap of a year or more keeps the plan unchanged and only informs the user.
            allowSelectedDateTobeEndDate = false;
            final MaterialDialog materialDialog = new MaterialDialog(host);
            materialDialog.setTitle(host.getString(R.string.study_plan_info)).setMessage(host.getString(R.string.study_plan_is_longer_than_a_year))
                        .setPositiveButton("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            materialDialog.dismiss();
                        }
                        }).setCanceledOnTouchOutside(true).show();
            }else{
                Calendar tod = Calendar.getInstance();
                // The start date is read here without a null test, so this branch needs the plan
                // to have a start date.
                tod.setTime(StudyPlansController.getInstance().getSelectedStudyPlan().getStartDate());
                // Clears the time of day so only the start day is compared.
                tod.set(Calendar.HOUR_OF_DAY, 0);
                tod.set(Calendar.HOUR, 0);
                tod.set(Calendar.MINUTE, 0);
                tod.set(Calendar.SECOND, 0);
                tod.set(Calendar.MILLISECOND, 0);

                // The date is rejected when dateIsBeforeOrEqualToDate(chosen end, start-day
                // midnight) is true, which shows the end-before-start message.
                if(formatedDate.getTime() != null && StudyPlansController.getInstance().getSelectedStudyPlan().getStartDate() != null && BookshelfApp.dateIsBeforeOrEqualToDate(formatedDate, tod)){
                    allowSelectedDateTobeEndDate = false;
                    final MaterialDialog materialDialog = new MaterialDialog(host);
                    materialDialog.setTitle(host.getString(R.string.study_plan_info)).setMessage(host.getString(R.string.study_plan_end_date_set_before_start_date))
                            .setPositiveButton("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            materialDialog.dismiss();
                            }
                                }).setCanceledOnTouchOutside(true).show();
                    }else{
                        allowSelectedDateTobeEndDate = true;
                        // Only an accepted date reaches the shared selected plan.
                        StudyPlansController.getInstance().getSelectedStudyPlan().setEndDate(formatedDate.getTime());
                    }
            }

    }

    /**
     * Converts the Date into the year, zero-based month and day that updateDate takes; a null date
     * makes setTime throw.
     */
    public void setDatePickerDate(Date date){
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(date);
        datePicker.updateDate(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
    }
}
