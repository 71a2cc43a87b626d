/*
 * Shows a list of font names, each rendered in its own typeface, with a check mark on the one
 * currently in use. getView reuses row views through a Holder kept in the view tag. It resolves
 * the font file path from the displayed name via FontManager and colours the text white or black
 * according to isInNightMode. Subclasses supply getCurrentFont and isInNightMode, and both are
 * queried each time a row is bound.
 */
package com.torvotro.bookshelf.settings;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvotro.bookshelf.utils.FontManager;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

import java.util.List;

public abstract class AbstractFontListAdapter extends BaseAdapter {
    private Activity activity;
    private List<String> arFonts;

    public AbstractFontListAdapter(Activity activity, List<String> arFonts) {
        super();
        this.activity = activity;
        // The list is kept by reference, so changes the caller makes to it are seen by getCount
        // and getItem.
        this.arFonts = arFonts;
    }

    public int getCount() {
        return this.arFonts.size();
    }

    public Object getItem(int position) {
        return this.arFonts.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Only a fresh row is inflated and given a Holder. A recycled row keeps its Holder, and
        // every field below is set again, so nothing carries over from the row's previous
        // position.
        if (convertView == null) {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.general_settings_font_list_item, parent, false);

            Holder holder = new Holder();
            holder.fontName = convertView.findViewById(R.id.font_name);
            holder.fontSelected = convertView.findViewById(R.id.font_name_checked);
            convertView.setTag(holder);
        }

        Holder holder = (Holder) convertView.getTag();
        String itemValue = (String) getItem(position);
        holder.fontName.setText(itemValue);
        holder.fontName.setTextColor(getFontColor());

        // look up the font file by the displayed font name
        String fontFilePath = FontManager.fontNameFileNameMap.get(holder.fontName.getText());
        Typeface fontTypeface = FontManager.getTypefaceByPath(this.activity,fontFilePath);
        holder.fontName.setTypeface(fontTypeface);

        // Exact string comparison: a current font spelled differently from the list entry shows no
        // check mark.
        if (itemValue.equals(getCurrentFont())) {
            holder.fontSelected.setVisibility(View.VISIBLE);
        } else {
            holder.fontSelected.setVisibility(View.GONE);
        }
        return convertView;
    }

    public abstract String getCurrentFont();

    public abstract boolean isInNightMode();

    private int getFontColor() {
        if (isInNightMode()) {
            return Utils.getColor(this.activity, R.color.white);
        } else {
            return Utils.getColor(this.activity, R.color.black);
        }
    }

    private static class Holder {
        TextView fontName;
        View fontSelected;
    }
}
