/*
 * Shows a popup for picking a sleep timer option (end of chapter, one hour, 30 minutes, 15 minutes
 * or off) over a full-screen dim layer that is opened along with it. The view is built once from
 * the constructor: colours follow the app theme, the option stored in AppSettings is drawn in teal
 * on a placeholder background, and for a timed option with a stored end time a Timer refreshes a
 * remaining-time label every 300 ms. A click stores the chosen value in AppSettings, posts an
 * EvtSleepTimerSet on the default EventBus and dismisses the popup. Dismissal closes the dim layer
 * and stops the countdown.
 */
package com.torvotro.bookshelf.documents.audio;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvotro.bookshelf.events.v4.EvtSleepTimerSet;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

class SleepTimerPopup extends BookshelfPopup implements View.OnClickListener {
    private final Activity activity;
    /**
     * Full-screen layer behind the popup, opened in createView and closed in onDismissCalled.
     */
    private PopupWindow dimTheScreenPopup;
    /**
     * Non-null only while a countdown is running; stopCountDownTimer sets it back to null.
     */
    private Timer countDownTimer;
    private TextView remainingTimeTextView;

    SleepTimerPopup(Activity activity) {
        super(activity);
        this.activity = activity;
        createView();
    }

    /**
     * Closes the dim layer and stops any countdown so that neither outlives the popup.
     */
    @Override
    public void onDismissCalled() {
        dimTheScreenPopup.dismiss();
        stopCountDownTimer();
    }

    private void createView() {
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View layout = inflater.inflate(R.layout.sleep_timer_popup, null);
        this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setContentView(layout);
        this.setBackgroundDrawable(new BitmapDrawable(null, ""));
        this.setOutsideTouchable(true);
        this.setFocusable(true);

        //Add the fade into the background at the same time as the popup notification
        View fadeView = inflater.inflate(R.layout.fade_popup, (ViewGroup) getContentView().findViewById(R.id.fadePopup));
        // The last argument leaves the dim layer unfocusable, so focus stays with the focusable
        // timer popup.
        dimTheScreenPopup = new PopupWindow(fadeView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);
        // The dim layer appears as soon as the view is built, at the top-left corner with no
        // gravity.
        dimTheScreenPopup.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 0);

