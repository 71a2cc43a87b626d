/*
 * Static helpers for the reading app. They parse brace-wrapped coordinate strings into Point and
 * Rect values, build spoken accessibility descriptions, decide subscription badges and free
 * status, wrap search matches in HTML underline and bold tags, animate views open and shut, pick
 * resources by API level, locate storage folders and clear state on logout. Almost everything is
 * static and stateless. Only loadFileFromAssets and writeContentsOfStringToPath need the instance
 * from instance(). The three getContentDescriptionForBook overloads call shouldShowPlus.
 * shouldShowPlus and isFreeBook both rank plans through getSubscriptionPlanWithHighestPriority.
 */
package com.torvotro.bookshelf.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.ValueCallback;

import com.torvotro.authentication.AuthenticationManager;
import com.torvotro.bookshelf.datamodel.DBAnnotationQuery;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.SubscriptionPlan;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.events.v4.EvtStopLocationService;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.v4.search.BookSearchItem;
import com.torvotro.bookshelf.v4.studytools.NavigationBarFragment;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Utils {
    /**
     * DecimalFormat pattern that prints at most two fraction digits and drops trailing zeros, so
     * 3.10 formats as "3.1" and 3.0 as "3".
     */
    public static final String DECIMAL_FORMAT_TWO_DIGITS_AFTER_DOT = "#.##";
    public static final String DECIMAL_FORMAT_ONE_DIGITS_AFTER_DOT = "#.#";
    /**
     * Plan name that isFreeBook compares against, ignoring case.
     */
    private static final String FREE_STRING = "free";

    /**
     * Number of characters the decorateFoundPhrase methods keep before a match before trimming to
     * a word boundary.
     */
    private static final int symbolsBeforeSearched = 25;

    private static final int totalSearchResultItemLen = 100;

    /**
     * Index 0 is Sunday, so a Calendar.DAY_OF_WEEK value, where SUNDAY is 1, must have 1
     * subtracted before use as an index.
     */
    public static final String[] DAYS_OF_WEEK = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static Utils gInstance = null;
    public static final int TIME_OUT_PAGE_TURN = 3000;
    /**
     * Creates the shared instance lazily on the first call and returns the same object afterwards.
     * Only the two non-static file methods need it.
     */
    public static Utils instance(){
        if(gInstance == null)
            gInstance = new Utils();
        return gInstance;
    }


    /**
     * Returns the digest as lowercase hex, two characters per byte, so 32 characters in all. Any
     * failure prints the stack trace and returns "" instead of throwing.
     */
    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            digest.update(in.getBytes());
            byte[] digestB = digest.digest();
            StringBuilder sb = new StringBuilder();
            for(int i = 0;i < digestB.length;i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 before formatting,
                // so it prints "ff" rather than a sign-extended value.
                sb.append(String.format("%02x", 0xFF & digestB[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static Point pointFromString(String point) {
        int commas = StringUtils.countMatches(point, ",");
        // Three commas means both numbers carry a comma as decimal mark, as in "{1,5,2,5}". The
        // last comma is swapped by reversing the string, and the first one directly, giving
        // "{1.5,2.5}" with the English "." separator.
        if (commas > 1 && commas == 3) {
            String decimalSeparator = "" + new DecimalFormatSymbols(Locale.ENGLISH).getDecimalSeparator();
            String str = point;
            str = StringUtils.reverse(str);
            str = str.replaceFirst(",", decimalSeparator);
            str = StringUtils.reverse(str);
            str = str.replaceFirst(",", decimalSeparator);
            point = str;
        }
        Point point_ = new Point(0,0);
        // After the braces and quotes are removed, only the first two comma-separated fields are
        // read.
        String[] coords = point.replace("{","").replace("}","").replace("\"","").replace("\"","").split("\\,");
        if (coords[0]!=null && !coords[0].isEmpty()) {
            // Every character other than digits, "." and "-" is dropped, so "12px" reads as 12. A
            // field with nothing left becomes 0 rather than throwing.
            coords[0] = coords[0].replaceAll("[^0-9.-]", "");
            if (!coords[0].isEmpty()) {
                // The float is rounded to a whole number before BookshelfApp.convertDPToPixels, so
                // 10.6 enters as 11.
                point_.x = (int) BookshelfApp.convertDPToPixels(Math.round(Float.parseFloat(coords[0])));
            } else {
                point_.x = 0;
            }
        }
        // A missing second field leaves y at 0. Unlike x, an emptied-out y field still goes to
        // parseFloat.
        if(coords.length > 1 && coords[1]!= null && !coords[1].isEmpty()) {
            coords[1] = coords[1].replaceAll("[^0-9.-]", "");
            point_.y = (int) BookshelfApp.convertDPToPixels(Math.round(Float.parseFloat(coords[1])));
        }
        else point_.y = 0;
        return point_;
    }

    /**
     * Expects "{{left,top},{width,height}}". The third and fourth numbers are sizes added to left
     * and top, so "{{10,20},{30,40}}" gives right = left + px(30) and bottom = top + px(40).
     */
    public static Rect rectFromString(String rect)
    {
        Rect r = new Rect(0,0,0,0);
        // A null string, or one shorter than 13 characters, yields the all-zero Rect without
        // parsing.
        if(rect == null || rect.length() < 13)
            return r;
        // Commas become spaces and the split is on each single space, so every field must be
        // separated by exactly one comma or space. An empty field fails to parse.
        String[] coords = rect.replace("{","").replace("}","").replace(',',' ').split("\\ ");
        try {
            int offset =0;
            r.left=(int) BookshelfApp.convertDPToPixels(Math.round(Float.parseFloat(coords[offset++])));
            r.top=(int) BookshelfApp.convertDPToPixels(Math.round(Float.parseFloat(coords[offset++])));
            r.right = r.left +(int) BookshelfApp.convertDPToPixels(Math.round(Float.parseFloat(coords[offset++])));
            r.bottom = r.top +(int) BookshelfApp.convertDPToPixels(Math.round(Float.parseFloat(coords[offset++])));
        }
        catch (Exception e) {
            // Any parse failure, or fewer than four fields, discards partial values and returns
            // the all-zero Rect.
            r=new Rect(0,0,0,0);
            e.printStackTrace();
        }
        return r;
    }


    public static boolean isPermissionGranted(Context context, String permissionName) {
        // Context.checkSelfPermission exists only from API 23, so the pid/uid form is used.
        if (context.checkPermission(permissionName, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED) {
            // Logs only when granted. A denial returns false silently.
            Log.v("wep is ", "Permission is granted");
            return true;
        } else {
            return false;
        }

    }

    /**
     * Appends to the caller's builder rather than returning a string. The order is sample, plus
     * badge, media type, title, authors, ownership, favorite and download state, each part
     * followed by a separator.
     */
    public static void getContentDescriptionForBook(Context context, LibraryItem currentItem, StringBuilder contentDescription, boolean isAvailableForOwnership) {
        if (currentItem.isSample()) {
            contentDescription.append(context.getString(R.string.content_description_sample));
            contentDescription.append(" ");
        }
        if (Utils.shouldShowPlus(currentItem.isPurchased(),currentItem.isSubscription(),currentItem.getSubscriptionPlanIds())) {
            contentDescription.append(context.getString(R.string.content_description_plus));
            contentDescription.append(" ");
        }
        if(currentItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
            contentDescription.append(context.getString(R.string.content_description_audiobook));
        }
        else {
            contentDescription.append(context.getString(R.string.content_description_ebook));
        }
        contentDescription.append(" ");
        contentDescription.append(currentItem.getMedia().getTitle());
        contentDescription.append(". ");
        contentDescription.append(context.getString(R.string.content_description_written_by));
        contentDescription.append(" ");
        contentDescription.append(currentItem.getCommaSeparatedAuthors());
        contentDescription.append(". ");
        // Owned and not-owned wording appears only when the caller says ownership applies to this
        // item.
        if (isAvailableForOwnership) {
            if (currentItem.isInLibrary()) {
                contentDescription.append(context.getString(R.string.content_description_owned));
            } else {
                contentDescription.append(context.getString(R.string.content_description_not_owned));
            }
            contentDescription.append(" ");
        }
        if (currentItem.isFavorite()) {
            contentDescription.append(context.getString(R.string.content_description_marked_as_favorite));
            contentDescription.append(" ");
        }
        if (currentItem.isInLibrary()) {
            if (currentItem.isArchived()) {
                // An archived item with progress -1 or 100 is read as archived. Any other value is
                // read as a percentage, so 40 appends "40" followed by the percents-downloaded
                // string.
                if (currentItem.getDownloadProgress() == -1 || currentItem.getDownloadProgress() == 100) {
                    contentDescription.append(context.getString(R.string.content_description_archived));
                } else {
                    contentDescription.append(currentItem.getDownloadProgress());
                    contentDescription.append(context.getString(R.string.content_description_percents_downloaded));
                }
            } else {
                contentDescription.append(context.getString(R.string.content_description_downloaded));
            }
        }
        contentDescription.append(" ");
    }

    /**
     * Always describes an ebook, taking title and author from the annotation query rather than the
     * book. Ownership is never mentioned.
     */
    public static void getContentDescriptionForBook(Context context, DBBook currentItem, StringBuilder contentDescription, DBAnnotationQuery query) {
        if (currentItem.isSample()) {
            contentDescription.append(context.getString(R.string.content_description_sample));
            contentDescription.append(" ");
        }
        if (Utils.shouldShowPlus(currentItem.isPurchased(),currentItem.isSubscribable(),currentItem.getSubscriptionIds())) {
            contentDescription.append(context.getString(R.string.content_description_plus));
            contentDescription.append(" ");
        }
        contentDescription.append(context.getString(R.string.content_description_ebook));
        contentDescription.append(" ");
        contentDescription.append(query.getTitle());
        contentDescription.append(". ");
        contentDescription.append(context.getString(R.string.content_description_written_by));
        contentDescription.append(" ");
        contentDescription.append(query.getAuthor());
        contentDescription.append(". ");
        if (currentItem.isFavorite()) {
            contentDescription.append(context.getString(R.string.content_description_marked_as_favorite));
            contentDescription.append(" ");
        }
        // Unlike the LibraryItem form, download state here depends only on the archived flag, with
        // no library or progress check.
        if (!currentItem.isArchived()) {
            contentDescription.append(context.getString(R.string.content_description_downloaded));
        }else {
            contentDescription.append(context.getString(R.string.content_description_archived));
        }
        contentDescription.append(" ");
    }

    /**
     * The download phrase is added only for items that are in the library and not archived.
     * Otherwise nothing follows the favorite part.
     */
    public static void getContentDescriptionForBook(Context context, BookSearchItem currentItem, StringBuilder contentDescription, boolean isAvailableForOwnership) {
        if (currentItem.isSample()) {
            contentDescription.append(context.getString(R.string.content_description_sample));
            contentDescription.append(" ");
        }
        if (Utils.shouldShowPlus(currentItem.isPurchased(),currentItem.isSubscribable(),currentItem.getSubscriptionPlans())) {
            contentDescription.append(context.getString(R.string.content_description_plus));
            contentDescription.append(" ");
        }
        if (currentItem.isAudioBook()) {
            contentDescription.append(context.getString(R.string.content_description_audiobook));
        } else {
            contentDescription.append(context.getString(R.string.content_description_ebook));
        }
        contentDescription.append(" ");
        contentDescription.append(currentItem.getTitle());
        contentDescription.append(". ");
        contentDescription.append(context.getString(R.string.content_description_written_by));
        contentDescription.append(" ");
        contentDescription.append(currentItem.getAuthors());
        contentDescription.append(". ");
        if (isAvailableForOwnership) {
            if (currentItem.isInLibrary())
                contentDescription.append(context.getString(R.string.content_description_owned));
            else
                contentDescription.append(context.getString(R.string.content_description_not_owned));

            contentDescription.append(" ");
        }

        if (currentItem.isFavorite()) {
            contentDescription.append(context.getString(R.string.content_description_marked_as_favorite));
            contentDescription.append(" ");
        }
        if (currentItem.isInLibrary()) {
            if (!currentItem.isArchived()) {
                contentDescription.append(context.getString(R.string.content_description_downloaded));
                contentDescription.append(" ");
            }
        }
    }

    public static boolean isPortraitMode(final Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    //This function gives the padding to be used for the header and footer items in a ListView, landscape mode will have a square padding
    //e.g.  ----|=======================================================================================|----
    public static int getListPaddingValue(final Activity activity) {
        // Portrait uses the fixed dimension resource. Landscape computes the side padding from the
        // screen shape.
        if (isPortraitMode(activity)) {
            return (int) activity.getResources().getDimension(R.dimen.v4_library_list_default_padding);
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Half the gap between the screen sides leaves a square middle region. A 1920x1080
            // display gives |1920-1080|/2 = 420 px on each side.
            int difference = Math.abs(displayMetrics.widthPixels - displayMetrics.heightPixels) / 2;
            return difference;
        }
    }

    /**
     * Compares year, month and day only and ignores time of day. The later date sorts first: c1 on
     * March 5 against c2 on March 3 returns -1. A null sorts after any date, and two nulls are
     * equal.
     */
    public static int compareDateWithDayPrecision(Calendar c1, Calendar c2) {
        if (c1 == null && c2 == null)
            return 0;
        if (c2 == null)
            return -1;
        if (c1 == null)
            return 1;
        if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
            if (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) {
                if (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) {
                    return 0;
                } else if (c1.get(Calendar.DAY_OF_MONTH) > c2.get(Calendar.DAY_OF_MONTH)) {
                    return -1;
                } else
                    return 1;
            } else if (c1.get(Calendar.MONTH) > c2.get(Calendar.MONTH))
                return -1;
            else
                return 1;
        } else if (c1.get(Calendar.YEAR) > c2.get(Calendar.YEAR)) {
            return -1;
        } else
            return 1;
    }

    /**
     * Resets the session for logout. Navigation goes back to the DISCOVER tab and stored
     * credentials are cleared. The account is removed only when removeUserOnLogout is set.
     */
    public static void saveUserState(Context context, boolean removeUserOnLogout){
        AppSettings settings = AppSettings.getInstance();
        // The email is read before setEmail(null) below, because logoutAccount needs the old
        // value.
        String oldEmail = settings.getEmail();
        settings.setCurrentBottomNavigationState(NavigationBarFragment.StudyToolsState.DISCOVER.getValue());
        // Opened documents are saved here, before DocumentRegistry.removeAllDocuments further
        // down, so the list still exists when it is written.
        settings.saveOpenedDocuments();
        settings.setShowingNavigation(MainActivity4.isShowingNavigation());
        settings.setUserLogOut(true);
        settings.setEmail(null);
        settings.setPassword(null);
        if (removeUserOnLogout){
            AuthenticationManager auth = new AuthenticationManager((context));
            auth.logoutAccount(oldEmail);
        }
        BookshelfApp.resetCdlCheckShouldRestoreAppSessionInTheFuture();
        MainActivity4.mCurrentFragment = null;
        DocumentRegistry.getInstance().removeAllDocuments();
        // Other components subscribed on the default EventBus react to this event by stopping
        // location work.
        EventBus.getDefault().post(new EvtStopLocationService());
    }

    /**
     * Reads the asset line by line and appends "\n" after every line, including the last, so
     * "\r\n" endings come back as "\n". An IOException returns "".
     */
    public String loadFileFromAssets(String filename) {
        String result = "";
        AssetManager assetManager = BookshelfApp.getAppContext().getAssets();

        InputStream is = null;
        try {
            is = assetManager.open(filename);

            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sBuilder = new StringBuilder();
            boolean endReading = false;
            do {
                String buffer = bReader.readLine();
                endReading = buffer == null;
                if (buffer != null) {
                    sBuilder.append(buffer).append("\n");
                }
            } while (!endReading);

            bReader.close();
            if (is != null)
                is.close();
            result = sBuilder.toString();
        } catch (IOException e) {
            result = "";
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Overwrites any existing file at path with the bytes of in, using the default charset.
     * Failures are printed and not reported to the caller.
     */
    public void writeContentsOfStringToPath(String in, String path) {
        FileOutputStream fos = null;

        // The do-while(false) runs exactly once. break only leaves it early, and finally still
        // closes the stream.
        do {
            try {
                fos = new FileOutputStream(path);
                fos.write(in.getBytes());
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                break;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                break;
            }
            finally{
                try {
                    if (fos != null)
                        fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        while (false);
    }

    /**
     * A book missing from the database counts as archived, so callers treat it as not locally
     * available.
     */
    public static boolean isBookArchived(int bookId){
        DBBook dbBook = DBBook.findBookByBookID(bookId);
        return  (dbBook == null) || dbBook.isArchived();
    }

    /**
     * Returns the first registry slot whose ebook fragment has neither mBook nor mBookResumed set,
     * or -1 when none does. Slots that give a null fragment are skipped.
     */
    public static int getEmptyFragmentIndex() {
        int index = -1;
        for ( int i = 0; i < DocumentRegistry.getInstance().getDocumentCount(); i++ ) {
            EBookFragment fragment = DocumentRegistry.getInstance().getAsEbookFragment(i);
            if (fragment != null) {
                if (fragment.mBook == null && fragment.mBookResumed == null) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Splits into hours, minutes and seconds: 3725 gives [1, 2, 5]. Integer division truncates
     * toward zero, so a negative total gives non-positive parts, for example -61 gives [0, -1,
     * -1].
     */
    public static int [] splitSecondsToTime(int totalSeconds) {
        int[] arr = new int[3];
        arr[0] = totalSeconds / 3600;
        arr[1] = (totalSeconds - (arr[0] * 3600)) / 60;
        arr[2] = (totalSeconds - (arr[0] * 3600 + arr[1] * 60));
        return arr;
    }

    /**
     * serviceToStart must be the fully qualified class name, since it is compared with
     * ComponentName.getClassName().
     */
    public static boolean isServiceRunning(String serviceToStart, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceToStart.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats element 2 of the supplied trace as CALLER and element 3 as CALLEE, so the array needs
     * at least four elements. Returns "Class.method|Class.method|name" and optionally logs the
     * same data with CALLEE's line number.
     */
    public static String revealCaller(StackTraceElement[] mStackTrace, String name, boolean makeLog) {
        StackTraceElement CALLER;
        StackTraceElement CALLEE;
        CALLER = mStackTrace[2];
        CALLEE = mStackTrace[3];
        String infoStr = CALLER.getClassName() + "." + CALLER.getMethodName() + "|"
                + CALLEE.getClassName() + "." + CALLEE.getMethodName() + "|" + name;

        if (makeLog) {
            Log.e("revealCaller info:", "=============================================================");
            Log.e("revealCaller info:", CALLER.getClassName() + "." + CALLER.getMethodName() + " \nis called from\n" +
                    CALLEE.getClassName() + "." + CALLEE.getMethodName() + "\nwith value: " + name + " on line: " + CALLEE.getLineNumber());
        }

        return infoStr;
    }

    /**
     * The activity is used only to look up the color.
     */
    public static void setStatusBarColor(Activity activity, Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Clearing the translucent flag lets a solid color set below be seen instead of the
            // translucent overlay.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clear the flag first, without this it won't work
            window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Add the flag
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Set the color
            window.setStatusBarColor(Utils.getColor(activity, R.color.v4_db_teal_dark));
        }
    }

    public static int getIntegerResource(Context context, int resourceId) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getInteger(resourceId) : context.getResources().getInteger(resourceId);
    }

    /**
     * Context.getColor exists from M on the branch used here; older versions use the
     * Resources form.
     */
    public static int getColor(Context context, int resourceId) {
        // Resources.getColor is the older single-argument form used below M.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getColor(resourceId) : context.getResources().getColor(resourceId);
    }

    public static Drawable getDrawable(Context context, int resourceId) {
        // Context.getDrawable is used from Lollipop on, and the Resources form before that.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getDrawable(resourceId) : context.getResources().getDrawable(resourceId);
    }

    /**
     * Measures the view at the parent's exact width with unbounded height to find its natural
     * height. It then grows the view from 1 px to that height over 500 ms. The parent must be a
     * View because of the cast.
     */
    public static void expand(final View view) {
        if (view == null) return;
        // Prepare the View for the animation
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Captured once before the animation, so content changes during it don't alter the target.
        final int targetHeight = view.getMeasuredHeight();

        // Start from a height of 1px
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Intermediate frames scale the target: with a target of 200 px, halfway gives 100
                // px. The last frame switches to WRAP_CONTENT, so the view can resize later on its
                // own.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(500);
        view.startAnimation(animation);
    }

    /**
     * Shrinks from the current measured height to nothing over 500 ms and marks the view GONE on
     * the last frame. expand sets the height again, so a later expand starts cleanly.
     */
    public static void collapse(final View view) {
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // With an initial height of 200 px, a frame at 0.25 gives 200 - 50 = 150 px.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(500);
        view.startAnimation(a);
    }

    public static String getDeviceLanguage() {
        // Only Portuguese is recognized, ignoring case. Every other device language maps to "en".
        return Locale.getDefault().getLanguage().equalsIgnoreCase("pt")?"pt":"en";
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        // FROM_HTML_MODE_LEGACY keeps the N+ result the same as the older single-argument call.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }

    /**
     * Returns an excerpt that starts at most 25 characters before the first case-insensitive
     * match, with the match wrapped in underline and bold tags. The result always has "..." in
     * front, and content with no match is returned whole.
     */
    public static String decorateFoundPhrase(String content, String searchedItem) {
        String output = "";
        int itemIndex = content.toLowerCase().indexOf(searchedItem.toLowerCase());
        if (itemIndex > -1) {
            // A match at index 40 keeps 25 characters before it and cuts the first 15. A match at
            // index 10 keeps everything before it and cuts nothing.
            int lowerIndex = itemIndex > symbolsBeforeSearched ? symbolsBeforeSearched : itemIndex;
            int difference = itemIndex - lowerIndex;
            output = content.substring(difference);
            if (difference > 0) {
                // try to find an existing blank to split
                int tStartIndex = 0;
                // Trimming only ran when text was cut. Dropping through the first space removes
                // the partial word at the start. With no space, indexOf gives -1 and substring(0)
                // keeps the whole excerpt.
                tStartIndex = output.indexOf(" ");
                output = output.substring(tStartIndex + 1);
            }
            int indexOfSearched = output.toLowerCase().indexOf(searchedItem.toLowerCase());
            if (indexOfSearched >= 0) {
                StringBuilder sb = new StringBuilder(output);
                // The closing tags go in first, so inserting the opening tags afterwards does not
                // shift the end position already used.
                sb.insert(indexOfSearched + searchedItem.length(), "</b></u>");
                output = sb.insert(indexOfSearched, "<u><b>").toString();
            }
        } else output = content;
        output = "..." + output;
        return output;
    }

    public static Spannable getSpannableText(String fixedPart, String mainString, int color) {
        Spannable spannable = new SpannableString(mainString);
        // Colors from the end of fixedPart to the end of mainString: fixed "Total: " (7
        // characters) in "Total: 12" colors "12". fixedPart longer than mainString makes setSpan
        // throw.
        spannable.setSpan(new ForegroundColorSpan(color), fixedPart.length() , mainString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * An owned item never shows the badge. Otherwise it shows only when the highest-priority known
     * plan among the ids has its banner flag set. The list must be non-null even when
     * isItemSubscription is true, because the plan lookup iterates it.
     */
    public static boolean shouldShowPlus(boolean ownershipStatus, boolean isItemSubscription, List<String> subscriptionIdsList){
        if (ownershipStatus) {
            return false;
        }
        //check if there are any available subscriptions
        if (isItemSubscription || subscriptionIdsList.size() != 0) {
            //the item is either with a valid subscription or available from a less or different subscription plan
            //get the Subscription Plan with highest priority
            SubscriptionPlan highestPlan = getSubscriptionPlanWithHighestPriority(subscriptionIdsList);
            return highestPlan != null && highestPlan.isShowBanner();
        }
        return false;
    }

    public static boolean isDigitalVIP(String[] vipStrings) {
        // An empty array returns false at once. Role names match ignoring case, and a null entry
        // would throw here.
        if (vipStrings.length == 0)
            return false;
        for (String vipString: vipStrings) {
            if (vipString.equalsIgnoreCase("digital_vip"))
                return true;
        }
        return false;
    }

    public static boolean isPreviewUser(String[] userRoles) {
        if (userRoles.length == 0)
            return false;
        for (String s: userRoles) {
            // The constant is the receiver, so null entries are skipped instead of throwing.
            if ("bookshelf_preview".equalsIgnoreCase(s))
                return true;
        }
        return false;
    }

    /**
     * Uses the same gate as shouldShowPlus. An item counts as free when the top-ranked plan's name
     * equals the free plan name, ignoring case.
     */
    public static boolean isFreeBook(boolean ownershipStatus, boolean isItemSubscription, List<String> subscriptionIdsList){
        if (!ownershipStatus && (isItemSubscription || subscriptionIdsList.size() != 0)) {
            //the item is either with a valid subscription or available from a less or different subscription plan
            //get the Subscription Plan with highest priority
            SubscriptionPlan highestPlan = getSubscriptionPlanWithHighestPriority(subscriptionIdsList);
            return highestPlan != null && highestPlan.getName().equalsIgnoreCase(FREE_STRING);
        }
        return false;
    }

    /**
     * Ids missing from the plan map are skipped, and null is returned when none are known. The
     * comparison is strictly greater, so ties keep the earliest id: priorities 2, 5, 5 pick the
     * first 5.
     */
    private static SubscriptionPlan getSubscriptionPlanWithHighestPriority(List<String> subscriptionIdsList) {
        SubscriptionPlan highestSubPlan = null;
        // The map of all plans is fetched again on every call.
        Map<String, SubscriptionPlan> planMap = new SubscriptionPlan().getAllSubscriptionPlans();
        for (String planId : subscriptionIdsList) {
            if (planMap.containsKey(planId)) {
                if (highestSubPlan == null) {
                    highestSubPlan = planMap.get(planId);
                } else {
                    //compare the current item with the already found item and get the higher value
                    SubscriptionPlan tempPlan = planMap.get(planId);
                    if (tempPlan.getPriority() > highestSubPlan.getPriority()) {
                        highestSubPlan = tempPlan;
                    }
                }
            }
        }
        return highestSubPlan;
    }

    /**
     * Runs the callback once on the main thread after the delay, passing the stored argument. The
     * Handler is not returned, so the caller has no way to cancel the posted task.
     */
    public static void startOperationTimeoutHandler(final String operationName, final int timeoutDelayInMilliseconds, final boolean lastOperationState,
                                                    final Object timeOutExpiredOperationArgument, final ValueCallback<Object> timeOutExpiredoperation) {
        final Handler pageTurnTimeOutHandler = new Handler(Looper.getMainLooper());
        pageTurnTimeOutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(operationName, "startOperationTimeoutHandler... executed");
                if (timeOutExpiredoperation != null)
                    timeOutExpiredoperation.onReceiveValue(timeOutExpiredOperationArgument);
            }
        }, timeoutDelayInMilliseconds);
    }

    /**
     * Helps decorating the searched phrase for search results.
     *
     * @return Decorated string for the textview.
     */
    public static String decorateFoundPhraseForSearch(String content, String searchedItem) {
        // Same excerpt and highlighting as decorateFoundPhrase, but with no "..." prefix, so a
        // missing match returns content unchanged.
        String output = "";
        int itemIndex = content.toLowerCase().indexOf(searchedItem.toLowerCase());
        if (itemIndex > -1) {
            int lowerIndex = itemIndex > symbolsBeforeSearched ? symbolsBeforeSearched : itemIndex;
            int difference = itemIndex - lowerIndex;
            output = content.substring(difference);
            if (difference > 0) {
                // try to find an existing blank to split
                int tStartIndex = 0;
                tStartIndex = output.indexOf(" ");
                output = output.substring(tStartIndex + 1);
            }

            int indexOfSearched = output.toLowerCase().indexOf(searchedItem.toLowerCase());
            if (indexOfSearched >= 0) {
                StringBuilder sb = new StringBuilder(output);
                sb.insert(indexOfSearched + searchedItem.length(), "</b></u>");
                output = sb.insert(indexOfSearched, "<u><b>").toString();
            }
        } else
            output = content;

        return output;
    }

    /**
     * Decorates content on InfoView.
     */
    public static String decorateContentForInfoScreen(String content) {
        String output = content;
        // Reads the phrase from the app-wide search model. Each space-separated word highlights
        // only its first case-insensitive occurrence. An empty word from consecutive spaces
        // matches at index 0 and inserts an empty tag pair at the start.
        String[] searchWords = BookshelfApp.bookshelfAppSearchModel.searchPhrase.split(" ");

        for(String word : searchWords) {
            // search in the already decorated text so earlier insertions don't shift the positions
            int itemIndex = output.toLowerCase().indexOf(word.toLowerCase());
            if (itemIndex > -1) {
                StringBuilder sb = new StringBuilder(output);
                // End tags are inserted before start tags so the first index stays valid for the
                // second insert.
                sb.insert(itemIndex + word.length(), "</b></u>");
                output =  sb.insert(itemIndex, "<u><b>").toString();
            }
        }

        return output;
    }

    /**
     * Returns the shorter screen side in pixels: 1080x1920 gives 1080 in either orientation.
     */
    public static int getSmallestWidth(Activity activity){
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int diameterInPx;
        if(metrics.widthPixels > metrics.heightPixels){
            diameterInPx = metrics.heightPixels;
        } else{
            diameterInPx = metrics.widthPixels;
        }

        return diameterInPx;
    }

    /**
     * Near-white means red at least 240 and green and blue each within 15 of red. 0xF5F0EB has red
     * 245, green 240 and blue 235, so it passes. Alpha is ignored.
     */
    public static boolean isColorCloseToWhite(int color) {
        //like Color.WHITE
        boolean result = false;
        int redValue = Color.red(color);
        int greenValue = Color.green(color);
        int blueValue = Color.blue(color);
        if (redValue >= 240) {
            // close to white, next - grayscale check
            int greenDiff = Math.abs(redValue - greenValue);
            int blueDiff = Math.abs(redValue - blueValue);
            if (greenDiff <= 15 && blueDiff <= 15)
                result = true;
        }
        return result;
    }

    public static boolean isExternalSDCardMounted() {
        File[] paths = BookshelfApp.getAppContext().getExternalFilesDirs(null);
        // getExternalFilesDirs puts the primary storage at index 0. A non-null second entry means
        // a secondary volume is available to the app.
        return paths != null && paths.length > 1 && paths[1] != null;
    }

    /**
     * Prefers the app's folder on the secondary volume. Otherwise it falls back to the root of
     * primary external storage, which is not app-specific, and returns null when that does not
     * exist either.
     */
    public static String getExternalSDCardFolderPath() {
        File[] paths = BookshelfApp.getAppContext().getExternalFilesDirs(null);
        File sdCard = null;
        if (paths != null && paths.length > 1 && paths[1] != null)
            sdCard = paths[1];
        if (sdCard != null)
            return sdCard.getAbsolutePath();
        else {
            File file = Environment.getExternalStorageDirectory();
            if (file.exists()) {
                return file.getAbsolutePath();
            }
            else
                return null;
        }
    }

    /**
     * Maps each listed packed color value to its name string. Any unlisted value falls back to the
     * same string as the first case.
     */
    public static int getColorStringId(int colorID) {
        switch (colorID) {
            case 16775269:
                return R.string.yellow;
            case 5744114:
                return R.string.blue;
            case 9661252:
                return R.string.brown;
            case 13027014:
                return R.string.gray;
            case 16462645:
                return R.string.red;
            case 10412657:
                return R.string.green;
            case 7922169:
                return R.string.light_blue;
            case 10517986:
                return R.string.purple;
            case 16754253:
                return R.string.orange;
            case 16751059:
                return R.string.pink;
        }
        return R.string.yellow;
    }
}
