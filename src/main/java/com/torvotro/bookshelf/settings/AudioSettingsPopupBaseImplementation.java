/*
 * A popup window that, as soon as it is constructed, also shows a second full-screen,
 * non-focusable window built from the fade_popup layout and the fadePopup container.
 * onDismissCalled closes that second window.
 */
package com.torvotro.bookshelf.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.belvinix.bookshelf.R;

public class AudioSettingsPopupBaseImplementation extends BookshelfPopup {

    private PopupWindow dimTheScreenPopup;

    AudioSettingsPopupBaseImplementation(Context context, View contentView, int width, int height) {
        super(contentView, width, height);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup viewGroup = (ViewGroup) getContentView().findViewById(R.id.fadePopup);
        View fadePopupView = layoutInflater.inflate(R.layout.fade_popup, viewGroup);
        dimTheScreenPopup = new PopupWindow(fadePopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        // Gravity 0 with offsets 0 and 50 places it at the top-left, 50 pixels down. It stays up
        // until onDismissCalled runs, no matter when the main popup itself is shown.
        dimTheScreenPopup.showAtLocation(fadePopupView, 0, 0, 50);
    }

    public void onDismissCalled() {
        dimTheScreenPopup.dismiss();
    }
}
