/*
 * Shows statistics for the study plan currently selected in StudyPlansController: the first chosen
 * book's cover, title and authors, the plan's name and dates, a sessions-done count and one chart.
 * onViewCreated loads the plan's log entries into logEntries, and the plan type then picks a path.
 * Weekly plans get a bar chart of each logged duration against the daily goal. Other plans get a
 * line chart of completion percentage by day since the start, drawn in two colours according to
 * whether progress keeps up with the planned schedule. The detailed-log button swaps the details
 * container for a list whose adapters read the same logEntries, and back swaps it back.
 * onViewCreated must run before any click, chart or adapter code, because it sets context,
 * studyPlan, logEntries and every view those parts use.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount.studyplans;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToStudyPlanLog;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.datamodel.DBStudyPlanLog;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.DownloadMediator;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Screen setter that builds its own layout and handles its own clicks: the back button, the
 * detailed-log button and the two month arrows all route to onClick.
 */
public class StudyPlansStatistics extends BaseStudyPlansSetter implements View.OnClickListener {

    /**
     * Selected plan, captured in onViewCreated. Its type chooses the chart, and its duration is
     * the per-day goal that logged durations are measured against, in the same units.
     */
    private DBStudyPlan studyPlan;
    /**
     * Activity used only for resources such as colours. It is assigned partway through
     * onViewCreated, before either chart is built, because both charts and both adapters read
     * colours through it.
     */
    private Activity context;
    private BarChart barChart;
    private LineChart lineChart;
    /**
     * detailsView and logsView take turns being visible: onClick shows the logs and hides the
     * details, and onBackPressed reverses that. The two header layouts are switched to match the
     * plan type.
     */
    private View detailsView, logsView, logEntriesHeaderLayoutTimed, logEntriesHeaderLayoutMilestone;
    /**
     * dateFormater formats the plan's start and end dates; monthFormater formats the month label
     * driven by the month arrows.
     */
    private SimpleDateFormat dateFormater = new SimpleDateFormat("MMM-dd-yyyy", Locale.US),
            monthFormater = new SimpleDateFormat("MMM yyyy", Locale.US);
    /**
     * Replaced in onViewCreated by the plan's entries. The weekly chart sorts this same list in
     * place, so the detailed list and getSelectedPosition then see it in date order too.
     */
    private List<DBStudyPlanLog> logEntries = new ArrayList<>();
    private TextView tvSessionDone, selectedMonth;
    /**
     * Scratch calendar shared by getDaysOffset and the month buttons. Each user sets its time
     * before reading it, so neither depends on the other's leftover state.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Short month/day format used for every x-axis label in both charts.
     */
    private SimpleDateFormat df = new SimpleDateFormat("MM/dd", Locale.getDefault());
    private LayoutInflater infalter;
    private ListView listViewStudyPlanLogEntries;
    /**
     * Month currently shown in the month label. It starts at the moment the view is created and
     * moves one month per arrow tap.
     */
    private Date date;

    @Override
    public int getLayoutResId() {
        // Tablets and phones get separate layouts. Both must contain every view id that
        // onViewCreated looks up.
        return AppSettings.getInstance().isTablet() ? R.layout.study_plan_details_tablet : R.layout.study_plan_details_phone;
    }

