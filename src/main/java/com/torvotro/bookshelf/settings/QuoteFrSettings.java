/*
 * Keeps the quote feature's preferences in SharedPreferences: font name and path, font size,
 * whether notifications are on, their interval, weekday and time. Every key is the AppSettings
 * email value plus "@@" plus a fixed suffix, so each account has its own values. The constructor
 * loads all values into fields; most getters then re-read the preferences and refresh the field,
 * while setters write through with apply(). Font sizes and weekdays are stored as ints and
 * converted through the nested enums, and the time is stored as "HH:mm" text and parsed into a
 * shared Calendar.
 */
package com.torvotro.bookshelf.settings;

import android.content.SharedPreferences;
import android.os.Build;

import com.torvotro.bookshelf.utils.FontManager;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Retrieves and saves the user's preferences for Quote FR
 */
public class QuoteFrSettings {

    /**
     * Key suffixes; each is joined to the email prefix with "@@" before use.
     */
    private static final String QUOTE_FONT = "QuoteFont";
    private static final String QUOTE_FONT_PATH = "QuoteFontPath";
    private static final String QUOTE_FONT_SIZE = "QuoteFontSize";
    private static final String QUOTE_NOTIF_STATUS = "QuoteNotifStatus";
    private static final String QUOTE_NOTIF_INTERVAL = "QuoteNotifInterval";
    private static final String QUOTE_DAY = "QuoteNotifDay";
    private static final String QUOTE_TIME = "QuoteNotifTime";
    private static final String DEFAULT_FONT = "Roboto Regular";

    /**
     * Interval codes for getShowNotifInterval; 0 also serves as the default stored day, which
     * DaysOfWeek.fromInteger turns into SUNDAY.
     */
    public static final int DAILY = 0;
    public static final int WEEKLY = 1;

    private String mFont;
    private String mFontPath;
    private FontSize mFontSize;

    private boolean showNotif;
    private int showNotifInterval;
    private DaysOfWeek mDay;

    /**
     * Reminder time; only hour and minute are meaningful, because parsing an "HH:mm" string leaves
     * the date at the epoch day.
     */
    private Calendar calendar;
    /**
     * Locale.US keeps the parsed and formatted digits ASCII whatever the device locale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);

    private SharedPreferences mSharedPreferences;

    QuoteFrSettings(SharedPreferences pref) {
        this.mSharedPreferences = pref;
        this.mFont = mSharedPreferences.getString(AppSettings.mEmail + "@@" + QUOTE_FONT, DEFAULT_FONT);
        this.mFontPath = mSharedPreferences.getString(AppSettings.mEmail + "@@" + QUOTE_FONT_PATH, "");
        // No stored path, so it is looked up by font name among the installed fonts.
        if (this.mFontPath.isEmpty()) {
            this.mFontPath = FontManager.enumerateInstalledFontPaths().get(this.mFont);
        }
        // The stored int maps back to an enum; the default 14 gives FONTSIZE_XSMALL.
        this.mFontSize = FontSize.fromInteger(mSharedPreferences.getInt(AppSettings.mEmail + "@@" + QUOTE_FONT_SIZE, 14));
        // On Android 13 and later, notifications need a runtime permission, so the default follows
        // whether it is granted; older versions default to on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.showNotif = mSharedPreferences.getBoolean(AppSettings.mEmail + "@@" + QUOTE_NOTIF_STATUS,
                    Utils.isPermissionGranted(BookshelfApp.getAppContext(), "android.permission.POST_NOTIFICATIONS"));
        } else {
            this.showNotif = mSharedPreferences.getBoolean(AppSettings.mEmail + "@@" + QUOTE_NOTIF_STATUS, true);
        }
        this.showNotifInterval = mSharedPreferences.getInt(AppSettings.mEmail + "@@" + QUOTE_NOTIF_INTERVAL, DAILY);
        this.mDay = DaysOfWeek.fromInteger(mSharedPreferences.getInt(AppSettings.mEmail + "@@" + QUOTE_DAY, DAILY));
        this.calendar = Calendar.getInstance();
        try {
            // A parse failure only logs, and the calendar keeps the current time from getInstance.
            this.calendar.setTime(sdf.parse(mSharedPreferences.getString(AppSettings.mEmail + "@@" + QUOTE_TIME, "08:00")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each helper opens its own editor and uses apply(), which updates the in-memory values at
     * once and writes to disk in the background.
     */
    private void setString(String KEY, String VALUE) {
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(KEY, VALUE);
        e.apply();
    }

