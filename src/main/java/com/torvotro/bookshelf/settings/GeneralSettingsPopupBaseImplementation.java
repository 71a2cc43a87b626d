/*
 * Settings popup base that, on construction, also opens a full-screen, non-focusable dimming
 * window with a fade animation and closes that window when the popup is dismissed.
 */
package com.torvotro.bookshelf.settings;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

public class GeneralSettingsPopupBaseImplementation extends BookshelfPopup {

    private PopupWindow dimTheScreenPopup;
    public GeneralSettingsPopupBaseImplementation(Context context, View TOCLayout, int width, int height) {
        super(TOCLayout, width, height);
        setAnimationStyle(R.style.GeneralSettingsAnimation);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View fadeLayout = inflater.inflate(R.layout.fade_popup,(ViewGroup) getContentView().findViewById(R.id.fadePopup));
        dimTheScreenPopup = new PopupWindow(fadeLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        // Shown at once, offset 50 pixels down, so the dim layer appears together with the
        // settings popup; the 1000 ms fade then runs on the same layout.
        dimTheScreenPopup.showAtLocation(TOCLayout, Gravity.NO_GRAVITY, 0, 50);
        BookshelfApp.startDimScreenAnimation(fadeLayout, 1000);
    }


    @Override
    public void onDismissCalled(){
        // Closes the dimming window opened in the constructor, so it does not stay on screen after
        // the settings popup goes.
        dimTheScreenPopup.dismiss();
    }
}
