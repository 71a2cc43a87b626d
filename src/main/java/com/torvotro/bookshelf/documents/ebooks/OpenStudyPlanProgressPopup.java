package com.torvotro.bookshelf.documents.ebooks;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToStudyPlanLog;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.datamodel.DBStudyPlanLog;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanMilestoneLogFinished;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.belvinix.bookshelf.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.EntryXComparator;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Presents a chart to the user showing their progress on a study plan.
 * The popup is displayed at the center of the screen and has an adaptive size depending on the device orientation.
 */
public class OpenStudyPlanProgressPopup extends BookshelfPopup {
    private final Activity activity;
    private DBStudyPlan plan;
    private List<DBStudyPlanLog> logEntries;
    private StudyPlanLogEntryButtonView spleBv;
    private DBStudyPlanLog studyPlanLogEntry;
    private Calendar calendar = Calendar.getInstance();
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat df;

    /** Stored as pixels value. */
    private final int chartHeight;
    private PopupWindow dimTheScreenPopup;
    private CheckBox showChart;

    OpenStudyPlanProgressPopup(Activity activity, DBStudyPlanLog studyPlanLogEntry) {
        super(activity);
        this.activity = activity;
        this.chartHeight = (int) activity.getResources().getDimension(R.dimen.study_plan_chart_height);
        this.studyPlanLogEntry = studyPlanLogEntry;
        dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        df = new SimpleDateFormat("MMM dd", Locale.getDefault());
        // Only show this window if createView() was successful.
        if(createView()) {
            // A non-null background lets touches outside the popup dismiss it on older platform
            // versions.
            setBackgroundDrawable(new BitmapDrawable(null, ""));
            setOutsideTouchable(true);
            setFocusable(true);
        }
    }

    @Override
    public void onDismissCalled() {
        if (dimTheScreenPopup != null) {
            dimTheScreenPopup.dismiss();
        }
        if (spleBv != null) {
            // Refreshes the anchor button's image so a completion or undo made here shows after
            // closing. This only happens when show() was given that button type.
            spleBv.recalculateImageResourceToBeShown();
        }
    }

    /**
     * Sets up the view for the popup.
     *
     * @return Whether the view was created successfully or not.
     */
    private boolean createView() {
        // Look up the study plan that corresponds to the passed in study plan log entry.
        if (studyPlanLogEntry != null){
            plan = DBLinkStudyPlanToStudyPlanLog.findStudyPlanIdForLogEntry(studyPlanLogEntry.getId());
            if (plan == null) {
                // The study plan couldn't be found, so this popup can't be shown.
                return false;
            }
        }

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View layout = layoutInflater.inflate(R.layout.open_study_plan_progress_popup, null);
        setContentView(layout);

        // Set size and offsets of popup menu.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // In Multi-Window mode, we need to treat the app as though it is always in portrait orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode()) {
            // All four branches wrap the height and differ only in width.
            this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            this.setWidth((int)  (size.x * .9)); // Uses 90% of the visible screen.

        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            // In landscape the width is taken from the screen height. For example, a 1920×1080
            // screen gives a popup 648 px wide.
            this.setWidth((int) (size.y * .6)); // Uses 60% of the visible screen.

        } else if(AppSettings.getInstance().isTablet()){
            this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            this.setWidth((int) (size.x * .6)); // Uses 60% of the visible screen.

        } else{ // Phones in Portrait mode
            this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            this.setWidth((int) (size.x * .8)); // Uses 80% of the visible screen.
        }

        final LineChart lineChart = (LineChart) layout.findViewById(R.id.chart);
        List<DBLinkStudyPlanToStudyPlanLog> logs = plan.getLinksToLogs();
        logEntries = new ArrayList<>();
        // Makes one lookup per link, and logEntries keeps the link order. Its size is the divisor
        // for every percent below.
        for (DBLinkStudyPlanToStudyPlanLog link : logs) {
            logEntries.add(DBStudyPlanLog.findStudyPlanLogEntryById(link.getLogEntryId()));
        }