    private void setInt(String KEY, int VALUE) {
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putInt(KEY, VALUE);
        e.apply();
    }

    private void setBoolean(String KEY, boolean VALUE) {
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putBoolean(KEY, VALUE);
        e.apply();
    }

    /**
     * Sets the font
     */
    public void setFont(String font) {
        // Stores the name, then resolves the path from FontManager's name-to-file map and stores
        // that too, so both keys are written together.
        setString(AppSettings.getInstance().getEmail() + "@@" + QUOTE_FONT, font);
        this.mFont = font;
        this.mFontPath = FontManager.fontNameFileNameMap.get(font);
        setString(AppSettings.getInstance().getEmail() + "@@" + QUOTE_FONT_PATH, this.mFontPath);
    }

    public String getFont() {
        // Re-reads the stored name on each call and refreshes the cached field.
        return mFont = mSharedPreferences.getString(AppSettings.mEmail + "@@" + QUOTE_FONT, DEFAULT_FONT);
    }

    public void setFontSize(FontSize size) {
        setInt(AppSettings.getInstance().getEmail() + "@@" + QUOTE_FONT_SIZE, size.intValue());
        this.mFontSize = size;
    }

    public FontSize getFontSize() {
        // A missing value defaults to 18, which fromInteger maps to FONTSIZE_MEDIUM (34).
        return mFontSize = FontSize.fromInteger(mSharedPreferences.getInt(AppSettings.getInstance().getEmail() + "@@" + QUOTE_FONT_SIZE, 18));
    }

    public int getFontSizeInt() {
        return mSharedPreferences.getInt(AppSettings.getInstance().getEmail() + "@@" + QUOTE_FONT_SIZE, 18);
    }

    /**
     * Looks up the path among the installed fonts for any name, without reading or changing stored
     * settings.
     */
    public String getFontPath(String fontName) {
        return FontManager.enumerateInstalledFontPaths().get(fontName);
    }

    public enum FontSize {
        FONTSIZE_XSMALL(14),
        FONTSIZE_SMALL(24),
        FONTSIZE_MEDIUM(34),
        FONTSIZE_LARGE(38),
        FONTSIZE_XLARGE(42);

        private int value;

        FontSize(int value) {
            this.value = value;
        }

        /**
         * Only the five listed sizes round-trip; any other int, for example 18, falls back to
         * FONTSIZE_MEDIUM.
         */
        public static FontSize fromInteger(int i) {
            switch (i) {
                case 14:
                    return FONTSIZE_XSMALL;
                case 24:
                    return FONTSIZE_SMALL;
                case 34:
                    return FONTSIZE_MEDIUM;
                case 38:
                    return FONTSIZE_LARGE;
                case 42:
                    return FONTSIZE_XLARGE;
                default:
                    return FONTSIZE_MEDIUM;
            }
        }

        public int intValue() {
            return value;
        }
    }

    /**
     * Weekday codes run from SUNDAY=0 through SATURDAY=6, and these are the ints stored under the
     * day key.
     */
    public enum DaysOfWeek {
        MONDAY(1),
        TUESDAY(2),
        WEDNESDAY(3),
        THURSDAY(4),
        FRIDAY(5),
        SATURDAY(6),
        SUNDAY(0);

        private int value;

        DaysOfWeek(int value) {
            this.value = value;
        }

        /**
         * Any value outside 0 to 6 yields MONDAY.
         */
        public static DaysOfWeek fromInteger(int i) {
            switch (i) {
                case 1:
                    return MONDAY;
                case 2:
                    return TUESDAY;
                case 3:
                    return WEDNESDAY;
                case 4:
                    return THURSDAY;
                case 5:
                    return FRIDAY;
                case 6:
                    return SATURDAY;
                case 0:
                    return SUNDAY;
                default:
                    return MONDAY;
            }
        }

