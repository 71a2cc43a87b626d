/*
 * Shows a popup with a single toggle for downloading books to the SD card, with a dim layer behind
 * it. The constructor builds the content view first and then the dim layer, which looks up its
 * container inside that content view and is shown straight away over the activity's window.
 * Switching the toggle without the external-storage write permission snaps it back off and asks
 * for that permission. The OK button hands the toggle's final state to the handler and dismisses
 * the popup.
 */
package com.torvotro.bookshelf.v4.info;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

import java.util.ArrayList;
import java.util.List;

public class SDCardOptionPopup extends BookshelfPopup implements CompoundButton.OnCheckedChangeListener {
    private ToggleButton tbDownloadBookOnSDCard;
    private boolean isSdCardOptionSelected;
    private SdCardOptionHandler sdCardHandler;
    private Activity activity;

    SDCardOptionPopup(Activity activity, boolean isSdCardOptionSelected, SdCardOptionHandler sdCardOptionHandler) {
        super(activity);
        this.activity = activity;
        this.isSdCardOptionSelected = isSdCardOptionSelected;
        this.sdCardHandler = sdCardOptionHandler;
        // Order matters: createDimLayout reads getContentView(), which createView sets.
        createView();
        createDimLayout();
    }

    @Override
    public void onDismissCalled() {
        // Null when building the dim layer threw, in which case there is nothing to close.
        if (dimTheScreenPopup != null) {
            dimTheScreenPopup.dismiss();
        }
    }

    private void createView() {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.sd_card_option_popup, null, false);

        setWidth(LayoutParams.WRAP_CONTENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setContentView(view);

        tbDownloadBookOnSDCard = (ToggleButton) view.findViewById(R.id.tbtn_global_download_on_sdcard);
        // Seeded before the listener is attached, so setting the initial state does not run the
        // permission check.
        tbDownloadBookOnSDCard.setChecked(isSdCardOptionSelected);
        tbDownloadBookOnSDCard.setOnCheckedChangeListener(this);

        View okButton = view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler hears the choice only here; switching the toggle alone never reaches
                // it.
                boolean isSDCardProtectionOn = tbDownloadBookOnSDCard.isChecked();
                sdCardHandler.onSDCardOptionSelected(isSDCardProtectionOn);
                dismiss();
            }
        });
        setBackgroundDrawable(new BitmapDrawable(null, ""));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    private PopupWindow dimTheScreenPopup;

    private void createDimLayout() {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup vview = getContentView().findViewById(R.id.fadePopup);
            // With a non-null container the inflated layout is attached to it and the container is
            // returned; with null, the new layout itself is returned.
            View layout = layoutInflater.inflate(R.layout.fade_popup, vview);
            // Covers the whole window and does not take focus.
            dimTheScreenPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
            dimTheScreenPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.tbtn_global_download_on_sdcard: {
                if (!Utils.isPermissionGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The listener is detached around setChecked so that reverting the toggle does
                    // not re-enter this method.
                    tbDownloadBookOnSDCard.setOnCheckedChangeListener(null);
                    tbDownloadBookOnSDCard.setChecked( false);
                    tbDownloadBookOnSDCard.setOnCheckedChangeListener(this);
                    List<String> permissions = new ArrayList<>();
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (!permissions.isEmpty()) {
                        // Request code 1; the answer goes to the activity, not here, and the
                        // toggle stays off until the user switches it again.
                        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), 1);
                    }
                }
            }
            break;
            default: {
            }
        }
    }
}
