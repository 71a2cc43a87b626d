/*
 * Builds and shows the audio-book settings popup: three theme swatches, an automatic-download
 * toggle with a help dialog, and a streaming toggle. The constructor inflates the layout, wraps it
 * in AudioSettingsPopupBaseImplementation and wires all listeners. doCustomShow applies the stored
 * theme through AudioSettingsThemeManager and then displays the window. Theme taps change
 * AppSettings and post EvtEBookSettingsChanged and EvtChangeAudioFragmentSettings, and the
 * package-private getters give the theme manager access to the views and the default colour.
 */
package com.torvotro.bookshelf.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torvotro.bookshelf.events.EvtEBookSettingsChanged;
import com.torvotro.bookshelf.events.audioevents.EvtChangeAudioFragmentSettings;
import com.torvotro.bookshelf.events.v4.EvtStreamingOptionChanged;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

public class AudioSettingsPopup implements View.OnClickListener {

    private final PopupWindow popupWindow;
    private Activity parent;

    public AudioSettingsPopup(Activity parentActivity) {
        parent = parentActivity;
        View popupLayout = parentActivity.getLayoutInflater().inflate(R.layout.audio_book_settings_popup, null);

        // Tablets get a fixed width from resources and other devices use the full width; the
        // height always wraps the content.
        int popupWidth;
        if (AppSettings.getInstance().isTablet()) {
            popupWidth = (int) parentActivity.getResources().getDimension(R.dimen.audio_settings_popup_width);
            popupWindow = new AudioSettingsPopupBaseImplementation(parentActivity, popupLayout, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            popupWindow = new AudioSettingsPopupBaseImplementation(parentActivity, popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        audioSettingsTitle = (TextView) popupLayout.findViewById(R.id.audio_settings_title);
        audioSettingsMainLayout = popupLayout.findViewById(R.id.audio_settings_main_layout);
        // The manager receives this before the swatch and circle views below are assigned, so
        // reading them through the getters during its construction would yield null.
        audioThemeManager = new AudioSettingsThemeManager(this);
        ivVal1 = (ImageView) popupLayout.findViewById(R.id.color_1);
        ivVal2 = (ImageView) popupLayout.findViewById(R.id.color_2);
        ivVal3 = (ImageView) popupLayout.findViewById(R.id.color_3);
        tvWhiteCircle = (TextView) popupLayout.findViewById(R.id.tv_white_cicrcle);
        tvSepiaCircle = (TextView) popupLayout.findViewById(R.id.tv_sepia_cicrcle);
        tvNightCircle = (TextView) popupLayout.findViewById(R.id.tv_night_cicrcle);

        // Captured from the white circle before any theme is applied, so it holds the layout's
        // original text colour.
        fontDefaultColor = tvWhiteCircle.getCurrentTextColor();

        ToggleButton btnToggle = (ToggleButton) popupLayout.findViewById(R.id.tbtn_autoDownload);
        // The stored state is set before the listener is attached, so loading it does not write
        // the preference back.
        btnToggle.setChecked(AppSettings.getInstance().getmAudioBookSettings().isAutomaticAudioFileDownloadOn());
        btnToggle.setOnCheckedChangeListener((compoundButton, checked) -> {
            AppSettings.getInstance().getmAudioBookSettings().setAutomaticAudioFileDownloadOn(checked);
            // Every change, on or off, also sets the cellular alert dialog flag to true.
            AppSettings.getInstance().setShowCellularAlertDialog(true);
        });
        ImageView btnHelpAutoDownload = (ImageView) popupLayout.findViewById(R.id.iv_autoDownload);
        btnHelpAutoDownload.setOnClickListener(view -> {
            // Posts to the main looper of the layout's context, so the dialog is built and shown
            // on the main thread after the click handling returns.
            new Handler(popupLayout.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder adb = new AlertDialog.Builder(popupLayout.getContext());
                    adb.setTitle(R.string.audio_automatic_help_icon_dialog_title);
                    adb.setMessage(R.string.audio_automatic_help_icon_dialog_text);
                    adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            AppSettings.getInstance().setShowingPopup(false);
                            d.dismiss();
                        }
                    });
                    adb.setOnCancelListener(d -> AppSettings.getInstance().setShowingPopup(false));
                    // The showing-popup flag is set before the dialog appears. It is cleared when
                    // OK is pressed or the dialog is cancelled.
                    AppSettings.getInstance().setShowingPopup(true);
                    adb.show();
                }
            });
        });

        ivVal1.setOnClickListener(this);
        ivVal2.setOnClickListener(this);
        ivVal3.setOnClickListener(this);

        ToggleButton btnToggle2 = (ToggleButton) popupLayout.findViewById(R.id.tbtn_stream_audio);
        // Same order as the first toggle: the stored value is loaded before the listener exists.
        // Each change persists the value and then posts EvtStreamingOptionChanged.
        btnToggle2.setChecked(AppSettings.getInstance().isStreamingOn());
        btnToggle2.setOnCheckedChangeListener((compoundButton, checked) -> {
            AppSettings.getInstance().setStreamingOn(checked);
            EventBus.getDefault().post(new EvtStreamingOptionChanged());
        });

        // A background drawable together with outside-touchable and focusable lets a touch outside
        // the popup close it and gives the popup key focus.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(null, ""));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

    }

    private ImageView ivVal1, ivVal2, ivVal3;
    private TextView tvWhiteCircle, tvSepiaCircle, tvNightCircle;
    private AudioSettingsThemeManager audioThemeManager;
    private TextView audioSettingsTitle;
    private View audioSettingsMainLayout;


    /**
     * The swatch tapped most recently since the popup was last shown; doCustomShow resets it.
     */
    private View lastClicked = null;
    private int fontDefaultColor;

    /**
     * The theme is applied before showing, so the popup opens in the current colours. It is
     * anchored to the top and end edges, pushed down by the popup_top_offset dimension.
     */
    public void doCustomShow(View view) {
        initGlobalSettingsPopup();
        lastClicked = null;
        popupWindow.showAtLocation(view, Gravity.TOP | Gravity.END, 0, (int) parent.getResources().getDimension(R.dimen.popup_top_offset));
    }

    /**
     * Matches the stored theme case-insensitively; a value matching none of the three leaves the
     * views as they were.
     */
    private void initGlobalSettingsPopup() {
        if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())) {
            audioThemeManager.setWhiteTheme(parent);
        } else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())) {
            audioThemeManager.setSepiaTheme(parent);
        } else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue())) {
            audioThemeManager.setNightTheme(parent);
        }
    }

    public Activity getParent() {
        return parent;
    }

    ImageView getIvVal1() {
        return ivVal1;
    }

    ImageView getIvVal2() {
        return ivVal2;
    }

    ImageView getIvVal3() {
        return ivVal3;
    }

    TextView getTvWhiteCircle() {
        return tvWhiteCircle;
    }

    TextView getTvSepiaCircle() {
        return tvSepiaCircle;
    }

    TextView getTvNightCircle() {
        return tvNightCircle;
    }

    int getFontDefaultColor() {
        return fontDefaultColor;
    }

    TextView getAudioSettingsTitle() {
        return audioSettingsTitle;
    }

    View getAudioSettingsMainLayout() {
        return audioSettingsMainLayout;
    }

    @Override
    public void onClick(View view) {

        // A repeated tap on the same swatch does nothing, and no events are posted. lastClicked
        // is null after each show, so the first tap always applies, even if it picks the current theme.
        if (lastClicked == view) {
            return;
        }

        // ivVal1, ivVal2 and ivVal3 map to white, sepia and black. The manager restyles the popup
        // first, and then the choice is saved.
        if (view == ivVal1) {
            audioThemeManager.setWhiteTheme(parent);
            AppSettings.getInstance().setTheme(AppSettings.AppThemes.THEME_WHITE.getValue());
        } else if (view == ivVal2) {
            audioThemeManager.setSepiaTheme(parent);
            AppSettings.getInstance().setTheme(AppSettings.AppThemes.THEME_SEPIA.getValue());
        } else if (view == ivVal3) {
            audioThemeManager.setNightTheme(parent);
            AppSettings.getInstance().setTheme(AppSettings.AppThemes.THEME_BLACK.getValue());
        }

        // Both events follow every applied choice, after the theme has been saved.
        EventBus.getDefault().post(new EvtEBookSettingsChanged());
        EventBus.getDefault().post(new EvtChangeAudioFragmentSettings());

        lastClicked = view;
    }
}
