/*
 * A popup for choosing how search terms match: exact phrase, all words or any word. The choice is
 * read from and written to the app-wide search model's searchType, and a tip text changes with it.
 * Closing the popup clears the app's showing-popup flag.
 */
package com.torvotro.bookshelf.v4.search;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

public class SearchFilterPopup extends BookshelfPopup implements CompoundButton.OnCheckedChangeListener {

    private Activity activity;
    private TextView tvTipText;

    public SearchFilterPopup(Activity a) {
        super(a);
        activity = a;

        // The view is built in the constructor, so the popup is ready to show as soon as it
        // exists.
        createView();
    }

    private void createView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View rootView = inflater.inflate(R.layout.search_filter_pupup, null);

        tvTipText = (TextView) rootView.findViewById(R.id.tvTipText);
        RadioGroup rgFilters = (RadioGroup) rootView.findViewById(R.id.rgFilters);
        RadioButton rbExactPhrase = (RadioButton) rootView.findViewById(R.id.rbExactPhrase);
        // Listeners are attached before the initial setChecked below, so that call already fires
        // onCheckedChanged and fills in the tip text.
        rbExactPhrase.setOnCheckedChangeListener(this);
        RadioButton rbAllWords = (RadioButton) rootView.findViewById(R.id.rbAllWords);
        rbAllWords.setOnCheckedChangeListener(this);
        RadioButton rbAnyWords = (RadioButton) rootView.findViewById(R.id.rbAnyWords);
        rbAnyWords.setOnCheckedChangeListener(this);

        // A null search type defaults to exact phrase, and any type other than PHRASE or ALLWORDS
        // selects any word.
        if (BookshelfApp.bookshelfAppSearchModel.searchType != null) {
            if (BookshelfApp.bookshelfAppSearchModel.searchType == AsyncSearchParams.SEARCH_TYPE.PHRASE) {
                rbExactPhrase.setChecked(true);
            } else if (BookshelfApp.bookshelfAppSearchModel.searchType == AsyncSearchParams.SEARCH_TYPE.ALLWORDS) {
                rbAllWords.setChecked(true);
            } else {
                rbAnyWords.setChecked(true);
            }
        } else {
            rbExactPhrase.setChecked(true);
        }

        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 350 dp is converted to pixels so the width keeps the same physical size across screen
        // densities.
        this.setWidth(BookshelfApp.pixelsFromDip(350));
        this.setContentView(rootView);
        this.setAnimationStyle(R.style.ZoomableDialogAnim);
        this.setBackgroundDrawable(new BitmapDrawable(null, ""));
        this.setOutsideTouchable(true);
        // Outside touches may close the popup, and it takes input focus while shown.
        this.setFocusable(true);
    }

    @Override
    public void onDismissCalled() {
        // Clears the flag the app keeps while a popup is showing.
        AppSettings.getInstance().setShowingPopup(false);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int viewId = buttonView.getId();

        if (viewId == R.id.rbExactPhrase) {
            // Events with isChecked false are ignored, so only a button that becomes checked sets
            // the tip and searchType.
            if (isChecked) {
                tvTipText.setText(activity.getResources().getString(R.string.search_popup_tip_text_btn1));
                BookshelfApp.bookshelfAppSearchModel.searchType = AsyncSearchParams.SEARCH_TYPE.PHRASE;
            }
        } else if (viewId == R.id.rbAllWords) {
            if (isChecked) {
                tvTipText.setText(activity.getResources().getString(R.string.search_popup_tip_text_btn2));
                BookshelfApp.bookshelfAppSearchModel.searchType = AsyncSearchParams.SEARCH_TYPE.ALLWORDS;
            }
        } else if (viewId == R.id.rbAnyWords) {
            if (isChecked) {
                tvTipText.setText(activity.getResources().getString(R.string.search_popup_tip_text_btn3));
                BookshelfApp.bookshelfAppSearchModel.searchType = AsyncSearchParams.SEARCH_TYPE.ANYWORD;
            }
        }
    }

}
