/*
 * Binds a book's study plans into rows of a ListView, with two layouts: weekly (timed) plans show
 * the name, the planned duration, the session time, a progress pie and a start/pause control, and
 * every other plan type shows seek bars built from its linked log entries. When the controller has
 * a non-empty session list at construction, a Timer ticks every second off the main thread. Each
 * tick recomputes each session's times, then posts to the main thread to store them in
 * durationTimesMap and patch the visible rows. getView reads the same map when rows are bound
 * later, and the ticks go on until stopstudyPlansDurationTimer is called.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToStudyPlanLog;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.datamodel.DBStudyPlanLog;
import com.torvotro.bookshelf.events.v4.EvtDismissStudyPlansPopup;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanForBookStartedOrStopped;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.myAccount.AddStudyPlanFragmentFactory;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.StudyPlansController;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class StudyPlansForBookListViewAdapter extends ArrayAdapter<DBStudyPlan> {
    /**
     * Caches the child views found once per inflated row, so a recycled row skips the findViewById
     * calls; the timed and milestone views live in the same row and are toggled by visibility.
     */
    public static class ViewHolder {
        TextView tvTimedFirstLine;
        TextView tvTimedSecondLine;
        TextView tvTimedDuration;
        ImageView ivTimedAction;
        TextView tvTimedAction;     // the word on ivTimedAction: Start or Pause, as its image
        RelativeLayout timedContainer;
        View milestoneContainer;
        TextView tvMilestoneFirstLine;
        TextView tvMilestoneSecondLine;
        SeekBar sbMilestone;
        SeekBar sbMilestoneTarget;
        ProgressBar timedStudyPlanProgressBar;
    }

    private final Context mContext;
    private final List<DBStudyPlan> itemsArrayList;
    private EBookFragmentControllerStudyPlan controllerForWeeklyStudyPlans;
    private final String pauseReadingContentDescription;
    private final String startReadingContentDescription;
    private Timer studyPlansDurationTimer;
    /**
     * Keyed by plan id; written only inside the runnable posted to the main looper and read by
     * getView on that same thread; stays null when no timer was created.
     */
    private HashMap<String, DurationTimesMapItem> durationTimesMap;

    /**
     * listView is kept only by the timer task, which uses it to find and update the on-screen rows
     * directly without rebinding the whole list.
     */
    StudyPlansForBookListViewAdapter(Context context, List<DBStudyPlan> itemsArrayList, EBookFragmentControllerStudyPlan controllerForWeeklyStudyPlans, final ListView listView) {
        super(context, R.layout.study_plans_for_book_listview_item, itemsArrayList);

        this.mContext = context;
        this.itemsArrayList = itemsArrayList;
        this.controllerForWeeklyStudyPlans = controllerForWeeklyStudyPlans;

        EBookFragmentControllerStudyPlan controller = controllerForWeeklyStudyPlans;
        // The timer and map are created only when sessions already exist; otherwise
        // durationTimesMap stays null and every timed row shows an empty duration and zero
        // progress.
        if (controller != null && controller.getEbookStudyPlansSession() != null && !controller.getEbookStudyPlansSession().isEmpty()) {
            durationTimesMap = new HashMap<>();
            studyPlansDurationTimer = new Timer();
            studyPlansDurationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, so the results are gathered into a local map
                    // first and handed to the main thread in one piece.
                    if (controllerForWeeklyStudyPlans.getEbookStudyPlansSession() != null) {
                        final HashMap<String, DurationTimesMapItem> updates = new HashMap<>();
                        for (EBookFragmentControllerStudyPlan.StudyPlanSession studyPlanSession : controllerForWeeklyStudyPlans.getEbookStudyPlansSession()) {
                            if (studyPlanSession != null) {
                                // The finish time is marked before the elapsed time is calculated
                                // and formatted, so each tick measures up to the current moment.
                                studyPlanSession.markReadSessionFinishTime();
                                studyPlanSession.calculateReadingSessionElapsedTime();
                                String durationInHMS= studyPlanSession.formatReadingSessionRemainingTimeAsHMS();
                                DurationTimesMapItem durationTimesMapItem = new StudyPlansForBookListViewAdapter.DurationTimesMapItem(
                                        durationInHMS, studyPlanSession.getReadSessionElapsedTime());
                                updates.put(studyPlanSession.getStudyPlan().getPlanId(), durationTimesMapItem);
                            }
                        }

                        // View changes must happen on the UI thread, so the map update and row
                        // patching are posted to the main looper.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                durationTimesMap.putAll(updates);
                                // Walks every plan but touches only weekly plans that are on
                                // screen; off-screen rows pick up the stored values from the map
                                // when getView binds them.
                                for (int i = 0; i < itemsArrayList.size(); i++) {
                                    if (itemsArrayList.get(i).getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY) {                            //( timed )
                                        if (i < listView.getFirstVisiblePosition() || i > listView.getLastVisiblePosition()) {
                                        } else {
                                            // child views are indexed relative to the first visible row
                                            final View childView = listView.getChildAt(i - listView.getFirstVisiblePosition());
                                            // A missing child ends this whole runnable, so rows
                                            // after it wait for the next tick or for getView.
                                            if (childView == null) {
                                                return;
                                            }
                                            DBStudyPlan lastStudyPlan = itemsArrayList.get(i);
                                            TextView tvTimedDuration =(TextView) childView.findViewById(R.id.sp_lvi_tv_plan_duration);
                                            if (durationTimesMap != null && lastStudyPlan.getPlanId() != null && durationTimesMap.get(lastStudyPlan.getPlanId()) != null) {
                                                tvTimedDuration.setText(durationTimesMap.get(lastStudyPlan.getPlanId()).formattedString);
                                                float percent = 0;
                                                if(lastStudyPlan.getDuration()!=0) {
                                                    // elapsedTime divided by the int duration is long
                                                    // division, so the fraction is dropped before
                                                    // dividing by 10; for example 54000 / 1800 = 30,
                                                    // then 30 / 10.0 = 3.0, which sets progress 3.
                                                    percent = durationTimesMap.get(lastStudyPlan.getPlanId()).elapsedTime / lastStudyPlan.getDuration() / 10.0F;
                                                }
                                                ProgressBar timedStudyPlanProgressBar =(ProgressBar) childView.findViewById(R.id.studyPlanProgressPieViewXml);
                                                timedStudyPlanProgressBar.setProgress((int)percent);
                                            } else {
                                                tvTimedDuration.setText("");
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }, 1000, 1000);
        }

        // These descriptions are read after the timer is scheduled, which is safe because the
        // first tick waits 1000 ms.
        startReadingContentDescription=context.getString(R.string.start_reading_for_study_plan);
        pauseReadingContentDescription=context.getString(R.string.pause_reading_for_study_plan);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        final ViewHolder holder;
        // A fresh row is inflated without attaching it to parent, and its holder is stored as the
        // view's tag so later recycled rows can fetch it back.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.study_plans_for_book_listview_item, parent, false);
            holder = new ViewHolder();
            holder.tvTimedFirstLine = (TextView) rowView.findViewById(R.id.sp_lvi_plan_name);
            holder.tvTimedSecondLine = (TextView) rowView.findViewById(R.id.sp_lvi_plan_second_line);
            holder.tvTimedDuration = (TextView) rowView.findViewById(R.id.sp_lvi_tv_plan_duration);
            holder.ivTimedAction =(ImageView) rowView.findViewById(R.id.sp_lvi_iv_action);
            holder.tvTimedAction = (TextView) rowView.findViewById(R.id.sp_lvi_tv_action);
            holder.timedContainer = (RelativeLayout) rowView.findViewById(R.id.study_plan_timed_layout);
            holder.timedStudyPlanProgressBar = (ProgressBar) rowView.findViewById(R.id.studyPlanProgressPieViewXml);

            holder.milestoneContainer = rowView.findViewById(R.id.sp_lvi_milestone_layout);
            holder.tvMilestoneFirstLine = (TextView) rowView.findViewById(R.id.sp_lvi_milestone_plan_name);
            holder.tvMilestoneSecondLine = (TextView) rowView.findViewById(R.id.sp_lvi_milestone_plan_second_line);
            holder.sbMilestone = (SeekBar) rowView.findViewById(R.id.sp_lvi_milestone_pb);
            holder.sbMilestoneTarget = (SeekBar) rowView.findViewById(R.id.sp_lvi_milestone_target_pb);

            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        final DBStudyPlan currentItem = itemsArrayList.get(position);
        String planName="";
        if(currentItem.getStudyPlanName()!=null) {
            planName = currentItem.getStudyPlanName();
        }
        // Every branch sets both containers' visibility because a recycled row may last have shown
        // the other plan type.
        if(currentItem.getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY) {
            holder.timedContainer.setVisibility(View.VISIBLE);
            holder.milestoneContainer.setVisibility(View.GONE);
            holder.ivTimedAction.setVisibility(View.VISIBLE);
            holder.timedStudyPlanProgressBar.setVisibility(View.VISIBLE);

            // A stopped session shows the play image and Start text; a running one shows pause and
            // Pause.
            boolean isStoppedSession = controllerForWeeklyStudyPlans.isUserStoopedSessionForStudyPlanId(currentItem.getPlanId());
            holder.ivTimedAction.setImageDrawable( isStoppedSession?mContext.getResources().getDrawable(R.drawable.v4_audio_play):mContext.getResources().getDrawable(R.drawable.v4_audio_pause));
            holder.tvTimedAction.setText(isStoppedSession ? R.string.readerbar_start : R.string.readerbar_pause);
            holder.ivTimedAction.setContentDescription(isStoppedSession?startReadingContentDescription+" "+planName:pauseReadingContentDescription+" "+planName);
            holder.ivTimedAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String planId = currentItem.getPlanId();

                    // check if user is stopped session
                    boolean isSessionUserStopped = controllerForWeeklyStudyPlans.isUserStoopedSessionForStudyPlanId(planId);

                    if(isSessionUserStopped)
                    {
                        holder.ivTimedAction.setImageDrawable(mContext.getResources().getDrawable(R.drawable.v4_audio_pause));
                        holder.tvTimedAction.setText(R.string.readerbar_pause);
                        controllerForWeeklyStudyPlans.startReadingForWeeklyStudyPlanForOpenBookByStudyPlanId(planId);

                    }
                    else
                    {
                        holder.ivTimedAction.setImageDrawable(mContext.getResources().getDrawable(R.drawable.v4_audio_play));
                        holder.tvTimedAction.setText(R.string.readerbar_start);
                        controllerForWeeklyStudyPlans.finishReadingForWeeklyStudyPlanForOpenBookByStudyPlanId(planId);
                    }
                    // The event carries the state from before the click, so true goes with a
                    // session that was just started and false with one that was just finished.
                    EventBus.getDefault().post(new EvtStudyPlanForBookStartedOrStopped(controllerForWeeklyStudyPlans.getBookId(), isSessionUserStopped));
                }
            });

            holder.timedContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onStudyPlanClick(currentItem);
                }
            });

            holder.tvTimedFirstLine.setText(planName);

            final int duration = currentItem.getDuration();
            String durationText;

            // duration is in seconds; under one hour only minutes are shown, e.g. 1500 gives
            // "25min", while 5400 gives 1 hour and 90 - 60 = 30 minutes, so "1h 30min".
            if (duration /3600 < 1) {
                durationText = String.format(Locale.US, "%02dmin",
                        TimeUnit.SECONDS.toMinutes(duration) -
                                TimeUnit.SECONDS.toHours(duration)*60);
            } else {
                durationText = String.format(Locale.US, "%dh %02dmin",
                        TimeUnit.SECONDS.toHours(duration),
                        TimeUnit.SECONDS.toMinutes(duration) -
                                TimeUnit.SECONDS.toHours(duration)*60);
            }

            holder.tvTimedSecondLine.setText(String.format(mContext.getString(R.string.time_plan),durationText));

            // Uses the timer's latest values when present; otherwise the duration is cleared and
            // progress is reset so a recycled row keeps no stale numbers.
            if(durationTimesMap!=null && currentItem.getPlanId() != null
                    && durationTimesMap.get(currentItem.getPlanId()) != null) {
                    holder.tvTimedDuration.setText(durationTimesMap.get(currentItem.getPlanId()).formattedString);

                    float percent = 0;
                    if(currentItem.getDuration()!=0) {
                        // Same calculation as the timer task: long division by duration, then
                        // division by 10.
                        percent = durationTimesMap.get(currentItem.getPlanId()).elapsedTime / currentItem.getDuration() / 10.0F;
                    }
                    holder.timedStudyPlanProgressBar.setProgress((int)percent);
            } else {
                holder.tvTimedDuration.setText("");
                holder.timedStudyPlanProgressBar.setProgress(0);
            }

        } else {
            holder.timedContainer.setVisibility(View.GONE);
            holder.milestoneContainer.setVisibility(View.VISIBLE);
            holder.milestoneContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onStudyPlanClick(currentItem);
                }
            });

            holder.tvMilestoneFirstLine.setText(planName);

            Calendar endCal = Calendar.getInstance();
            endCal.setTime(currentItem.getEndDate());
            Calendar cal2 = Calendar.getInstance();
            int daysRemain;
            // Counts whole days by stepping a copy of now forward one day at a time until it is no
            // longer before the end; an end 2.5 days ahead gives 3, and an end already passed
            // gives 0.
            for (daysRemain = 0; cal2.before(endCal); daysRemain++) {
                cal2.add(Calendar.DAY_OF_MONTH, 1);
            }

            List<DBLinkStudyPlanToStudyPlanLog> arrPlans = currentItem.getLinksToLogs();

            int allPlansCount = 0;
            int completedCount = 0;
            int targetCount = 0;

            // With no link list, the second line and both seek bars are left with whatever the row
            // held before.
            if (arrPlans != null) {
                allPlansCount = arrPlans.size();
                Calendar currentDate = Calendar.getInstance();
                int index = 1;
                // index is 1-based and advances only for log entries that are found, so entries
                // missing from storage are skipped without taking a position, while allPlansCount
                // still counts them.
                for (DBLinkStudyPlanToStudyPlanLog l : arrPlans) {
                    DBStudyPlanLog plan = DBStudyPlanLog.findStudyPlanLogEntryById(l.getLogEntryId());
                    if (plan == null) {
                        continue;
                    }
                    Calendar c = Calendar.getInstance();
                    c.setTime(plan.getLogDate());
                    // targetCount keeps the position of the first entry whose comparison with
                    // today is zero or less; later matches are ignored.
                    if(Utils.compareDateWithDayPrecision(c,currentDate)<=0) {
                        if(targetCount==0) {
                            targetCount = index;
                        }
                    }
                    // completedCount is the position of the last completed entry, not a tally;
                    // with entries 1 and 3 completed it becomes 3.
                    if (plan.getDateCompleted() != null) {
                        completedCount = index;
                    }
                    index++;
                }
                // When no entry matched and the last entry compares after today, the target is set
                // to the whole list.
                if(targetCount==0) {
                    DBStudyPlanLog plan = arrPlans.isEmpty() ? null : DBStudyPlanLog.findStudyPlanLogEntryById(arrPlans.get(arrPlans.size()-1).getLogEntryId());
                    if(plan!=null) {
                        Calendar c = Calendar.getInstance();
                        c.setTime(plan.getLogDate());
                        if(Utils.compareDateWithDayPrecision(c,currentDate)>0) {
                            targetCount = arrPlans.size();
                        }
                    }
                } else if(targetCount==1) {
                    DBStudyPlanLog plan = DBStudyPlanLog.findStudyPlanLogEntryById(arrPlans.get(0).getLogEntryId());
                    if(plan!=null) {
                        Calendar c = Calendar.getInstance();
                        c.setTime(plan.getLogDate());
                        if(Utils.compareDateWithDayPrecision(c,currentDate)<0) {
                            targetCount = 0;
                        }
                    }
                }
                // With 3 of 8 it gives 37.5, cut to 37; an empty list gives 0 * 100.0 / 0, which
                // is NaN, and casting NaN to int yields 0.
                int percentCompleted = (int) (completedCount * 100.0 / allPlansCount);

                String secondLine = mContext.getString(R.string.oevrall_all_plan) + " " + percentCompleted +
                        mContext.getString(R.string.percent_completed) + " " +
                        daysRemain + " " + mContext.getString(R.string.days_left);

                holder.tvMilestoneSecondLine.setText(secondLine);

                // Both bars use the full link count as their maximum, which includes entries that
                // were skipped above.
                holder.sbMilestone.setMax(arrPlans.size());
                holder.sbMilestone.setProgress(completedCount);
                // The bars are disabled so they only display progress and cannot be dragged.
                holder.sbMilestone.setEnabled(false);

                holder.sbMilestoneTarget.setMax(arrPlans.size());
                holder.sbMilestoneTarget.setProgress(targetCount);
                holder.sbMilestoneTarget.setEnabled(false);
            }
        }

        return rowView;
    }

    /**
     * Puts the chosen plan and edit flags on the shared StudyPlansController before showing the
     * add-plan fragment, then posts an event to close the study plans popup; mContext must be a
     * MainActivity4 or the cast throws ClassCastException.
     */
    private void onStudyPlanClick(DBStudyPlan studyPlan) {
        StudyPlansController.getInstance().setSelectedStudyPlan(studyPlan);
        StudyPlansController.getInstance().setShownFrom(1);
        StudyPlansController.getInstance().setShowForEdit(true);
        AddStudyPlanFragmentFactory.showAddStudyPlanFragment((MainActivity4)mContext);
        EventBus.getDefault().post(new EvtDismissStudyPlansPopup());
    }

    /**
     * Cancels and purges the timer and drops the reference, so a second call does nothing; a
     * runnable already posted to the main looper can still run once after this.
     */
    void stopstudyPlansDurationTimer () {
        if (studyPlansDurationTimer != null) {
            studyPlansDurationTimer.cancel();
            studyPlansDurationTimer.purge();
            studyPlansDurationTimer = null;
        }
    }


    /**
     * Holds one plan's formatted session time and its elapsed time, as computed on a timer tick;
     * getView and the timer task read both fields.
     */
    public static class DurationTimesMapItem {
        String formattedString;
        long elapsedTime;
        DurationTimesMapItem (String formattedString, long elapsedTime) {
            this.formattedString = formattedString;
            this.elapsedTime = elapsedTime;
        }
    }

}