    @Override
    public void onViewCreated(MainActivity4 context, View view) {
        View backButton = view.findViewById(R.id.study_plans_back_button);
        backButton.setOnClickListener(this);

        TextView tvTitle = (TextView) view.findViewById(R.id.study_plans_title);
        tvTitle.setText(R.string.statistics);
        this.context = context;

        logEntriesHeaderLayoutTimed = view.findViewById(R.id.header_timed);
        logEntriesHeaderLayoutMilestone = view.findViewById(R.id.header_milestone);

        ImageView ivBookCover = (ImageView) view.findViewById(R.id.book_cover);
        TextView tvBookTitle = (TextView) view.findViewById(R.id.book_title);
        TextView tvBookAuthor = (TextView) view.findViewById(R.id.book_author);
        TextView tvPlanName = (TextView) view.findViewById(R.id.tv_plan_name);
        TextView tvStartDate = (TextView) view.findViewById(R.id.tv_start_date);
        TextView tvEndDate = (TextView) view.findViewById(R.id.tv_end_date);
        tvSessionDone = (TextView) view.findViewById(R.id.tv_session_done);
        detailsView = view.findViewById(R.id.plan_details_container);
        logsView = view.findViewById(R.id.plan_logs_details);
        logsView.setVisibility(View.GONE);
        barChart = (BarChart) view.findViewById(R.id.bar_chart);
        lineChart = (LineChart) view.findViewById(R.id.chart);
        View detailedLog = view.findViewById(R.id.detailed_log);
        detailedLog.setOnClickListener(this);
        listViewStudyPlanLogEntries = (ListView) view.findViewById(R.id.details_list);
        selectedMonth = (TextView) view.findViewById(R.id.tv_month_selected);
        date = Calendar.getInstance().getTime();
        selectedMonth.setText(monthFormater.format(date));
        View previousMonth = view.findViewById(R.id.previous_month);
        previousMonth.setOnClickListener(this);
        View nextMonth = view.findViewById(R.id.next_month);
        nextMonth.setOnClickListener(this);
        // Inflater taken from the application context. Both detail adapters use it to create their
        // row views.
        infalter = (LayoutInflater) BookshelfApp.getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only the first chosen book is shown, so the chosen-books list must hold at least one
        // element. A null element skips the cover, title and author.
        DBBook book = StudyPlansController.getInstance().getChoosenBooks().get(0);
        studyPlan= StudyPlansController.getInstance().getSelectedStudyPlan();

        if (book != null) {
            // Download progress for this book, or -1 when the map has no entry for its id.
            Integer progressObj = DownloadMediator.booksDownloadProgressMap.get(book.getBookID());
            int progress = progressObj == null ? -1 : progressObj;
            // The LibraryItem is built here only to reach its media record, for the cover URL and
            // title, and its comma-separated author string.
            final LibraryItem item = new LibraryItem(DBMedia.findMediaById(book.getMediaId()),
                    DBMediaAuthors.findAuthorsByMediaId(book.getMediaId()),
                    book,
                    book.isArchived(),
                    book.isFavorite(),
                    false,
                    book.isSubscribable(),
                    progress,
                    true,
                    book.getSku(),
                    book.isPurchased(),
                    book.isSample(),
                    book.isSampleAvailable(),
                    book.getPrice(),
                    book.canBuyNow());
            MediaCoverProvider.loadCoverIntoImageView(ivBookCover, null, item.getMedia().getCoverGridURL());
            tvBookTitle.setText(item.getMedia().getTitle());
            tvBookAuthor.setText(item.getCommaSeparatedAuthors());
        }
        // Name and dates are read from the controller's current plan, the same object stored in
        // studyPlan above.
        tvPlanName.setText(StudyPlansController.getInstance().getSelectedStudyPlan().getStudyPlanName());
        tvStartDate.setText(dateFormater.format(StudyPlansController.getInstance().getSelectedStudyPlan().getStartDate()));
        tvEndDate.setText(dateFormater.format(StudyPlansController.getInstance().getSelectedStudyPlan().getEndDate()));

        // Loaded before choosing a chart, because both chart builders and the sessions-done text
        // are computed from these entries.
        logEntries = DBLinkStudyPlanToStudyPlanLog.findLogEntriesForStudyPlanId(StudyPlansController.getInstance().getSelectedStudyPlan().getPlanId());
        // Weekly plans set the sessions-done text inside createWeeklyChart. Every other type sets
        // it here, before the line chart is drawn.
        if (studyPlan.getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY) {
            lineChart.setVisibility(View.GONE);
            barChart.setVisibility(View.VISIBLE);
            createWeeklyChart();
        } else {
            List<DBStudyPlanLog>completedLogEntries = DBLinkStudyPlanToStudyPlanLog.findCompletedLogEntries(logEntries);
            // For non-weekly plans, the text is completed entries over all entries: for example, 3
            // completed out of 10 gives "3/10". A missing completed list counts as 0. When
            // logEntries is null, the label is left untouched.
            if(logEntries != null) {
                int totalSession = logEntries.size();
                int totalSessionDone = completedLogEntries != null ? completedLogEntries.size() : 0;
                String sessionDoneText = totalSessionDone + "/" + totalSession;
                tvSessionDone.setText(sessionDoneText);
            }
            barChart.setVisibility(View.GONE);
            lineChart.setVisibility(View.VISIBLE);
            createOverallChart();
        }
    }