        TextView name = (TextView) layout.findViewById(R.id.tv_plan_name);
        name.setText(plan.getStudyPlanName());

        // The close button dismisses the popup.
        ImageView closeButton = (ImageView) layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final LinearLayout buttonsContainer = (LinearLayout)layout.findViewById(R.id.buttons_container);
        buttonsContainer.setBackgroundResource(R.drawable.plans_popup_bottom_shape);

        // Adds the date for the current log entry if a single one is selected.
        TextView tv_deadline_date = (TextView) layout.findViewById(R.id.tv_deadline_date);
        // Without a log entry or a log date, the date view keeps its layout text.
        if (studyPlanLogEntry != null && studyPlanLogEntry.getLogDate() != null) {
            tv_deadline_date.setText(dateFormat.format(studyPlanLogEntry.getLogDate()));
        }

        // Text representing how far ahead or behind schedule the user is.
        TextView tv_on_track = (TextView) layout.findViewById(R.id.on_track);

        TextView milestones_counter = (TextView) layout.findViewById(R.id.milestones_counter);

        int offsetDifferenceInCurrentAndCompletedLog = calculateOffsetToLastCompletedLog();

        // This is the user is too far behind schedule
        if (offsetDifferenceInCurrentAndCompletedLog < 0) {

            // If the current date is prior to the first log, suppress the behind schedule message
            if (calendar.getTime().before(plan.getStartDate())) {
                milestones_counter.setText("");
                tv_on_track.setText("");

                // Otherwise the user is behind but can still catch up
            } else {
                milestones_counter.setText(activity.getString(R.string.milestones_behind_schedule,
                        Integer.toString(Math.abs(offsetDifferenceInCurrentAndCompletedLog))));
                tv_on_track.setText(R.string.you_can_catch_up);
            }


        } else { // this user is ahead of the plan
            milestones_counter.setText(activity.getString(R.string.milestones_ahead_schedule,
                    Integer.toString(offsetDifferenceInCurrentAndCompletedLog)));
            tv_on_track.setText(R.string.yout_are_on_track);
        }

        final View uncompletedPlanText = layout.findViewById(R.id.uncompleted_plan_text);
        final View completedPlanText = layout.findViewById(R.id.completed_plan_text);

        boolean isLogEntryAlreadyMarkedComplete = false;

        if (studyPlanLogEntry != null && studyPlanLogEntry.getDateCompleted() != null){
            isLogEntryAlreadyMarkedComplete = true;
        }

