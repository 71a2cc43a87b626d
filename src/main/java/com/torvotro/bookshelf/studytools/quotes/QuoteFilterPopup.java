/*
 * Shows a small popup with three quote filters and a refresh action, and marks the filter the
 * caller passed in as selected. Tapping a filter posts an EvtQuoteFilter with 0, 1 or 2 on the
 * default EventBus and closes the popup, so the filtering itself is done by whatever subscribes to
 * that event. Tapping refresh opens a yes/no dialog on the activity. A yes starts a server quote
 * request unless a sync is already active, and posts EvtRefreshQuotesDB in both cases. Layout,
 * sizing and listeners are all wired once, in the constructor.
 */
package com.torvotro.bookshelf.studytools.quotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torvotro.bookshelf.events.EvtQuoteFilter;
import com.torvotro.bookshelf.events.v4.EvtRefreshQuotesDB;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

public class QuoteFilterPopup extends BookshelfPopup implements View.OnClickListener {
    private Activity activity;
    /**
     * Filter codes are sent in EvtQuoteFilter and compared with the selectedFilter the caller
     * passes; their values 0, 1 and 2 equal the list keys in QuoteSource.
     */
    private final int ALL_FILTER = 0;
    private final int FAVORITE_FILTER = 1;
    private final int USER_ADDED_FILTER = 2;

    private int selectedFilter;

    /**
     * selectedFilter must be stored before createView runs, because createView reads it (and
     * activity) to place the selected marker. A value other than 0, 1 or 2 leaves every marker as
     * the layout defines it.
     */
    public QuoteFilterPopup(Activity activity, int selectedFilter) {
        super(activity);
        this.activity = activity;
        this.selectedFilter = selectedFilter;
        createView();
    }

    @Override
    public void onClick(View view) {
        // Each filter row posts its code and then dismisses. The refresh row first shows the
        // confirmation dialog and then dismisses the popup, while the dialog, built on the
        // activity, stays on screen. Ids not listed here are ignored.
        int id = view.getId();
        if (id == R.id.button_filter_all) {
            EventBus.getDefault().post(new EvtQuoteFilter(ALL_FILTER));
            dismiss();
        } else if (id == R.id.button_filter_favorite) {
            EventBus.getDefault().post(new EvtQuoteFilter(FAVORITE_FILTER));
            dismiss();
        } else if (id == R.id.button_filter_useradded) {
            EventBus.getDefault().post(new EvtQuoteFilter(USER_ADDED_FILTER));
            dismiss();
        } else if (id == R.id.button_refresh) {
            getQuotesRequest();
            dismiss();
        }
    }

    @Override
    public void onDismissCalled() {

    }

    private void createView() {
        // Inflated without a parent, so the width and height set just below decide the popup's
        // size.
        View view = LayoutInflater.from(activity).inflate(R.layout.quote_filter_settings_popup, null);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setWidth(getPopupWidth());

        this.setContentView(view);

        // The size is in raw pixels from a dimension resource, hence COMPLEX_UNIT_PX below;
        // passing it as sp would scale it a second time.
        float textSize = getTextSize();

        TextView filterAllText = (TextView) view.findViewById(R.id.filter_all_text);
        filterAllText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        TextView filterFavText = (TextView) view.findViewById(R.id.filter_favorite_text);
        filterFavText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        TextView filterUserText = (TextView) view.findViewById(R.id.filter_useradded_text);
        filterUserText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        TextView refreshText = (TextView) view.findViewById(R.id.button_refresh_text);
        refreshText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        View filterAll = view.findViewById(R.id.button_filter_all);
        filterAll.setOnClickListener(this);

        View filterFav = view.findViewById(R.id.button_filter_favorite);
        filterFav.setOnClickListener(this);

        View filterUser = view.findViewById(R.id.button_filter_useradded);
        filterUser.setOnClickListener(this);

        View sourceRefreshButton = view.findViewById(R.id.button_refresh);
        sourceRefreshButton.setOnClickListener(this);

        // Exactly one check marker is made visible, and only that row gets the extra "selected"
        // content description for accessibility; for example, selectedFilter 1 shows
        // favorite_selected and hides the other two.
        switch (selectedFilter) {
            case ALL_FILTER:
                filterAll.setContentDescription(activity.getString(R.string.sort_all) + " " + activity.getString(R.string.content_description_selected));
                view.findViewById(R.id.all_selected).setVisibility(View.VISIBLE);
                view.findViewById(R.id.favorite_selected).setVisibility(View.GONE);
                view.findViewById(R.id.useradded_selected).setVisibility(View.GONE);
                break;
            case FAVORITE_FILTER:
                view.findViewById(R.id.all_selected).setVisibility(View.GONE);
                view.findViewById(R.id.useradded_selected).setVisibility(View.GONE);
                view.findViewById(R.id.favorite_selected).setVisibility(View.VISIBLE);
                filterFav.setContentDescription(activity.getString(R.string.sort_fav) + " " + activity.getString(R.string.content_description_selected));
                break;
            case USER_ADDED_FILTER:
                view.findViewById(R.id.all_selected).setVisibility(View.GONE);
                view.findViewById(R.id.favorite_selected).setVisibility(View.GONE);
                view.findViewById(R.id.useradded_selected).setVisibility(View.VISIBLE);
                filterUser.setContentDescription(activity.getString(R.string.sort_user) + " " + activity.getString(R.string.content_description_selected));
                break;
        }

        setAnimationStyle(R.style.ZoomableDialogAnim);
        setBackgroundDrawable(new BitmapDrawable(null, ""));
        // Outside touches and focus let the popup close when the user taps elsewhere, and let it
        // take key input while shown.
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /**
     * Both sizing helpers pick the tablet or phone dimension by AppSettings.isTablet(). They share
     * dimension resources with another popup, so changing those values resizes this one too.
     */
    private float getTextSize() {
        return AppSettings.getInstance().isTablet()
                ? activity.getResources().getDimensionPixelSize(R.dimen.open_link_in_tab_popup_text_size_tablet)
                : activity.getResources().getDimensionPixelSize(R.dimen.open_link_in_tab_popup_text_size_phone);
    }

    private int getPopupWidth() {
        return AppSettings.getInstance().isTablet()
                ? activity.getResources().getDimensionPixelSize(R.dimen.open_link_in_tab_popup_width_tablet)
                : activity.getResources().getDimensionPixelSize(R.dimen.open_link_in_tab_popup_width_phone);
    }

    /**
     * Builds and shows the confirmation at once; the answer arrives later through
     * dialogClickListener, which handles both buttons.
     */
    private void getQuotesRequest() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.bookshelf);
        builder.setMessage(R.string.sync_alert_dialog).setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Skips a second server request while a sync is running, but still posts
                    // EvtRefreshQuotesDB so subscribers are notified either way.
                    if (! Server.getInstance().getQuoteSyncActive()) {
                        Server.getInstance().getQuotesRequest(false);
                    }
                    EventBus.getDefault().post(new EvtRefreshQuotesDB());
                    dialog.dismiss();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };
}
