/*
 * Builds and runs a popup where the user edits the quote settings: font, text size, whether
 * notifications are on, daily or weekly interval, weekday and time. Each control writes straight
 * into the QuoteFrSettings held by the AppSettings singleton and then posts an EventBus event:
 * EvtQuoteSettingsChanged for font and size, EvtQuoteAlarmSettingsCahnged for the notification
 * schedule. The font list, day list and clock are sub-panels that swap visibility with the main
 * panel vSettings and take its current size. doCustomShow must run before dismissal, because it
 * creates the dimming popup that onDismissCalled closes. An incoming
 * EvtUpdateToggleAfterNotificationSetting brings the toggle and stored flag in line with a value
 * from elsewhere.
 */
package com.torvotro.bookshelf.documents.quotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.torvotro.bookshelf.events.EvtQuoteAlarmSettingsCahnged;
import com.torvotro.bookshelf.events.EvtQuoteSettingsChanged;
import com.torvotro.bookshelf.settings.AbstractFontListAdapter;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.DaysListAdapter;
import com.torvotro.bookshelf.settings.QoutesFontListAdapter;
import com.torvotro.bookshelf.settings.QuoteFrSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.utils.FontManager;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Popup whose state is mostly the stored settings themselves; the fields below cache views and the
 * few values (interval, time, dialog flag) that the listeners compare against.
 */
public class QuotesSettingsPopup extends BookshelfPopup {

	/**
	 * Source of resources, strings, colors and the inflater, and the context for fonts and
	 * adapters.
	 */
	private final Activity activity;
	/**
	 * Main settings panel; hidden while any sub-panel is open, and its measured width and height
	 * are copied onto a sub-panel when that sub-panel opens.
	 */
	private final View vSettings;

	// Fonts
	private final LinearLayout llFontsFragmentContainer;
	/**
	 * Shows the chosen font's name drawn in that font; tapping it, or the selector icon, opens the
	 * font list.
	 */
	private final TextView tvFontSectionName;
	private final ImageView ivFontSelector;
	private final TextView tvFontSectionCommand;
	private final TextView tvFontsBackCommand;
	private final ListView lvFonts;

    /**
     * Day-of-week sub-panel; opened from tvDays and closed by a list pick or either back view.
     */
    private final LinearLayout llDaysContainer;
    private final TextView tvDays;
    private final TextView tvDaysBack;
    private final TextView tvDaysBackCommand;
    private final ListView lvDays;

    /**
     * Time sub-panel holding timePicker; opened from tvClockForward, which shows the stored time.
     */
    private final LinearLayout llClockSection;
    private final TextView tvClockForward;
    private final TextView tvClockBack;
    private final TextView tvClockBackCommand;
    private final TimePicker timePicker;

    /**
     * Notification on/off switch; its listener may ask for the system notification permission
     * before saving.
     */
    private final ToggleButton tbnNotif;

    private final View popupView;

    private final TextView tvNotifDaily;
    private final TextView tvNotifWeekly;

    /**
     * Enabled only while notifications are on; see notfiStatusChangedUI.
     */
    private final LinearLayout llNotifPeriod;

    /**
     * Created only in doCustomShow; onDismissCalled dismisses it, so it has to exist by then.
     */
    private PopupWindow dimTheScreenPopup;

    /**
     * Cached interval: the daily view stores 0 and the weekly view stores 1; the UI code treats 0
     * as daily and any other value as weekly.
     */
    private int showNotifInterval;

    /**
     * Loaded once at construction; positions in the font list index straight into this list.
     */
    private final List<String> arFonts;
    private AbstractFontListAdapter fontsAdapter;
    private DaysListAdapter daysAdapter;

    private final LayoutInflater layoutInflater;
    /**
     * Controls whether switching notifications on without permission shows the dialog. It starts
     * true, the dialog's settings button clears it, and onEventMainThread sets it back to true.
     */
    private boolean shouldShowAppSettingsDialog;