        TextView undoTv = (TextView) layout.findViewById(R.id.undo);
        undoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (studyPlanLogEntry != null) {
                    studyPlanLogEntry.setDateCompleted(null);
                    try {
                        studyPlanLogEntry.update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Marking the plan as edited is what flags the change for sync. Update
                        // failures are only printed, and the popup still closes.
                        plan.setMetadataUpdate(GenericSyncStatusCode.EDIT);
                        plan.update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                dismiss();
            }
        });

        TextView completeButton = (TextView) layout.findViewById(R.id.tv_sp_complete);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (studyPlanLogEntry != null){
                    studyPlanLogEntry.setDateCompleted(new Date());
                    try {
                        studyPlanLogEntry.update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Same as undo: the plan is flagged for sync, failures are printed, and
                        // the dismiss and event below still run.
                        plan.setMetadataUpdate(GenericSyncStatusCode.EDIT);
                        plan.update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                dismiss();

                // Computed after the update above, so the newly completed log is included in the
                // offset sent with the event.
                int offsetDifference = calculateOffsetToLastCompletedLog();

                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_STUDY_PLAN_MILESTONE_COMPLETED(plan.getPlanId(), plan.getStudyPlanName());

                // Notify listeners which log entry was completed so it can be shown to the user.
                EventBus.getDefault().post(new EvtStudyPlanMilestoneLogFinished(studyPlanLogEntry, offsetDifference));
            }
        });

        TextView completedDate = (TextView) layout.findViewById(R.id.tv_completed_date);
        // Change visibility and text if this log is already completed.
        if (isLogEntryAlreadyMarkedComplete){
            completedDate.setText(activity.getString(R.string.completed_reading_to_this_milestone,
                    df.format(studyPlanLogEntry.getDateCompleted())));
            uncompletedPlanText.setVisibility(View.GONE);
            completedPlanText.setVisibility(View.VISIBLE);
            completeButton.setVisibility(View.GONE);

        } else { // This log is NOT completed already.
            uncompletedPlanText.setVisibility(View.VISIBLE);
            completedPlanText.setVisibility(View.GONE);
            undoTv.setVisibility(View.GONE);
            completedDate.setVisibility(View.GONE);
        }

        // Switch the buttons container background while the chart is shown or hidden
        final Transition transition = new ChangeBounds();
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                // showChart is read only when a transition runs. It is assigned below, before the
                // checkbox can fire.
                if (showChart.isChecked()) {
                    buttonsContainer.setBackgroundResource(R.color.light_gray);
                }
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // Restores the rounded bottom shape only after the collapse finishes, so the gray
                // fill stays while the chart shrinks.
                if (!showChart.isChecked()) {
                    buttonsContainer.setBackgroundResource(R.drawable.plans_popup_bottom_shape);
                }
            }

            @Override
            public void onTransitionCancel(Transition transition) {}

            @Override
            public void onTransitionPause(Transition transition) {}

            @Override
            public void onTransitionResume(Transition transition) {}
        });

        // Set the OnCheckChangedListener to show/hide the chart when it is checked or not
        showChart = (CheckBox) layout.findViewById(R.id.show_chart_checkbox);
        showChart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Must come before the layout change so that ChangeBounds animates the height
                // between old and new. A height of 0 collapses the chart.
                TransitionManager.beginDelayedTransition(lineChart, transition);
                ViewGroup.LayoutParams params = lineChart.getLayoutParams();
                if (checked) {
                    params.height = chartHeight;
                } else {
                    params.height = 0;
                }
                lineChart.setLayoutParams(params);
            }
        });

        // Configure the chart to the appropriate style
        lineChart.setDescription(null);
        lineChart.getAxisLeft().setTextColor(Color.WHITE);
        lineChart.getXAxis().setTextColor(Color.WHITE);
        lineChart.getLegend().setTextColor(Color.WHITE);

        /** These are the entries for the projected plan schedule.*/
        List<Entry> planSchedule = new ArrayList<>();

        /** These are the entries for the user's progress on the study plan.*/
        List<Entry> userProgress = new ArrayList<>();

        // The scheduled percent of the most recent log entry. It fills in gaps between log entries and is
        // compared against the user's progress beyond the end of the schedule.
        float lastCompletedPercent = 0;

        Date highestDateCompleted = plan.getEndDate();


        if (logEntries != null) {
            // The day number of the previous log entry, used to fill in gaps between log entries.
            // Dates for the chart will be represented as a number starting from 0 representing the first day
            // the study plan begins.
            int lastDateRepresentedByNumber = 0;

            for (DBStudyPlanLog entry : logEntries){
                int dateNumber = getDaysOffset(entry.getLogDate());
                // Only fires when a log lands more than one day after the previous one. The links
                // are walked in the order returned, so out-of-order dates add no filler.
                if (dateNumber - lastDateRepresentedByNumber > 1) {
                    // Insert entries where the percent complete is "pushed" out to the right.
                    for (int i = lastDateRepresentedByNumber + 1; i < dateNumber; i++) {
                        planSchedule.add(new Entry(i, lastCompletedPercent));
                    }
                }
                int logEntryOffset = entry.getLogOffset();
                // Integer division truncates. For example, offset 1 of 3 logs gives 33.
                lastCompletedPercent =  (logEntryOffset * 100) / logEntries.size();
                planSchedule.add(new Entry(dateNumber, lastCompletedPercent));
                lastDateRepresentedByNumber = dateNumber;
                //To make sure that the x axis value is big enough when study plan is behind time
                if(entry.getDateCompleted() != null && entry.getDateCompleted().after(highestDateCompleted)){
                    highestDateCompleted = entry.getDateCompleted();
                }


                // If the log entry has been completed, it should be added to the datasets.
                if (entry.getDateCompleted() != null){
                    int dateCompleted = getDaysOffset(entry.getDateCompleted());
                    // For this user date entry, the percent given is 1 more than the log entry offset
                    // since the offset represents what was last completed by the user.
                    int newCompletedPercent = ((entry.getLogOffset() + 1) * 100) / logEntries.size();
                    if (newCompletedPercent > 100){
                        newCompletedPercent = 100;
                    }
                    userProgress.add(new Entry(dateCompleted, newCompletedPercent));
                }
            }

        }


        // We need to add an entry showing that on the day the study plan was created, 0% of the study plan
        // has been completed.
        if (userProgress.size() > 0){
            userProgress.add(new Entry(0, 0));
            // The comparator breaks x ties by ascending y, so the (0, 0) start precedes any
            // completion on day 0.
            Collections.sort(userProgress, entryXComparator);
        }

        // A List of labels to show the dates to the user. The x axis uses a number
        // representing the dates to avoid odd spacing due to days without an entry.
        final List<String> xAxisLabels = new ArrayList<>();

        /** This is the total number of entries that exist until today's date (starting from day 1)*/
        int numberOfDaysUptoToday = 0;

        // Now set the position of the labels on the bottom of the chart.
        calendar = Calendar.getInstance();

        // Insert an entry for each date denoting the date it has been passed.
        calendar.setTime(plan.getStartDate());

        // Use the latest completion date instead of only the end date of the study plan, in case logs were
        // completed after the end date.
        Date lastDateToAddToGraph = highestDateCompleted;
        // One label per day from the start date through lastDateToAddToGraph inclusive, comparing
        // full timestamps, so the time of day on both dates matters. Days before the current
        // moment are counted for scrolling.
        while (calendar.getTime().before(lastDateToAddToGraph) || calendar.getTime().equals(lastDateToAddToGraph)){
            if (calendar.getTime().before(Calendar.getInstance().getTime())){
                numberOfDaysUptoToday++;
            }
            xAxisLabels.add(df.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 1);
        }

        // Add one more label after the last date.
        xAxisLabels.add(df.format(calendar.getTime()));
        calendar.add(Calendar.DATE, 1);


        // The user's progress line with the gaps between completed entries filled in.
        List<Entry> uninterrupedScheduleLine = new ArrayList<>();

        if (userProgress.size() > 0){
            // Stands in for userProgress[0]. After sorting that element is always (0, 0), and the
            // loop below only ever adds element i + 1.
            uninterrupedScheduleLine.add(new Entry(0, 0));

            for (int i = 0; i < userProgress.size() - 1; i++){
                Entry currentUserProgressEntry = userProgress.get(i + 1);
                Entry beforeUserProgressEntry = userProgress.get(i);
                int dayDifferenceBetweenEntries = (int)currentUserProgressEntry.getX() - (int)beforeUserProgressEntry.getX();
                int beforeX = (int)beforeUserProgressEntry.getX();

                if (dayDifferenceBetweenEntries > 1) {
                    // Insert entries directly above if the user missed a few days of schedule.

                    for (int j = beforeX + 1; j < dayDifferenceBetweenEntries + beforeX; j++) {
                        uninterrupedScheduleLine.add(new Entry(j, userProgress.get(i).getY()));
                    }
                }
                //To prevent the study plan overdue line from overlapping the study plan progress line
                // and to prevent the study plan progress line from going up at the time when
                // study plan is overdue and more completed entries are added.
                if(dayDifferenceBetweenEntries < 1 && i != 0 && userProgress.get(i).getY() < userProgress.get(i + 1).getY()){
                    uninterrupedScheduleLine.set(uninterrupedScheduleLine.size() - 1, userProgress.get(i+1));
                } else {
                    uninterrupedScheduleLine.add(userProgress.get(i + 1));
                }

            }
        }

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setLabelCount(6);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis){
                int dayNumber = (int) value;
                // Truncates the float to a day index. Day 0 and positions outside the label list
                // show no text.
                if (dayNumber < xAxisLabels.size() && dayNumber > 0 && xAxisLabels != null && xAxisLabels.get(dayNumber) != null){
                    return xAxisLabels.get(dayNumber);
                }
                return "";
            }
        });

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(100f);
        // Six labels on 0–100 give steps of 20, matching the dashed limit lines.
        leftAxis.setLabelCount(6);
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularity(1f);
        // Label the left axis with percent sign.
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int progress = (int) value;
                return progress +" %" ;
            }
        });

        // Add some limit lines to show the percent complete for the user.
        List<LimitLine> limitLines = new ArrayList<>();
        limitLines.add(new LimitLine(100, ""));
        limitLines.add(new LimitLine(80, ""));
        limitLines.add(new LimitLine(60, ""));
        limitLines.add(new LimitLine(40, ""));
        limitLines.add(new LimitLine(20, ""));

        // Add the limit lines to the left Y axis.
        for (LimitLine line : limitLines) {
            line.setLineColor(Color.LTGRAY);
            line.enableDashedLine(10f, 5f, 15f);
            line.setLineWidth(.5f);
            leftAxis.addLimitLine(line);
        }

        // Used to contain the data for the chart
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        /* The list of lists is used to store the entries of the user's progress in separate datasets
           to be drawn on top of one another. */
        List<List<Entry>> listOfEntryLists = new ArrayList<>();
        List<Entry> tempEntryList = new ArrayList<>();
        Boolean aboveSchedule = true;

        for (int i = 0; i < uninterrupedScheduleLine.size(); i++) {
            // There are times when userProgress is larger than schedule data
            if (i < planSchedule.size()) {
                /* Checks current entry and if it is above or below the schedule data for the same index.
                 * Each run above or below the schedule is put in its own list and graphed as a separate line
                 * so it can be drawn in a different color on top of the schedule line.
                 */
                if (uninterrupedScheduleLine.get(i).getY() >= planSchedule.get(i).getY()) {
                    if (!aboveSchedule) { // Its the first time it is above the planned schedule. Save the list to be drawn.
                        // The crossing point closes the old segment and also opens the new one
                        // (see the add below), so segments of different colours meet without a
                        // gap. setLineData is given the flag from before the flip, so the closed
                        // segment keeps its own colour.
                        tempEntryList.add(uninterrupedScheduleLine.get(i));
                        listOfEntryLists.add(tempEntryList);

                        // Set the data so it can be graphed.
                        setLineData(listOfEntryLists, dataSets, aboveSchedule);

                        // Now start adding to a new list.
                        tempEntryList = new ArrayList<>();
                        aboveSchedule = true;

                    }
                    // Add entry to the current list.
                    tempEntryList.add(uninterrupedScheduleLine.get(i));

                } else { // Lower than the planned study progress line
                    if (aboveSchedule) {
                        tempEntryList.add(uninterrupedScheduleLine.get(i));
                        listOfEntryLists.add(tempEntryList);

                        // Set data so it can be drawn on graph.
                        setLineData(listOfEntryLists, dataSets, aboveSchedule);

                        // Now start adding to a new list.
                        tempEntryList = new ArrayList<>();
                        aboveSchedule = false;

                    }
                    // Add entry to the current list.
                    tempEntryList.add(uninterrupedScheduleLine.get(i));
                }
            } else{
                // Beyond the schedule data, compare against the last scheduled percent.
                if (uninterrupedScheduleLine.get(i).getY() >= lastCompletedPercent) {

                    if (!aboveSchedule) { // Its the first time it is above the planned schedule. Save the list to be drawn.
                        tempEntryList.add(uninterrupedScheduleLine.get(i));
                        listOfEntryLists.add(tempEntryList);

                        // Set the data so it can be graphed.
                        setLineData(listOfEntryLists, dataSets, aboveSchedule);

                        // Now start adding to a new list.
                        tempEntryList = new ArrayList<>();
                        aboveSchedule = true;
                    }
                    // Add entry to the current list.
                    tempEntryList.add(uninterrupedScheduleLine.get(i));

                } else { // Lower than the planned study progress line
                    if (aboveSchedule) {
                        tempEntryList.add(uninterrupedScheduleLine.get(i));
                        listOfEntryLists.add(tempEntryList);

                        // Set data so it can be drawn on graph.
                        setLineData(listOfEntryLists, dataSets, aboveSchedule);

                        // Now start adding to a new list.
                        tempEntryList = new ArrayList<>();
                        aboveSchedule = false;
                    }
                    // Add entry to the current list.
                    tempEntryList.add(uninterrupedScheduleLine.get(i));
                }
            }
        }

        // Flushes the run that was still open when the loop ended. This is the only place a line
        // that never crosses the schedule gets drawn.
        if (tempEntryList.size() > 0) {
            listOfEntryLists.add(tempEntryList);
            setLineData(listOfEntryLists, dataSets, aboveSchedule);
        }

        // LineDataSet expects entries in ascending x order. This sort runs after the position
        // pairing above, so that pairing saw planSchedule in insertion order.
        Collections.sort(planSchedule, entryXComparator);

        // Create and Set the data set
        LineDataSet set1 = new LineDataSet(planSchedule, "Study Plan schedule");
        set1.setColors(new int[]{ activity.getResources().getColor(R.color.db_light_gray) });
        set1.setDrawValues(false);
        set1.setDrawCircles(false);
        set1.setHighlightEnabled(false);
        set1.setMode(LineDataSet.Mode.LINEAR);
        dataSets.add(set1);



        /*
         * In order to set the default state of the chart to normal size with "0" being at the x and y axes, an
         * invisible entry is placed at the last date with a y value of 0.
         */
        // Check to see if we have a user progress line.
        if (uninterrupedScheduleLine.size() > 0){
            // put an entry on the last of the plan.
            List<Entry> invisibleEntries = new ArrayList<>();
            // Place this entry at the last x axis label with a y value of 0.
            Entry lastEntry = new Entry(xAxisLabels.size() - 1, 0);
            invisibleEntries.add(lastEntry);

            LineDataSet invisibleDataSet = new LineDataSet(invisibleEntries, "");
            invisibleDataSet.setDrawValues(false);
            invisibleDataSet.setDrawCircles(false);
            dataSets.add(invisibleDataSet);
        }

        LineData lineData = new LineData(dataSets);

        lineChart.setData(lineData);

        // Keep the y axis range fixed instead of scaling it to the visible entries.
        lineChart.setAutoScaleMinMaxEnabled(false);

        // Default to the max number of days to show
        int maxMarkers = 10;

        if (AppSettings.getInstance().isTablet()) {
            // All tablets get the maximum number of markers
            maxMarkers = 20;
        }

        lineChart.getLegend().setEnabled(false);
        // The visible range and the scroll position are applied after setData, since the chart
        // computes them from its data.
        lineChart.setVisibleXRangeMaximum(maxMarkers);

        // Move the marker to the user's progress
        if (numberOfDaysUptoToday > maxMarkers) {
            // Puts the left edge half a window before today. For example, 25 days with a 10-day
            // window starts the view at x = 20.
            lineChart.moveViewToX(numberOfDaysUptoToday - (maxMarkers / 2));
        }

        lineChart.setKeepPositionOnRotation(true);

        // Redraw the chart with the new data.
        lineChart.invalidate();

        return true;
    }

    /** Used to sort entries on the line graph in order by x values.*/
    private Comparator entryXComparator = new EntryXComparator() {
        @Override
        public int compare(Entry entryA, Entry entryB) {
            float difference = entryA.getX() - entryB.getX();
            // If the X difference is 0, the users completed entries will appear at the right place.
            if (difference == 0) {
                // This isn't meant to compare X-values, so if they are equal
                // we look at the Y-values
                if (entryA.getY() > entryB.getY()) {
                    return 1;
                } else if(entryA.getY() < entryB.getY()) {
                    return -1;
                } else {
                    return 0;
                }
            } else if (difference > 0) {
                return 1;
            } else {
                return -1;
            }
        }
    };

    /** Calculate the difference in the current log to the last entry completed.
     *
     * @return The number of logs behind or ahead the user is relative to the current date and the last entry they completed.
     */
    private int calculateOffsetToLastCompletedLog(){
        // Get all the logs which have been completed.
        List<DBStudyPlanLog> completedLogs = DBLinkStudyPlanToStudyPlanLog.findCompletedLogEntriesForStudyPlanIdOrderByOffsetDescending(plan.getPlanId());

        // What should we use to see their offset from and complete?
        DBStudyPlanLog logEntryToGetFirstIncompleteLogOffset;

        calendar = Calendar.getInstance();
        // In the case this plan hasn't started yet, reward them for getting ahead.
        if (calendar.getTime().before(plan.getStartDate())) {
            // Grab the first log since this is the furthest log ahead the user can be.
            logEntryToGetFirstIncompleteLogOffset = logEntries.get(0);
            // In the case the plan has already ended, we grab the latest log the user can complete
        } else if (calendar.getTime().after(plan.getEndDate())) {
            // Grab the last log since this is the furthest log ahead that the user can complete.
            logEntryToGetFirstIncompleteLogOffset = logEntries.get(logEntries.size() - 1);

        } else { // Find the log for today's date, or the latest log from today going backwards until the start of the plan.
            logEntryToGetFirstIncompleteLogOffset = DBLinkStudyPlanToStudyPlanLog.findSingleLogEntryForStudyPlanIdForDate(plan.getPlanId(), Calendar.getInstance().getTime());
            // Get the most recent log from past dates.
            while (logEntryToGetFirstIncompleteLogOffset == null &&
                    !calendar.getTime().before(plan.getStartDate())) { // While the calendar hasn't passed the start of the study plan.
                // Iterate through from this date back until we reach the individual log.
                calendar.add(Calendar.DATE, -1);
                logEntryToGetFirstIncompleteLogOffset = DBLinkStudyPlanToStudyPlanLog.findSingleLogEntryForStudyPlanIdForDate(plan.getPlanId(), calendar.getTime());
            }
        }

        // Check to be sure the log was able to be found.
        int offsetDifferenceInCurrentAndCompletedLog = 0;
        if (logEntryToGetFirstIncompleteLogOffset != null) {
            // Calculate the difference between their current log and last completed entry.
            if (completedLogs.size() > 0) {
                // Calculate difference in the logs;
                offsetDifferenceInCurrentAndCompletedLog = completedLogs.get(0).getLogOffset() - logEntryToGetFirstIncompleteLogOffset.getLogOffset();
            } else {
                // The user has not completed any entries. Create a negative offset indicating they missed all
                // log entries up to and including the current one.
                offsetDifferenceInCurrentAndCompletedLog = -(logEntryToGetFirstIncompleteLogOffset.getLogOffset() + 1);
            }
        }

        return offsetDifferenceInCurrentAndCompletedLog;

    }
    /** Get the number of days since the start date of the study plan.  This is calculated after removing the
     * hours, minutes, and seconds from the start date and the targetDate.  This means if both dates are on the same
     * day except one is 12:00am and the other is 11:59pm, these will be considered the same date.
     * @param targetDate The date to compare to the beginning of the study plan.
     * @return The number of days from the start of the study plan to the target date.
     */
    private int getDaysOffset(Date targetDate){
        // Copy the start date to a new object.
        Calendar calStart = Calendar.getInstance();
        calStart.setTime(plan.getStartDate());
        // Remove the time of day from the date.
        calStart.set(Calendar.MINUTE, 0);
        calStart.set(Calendar.HOUR_OF_DAY, 0);
        calStart.set(Calendar.SECOND, 0);
        calStart.set(Calendar.MILLISECOND, 0);

        // Copy the target date to a new object.
        Calendar calTarget = Calendar.getInstance();
        calTarget.setTime(targetDate);
        // Remove the time of day from the date.
        calTarget.set(Calendar.MINUTE, 0);
        calTarget.set(Calendar.HOUR_OF_DAY, 0);
        calTarget.set(Calendar.SECOND, 0);
        calTarget.set(Calendar.MILLISECOND, 0);

        int dayDifference = 0;

        // Counts one day per step using Calendar.DATE, so a day with a clock shift still counts as
        // one. The cost grows with the number of days.
        while(calStart.before(calTarget)){
            dayDifference++;
            calStart.add(Calendar.DATE, 1);
        }
        return dayDifference;
    }

    /** This method creates the line data according to the last entry list passed to it*/
    private void setLineData(List<List<Entry>> listOfEntryLists, ArrayList<ILineDataSet> dataSets, boolean aboveSchedule){

        // Charts only the last list in listOfEntryLists. Teal marks a run at or above the schedule
        // and orange a run below it.
        if(aboveSchedule) {
            LineDataSet dataSetForOnTrack = new LineDataSet(listOfEntryLists.get(listOfEntryLists.size() - 1), "");
            dataSetForOnTrack.setColors(new int[] { activity.getResources().getColor(R.color.teal) });
            dataSetForOnTrack.setDrawValues(false);
            dataSetForOnTrack.setCircleRadius(2f);
            dataSetForOnTrack.setCircleColor(activity.getResources().getColor(R.color.teal));
            dataSetForOnTrack.setCircleColorHole(activity.getResources().getColor(R.color.document_popup_background));
            dataSetForOnTrack.setHighlightEnabled(false);
            dataSets.add(dataSetForOnTrack);
        } else{
            LineDataSet dataSetForOffTrack = new LineDataSet(listOfEntryLists.get(listOfEntryLists.size() - 1), "");
            dataSetForOffTrack.setColors(new int[] { activity.getResources().getColor(R.color.message_orange) });
            dataSetForOffTrack.setCircleRadius(2f);
            dataSetForOffTrack.setDrawValues(false);
            dataSetForOffTrack.setCircleColor(activity.getResources().getColor(R.color.message_orange));
            dataSetForOffTrack.setCircleColorHole(activity.getResources().getColor(R.color.document_popup_background));
            dataSetForOffTrack.setHighlightEnabled(false);
            dataSets.add(dataSetForOffTrack);
        }
    }

    /*
     * Shows the popup centered over a dimmed screen.
     */
    public void show(View anchor){
        // The dim window is shown before this popup, so this popup opens on top of it.
        createDimLayout();
        showAtLocation(anchor, Gravity.CENTER, 0, 0);
        if(anchor instanceof StudyPlanLogEntryButtonView){
            spleBv = (StudyPlanLogEntryButtonView) anchor;
        }
    }

    private void createDimLayout() {
        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.fade_popup,(ViewGroup)getContentView().findViewById(R.id.fadePopup));
            dimTheScreenPopup = new PopupWindow(layout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,false);
            dimTheScreenPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 50);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
