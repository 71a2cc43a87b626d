/*
 * Font list adapter for quotes: reads the current font from the quote settings and always reports
 * that night mode is off.
 */
package com.torvotro.bookshelf.settings;

import android.app.Activity;

import java.util.List;

public class QoutesFontListAdapter extends AbstractFontListAdapter {
    public QoutesFontListAdapter(Activity act, List<String> items) {
        super(act, items);
    }

    @Override
    public String getCurrentFont() {
        return AppSettings.getInstance().getQuoteFrSettings().getFont();
    }

    @Override
    public boolean isInNightMode() {
        return false;
    }
}