        public int intValue() {
            return value;
        }

        /**
         * Converts a stored code 0-6 into java.util.Calendar day constants, which run from
         * SUNDAY=1 to SATURDAY=7: 3 (WEDNESDAY) gives 4, 0 (SUNDAY) gives 1, and any other value
         * gives 2, Calendar.MONDAY.
         */
        public static int getCalendarInteger(int day) {
            int i;
            switch (day) {
                case 1:
                    i = 2;
                    break;
                case 2:
                    i = 3;
                    break;
                case 3:
                    i = 4;
                    break;
                case 4:
                    i = 5;
                    break;
                case 5:
                    i = 6;
                    break;
                case 6:
                    i = 7;
                    break;
                case 0:
                    i = 1;
                    break;
                default:
                    i = 2;
            }
            return i;
        }
    }

    public void setDay(DaysOfWeek day) {
        setInt(AppSettings.getInstance().getEmail() + "@@" + QUOTE_DAY, day.intValue());
        this.mDay = day;
    }

    public DaysOfWeek getDay() {
        // With nothing stored, the 0 default yields SUNDAY.
        return mDay = DaysOfWeek.fromInteger(mSharedPreferences.getInt(AppSettings.getInstance().getEmail() + "@@" + QUOTE_DAY, DAILY));
    }

    public int getDayInt() {
        return mSharedPreferences.getInt(AppSettings.getInstance().getEmail() + "@@" + QUOTE_DAY, DAILY);
    }

    /**
     * Writes only the preference; the cached field catches up the next time getShowNotif re-reads
     * it.
     */
    public void setShowNotif(boolean showNotif) {
        setBoolean(AppSettings.getInstance().getEmail() + "@@" + QUOTE_NOTIF_STATUS, showNotif);
    }

    /**
     * Converts the raw stored code straight to a Calendar day; with nothing stored, the 0 default
     * gives 1, Calendar.SUNDAY.
     */
    public int getDayCalendarInt() {
        return DaysOfWeek.getCalendarInteger(mSharedPreferences.getInt(AppSettings.getInstance().getEmail() + "@@" + QUOTE_DAY, DAILY));
    }

    public boolean getShowNotif() {
        String key = AppSettings.getInstance().getEmail() + "@@" + QUOTE_NOTIF_STATUS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.showNotif = mSharedPreferences.getBoolean(key,
                    Utils.isPermissionGranted(BookshelfApp.getAppContext(), "android.permission.POST_NOTIFICATIONS"));
        } else {
            this.showNotif = mSharedPreferences.getBoolean(key, true);
        }
        return this.showNotif;
    }

    /**
     * Sets the notification interval (daily, weekly)
     */
    public void setShowNotifInterval(int interval) {
        setInt(AppSettings.getInstance().getEmail() + "@@" + QUOTE_NOTIF_INTERVAL, interval);
    }

    public int getShowNotifInterval() {
        return showNotifInterval = mSharedPreferences.getInt(AppSettings.getInstance().getEmail() + "@@" + QUOTE_NOTIF_INTERVAL, DAILY);
    }

    /**
     * Re-parses the stored time into the same Calendar instance on each call and returns it, so a
     * caller holding the result sees later overwrites.
     */
    public Calendar getShowTime() {
        try {
            this.calendar.setTime(sdf.parse(mSharedPreferences.getString(AppSettings.mEmail + "@@" + QUOTE_TIME, "08:00")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    /**
     * Keeps the caller's Calendar object as the shared instance, so later getShowTime calls
     * overwrite its time. It stores hour and minute joined by a colon, so 21:30 is saved as
     * "21:30".
     */
    public void setShowTime(Calendar calendar) {
        String showTimeKey = AppSettings.mEmail + "@@" + QUOTE_TIME;
        this.calendar = calendar;
        setString(showTimeKey, calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
    }
}
