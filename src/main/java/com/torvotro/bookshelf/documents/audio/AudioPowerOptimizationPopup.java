/*
 * Shows a popup that offers to open the system battery-optimization settings, with a second
 * full-screen, non-focusable popup dimming the screen behind it. The constructor builds the
 * content and shows the dim layer at once. Dismissal closes the dim layer through onDismissCalled.
 * The checkbox stores whether to show the popup again, and the yes and no buttons both dismiss it.
 */
package com.torvotro.bookshelf.documents.audio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.belvinix.bookshelf.R;

class AudioPowerOptimizationPopup extends BookshelfPopup implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private final Activity activity;
    /**
     * Created and shown in createView; closed in onDismissCalled.
     */
    private PopupWindow dimTheScreenPopup;

    AudioPowerOptimizationPopup(Activity activity) {
        super(activity);
        this.activity = activity;
        createView();
    }

    @Override
    public void onDismissCalled() {
        dimTheScreenPopup.dismiss();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.show_battery_optimization_check_box) {
            AppSettings.getInstance().setShowBatteryOptimizationPopup(!isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The settings screen is opened before the popup is dismissed.
        if (id == R.id.yes) {
            showBatteryOptimizationSettings();
            dismiss();

        } else if (id == R.id.no) {
            dismiss();

        }
    }

    /**
     * If no activity handles this intent, the exception is only printed and the caller still
     * dismisses the popup.
     */
    private void showBatteryOptimizationSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void createView() {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.audio_battery_optimization_popup, null);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(view);
        setBackgroundDrawable(new BitmapDrawable(null, ""));
        setOutsideTouchable(true);
        setFocusable(true);

        AppSettings appSettings = AppSettings.getInstance();
        // Records in settings that a popup is showing.
        appSettings.setShowingPopup(true);

        View fadeScreen = layoutInflater.inflate(R.layout.fade_popup, (ViewGroup) getContentView().findViewById(R.id.fadePopup));
        // Not focusable, so the main popup keeps input focus while the dim layer covers the
        // screen.
        dimTheScreenPopup = new PopupWindow(fadeScreen, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        dimTheScreenPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
        CheckBox showNextTime = (CheckBox) view.findViewById(R.id.show_battery_optimization_check_box);
        showNextTime.setOnCheckedChangeListener(this);

        View yes = view.findViewById(R.id.yes);
        yes.setOnClickListener(this);

        View no = view.findViewById(R.id.no);
        no.setOnClickListener(this);
    }

}