        // Every branch below overwrites this starting value.
        int textColor = 0;
        // White and sepia themes use black option text; any other theme value falls through to the
        // night styling.
        if(AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())) {
            layout.setBackgroundResource(R.drawable.study_session_dialog_shape);
            textColor = Utils.getColor(this.activity, R.color.black);
        }
        else if(AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())) {
            layout.setBackgroundResource(R.drawable.study_session_dialog_shape_sepia);
            textColor = Utils.getColor(this.activity, R.color.black);
        }
        else {
            layout.setBackgroundResource(R.drawable.study_session_dialog_shape_night);
            textColor = Utils.getColor(this.activity, R.color.v4_primary_text_color);
        }

        TextView sleepTimerTitle = (TextView) layout.findViewById(R.id.set_minutes_timer_title);
        // The title and the remaining-time label use the same sub-details colour in every theme.
        sleepTimerTitle.setTextColor(Utils.getColor(this.activity, R.color.v4_sub_details_text_color));

        TextView tv = (TextView) layout.findViewById(R.id.set_minutes_timer_end_of_chapter);
        tv.setTextColor(textColor);
        tv.setOnClickListener(this);

        tv = (TextView) layout.findViewById(R.id.set_minutes_timer_one_hour);
        tv.setTextColor(textColor);
        tv.setOnClickListener(this);

        tv = (TextView) layout.findViewById(R.id.set_minutes_timer_30_min);
        tv.setTextColor(textColor);
        tv.setOnClickListener(this);

        tv = (TextView) layout.findViewById(R.id.set_minutes_timer_15_min);
        tv.setTextColor(textColor);
        tv.setOnClickListener(this);

        tv = (TextView) layout.findViewById(R.id.remove_minutes_timer);
        tv.setTextColor(textColor);
        tv.setOnClickListener(this);

        remainingTimeTextView = (TextView) layout.findViewById(R.id.sleep_timer_remaining_time);
        remainingTimeTextView.setTextColor(Utils.getColor(this.activity, R.color.v4_sub_details_text_color));

        // Only the timed options can start a countdown; NONE and END_OF_CHAPTER turn it off.
        boolean setCountDownTimer = true;
        SleepTimerValues sleepTimerValues = AppSettings.getInstance().getSleepTimerValue();
        // Each case reassigns tv to the stored option's view and colours it teal, which overrides
        // the theme colour set above.
        switch(sleepTimerValues) {
            case NONE:
                tv = (TextView) layout.findViewById(R.id.remove_minutes_timer);
                tv.setTextColor(Utils.getColor(this.activity, R.color.v4_db_teal));
                setCountDownTimer = false;
                break;

            case END_OF_CHAPTER:
                tv = (TextView) layout.findViewById(R.id.set_minutes_timer_end_of_chapter);
                tv.setTextColor(Utils.getColor(this.activity, R.color.v4_db_teal));
                setCountDownTimer = false;
                break;

            case ONE_HOUR:
                tv = (TextView) layout.findViewById(R.id.set_minutes_timer_one_hour);
                tv.setTextColor(Utils.getColor(this.activity, R.color.v4_db_teal));
                break;

            case THIRTY_MINUTES:
                tv = (TextView) layout.findViewById(R.id.set_minutes_timer_30_min);
                tv.setTextColor(Utils.getColor(this.activity, R.color.v4_db_teal));
                break;

            case FIFTEEN_MINUTES:
                tv = (TextView) layout.findViewById(R.id.set_minutes_timer_15_min);
                tv.setTextColor(Utils.getColor(this.activity, R.color.v4_db_teal));
                break;
        }
        // The teal reads on no colour the black options read on, so the chosen one gets its own placeholder.
        tv.setBackgroundResource(R.drawable.audio_sleep_timer_chosen_placeholder);

        // A countdown also needs a stored end time above 0; the 0 delay makes the first update run
        // at once, then every 300 ms.
        if(setCountDownTimer && AppSettings.getInstance().getSleepTimerSetTime() > 0) {
            countDownTimer = new Timer();
            countDownTimer.scheduleAtFixedRate(new CountDownUpdateTask(), 0, 300);
        }
    }

    /**
     * End of chapter and remove also clear the stored end time to 0, while the timed options leave
     * it unchanged here. Clicks on any other view do nothing.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.set_minutes_timer_end_of_chapter) {
            AppSettings.getInstance().setSleepTimerValue(SleepTimerValues.END_OF_CHAPTER);
            AppSettings.getInstance().setSleepTimerSetTime(0);
            EventBus.getDefault().post(new EvtSleepTimerSet());
            this.dismiss();
        } else if(v.getId() == R.id.set_minutes_timer_one_hour){
            AppSettings.getInstance().setSleepTimerValue(SleepTimerValues.ONE_HOUR);
            EventBus.getDefault().post(new EvtSleepTimerSet());
            this.dismiss();
        } else if(v.getId() == R.id.set_minutes_timer_30_min){
            AppSettings.getInstance().setSleepTimerValue(SleepTimerValues.THIRTY_MINUTES);
            EventBus.getDefault().post(new EvtSleepTimerSet());
            this.dismiss();
        } else if(v.getId() == R.id.set_minutes_timer_15_min){
            AppSettings.getInstance().setSleepTimerValue(SleepTimerValues.FIFTEEN_MINUTES);
            EventBus.getDefault().post(new EvtSleepTimerSet());
            this.dismiss();
        } else if(v.getId() == R.id.remove_minutes_timer){
            AppSettings.getInstance().setSleepTimerValue(SleepTimerValues.NONE);
            AppSettings.getInstance().setSleepTimerSetTime(0);
            EventBus.getDefault().post(new EvtSleepTimerSet());
            this.dismiss();
        }
    }

    /**
     * Cancel stops further runs and purge drops the cancelled task; resetting the field to null
     * lets a later call, such as one from dismissal after the countdown has ended, skip all of
     * this.
     */
    private void stopCountDownTimer() {
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer.purge();
            countDownTimer = null;
        }
    }

    /**
     * Runs on the Timer's own background thread at each tick and hands the label update to the
     * main thread.
     */
    private class CountDownUpdateTask extends TimerTask {
        @Override
        public void run() {
            //This runs on a special thread so we need to using something like a handler, which will run on the main thread to run on the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (remainingTimeTextView != null) {
                        // End time read from AppSettings and compared with the current epoch
                        // milliseconds.
                        long sleepTimerTime = AppSettings.getInstance().getSleepTimerSetTime();
                        long currentTime = (new Date()).getTime();
                        long remainingTime = 0;

                        // An end time at or before now leaves the remaining time at 0.
                        if (sleepTimerTime > currentTime) {
                            remainingTime = sleepTimerTime - currentTime;
                        }

                        if(remainingTime > 0) {
                            // Whole seconds, truncated: 125,400 ms gives 125 s and shows "02:05".
                            // Minutes are not split into hours, so 3600 s shows "60:00".
                            remainingTime = remainingTime / 1000;
                            String timeDisplay = String.format(Locale.US, "%02d:%02d", remainingTime / 60, remainingTime % 60);
                            remainingTimeTextView.setText(timeDisplay);
                        } else {
                            // Once time runs out the label stays at "00:00" and the Timer is
                            // stopped from the main thread.
                            remainingTimeTextView.setText("00:00");
                            stopCountDownTimer();
                        }
                    }
                }
            });
        }
    }
}