    /**
     * Draws one bar per log entry at x = its index after sorting. A bar goes into the completed
     * set when its duration reaches the plan goal and into the incomplete set otherwise. The
     * y-axis maximum is the larger of the goal and the longest log. Example: goal 1800 with logs
     * 1200 and 2400 gives an incomplete bar at x 0, a completed bar at x 1, an axis maximum of
     * 2400 and the text "1/2".
     */
    private void createWeeklyChart(){
        barChart.setDescription(null);
        barChart.getAxisLeft().setTextColor(Color.WHITE);
        barChart.getXAxis().setTextColor(Color.WHITE);
        barChart.getLegend().setTextColor(Color.WHITE);

        // Sorting first makes the bar index, the label index and date order agree. Because the
        // shared list is reordered, the detailed list later shows the same order.
        Collections.sort(logEntries, dateComparator);
        final List<String> logEntriesXAxisLabels = new ArrayList<>();
        List<BarEntry> completedEntries = new ArrayList<>();
        List<BarEntry> incompleteEntries = new ArrayList<>();
        int maxDataValue = studyPlan.getDuration();
        int completed = 0;
        Calendar tempCalendar = Calendar.getInstance();
        // Index of the bar whose log date matches today at day precision. It stays 0 when no log
        // falls on today, so the chart then does not scroll.
        int currentDay = 0;
        int j = 0;
        if(logEntries != null){
            for (DBStudyPlanLog log : logEntries){
                logEntriesXAxisLabels.add(df.format(log.getLogDate()));
                tempCalendar.setTime(log.getLogDate());
                if(Utils.compareDateWithDayPrecision(tempCalendar, Calendar.getInstance()) == 0){
                    currentDay = j;
                }
                if(log.getDuration() > maxDataValue){
                    maxDataValue = log.getDuration();
                }

                // A duration equal to the goal counts as complete; only a strictly shorter one is
                // drawn as incomplete.
                if(log.getDuration() < studyPlan.getDuration()){
                    incompleteEntries.add(new BarEntry(j, log.getDuration()));
                } else {
                    completed++;
                    completedEntries.add(new BarEntry(j, log.getDuration()));
                }
                j++;
            }

            String sessionDoneText = completed + "/" + logEntries.size();
            tvSessionDone.setText(sessionDoneText);

            XAxis xAxis = barChart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setGranularity(1f);
            // Turns a bar's x value back into the label stored at that index. Values at or past
            // the end of the label list get an empty label.
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    int valueInt = (int) value;
                    if (valueInt < logEntriesXAxisLabels.size()) {
                        if (logEntriesXAxisLabels.get(valueInt) != null){
                            return logEntriesXAxisLabels.get(valueInt);
                        }
                    }
                    return "";
                }
            });

            YAxis rightAxis = barChart.getAxisRight();
            rightAxis.setEnabled(false);

            YAxis leftAxis = barChart.getAxisLeft();
            leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            leftAxis.setLabelCount(6);
            leftAxis.setDrawGridLines(false);
            // The axis runs from zero to maxDataValue, so the tallest bar and the goal line both
            // fit inside the chart.
            leftAxis.setStartAtZero(true);
            leftAxis.setGranularity(0.1f);
            leftAxis.setAxisMaximum(maxDataValue);

            // Values are treated as seconds. Under an hour only minutes are shown, for example 900
            // gives "15min". From an hour up, hours and the remaining minutes are shown, for
            // example 5400 gives "1h 30min".
            leftAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    if ((value / 3600f) < 1) {
                        return String.format(Locale.US, "%02dmin", (TimeUnit.SECONDS.toMinutes((int) value) - (TimeUnit.SECONDS.toHours((int) value) * 60)));
                    } else {
                        return String.format(Locale.US, "%dh %02dmin", TimeUnit.SECONDS.toHours((int) value),
                                TimeUnit.SECONDS.toMinutes((int) value) - (TimeUnit.SECONDS.toHours((int) value) * 60));
                    }
                }
            });

            // Dashed line at the plan's goal duration, so each bar can be read against the target.
            LimitLine ll1 = new LimitLine(studyPlan.getDuration(), "Set Goal");
            ll1.setLineColor(Color.LTGRAY);
            ll1.enableDashedLine(10f, 5f, 15f);
            ll1.setLineWidth(0.5f);
            ll1.setTextColor(Color.WHITE);
            ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
            leftAxis.addLimitLine(ll1);

            // Bar labels use the same seconds-to-text rule as the left axis.
            BarDataSet set1 = new BarDataSet(completedEntries, "");
            set1.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    if ((value / 3600f) < 1) {
                        return String.format(Locale.US, "%02dmin", (TimeUnit.SECONDS.toMinutes((int) value) - (TimeUnit.SECONDS.toHours((int) value) * 60)));
                    } else {
                        return String.format(Locale.US, "%dh %02dmin", TimeUnit.SECONDS.toHours((int) value),
                                TimeUnit.SECONDS.toMinutes((int) value) - (TimeUnit.SECONDS.toHours((int) value) * 60));
                    }
                }
            });
            set1.setColors(new int[]{context.getResources().getColor(R.color.teal)});
            // Incomplete bars use a separate colour. Their formatter differs from the completed
            // one only in hiding the label when the value is 0, so days with nothing logged show
            // no "00min".
            BarDataSet set2 = new BarDataSet(incompleteEntries, "");
            set2.setColor(context.getResources().getColor(R.color.message_orange));
            set2.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    if (value == 0) {
                        return "";
                    } else {
                        if ((value / 3600f) < 1) {
                            return String.format(Locale.US, "%02dmin", (TimeUnit.SECONDS.toMinutes((int) value) - (TimeUnit.SECONDS.toHours((int) value) * 60)));
                        } else {
                            return String.format(Locale.US, "%dh %02dmin", TimeUnit.SECONDS.toHours((int) value),
                                    TimeUnit.SECONDS.toMinutes((int) value) - (TimeUnit.SECONDS.toHours((int) value) * 60));
                        }
                    }
                }
            });
            // Each x index appears in exactly one of the two sets, so the completed and incomplete
            // bars never share a slot.
            BarData data = new BarData(set1, set2);
            data.setValueTextColor(Color.WHITE);
            barChart.setData(data);

            barChart.getLegend().setEnabled(false);
            barChart.setAutoScaleMinMaxEnabled(false);
            // Shows at most 20 bars on tablets or 10 on phones at once. When today's bar lies
            // beyond that window, the view is moved so today sits roughly in the middle: for
            // example, phone with currentDay 14 moves to x 9.
            int itemsToScroll = AppSettings.getInstance().isTablet() ? 20 : 10;
            barChart.setVisibleXRangeMaximum(itemsToScroll);
            if (currentDay > itemsToScroll) {
                barChart.moveViewToX(currentDay - (itemsToScroll / 2));
            }
            barChart.setScaleXEnabled(true);
            // Minimum scale 1 in both directions keeps the user from zooming out past the initial
            // fit, while horizontal pinch zoom stays enabled.
            barChart.setScaleMinima(1.0f, 1.0f);
            barChart.setFitBars(false);
            barChart.invalidate();
        }
    }

    /**
     * Builds three kinds of line data over days since the plan start. The first is the planned
     * percentage from each log's offset. The second is the actual percentage placed at each
     * completion date and turned into a step line. The third is a gray schedule line. The actual
     * line is cut into datasets coloured by whether it is at or above the plan at each point.
     */
    private void createOverallChart(){

        lineChart.setDescription(null);
        lineChart.getAxisLeft().setTextColor(Color.WHITE);
        lineChart.getXAxis().setTextColor(Color.WHITE);
        lineChart.getLegend().setTextColor(Color.WHITE);

        ArrayList<Entry> plannedEntries = new ArrayList<>();
        ArrayList<Entry> entries = new ArrayList<>();
        float completedPercentage = 0;
        Date lastDate = studyPlan.getEndDate();
        int tempX = 0;
        if(logEntries != null) {
            for (DBStudyPlanLog log : logEntries){
                // x is the whole-day distance from the plan start to this entry's scheduled date.
                int x = getDaysOffset(log.getLogDate());
                // Days without a log entry keep the previous planned percentage.
                if((x - tempX) > 1){
                    while(++tempX < x){
                        plannedEntries.add(new Entry(tempX, completedPercentage));
                    }
                }
                int value = log.getLogOffset();
                // Integer arithmetic on the entry's offset: offset 3 in a plan of 10 entries gives
                // 30. The result is kept after the loop and serves as the planned value for points
                // past the end of plannedEntries.
                completedPercentage = (value*100)/logEntries.size();
                plannedEntries.add(new Entry(x, completedPercentage));
                // When a completion falls after the plan's end date, lastDate is pushed out so the
                // x-axis labels still reach that day.
                if((log.getDateCompleted() != null) && (log.getDateCompleted().after(lastDate))){
                    lastDate = log.getDateCompleted();
                }
                if(log.getDateCompleted() != null){
                    int dateCompletedX = getDaysOffset(log.getDateCompleted());
                    // A completed entry counts its own step, so offset 9 of 10 entries gives 100.
                    // The result is capped at 100 in case the offsets run past the entry count.
                    int completed = ((log.getLogOffset() + 1) * 100)/logEntries.size();
                    if (completed > 100){
                        completed = 100;
                    }
                    entries.add(new Entry(dateCompletedX, completed));
                }
                tempX = x;
            }
        }

        // Adds an origin point (0, 0) so the actual line starts at zero on the start day. Sorting
        // then puts the points in x order, with lower y first on equal x.
        if (entries.size() > 0){
            Entry firstEntry = new Entry(0,0);
            entries.add(firstEntry);
            Collections.sort(entries, entryXComparator);
        }

        final List<String> logEntriesXAxisLabels = new ArrayList<>();

        // One label per day from the start date up to and including lastDate. currentDay counts
        // the days that are already in the past and is used later to scroll the chart to about
        // today.
        Calendar cal = Calendar.getInstance();
        cal.setTime(studyPlan.getStartDate());
        int currentDay = 0;
        while (cal.getTime().before(lastDate) || cal.getTime().equals(lastDate)){
            if (cal.getTime().before(Calendar.getInstance().getTime())){
                currentDay++;
            }
            String date = df.format(cal.getTime());
            logEntriesXAxisLabels.add(date);
            cal.add(Calendar.DATE, 1);

        }
        // One extra label past lastDate, matching the index of the invisible end point added
        // further down.
        logEntriesXAxisLabels.add(df.format(cal.getTime()));
        cal.add(Calendar.DATE, 1);
        // Build a step line: each completed percentage is held until the next completion.
        ArrayList<Entry> stairEntries = new ArrayList<>();
        // Example: entries (0,0), (2,20), (5,40) become (0,0), (1,0), (2,20), (3,20), (4,20),
        // (5,40). Each gap is filled with the earlier value, and every point is copied after its
        // gap.
        if(entries.size() > 0) {
            stairEntries.add(new Entry(0f, 0f));
            for (int i = 0; i < entries.size() - 1; i++) {
                int currentEntry = (int) entries.get(i + 1).getX() - (int) entries.get(i).getX();
                int prevEntry = (int) entries.get(i).getX();
                if (currentEntry > 1) {
                    for (int a = prevEntry + 1; a < currentEntry + prevEntry; a++) {
                        stairEntries.add(new Entry(a, entries.get(i).getY()));
                    }
                }
                // Two completions on the same day (gap below 1) with a rising value replace the
                // previous step point instead of adding a second one at that x. At i 0 the point
                // is always appended.
                if (currentEntry < 1 && i != 0 && (entries.get(i).getY() < entries.get(i + 1).getY())) {
                    stairEntries.set(stairEntries.size() - 1, entries.get(i+1));
                } else {
                    stairEntries.add(entries.get(i+1));
                }
            }
        }

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
       // Same index-to-label lookup as the bar chart, but negative x values also get an empty
       // label.
       xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int valueInt = (int) value;
                if(valueInt < 0){
                    return "";
                }
                if (valueInt < logEntriesXAxisLabels.size()) {
                    if (logEntriesXAxisLabels.get(valueInt) != null){
                        return logEntriesXAxisLabels.get(valueInt);
                    }
                }
                return "";
            }
        });

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // The y-axis is fixed at 0 to 100 percent. Dashed lines below are added every 20 percent.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(100f);
        leftAxis.setLabelCount(6);
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularity(1f);
        // Percent labels drop decimals, so 99.5 is shown as "99 %".
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return (int)value + " %";
            }
        });


        List<LimitLine> allLimitLines = new ArrayList<>();
        allLimitLines.add(new LimitLine(100f, ""));
        allLimitLines.add(new LimitLine(80f, ""));
        allLimitLines.add(new LimitLine(60f, ""));
        allLimitLines.add(new LimitLine(40f, ""));
        allLimitLines.add(new LimitLine(20f, ""));

        for(LimitLine limitLine: allLimitLines){
            limitLine.setLineColor(Color.LTGRAY);
            limitLine.enableDashedLine(10f, 5f, 15f);
            limitLine.setLineWidth(0.5f);
            leftAxis.addLimitLine(limitLine);
        }

        // Split the progress line into segments that are on schedule (teal) or behind it (orange).
        List<ILineDataSet> dataSets = new ArrayList<>();
        List<List<Entry>> segments = new ArrayList<>();
        List<com.github.mikephil.charting.data.Entry> segment = new ArrayList<>();
        // Tracks the colour of the segment being built; the first segment is treated as on
        // schedule.
        Boolean previousPointStatusGreen = true;
        for (int i = 0; i < stairEntries.size(); i++) {
            if (i < plannedEntries.size()) {
                // Points are paired with the plan by list position i. Entries at or above the
                // planned value belong to the on-schedule colour.
                if (stairEntries.get(i).getY() >= plannedEntries.get(i).getY()) {
                    if (!previousPointStatusGreen) {
                        // On a colour change, the current point is added to the closing segment
                        // and then starts the new one, so adjacent datasets share it and the line
                        // stays unbroken.
                        segment.add(stairEntries.get(i));
                        segments.add(segment);
                        setLineData(segments, dataSets, previousPointStatusGreen);
                        segment = new ArrayList<>();
                        previousPointStatusGreen = true;
                    }
                    segment.add(stairEntries.get(i)); // add the breaking point to both
                } else {
                    if (previousPointStatusGreen) {
                        segment.add(stairEntries.get(i));
                        segments.add(segment);
                        setLineData(segments, dataSets, previousPointStatusGreen);
                        segment = new ArrayList<>();
                        previousPointStatusGreen = false;
                    }
                    segment.add(stairEntries.get(i));
                }
            } else {
                // Past the last planned point, the final planned percentage left in
                // completedPercentage is the reference.
                if (stairEntries.get(i).getY() >= completedPercentage) {
                    if (!previousPointStatusGreen) {
                        segment.add(stairEntries.get(i));
                        segments.add(segment);
                        setLineData(segments, dataSets, previousPointStatusGreen);
                        segment = new ArrayList<>();
                        previousPointStatusGreen = true;
                    }
                    segment.add(stairEntries.get(i)); // add the breaking point to both
                } else {
                    if (previousPointStatusGreen) {
                        segment.add(stairEntries.get(i));
                        segments.add(segment);
                        setLineData(segments, dataSets, previousPointStatusGreen);
                        segment = new ArrayList<>();
                        previousPointStatusGreen = false;
                    }
                    segment.add(stairEntries.get(i));
                }
            }
        }
        // Flushes the last open segment. It is empty only when stairEntries is empty, in which
        // case no actual-progress dataset is added.
        if (segment.size() > 0){
            segments.add(segment);
            setLineData(segments, dataSets, previousPointStatusGreen);
        }
        // The planned points were appended out of x order by the gap filling, so they are sorted
        // before becoming the gray schedule line.
        Collections.sort(plannedEntries, entryXComparator);
        LineDataSet set2 = new LineDataSet(plannedEntries, "Study Plan schedule");
        set2.setColors(new int[]{context.getResources().getColor(R.color.db_light_gray)});
        set2. setDrawValues(false);
        set2.setDrawCircles(false);
        set2.setHighlightEnabled(false);
        set2.setMode(LineDataSet.Mode.LINEAR);
        dataSets.add(set2);
        // A single point at the last label index with no value text or circle. It extends the
        // chart's x range to the final label.
        if (stairEntries.size() > 0){
            ArrayList<com.github.mikephil.charting.data.Entry> entryReachedGoal = new ArrayList<>();
            entryReachedGoal.add(new Entry( logEntriesXAxisLabels.size()-1, 0f));
            LineDataSet lastSet = new LineDataSet(entryReachedGoal, "");
            lastSet.setDrawValues(false);
            lastSet.setDrawCircles(false);
            dataSets.add(lastSet);
        }
        LineData lineData = new LineData(dataSets);
        lineChart.setData(lineData);
        lineChart.setAutoScaleMinMaxEnabled(false);
        // Same scrolling rule as the bar chart: at most 20 or 10 days visible, centred near today
        // when today is beyond the first window.
        int itemsToScroll = AppSettings.getInstance().isTablet() ? 20 : 10;
        lineChart.getLegend().setEnabled(false);
        lineChart.setVisibleXRangeMaximum(itemsToScroll);
        if (currentDay > itemsToScroll) {
            lineChart.moveViewToX(currentDay - (itemsToScroll / 2));
        }
        lineChart.setKeepPositionOnRotation(true);
        lineChart.invalidate();
    }

    /**
     * Wraps only the newest segment in segments as one dataset, coloured by the status that
     * segment was built under. The two branches differ only in the colour resource used for the
     * line and circles.
     */
    private void setLineData(List<List<Entry>> segments, List<ILineDataSet> dataSets, boolean previousGreen){
        if (previousGreen) {
            LineDataSet set1 = new LineDataSet(segments.get(segments.size() - 1), "");
            set1.setColors(new int[]{context.getResources().getColor(R.color.teal)});
            set1.setDrawValues(false);
            set1.setCircleColor(context.getResources().getColor(R.color.teal));
            set1.setCircleColorHole(context.getResources().getColor(R.color.document_popup_background));
            set1.setHighlightEnabled(false);
            dataSets.add(set1);
        } else {
            LineDataSet set1 = new LineDataSet(segments.get(segments.size() - 1), "");
            set1.setColors(new int[]{context.getResources().getColor(R.color.message_orange)});
            set1. setDrawValues(false);
            set1.setCircleColor(context.getResources().getColor(R.color.message_orange));
            set1.setCircleColorHole(context.getResources().getColor(R.color.document_popup_background));
            set1.setHighlightEnabled(false);
            dataSets.add(set1);
        }
    }

    // Number of whole days between the plan's start date and the given date.
    private int getDaysOffset(Date date){
        // Both dates are truncated to midnight, and the loop steps the start forward one day until
        // it is no longer before the target. Dates on or before the start give 0, and the number
        // of steps grows with the distance. Example: start 1st at 10:00 and a date of the 4th at
        // 08:00 gives 3.
        calendar.setTime(studyPlan.getStartDate());
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int count = 0;
        Calendar today = Calendar.getInstance();
        today.setTime(date);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        while (calendar.before(today)) {
            count++;
            calendar.add(Calendar.DATE, 1);
        }
        return count;
    }    
    
    /**
     * Orders log entries by ascending log date, so the earliest entry becomes index 0.
     */
    private Comparator dateComparator = new Comparator<DBStudyPlanLog>() {
        @Override
        public int compare(DBStudyPlanLog object1, DBStudyPlanLog object2) {
            if(object1 == null || object2 == null){
                return object1.getLogDate() == null ? -1 : object2 == null ? 1 : 0;
            }
            return object1.getLogDate().before(object2.getLogDate()) ? -1 : 1;
        }
    };

    /**
     * Orders chart points by x, and points with equal x by ascending y. This puts the added origin
     * ahead of any other point on day 0.
     */
    private Comparator entryXComparator = new EntryXComparator(){
        @Override
        public int compare(com.github.mikephil.charting.data.Entry o1, com.github.mikephil.charting.data.Entry o2) {
            float distance = o1.getX() - o2.getX();
            if (distance == 0){
                if (o1.getY() > o2.getY()){
                    return 1;
                } else if (o1.getY() < o2.getY()){
                    return -1;
                } else {
                    return 0;
                }
            }
            return distance > 0 ? 1 : -1;
        }
    };

    @Override
    public void onConfigurationChanged(Activity activity) {

    }

    /**
     * From the log list, back returns to the details container. From the details, it is passed to
     * the base class.
     */
    @Override
    public void onBackPressed() {
        if (detailsView.getVisibility() == View.VISIBLE){
            super.onBackPressed();
        } else {
            detailsView.setVisibility(View.VISIBLE);
            logsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. The back button goes through onBackPressed so the
        // log-list case is handled the same way as the system back key.
        switch (view.getId()) {
            case R.id.study_plans_back_button: {
                onBackPressed();
                break;
            }
            case R.id.detailed_log: {
                // The adapters are created empty but override getCount and read logEntries
                // directly, so they always reflect the current list. Weekly plans get the timed
                // row layout and header; other plans get the milestone ones. The list is then
                // scrolled to getSelectedPosition, which is -1 when there are no entries.
                if(studyPlan.getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY) {
                    DetailedLogAdapterForTimedStudyPlan adapter = new DetailedLogAdapterForTimedStudyPlan(
                            BookshelfApp.getAppContext(), R.layout.statistics_single_row_layout);
                    listViewStudyPlanLogEntries.setAdapter(adapter);
                    listViewStudyPlanLogEntries.setSelection(getSelectedPosition());
                    logEntriesHeaderLayoutTimed.setVisibility(View.VISIBLE);
                    logEntriesHeaderLayoutMilestone.setVisibility(View.GONE);
                    logsView.setVisibility(View.VISIBLE);
                    detailsView.setVisibility(View.GONE);

                } else {
                    DetailedLogAdapterForMilestoneStudyPlan adapterMilestone = new DetailedLogAdapterForMilestoneStudyPlan(
                            BookshelfApp.getAppContext(), R.layout.statistics_single_row_layout_milestone);
                    listViewStudyPlanLogEntries.setAdapter(adapterMilestone);
                    listViewStudyPlanLogEntries.setSelection(getSelectedPosition());
                    logEntriesHeaderLayoutTimed.setVisibility(View.GONE);
                    logEntriesHeaderLayoutMilestone.setVisibility(View.VISIBLE);
                    logsView.setVisibility(View.VISIBLE);
                    detailsView.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.next_month: {
                // Moves the shown month by one using the shared calendar, then refreshes the
                // label. Calendar month arithmetic handles year boundaries, so December forward
                // gives January of the next year.
                calendar.setTime(date);
                calendar.add(Calendar.MONTH, 1);
                date = calendar.getTime();
                selectedMonth.setText(monthFormater.format(date));
                break;
            }
            case R.id.previous_month: {
                calendar.setTime(date);
                calendar.add(Calendar.MONTH, -1);
                date = calendar.getTime();
                selectedMonth.setText(monthFormater.format(date));
                break;
            }
        }
    }

    /**
     * Row to scroll the detailed list to. Returns -1 when there are no entries; otherwise compares
     * today against the first entry, the last entry and each entry at day precision.
     */
    private int getSelectedPosition(){

        if(logEntries.size() == 0){
            return -1;
        }
        Calendar firstEntry = Calendar.getInstance();
        firstEntry.setTime(logEntries.get(0).getLogDate());

        Calendar lastEntry = Calendar.getInstance();
        lastEntry.setTime(logEntries.get(logEntries.size() -1).getLogDate());

        Calendar today = Calendar.getInstance();
        if (Utils.compareDateWithDayPrecision(today, firstEntry) > -1){
            return 0;
        }
        if (Utils.compareDateWithDayPrecision(today, lastEntry) < 1){
            return logEntries.size() - 1;
        }
        int index = 0;
        Calendar compareCal = Calendar.getInstance();
        for (int i = 0; i < logEntries.size(); i++){
            compareCal.setTime(logEntries.get(i).getLogDate());
            if (Utils.compareDateWithDayPrecision(today, compareCal) == 0){
                return i;
            }
            if (Utils.compareDateWithDayPrecision(compareCal, today) == 1){
                index = i;
            }
        }
        return index;
    }

    /**
     * List adapter for weekly plans: one row per log entry, showing the date, the minutes read and
     * either the minutes left or a done image.
     */
    private class DetailedLogAdapterForTimedStudyPlan extends ArrayAdapter{

        DetailedLogAdapterForTimedStudyPlan(Context context, int resourceId) {
            super(context, resourceId);
        }

        @Override
        public int getCount() {
            return logEntries.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Long date format for each row, for example a weekday, day, month and year.
            SimpleDateFormat preV4 = new SimpleDateFormat("E, dd MMM yyyy", Locale.US);
            ViewHolderForTimedStudyLog viewHolder;
            // Row views are recycled. A new row gets its ViewHolder stored in the tag, and a
            // reused row gets it back from there.
            if (convertView == null){
                convertView = infalter.inflate(R.layout.statistics_single_row_layout, parent, false);
                viewHolder = new ViewHolderForTimedStudyLog();
                viewHolder.tvLogDate = (TextView) convertView.findViewById(R.id.tv_log_date);
                viewHolder.tvLogRead = (TextView) convertView.findViewById(R.id.tv_log_read);
                viewHolder.tvLogLeft = (TextView) convertView.findViewById(R.id.tv_log_left);
                viewHolder.ivLogLeft = (ImageView) convertView.findViewById(R.id.iv_log_left);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderForTimedStudyLog) convertView.getTag();
            }
            if (logEntries.get(position) != null) {
                DBStudyPlanLog currentEntry = logEntries.get(position);
                viewHolder.tvLogDate.setText(preV4.format(currentEntry.getLogDate()));
                Calendar tempCalendar = Calendar.getInstance();
                tempCalendar.setTime(currentEntry.getLogDate());
                // When the helper's day-precision comparison of the log date against now is zero
                // or more, the read and left values are shown. Otherwise all three value views are
                // hidden.
                if(Utils.compareDateWithDayPrecision(tempCalendar, Calendar.getInstance()) >= 0){
                    // Minutes left use integer division of the seconds still missing. Goal 1800
                    // with 1200 read gives 10, shown as "-10". Goal 1800 with 1750 read gives 0,
                    // so that row shows as done.
                    int minutesLeft = (StudyPlansController.getInstance().getSelectedStudyPlan().getDuration() - logEntries.get(position).getDuration())/60;
                    if (minutesLeft <= 0) {
                        viewHolder.tvLogRead.setTextColor(context.getResources().getColor(R.color.db_green));
                        viewHolder.tvLogLeft.setTextColor(context.getResources().getColor(R.color.db_green));
                        viewHolder.tvLogLeft.setVisibility(View.GONE);
                        viewHolder.ivLogLeft.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.tvLogRead.setTextColor(context.getResources().getColor(R.color.plus_orange));
                        viewHolder.tvLogLeft.setTextColor(context.getResources().getColor(R.color.plus_orange));
                        viewHolder.tvLogLeft.setText("-" + minutesLeft);
                        viewHolder.tvLogLeft.setVisibility(View.VISIBLE);
                        viewHolder.ivLogLeft.setVisibility(View.GONE);
                    }
                    // Every branch sets the visibility of each value view, so a recycled row does
                    // not keep the state of the entry it showed before.
                    viewHolder.tvLogRead.setVisibility(View.VISIBLE);
                    int minutes = logEntries.get(position).getDuration()/60;
                    viewHolder.tvLogRead.setText(String.valueOf(minutes));
                } else {
                    viewHolder.tvLogLeft.setVisibility(View.GONE);
                    viewHolder.ivLogLeft.setVisibility(View.GONE);
                    viewHolder.tvLogRead.setVisibility(View.GONE);
                }
            }
            // Even rows are transparent and odd rows lightly tinted, giving alternating stripes.
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.color.transparent);
            } else {
                convertView.setBackgroundResource(R.color.white_95_percent_transparent);
            }
            return convertView;
        }
    }

    /**
     * List adapter for non-weekly plans: each row shows the scheduled date and, when present, the
     * completion date. The completion date is coloured by the helper's day-precision comparison of
     * the scheduled and completion dates. This adapter reuses the timed ViewHolder but fills only
     * its date and read fields.
     */
    private class DetailedLogAdapterForMilestoneStudyPlan extends ArrayAdapter{

        DetailedLogAdapterForMilestoneStudyPlan(Context context, int resourceId) {
            super(context, resourceId);
        }

        @Override
        public int getCount() {
            return logEntries.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SimpleDateFormat preV4 = new SimpleDateFormat("E, dd MMM yyyy", Locale.US);
            ViewHolderForTimedStudyLog viewHolder;
            if (convertView == null){
                convertView = infalter.inflate(R.layout.statistics_single_row_layout_milestone, parent, false);
                viewHolder = new ViewHolderForTimedStudyLog();
                viewHolder.tvLogDate = (TextView) convertView.findViewById(R.id.tv_log_date);
                viewHolder.tvLogRead = (TextView) convertView.findViewById(R.id.tv_log_read);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderForTimedStudyLog) convertView.getTag();
            }
            DBStudyPlanLog currentEntry = logEntries.get(position);
            if (currentEntry != null) {
                viewHolder.tvLogDate.setText(preV4.format(currentEntry.getLogDate()));
                Calendar scheduleDate = Calendar.getInstance();
                scheduleDate.setTime(currentEntry.getLogDate());
                if(currentEntry.getDateCompleted() != null){
                    viewHolder.tvLogRead.setText(preV4.format(currentEntry.getDateCompleted()));
                    Calendar completionDate = Calendar.getInstance();
                    completionDate.setTime(currentEntry.getDateCompleted());
                    if((Utils.compareDateWithDayPrecision(scheduleDate, completionDate) <= 0)){
                        viewHolder.tvLogRead.setTextColor(context.getResources().getColor(R.color.db_green));
                    } else {
                        viewHolder.tvLogRead.setTextColor(context.getResources().getColor(R.color.plus_orange));
                    }
                } else {
                    // The text is cleared for entries without a completion date, so a recycled row
                    // does not show another entry's date.
                    viewHolder.tvLogRead.setText("");
                }
            }
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.color.transparent);
            } else {
                convertView.setBackgroundResource(R.color.white_95_percent_transparent);
            }
            return convertView;
        }
    }


    /**
     * Caches the row's child views so getView does not search for them on every bind. The
     * milestone rows leave tvLogLeft and ivLogLeft null.
     */
    private class ViewHolderForTimedStudyLog {
        TextView tvLogDate, tvLogRead, tvLogLeft;
        ImageView ivLogLeft;
    }
}
