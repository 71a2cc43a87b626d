/*
 * Lets the user pick a study plan's start date and writes it to the plan selected in
 * StudyPlansController, but only after two checks against the plan's end date. onViewCreated wires
 * the back button, colours the picker, loads the plan's current start date and applies padding;
 * onConfigurationChanged reapplies the padding later. Pressing back runs setStartDateToStudyPlan,
 * which sets allowSelectedDateTobeStartDate. Only when that flag is true does the click post
 * EvtStudyPlanControllerSelectedStudyPlanPropertyChanged and leave the screen; otherwise a dialog
 * explains the rejection and the user stays.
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

public class StudyPlansSelectDate extends BaseStudyPlansSetter implements View.OnClickListener{

    private DatePicker datePicker;
    private View container;
    /**
     * Activity kept from onViewCreated so the validation dialogs and their strings have a context
     * when a click arrives.
     */
    private Activity host;
    /**
     * Result of the latest validation; setStartDateToStudyPlan writes it and onClick reads it
     * right after to decide whether to publish the change and leave.
     */
    private boolean allowSelectedDateTobeStartDate = false;
    /**
     * Text colour for the picker's number wheels; it has to be assigned before
     * setTimePickerTextColor reads it.
     */
    private int color;


    @Override
    public int getLayoutResId() {
        return R.layout.study_plans_select_date;
    }

    @Override
    public void onViewCreated(MainActivity4 activity, View view) {
        host = activity;
        view.findViewById(R.id.study_plans_back_button).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.study_plans_title)).setText(R.string.study_plans_select_start_date);
        datePicker = (DatePicker) view.findViewById(R.id.start_date_picker);
        color = Utils.getColor(view.getContext(),R.color.white);
        // Runs after datePicker and color are assigned above, because it needs both of them.
        setTimePickerTextColor();
        // Seeds the picker with the stored start date, so a plan must already be selected and must
        // have a start date.
        setDatePickerDate(StudyPlansController.getInstance().getSelectedStudyPlan().getStartDate());
        container = view.findViewById(R.id.start_date_container);
        // Called directly once so the padding is right on first display, and not only after a
        // configuration change.
        onConfigurationChanged(activity);
    }

    @Override
    public void onConfigurationChanged(Activity activity){
        int padding = Utils.getListPaddingValue(activity);;
        container.setPadding(padding,0,padding,0);
    }

    @Override
    public void onClick(View v) {
      // The date is validated and stored only when leaving through the back button, not while the
      // picker moves.
      if(v.getId() == R.id.study_plans_back_button){
          setStartDateToStudyPlan();
          // The flag was set by the call just above, so the event and the navigation happen only
          // for an accepted date.
          if(allowSelectedDateTobeStartDate){
              EventBus.getDefault().post(new EvtStudyPlanControllerSelectedStudyPlanPropertyChanged());
              onBackPressed();
          }
      }
    }

    private void setTimePickerTextColor(){
        //Sets the text color of the date picker's day, month and year pickers manually

        Resources systemResources = Resources.getSystem();
        // The DatePicker does not expose its inner NumberPickers, so their framework ids are
        // resolved by name at runtime.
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
        // NumberPicker.setTextColor exists only from API 29, so older devices keep the default
        // wheel colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            numberPicker.setTextColor(color);
        }
    }

    private void setStartDateToStudyPlan(){
        // Turns the picker's year, zero-based month and day into a Calendar through the plan's own
        // date helper.
        Calendar formatedDate = DBStudyPlan.formatDateStudyPlanStyle(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        int yearDiff = BookshelfApp.getDiffYears(formatedDate.getTime(),StudyPlansController.getInstance().getSelectedStudyPlan().getEndDate());
        // Any nonzero difference in years rejects the date, in either direction, because the
        // absolute value is tested.
        if(Math.abs(yearDiff) > 0){
            allowSelectedDateTobeStartDate = false;
            final MaterialDialog materialDialog = new MaterialDialog(host);
            materialDialog.setTitle(host.getString(R.string.study_plan_info)).setMessage(host.getString(R.string.study_plan_is_longer_than_a_year))
                    .setPositiveButton("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            materialDialog.dismiss();
                        }
                    }).setCanceledOnTouchOutside(true).show();
        }else{
            // With no end date, tod stays at the current time and is never used, because the null
            // test below accepts the date first.
            Calendar tod = Calendar.getInstance();
            if(StudyPlansController.getInstance().getSelectedStudyPlan().getEndDate() != null){
                tod.setTime(StudyPlansController.getInstance().getSelectedStudyPlan().getEndDate());
            }
            // Truncates tod to midnight of the end day so the comparison below works on whole
            // days, not on the time of day.
            tod.set(Calendar.HOUR_OF_DAY, 0);
            tod.set(Calendar.HOUR, 0);
            tod.set(Calendar.AM_PM, Calendar.AM);
            tod.set(Calendar.MINUTE, 0);
            tod.set(Calendar.SECOND, 0);
            tod.set(Calendar.MILLISECOND, 0);
            // The date is accepted when there is no end date, or when
            // dateIsBeforeOrEqualToDate(end-day midnight, chosen start) is false; the other branch
            // reports a start set after the end.
            if(StudyPlansController.getInstance().getSelectedStudyPlan().getEndDate() == null || !BookshelfApp.dateIsBeforeOrEqualToDate(tod, formatedDate)){
                allowSelectedDateTobeStartDate = true;
                // Only this branch changes the shared selected plan; a rejected date leaves it
                // untouched.
                StudyPlansController.getInstance().getSelectedStudyPlan().setStartDate(formatedDate.getTime());
            }else{
                allowSelectedDateTobeStartDate = false;
                final MaterialDialog materialDialog = new MaterialDialog(host);
                materialDialog.setTitle(host.getString(R.string.study_plan_info)).setMessage(host.getString(R.string.study_plan_start_date_is_set_after_end_date))
                        .setPositiveButton("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                materialDialog.dismiss();
                            }
                        }).setCanceledOnTouchOutside(true).show();
            }
        }
    }

    /**
     * Calendar splits the Date into year, zero-based month and day, the form DatePicker.updateDate
     * takes; a null date makes setTime throw.
     */
    public void setDatePickerDate(Date date){
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(date);
        datePicker.updateDate(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
    }

}