    /**
     * The order of steps matters: every view must be found before the UI-sync helpers use it, and
     * the listeners are attached last in initMechanics. Because of that, setting the starting
     * values here posts no events.
     */
    QuotesSettingsPopup(Activity activity) {
		super(activity);
		this.activity = activity;
        shouldShowAppSettingsDialog = true;

		layoutInflater = (LayoutInflater) this.activity
				.getBaseContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// inflate the custom popup layout
		popupView = layoutInflater.inflate(
                R.layout.quotes_settings_view, null);

        // Font names come from AppSettings; the same list feeds the adapter and the click handler.
        arFonts = AppSettings.getInstance().getFontsAvailable(activity);

        final FrameLayout llGeneralSettingsMain = (FrameLayout) popupView.findViewById(R.id.llGeneralSettingsMain);
        vSettings = popupView.findViewById(R.id.ll_settings);

        llFontsFragmentContainer = (LinearLayout) popupView.findViewById(R.id.fonts_fragment_container);
        tvFontSectionName = (TextView) popupView.findViewById(R.id.tv_font_name);
        tvFontSectionName.setText(AppSettings.getInstance().getQuoteFrSettings().getFont());
        // The display name maps to a font file through fontNameFileNameMap; that file is loaded as
        // the label's typeface.
        tvFontSectionName.setTypeface(FontManager.getTypefaceByPath(activity, FontManager.fontNameFileNameMap.get(AppSettings.getInstance().getQuoteFrSettings().getFont())));

        ivFontSelector = (ImageView) popupView.findViewById(R.id.iv_font_selector);
        tvFontSectionCommand = (TextView) popupView.findViewById(R.id.tv_fonts_command);
        tvFontsBackCommand = (TextView) popupView.findViewById(R.id.tv_fonts_back_command);
        lvFonts = (ListView) popupView
                .findViewById(R.id.lv_fonts);

        tvDays = (TextView) popupView.findViewById(R.id.tvDays);
        // The label indexes Utils.DAYS_OF_WEEK with the stored day's int value.
        tvDays.setText(Utils.DAYS_OF_WEEK[AppSettings.getInstance().getQuoteFrSettings().getDayInt()]);
        // Gives a first description here; notfiStatusChangedUI below rebuilds it once tvDays has
        // its real enabled state.
        setDaysContentDescription();

        llDaysContainer = (LinearLayout) popupView.findViewById(R.id.llDaysContainer);
        lvDays = (ListView) popupView.findViewById(R.id.lvDays);
        tvDaysBack = (TextView) popupView.findViewById(R.id.tvDaysBack);
        tvDaysBackCommand = (TextView) popupView.findViewById(R.id.tvDaysBackCommand);

        llClockSection = (LinearLayout) popupView.findViewById(R.id.llClockContainer);
        tvClockBack = (TextView) popupView.findViewById(R.id.tvClockBack);
        tvClockBackCommand = (TextView) popupView.findViewById(R.id.tvClockBackCommand);
        tvClockForward = (TextView) popupView.findViewById(R.id.tvClockForward);
        timePicker = (TimePicker) popupView.findViewById(R.id.timePicker1);

        SeekBar sbQuotesTextSize = (SeekBar) popupView.findViewById(R.id.sb_text_size);
        // Max 4 gives five positions, 0 to 4, one for each FontSize value from XSMALL to XLARGE.
        sbQuotesTextSize.setMax(4);
        sbQuotesTextSize.setKeyProgressIncrement(1);

        // Moves the bar to the stored size; if no branch matches, the bar keeps its default
        // progress. This runs before the listener is attached, so it saves nothing and posts
        // nothing.
        if (AppSettings.getInstance().getQuoteFrSettings().getFontSize() == QuoteFrSettings.FontSize.FONTSIZE_XSMALL) {
            sbQuotesTextSize.setProgress(0);
        } else if (AppSettings.getInstance().getQuoteFrSettings().getFontSize() == QuoteFrSettings.FontSize.FONTSIZE_SMALL) {
            sbQuotesTextSize.setProgress(1);
        } else if (AppSettings.getInstance().getQuoteFrSettings().getFontSize() == QuoteFrSettings.FontSize.FONTSIZE_MEDIUM) {
            sbQuotesTextSize.setProgress(2);
        } else if (AppSettings.getInstance().getQuoteFrSettings().getFontSize() == QuoteFrSettings.FontSize.FONTSIZE_LARGE) {
            sbQuotesTextSize.setProgress(3);
        } else if (AppSettings.getInstance().getQuoteFrSettings().getFontSize() == QuoteFrSettings.FontSize.FONTSIZE_XLARGE) {
            sbQuotesTextSize.setProgress(4);
        }

        // Every progress change, whether from touch or keys, saves the matching size right away;
        // there is no separate commit step when tracking stops.
        sbQuotesTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                switch (progress) {
                    case 0:
                        AppSettings.getInstance().getQuoteFrSettings().setFontSize(QuoteFrSettings.FontSize.FONTSIZE_XSMALL);
                        break;
                    case 1:
                        AppSettings.getInstance().getQuoteFrSettings().setFontSize(QuoteFrSettings.FontSize.FONTSIZE_SMALL);
                        break;
                    case 2:
                        AppSettings.getInstance().getQuoteFrSettings().setFontSize(QuoteFrSettings.FontSize.FONTSIZE_MEDIUM);
                        break;
                    case 3:
                        AppSettings.getInstance().getQuoteFrSettings().setFontSize(QuoteFrSettings.FontSize.FONTSIZE_LARGE);
                        break;
                    case 4:
                        AppSettings.getInstance().getQuoteFrSettings().setFontSize(QuoteFrSettings.FontSize.FONTSIZE_XLARGE);
                        break;
                }
                // Posts with false after a size change, where a font pick posts with true.
                EventBus.getDefault().post(new EvtQuoteSettingsChanged(false));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
		tbnNotif = (ToggleButton) popupView.findViewById(R.id.tbtn_quotes_notif);
        // Set before initMechanics attaches the checked listener, so the starting value never
        // opens the permission dialog.
        tbnNotif.setChecked(AppSettings.getInstance().getQuoteFrSettings().getShowNotif());

        llNotifPeriod = (LinearLayout) popupView.findViewById(R.id.llNotifPeriod);
        // Must be read before the next two calls, which both branch on it.
        showNotifInterval = AppSettings.getInstance().getQuoteFrSettings().getShowNotifInterval();

        tvNotifDaily = (TextView) popupView.findViewById(R.id.tvNotifDaily);
        tvNotifWeekly = (TextView) popupView.findViewById(R.id.tvNotifWeekly);

        // Paints the daily/weekly pair; then notfiStatusChangedUI enables or disables the
        // dependent views for the stored on/off state.
        notifIntervalButtonsUIChange();

        notfiStatusChangedUI(AppSettings.getInstance().getQuoteFrSettings().getShowNotif());

        // Kept as the calendar field; onTimeChanged changes its hour and minute and hands it back
        // through setShowTime.
        calendar = AppSettings.getInstance().getQuoteFrSettings().getShowTime();

        // sdf is a field initializer, so it is already set even though it is declared further
        // down. HH:mm with Locale.US makes 7:05 pm read "19:05".
        tvClockForward.setText(sdf.format(calendar.getTime()));
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        setNotifForwardContentDescription(calendar);
        // Keeps the picker's child views from taking focus.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

		// Set content view
		setContentView(popupView);

		// Specifies the background for the popup window
		setBackgroundDrawable(new BitmapDrawable(null, ""));

		// Closes the popup when touching outside of it - when looses focus
		setOutsideTouchable(true);

		// Set focusable, so this view can respond to input events
		setFocusable(true);

		// Tablets wrap the popup to its content; phones stretch it to full width. applyTheme later
		// replaces these backgrounds for the same view.
		if (AppSettings.getInstance().isTablet()) {
			setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            llGeneralSettingsMain.setBackgroundResource(R.drawable.quote_settings_shape);
		} else {
			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            llGeneralSettingsMain.setBackgroundResource(R.drawable.quotes_settings_shape_phone);
		}

		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Both adapters are created here, before initMechanics wires the day-list handler that
        // calls daysAdapter.
        initFontList();
        initDaysOfWeek();
		initMechanics();
		applyTheme(llGeneralSettingsMain);

        // Gives the daily and weekly views their first spoken descriptions from the cached
        // interval.
        setFrequencyContentDescription();
	}

