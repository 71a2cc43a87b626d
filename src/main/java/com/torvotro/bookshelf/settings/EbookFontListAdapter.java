/*
 * Font list adapter for the e-book reader that reports the font saved in EBookSettings as current
 * and reports night mode when the app theme equals THEME_BLACK.
 */
package com.torvotro.bookshelf.settings;

import android.app.Activity;

import java.util.List;

public class EbookFontListAdapter extends AbstractFontListAdapter {
    public EbookFontListAdapter(Activity activity, List<String> fontPopUpWindowContents) {
        super(activity, fontPopUpWindowContents);
    }

    @Override
    public String getCurrentFont() {
        return AppSettings.getInstance().getEBookSettings().getFont();
    }

    @Override
    public boolean isInNightMode() {
        return AppSettings.getInstance().getTheme().equals(AppSettings.AppThemes.THEME_BLACK.getValue());
    }
}