    /**
     * Sets width and background from device type, orientation and theme. On tablets the width is
     * 425dp in landscape and 325dp in portrait, each converted to pixels. Any theme that is
     * neither white nor sepia gets the night background. Orientation is read only when this runs,
     * so it does not follow later rotations by itself.
     */
    private void applyTheme(View view){
        if (AppSettings.getInstance().isTablet()) {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                view.getLayoutParams().width = (int) BookshelfApp.convertDPToPixels(425f);
            else
                view.getLayoutParams().width = (int) BookshelfApp.convertDPToPixels(325f);

            // apply theme
            if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue()))
                view.setBackgroundResource(R.drawable.quote_settings_shape);
            else if (AppSettings.getInstance().getTheme()
                    .equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue()))
                view.setBackgroundResource(R.drawable.quote_settings_shape_sepia);
            else
                view.setBackgroundResource(R.drawable.quote_settings_shape_night);
        } else {
            // On phones the panel always spans the popup width, and plain color resources replace
            // the shaped drawables.
            view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            // apply theme
            if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue()))
                view.setBackgroundResource(R.color.white);
            else if (AppSettings.getInstance().getTheme()
                    .equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue()))
                view.setBackgroundResource(R.color.gsi_sepia);
            else
                view.setBackgroundResource(R.color.gsi_night_1);
        }
    }

    /**
     * Draws the two-segment control: the selected side gets the filled stroke and white text, the
     * other side the outline stroke and gray text. A value of 0 selects daily; any other value
     * selects weekly.
     */
    private void notifIntervalButtonsUIChange(){
        if(showNotifInterval == 0){
            tvNotifDaily.setBackgroundResource(R.drawable.top_bottom_left_selected_stroke);
            tvNotifDaily.setTextColor(Color.WHITE);
            tvNotifWeekly.setBackgroundResource(R.drawable.top_bottom_right_stroke);
            tvNotifWeekly.setTextColor(Utils.getColor(activity, R.color.gsi_gray_color));
        }
        else {
            tvNotifWeekly.setBackgroundResource(R.drawable.top_bottom_right_selected_stroke);
            tvNotifWeekly.setTextColor(Color.WHITE);
            tvNotifDaily.setBackgroundResource(R.drawable.top_bottom_left_stroke);
            tvNotifDaily.setTextColor(Utils.getColor(activity, R.color.gsi_gray_color));
        }
    }

	/**
	 * Wires all interaction after the views and adapters exist. A tap that lands on the root view,
	 * not on a child that handles clicks, closes the popup.
	 */
	private void initMechanics() {
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The label and the icon share one listener, so both open the font list.
		tvFontSectionName.setOnClickListener(onFontSectionClick);
		ivFontSelector.setOnClickListener(onFontSectionClick);

		tvFontSectionCommand.setOnClickListener(onFontBackLClick);
		tvFontsBackCommand.setOnClickListener(onFontBackLClick);

        // A tap on a disabled tvDays does nothing, so the day list opens only while notifications
        // are on and weekly.
        tvDays.setOnClickListener(onDaySectionClick);

        tvDaysBack.setOnClickListener(onDaysBackLClick);
        tvDaysBackCommand.setOnClickListener(onDaysBackLClick);

        tvClockForward.setOnClickListener(onClockSectionClick);

        tvClockBack.setOnClickListener(onClockBackLClick);
        tvClockBackCommand.setOnClickListener(onClockBackLClick);

        // 24-hour mode matches the HH:mm label.
        timePicker.setIs24HourView(true);
        // Attached after the constructor set the stored state, so only later user or code changes
        // reach it.
        tbnNotif.setOnCheckedChangeListener(onClockCheckedListener);

        lvDays.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // List positions map to days Sunday through Saturday; a position outside 0 to 6
                // leaves the stored day unchanged.
                switch (position){
                    case 0:
                        AppSettings.getInstance().getQuoteFrSettings().setDay(QuoteFrSettings.DaysOfWeek.SUNDAY);
                        break;
                    case 1:
                        AppSettings.getInstance().getQuoteFrSettings().setDay(QuoteFrSettings.DaysOfWeek.MONDAY);
                        break;
                    case 2:
                        AppSettings.getInstance().getQuoteFrSettings().setDay(QuoteFrSettings.DaysOfWeek.TUESDAY);
                        break;
                    case 3:
                        AppSettings.getInstance().getQuoteFrSettings().setDay(QuoteFrSettings.DaysOfWeek.WEDNESDAY);
                        break;
                    case 4:
                        AppSettings.getInstance().getQuoteFrSettings().setDay(QuoteFrSettings.DaysOfWeek.THURSDAY);
                        break;
                    case 5:
                        AppSettings.getInstance().getQuoteFrSettings().setDay(QuoteFrSettings.DaysOfWeek.FRIDAY);
                        break;
                    case 6:
                        AppSettings.getInstance().getQuoteFrSettings().setDay(QuoteFrSettings.DaysOfWeek.SATURDAY);
                        break;
                }

                // Closes the day panel right away, so one tap both saves the day and returns to
                // the main panel.
                llDaysContainer.setVisibility(View.GONE);
                vSettings.setVisibility(View.VISIBLE);

                // The label is indexed by the list position, not read back from settings.
                tvDays.setText(Utils.DAYS_OF_WEEK[position]);
                setDaysContentDescription();
                // Lets the adapter redraw the list, for example to show the new selection.
                daysAdapter.notifyDataSetChanged();
                EventBus.getDefault().post(new EvtQuoteAlarmSettingsCahnged());
            }
        });

        // Ignored when daily is already selected or notifications are off, so repeat taps post no
        // events.
        tvNotifDaily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                if(showNotifInterval == 0 || !tbnNotif.isChecked())
                    return;

                // Saves and redraws before posting, so listeners read the new interval.
                intervalButtonClicked(0);
                EventBus.getDefault().post(new EvtQuoteAlarmSettingsCahnged());
                setFrequencyContentDescription();
                setFrequencyContentDescription();
            }
        });

        tvNotifWeekly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // Same guard as daily: no effect when weekly is already chosen or the switch is
                // off.
                if(showNotifInterval == 1 || !tbnNotif.isChecked())
                    return;

                intervalButtonClicked(1);
                EventBus.getDefault().post(new EvtQuoteAlarmSettingsCahnged());
                setFrequencyContentDescription();
            }
        });

        // Each change saves the time at once and posts an alarm event, so scrolling the picker
        // posts one event per step.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // The hour is read from the picker and the minute from the callback; both give the
                // same current values. For example, 7:05 sets 07 and 05, and the label shows
                // "07:05".
                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                calendar.set(Calendar.MINUTE, minute);
                tvClockForward.setText(sdf.format(calendar.getTime()));
                AppSettings.getInstance().getQuoteFrSettings().setShowTime(calendar);
                EventBus.getDefault().post(new EvtQuoteAlarmSettingsCahnged());
                setNotifForwardContentDescription(calendar);
            }
        });
	}

	/**
	 * Fills the font list from arFonts, and picking a row saves that font.
	 */
	private void initFontList() {
		// Initialize font list
		lvFonts.setItemsCanFocus(false);

        fontsAdapter = new QoutesFontListAdapter(activity, arFonts);
        lvFonts.setAdapter(fontsAdapter);

		lvFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Returns to the main panel before saving, the same pattern as the day list.
				llFontsFragmentContainer.setVisibility(View.GONE);
				vSettings.setVisibility(View.VISIBLE);

                // Saves the name from arFonts at the clicked position; updateFont then shows it on
                // the section label.
                AppSettings.getInstance().getQuoteFrSettings().setFont(arFonts.get(position));
				updateFont(arFonts.get(position));
                fontsAdapter.notifyDataSetChanged();
                // The true flag separates a font change from a size change, which posts false.
                EventBus.getDefault().post(new EvtQuoteSettingsChanged(true));
			}
		});
	}

    private void initDaysOfWeek(){
        lvDays.setItemsCanFocus(false);
        daysAdapter = new DaysListAdapter(activity);
        lvDays.setAdapter(daysAdapter);
    }

	/**
	 * Shows the full-screen dimming popup first and then this popup above it, anchored top-end.
	 */
	void doCustomShow(View anchorView){
		setAnimationStyle(android.R.style.Animation_Toast);

		View fadeView = layoutInflater.inflate(
				R.layout.fade_popup,
				(ViewGroup)getContentView().findViewById(R.id.fadePopup));

		// Not focusable, so this settings popup, which is focusable, keeps input.
		dimTheScreenPopup = new PopupWindow(fadeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		// Placed 50 pixels down from the top of the window.
		dimTheScreenPopup.showAtLocation(fadeView, Gravity.NO_GRAVITY, 0, 50);

		// The vertical offset comes from a dimension resource converted to pixels.
		showAtLocation(anchorView, Gravity.END | Gravity.TOP, 0, (int)activity.getResources().getDimension(R.dimen.popup_top_offset));
	}

	/**
	 * Gives the day panel the main panel's current measured size, so the popup keeps its size when
	 * the panels swap.
	 */
	private final View.OnClickListener onDaySectionClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(vSettings.getWidth(), vSettings.getHeight());
            llDaysContainer.setLayoutParams(params);

            llDaysContainer.setVisibility(View.VISIBLE);
			vSettings.setVisibility(View.GONE);
		}
	};

    /**
     * Closes the day panel without changing the stored day.
     */
    private final View.OnClickListener onDaysBackLClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            llDaysContainer.setVisibility(View.GONE);
            vSettings.setVisibility(View.VISIBLE);
        }
    };

	/**
	 * Same sizing approach as the day panel, applied to the font list.
	 */
	private final View.OnClickListener onFontSectionClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(vSettings.getWidth(), vSettings.getHeight());
			llFontsFragmentContainer.setLayoutParams(params);

			llFontsFragmentContainer.setVisibility(View.VISIBLE);
			vSettings.setVisibility(View.GONE);
		}
	};

	/**
	 * Both the section command and the back command close the font list without saving a font.
	 */
	private final View.OnClickListener onFontBackLClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			llFontsFragmentContainer.setVisibility(View.GONE);
			vSettings.setVisibility(View.VISIBLE);
		}
	};

    /**
     * On a tablet in landscape the clock panel keeps the main panel's height and wraps its width.
     * Otherwise it keeps the width and uses a fixed 410dp height, converted to pixels.
     */
    private final View.OnClickListener onClockSectionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FrameLayout.LayoutParams params = null;
            if(AppSettings.getInstance().isTablet() && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, vSettings.getHeight());
            else
                params = new FrameLayout.LayoutParams(vSettings.getWidth(), (int)BookshelfApp.convertDPToPixels(410f));

            llClockSection.setLayoutParams(params);

            llClockSection.setVisibility(View.VISIBLE);
            vSettings.setVisibility(View.GONE);
        }
    };

    /**
     * Closes the clock panel; the time was already saved on each picker change.
     */
    private final View.OnClickListener onClockBackLClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            llClockSection.setVisibility(View.GONE);
            vSettings.setVisibility(View.VISIBLE);
        }
    };


    // Without the notification permission, offer to open the app's system settings instead
    private final CompoundButton.OnCheckedChangeListener onClockCheckedListener = (buttonView, isChecked) -> {
        // While the toggle is switched on, the flag is true and the permission is missing, the new
        // checked state is not saved here. It is settled only by the dialog buttons or by a later
        // toggle event.
        if (isChecked && shouldShowAppSettingsDialog
                && !Utils.isPermissionGranted(buttonView.getContext(), "android.permission.POST_NOTIFICATIONS")) {
            // Only a button can close the dialog, because setCancelable(false) blocks back-press
            // and outside taps.
            new AlertDialog.Builder(buttonView.getContext())
                    .setTitle(R.string.bookshelf)
                    .setMessage(R.string.quote_popup_app_setting_dialog_text)
                    .setPositiveButton("settings", (dialog, which) -> {
                        // The switch stays on while the user is sent to the system details screen
                        // for this package.
                        dialog.dismiss();
                        // With the flag cleared, the next switch-on saves directly instead of
                        // asking again.
                        shouldShowAppSettingsDialog = false;
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", buttonView.getContext().getPackageName(), null));
                        buttonView.getContext().startActivity(intent);
                    }).setNegativeButton(R.string.cancel, (dialog, which) -> {
                        // setChecked(false) calls this listener again with false, which takes the
                        // else branch: it saves notifications as off, disables the dependent views
                        // and posts an alarm event. The flag ends true, so the next switch-on asks
                        // again.
                        shouldShowAppSettingsDialog = false;
                        buttonView.setChecked(false);
                        shouldShowAppSettingsDialog = true;
                        dialog.dismiss();
                    }).setCancelable(false)
                    .show();
        } else {
            // Reached when switching off, when permission is granted, or when the flag is false;
            // it saves the state, updates dependent views and posts the change.
            AppSettings.getInstance().getQuoteFrSettings().setShowNotif(isChecked);
            notfiStatusChangedUI(isChecked);
            EventBus.getDefault().post(new EvtQuoteAlarmSettingsCahnged());
        }
    };

	/**
	 * Always updates the label text; the typeface changes only when the name has a file mapping,
	 * otherwise the previous typeface stays.
	 */
	private void updateFont(String strFontName){
		String fileName = FontManager.fontNameFileNameMap.get(strFontName);
        tvFontSectionName.setText(strFontName);

        if(fileName != null){
            Typeface tf = FontManager.getTypefaceByPath(activity, fileName);
            tvFontSectionName.setTypeface(tf);
        }
	}

    /**
     * Saves the new interval and then refreshes the segment colors and the enabled views, since
     * tvDays depends on the interval.
     */
    private void intervalButtonClicked(int interval){
        showNotifInterval = interval;
        AppSettings.getInstance().getQuoteFrSettings().setShowNotifInterval(showNotifInterval);
        notifIntervalButtonsUIChange();
        notfiStatusChangedUI(tbnNotif.isChecked());
    }

    /**
     * tvDays is enabled only when notifications are on and the interval is weekly. For example, on
     * and daily leaves it disabled, and its description then says disabled.
     */
    private void notfiStatusChangedUI(boolean newStatus){
        llNotifPeriod.setEnabled(newStatus);
        tvDays.setEnabled(newStatus && showNotifInterval == 1);
        tvClockForward.setEnabled(newStatus);
        // Must follow setEnabled, because the description reads tvDays.isEnabled().
        setDaysContentDescription();
    }

	/**
	 * Closes the dimming overlay along with this popup.
	 */
	@Override
	public void onDismissCalled() {
		dimTheScreenPopup.dismiss();
	}

	/**
	 * Finds the hour, minute and am/pm pickers inside timePicker through the platform's "hour",
	 * "minute" and "amPm" id names and recolors each.
	 */
	private void setTimePickersTextColor() {
		Resources system = Resources.getSystem();
		int hour_numberpicker_id = system.getIdentifier("hour", "id", "android");
		int minute_numberpicker_id = system.getIdentifier("minute", "id", "android");
		int ampm_numberpicker_id = system.getIdentifier("amPm", "id", "android");

		NumberPicker hour_numberpicker = (NumberPicker) timePicker.findViewById(hour_numberpicker_id);
		NumberPicker minute_numberpicker = (NumberPicker) timePicker.findViewById(minute_numberpicker_id);
		NumberPicker ampm_numberpicker = (NumberPicker) timePicker.findViewById(ampm_numberpicker_id);

		set_numberpicker_text_colour(hour_numberpicker);
		set_numberpicker_text_colour(minute_numberpicker);
		set_numberpicker_text_colour(ampm_numberpicker);
	}

	/**
	 * For each child, reflection reaches NumberPicker's private mSelectorWheelPaint to recolor the
	 * wheel, and the child is recolored as an EditText. Any exception, such as a missing field or
	 * a child of another type, is printed and the loop moves on to the next child.
	 */
	private void set_numberpicker_text_colour(NumberPicker numberPicker){
		final int count = numberPicker.getChildCount();
		final int color = Utils.getColor(activity, R.color.black);
		for(int i = 0; i < count; i++){
			View child = numberPicker.getChildAt(i);
			try{
				Field selectorWheelPaintField = numberPicker.getClass()
						.getDeclaredField("mSelectorWheelPaint");
				selectorWheelPaintField.setAccessible(true);
				((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
				((EditText)child).setTextColor(color);
				numberPicker.invalidate();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}

    /**
     * Shared by the clock label and its description, so both show the same 24-hour text.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Assigned once in the constructor; the time listener changes it in place.
     */
    private final Calendar calendar;

    /**
     * Builds both descriptions from the cached interval. With 0, daily gets the daily text plus
     * "selected" and weekly gets the weekly text plus "not selected"; any other value swaps them.
     */
    private void setFrequencyContentDescription(){
        StringBuilder dailyContentDescription = new StringBuilder();
        StringBuilder weeklyContentDescription = new StringBuilder();

        dailyContentDescription.append(activity.getString(R.string.content_description_daily));
        weeklyContentDescription.append(activity.getString(R.string.content_description_weekly));

        if (showNotifInterval == 0){
            dailyContentDescription.append(activity.getString(R.string.content_description_selected));
            weeklyContentDescription.append(activity.getString(R.string.content_description_not_selected));
        } else {
            dailyContentDescription.append(activity.getString(R.string.content_description_not_selected));
            weeklyContentDescription.append(activity.getString(R.string.content_description_selected));
        }

        tvNotifDaily.setContentDescription(dailyContentDescription);
        tvNotifWeekly.setContentDescription(weeklyContentDescription);
    }

    /**
     * Reads the day from settings and the enabled state from tvDays, so callers must set the
     * enabled state first.
     */
    private void setDaysContentDescription(){
        StringBuilder contentDescription = new StringBuilder();
        contentDescription.append(activity.getString(R.string.content_description_day_set_to));
        contentDescription.append(" ");
        contentDescription.append(Utils.DAYS_OF_WEEK[AppSettings.getInstance().getQuoteFrSettings().getDayInt()]);
        contentDescription.append(". ");
        if(tvDays.isEnabled()){
            contentDescription.append(activity.getString(R.string.content_description_tap_to_edit));
        } else {
            contentDescription.append(activity.getString(R.string.content_description_disbaled));
        }

        tvDays.setContentDescription(contentDescription);
    }

    /**
     * Announces the time in the same HH:mm form as the label, followed by the tap-to-edit hint.
     */
    private void setNotifForwardContentDescription(Calendar calendar){
        StringBuilder contentDescription = new StringBuilder();
        contentDescription.append(activity.getString(R.string.content_description_time_set_for));
        contentDescription.append(" ");
        contentDescription.append(sdf.format(calendar.getTime()));
        contentDescription.append(". ");
        contentDescription.append(activity.getString(R.string.content_description_tap_to_edit));

        tvClockForward.setContentDescription(contentDescription);
    }

    /**
     * EventBus delivers onEventMainThread handlers on the main thread. The handler saves the flag
     * and updates views before setChecked. setChecked calls the listener only when the state
     * changes, and then usually through its else branch, because the dialog flag was cleared. The
     * flag is reset afterwards, and one more alarm event is always posted.
     */
    public void onEventMainThread(EvtUpdateToggleAfterNotificationSetting event){
        AppSettings.getInstance().getQuoteFrSettings().setShowNotif(event.isNotificationsEnabled());
        notfiStatusChangedUI(event.isNotificationsEnabled());
        tbnNotif.setChecked(event.isNotificationsEnabled());
        shouldShowAppSettingsDialog = true;
        EventBus.getDefault().post(new EvtQuoteAlarmSettingsCahnged());
    }
}
