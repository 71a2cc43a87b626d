/*
 * Builds a popup for filtering and sorting the user's markups. It has a main options screen and
 * two sub-screens, one for picking a tag color and one for picking a sort order, and it switches
 * between them by toggling visibility inside one inflated view. The constructor inflates the
 * layout, builds the tinted tag drawables, then wires every view and restores its state from
 * AppSettings, in that order because each step reads what the one before it made. Each choice is
 * written back to AppSettings and posted on the default EventBus, so subscribers can re-filter
 * without a reference to the popup. The id passed in decides whether the color screen is reachable
 * and which book-filter event is posted.
 */
package com.torvotro.bookshelf.studytools.annotations.v4;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.events.EvtMarkupsSortFilter;
import com.torvotro.bookshelf.events.EvtTagColorFilter;
import com.torvotro.bookshelf.events.v4.EvtFilterBooksWithAnnotations;
import com.torvotro.bookshelf.events.v4.EvtFilterBooksWithBookmarks;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.myMarkups.MyMarkupsStudyToolsFragment;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Popup whose state lives both in its views and in AppSettings; the fields below are filled once
 * by the constructor and afterwards only toggled or read by the click handlers.
 */
public class MarkupsFilterDialog extends BookshelfPopup implements View.OnClickListener {

    private TextView sortFilter;
    private View filterByUsesView;
    private View filterAlphabeticallyView;
    private View filterOptionsLayout;
    private LinearLayout bookTypeFilter;
    private View tagColorOptionsLayout;
    private View sortOptionsLayout;
    private View alphabeticallyCheckMark;
    private View usesCheckMark;
    private TextView tvSelectedColorFilter;
    private Button btnAllBooksFilter;
    private Button btnDownloadedBooksFilter;
    /**
     * Layout id given by the caller. It is compared to R.id.btnTags to show the color entry, and
     * to R.id.btnBookmarks to choose the event type in applyBookStateFilter.
     */
    private int selectedAnnotationTagId;
    /**
     * Selected tag color, the same int used as the color views' tags. It stays 0 when AppSettings
     * holds no filter color, and 0 matches no tag, so no circle is highlighted.
     */
    private int currentTagColor;
    private View popupView;
    /**
     * Tinted tag drawables keyed by color int; filled by fillHashMap and read once while the color
     * views are set up.
     */
    private HashMap<Integer, Drawable> tagDrawablesCash;
    /**
     * Every color choice view, so the highlight can be cleared and reapplied by looping over the
     * list.
     */
    private ArrayList<View> colorFilterViews;
    private Activity activity;

    //region Constructor section
    public MarkupsFilterDialog(Activity context, int otherColorClicketId) {
        super(context);
        this.activity = context;
        this.selectedAnnotationTagId = otherColorClicketId;
        tagDrawablesCash = new HashMap<>();
        colorFilterViews = new ArrayList<>();

        // Order matters here. fillHashMap reads popupView's context, so createView must run first.
        // The color views take their images from the map, so fillHashMap must run before
        // createFilterOptionsLayouts; otherwise get would return null and the circles would stay
        // blank.
        createView();
        fillHashMap();
        createFilterOptionsLayouts(popupView);
    }

    private void createView() {
        popupView = LayoutInflater.from(activity).inflate(R.layout.markups_filter_dialog, null);

        // Tablets get a fixed 415dp width with a shaped background; phones span the full width
        // with a flat color.
        if (AppSettings.getInstance().isTablet()) {
            setWidth(BookshelfApp.pixelsFromDip(415));
            popupView.setBackgroundResource(R.drawable.markups_filter_dialog_shape);
        } else {
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupView.setBackgroundResource(R.color.v4_light_gray);
        }

        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(popupView);
        setBackgroundDrawable(new BitmapDrawable(null, ""));
        // Outside-touch and focus settings let the popup take touches outside its bounds and
        // receive key input.
        setOutsideTouchable(true);
        setFocusable(true);
    }

    private void createFilterOptionsLayouts(View popupView) {
        // initilize All/Downloaded buttons and common reference to their layout
        btnAllBooksFilter = (Button) popupView.findViewById(R.id.btnAll);
        btnAllBooksFilter.setOnClickListener(this);
        btnDownloadedBooksFilter = (Button) popupView.findViewById(R.id.btnDownloaded);
        btnDownloadedBooksFilter.setOnClickListener(this);
        bookTypeFilter = (LinearLayout) popupView.findViewById(R.id.llBooksTypeFilter);

        //region TextView inflation and initialization
        tvSelectedColorFilter = (TextView) popupView.findViewById(R.id.tv_filter_color);
        // A stored color of 0 means no filter, so the label is shown in white; otherwise the label
        // takes the stored color.
        if (AppSettings.getInstance().getTagCurrentFilterColor() != 0) {
            currentTagColor = AppSettings.getInstance().getTagCurrentFilterColor();
            // The mask keeps the low 24 bits so the format yields exactly six digits. A stored
            // 0xFF123456, which is negative as an int, becomes 0x123456 and "#123456"; unmasked,
            // %06X would print eight digits.
            tvSelectedColorFilter.setTextColor(Color.parseColor(String.format("#%06X", (AppSettings.getInstance().getTagCurrentFilterColor() & 0xffffff))));
        }else {
            tvSelectedColorFilter.setTextColor(Color.parseColor("#FFFFFF"));
        }
        sortFilter = (TextView) popupView.findViewById(R.id.tv_sort_filter);
        //endregion

        //region Images inflation and initialization
        usesCheckMark = popupView.findViewById(R.id.filter_uses_selected);
        alphabeticallyCheckMark = popupView.findViewById(R.id.filter_alphabetically_selected);
        //endregion

        //region View inflation and click listener registration
        View buttonColorFilterForView = popupView.findViewById(R.id.button_color_filter);
        buttonColorFilterForView.setOnClickListener(this);
        // The color entry only appears when the popup was opened for R.id.btnTags; its click
        // listener is attached either way.
        if (selectedAnnotationTagId != R.id.btnTags){
            buttonColorFilterForView.setVisibility(View.GONE);
        }else {
            buttonColorFilterForView.setVisibility(View.VISIBLE);
        }
        popupView.findViewById(R.id.button_sort).setOnClickListener(this);
        popupView.findViewById(R.id.iv_sort_back_button).setOnClickListener(this);
        popupView.findViewById(R.id.iv_color_back_button).setOnClickListener(this);

        filterByUsesView = popupView.findViewById(R.id.button_filter_uses);
        filterByUsesView.setOnClickListener(this);
        filterAlphabeticallyView = popupView.findViewById(R.id.button_filter_alphabetically);
        filterAlphabeticallyView.setOnClickListener(this);

        // Option layouts
        filterOptionsLayout = popupView.findViewById(R.id.filter_options_layout);
        filterOptionsLayout.setVisibility(View.VISIBLE);
        tagColorOptionsLayout = popupView.findViewById(R.id.color_layout);
        tagColorOptionsLayout.setVisibility(View.GONE);
        sortOptionsLayout = popupView.findViewById(R.id.sort_layout);
        sortOptionsLayout.setVisibility(View.GONE);
        //endregion


        //region set dynamic circle colors and events
            View imvTagSort10 = popupView.findViewById(R.id.imvTagSort10);
            // This view has no tinted drawable and the tag -1. Choosing it stores -1, whose low 24
            // bits are all ones, so the label turns "#FFFFFF", the same color shown when no filter
            // is stored.
            imvTagSort10 .setTag(-1);
            imvTagSort10.setOnClickListener(tagColorClickListener);
            colorFilterViews.add(imvTagSort10);

            // Each of these views gets the drawable whose map key equals its tag, so the tag later
            // tells the click listener and setCorrectSortColor which color the view stands for;
            // the ten keys used here are the ten put by fillHashMap.
            ImageView imvTagSort0 = (ImageView) popupView.findViewById(R.id.imvTagSort0);
            imvTagSort0.setImageDrawable(tagDrawablesCash.get(16462645));
            imvTagSort0.setTag(16462645);
            imvTagSort0.setOnClickListener(tagColorClickListener);
            colorFilterViews.add(imvTagSort0);

            ImageView imvTagSort1 = (ImageView) popupView.findViewById(R.id.imvTagSort1);
            imvTagSort1.setImageDrawable(tagDrawablesCash.get(16754253));
            imvTagSort1.setTag(16754253);
            imvTagSort1.setOnClickListener(tagColorClickListener);
            colorFilterViews.add(imvTagSort1);

            ImageView imvTagSort2 = (ImageView) popupView.findViewById(R.id.imvTagSort2);
            imvTagSort2.setImageDrawable(tagDrawablesCash.get(16770668));
            imvTagSort2.setTag(16770668);
            imvTagSort2.setOnClickListener(tagColorClickListener);
            colorFilterViews.add(imvTagSort2);

            ImageView imvTagSort3 = (ImageView) popupView.findViewById(R.id.imvTagSort3);
            imvTagSort3.setImageDrawable(tagDrawablesCash.get(10412657));
            imvTagSort3.setTag(10412657);
            imvTagSort3.setOnClickListener(tagColorClickListener);
            colorFilterViews.add(imvTagSort3);

            ImageView imvTagSort4 = (ImageView) popupView.findViewById(R.id.imvTagSort4);
            imvTagSort4.setImageDrawable(tagDrawablesCash.get(7922169));
            imvTagSort4.setTag(7922169);
            imvTagSort4.setOnClickListener(tagColorClickListener);
            colorFilterViews.add(imvTagSort4);

            ImageView imvTagSort5 = (ImageView) popupView.findViewById(R.id.imvTagSort5);
            imvTagSort5.setImageDrawable(tagDrawablesCash.get(5744114));
            imvTagSort5.setTag(5744114);
            imvTagSort5.setOnClickListener(tagColorClickListener);
            colorFilterViews.add(imvTagSort5);

            ImageView imvTagSort6 = (ImageView) popupView.findViewById(R.id.imvTagSort6);
            imvTagSort6.setImageDrawable(tagDrawablesCash.get(10517986));
            imvTagSort6.setTag(10517986);
            imvTagSort6.setOnClickListener(tagColorClickListener);
            colorFilterViews.add(imvTagSort6);

            ImageView imvTagSort7 = (ImageView) popupView.findViewById(R.id.imvTagSort7);
            imvTagSort7.setImageDrawable(tagDrawablesCash.get(16751059));
            imvTagSort7.setTag(16751059);
            imvTagSort7.setOnClickListener(tagColorClickListener);
            colorFilterViews.add(imvTagSort7);

            ImageView imvTagSort8 = (ImageView) popupView.findViewById(R.id.imvTagSort8);
            imvTagSort8.setImageDrawable(tagDrawablesCash.get(9661252));
            imvTagSort8.setTag(9661252);
            imvTagSort8.setOnClickListener(tagColorClickListener);
            colorFilterViews.add(imvTagSort8);

            ImageView imvTagSort9 = (ImageView) popupView.findViewById(R.id.imvTagSort9);
            imvTagSort9.setImageDrawable(tagDrawablesCash.get(13027014));
            imvTagSort9.setTag(13027014);
            imvTagSort9.setOnClickListener(tagColorClickListener);
            colorFilterViews.add(imvTagSort9);
        //endregion

        // Default state
        setOrderingCheckmark(AppSettings.getInstance().isAnnotationFilterTypeAlphabetic());
        setCorrectSortFilterName(AppSettings.getInstance().isAnnotationFilterTypeAlphabetic());
        btnAllBooksFilter.setActivated(!AppSettings.getInstance().isDownloadedFilterChoosed());
        btnDownloadedBooksFilter.setActivated(AppSettings.getInstance().isDownloadedFilterChoosed());
        setCorrectSortColor();
    }
    //endregion

    public void show(View parentView) {
        // Shown at the top center of the parent's window, offset down by 65dp converted to pixels.
        showAtLocation(parentView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, BookshelfApp.pixelsFromDip(65));


    }

    @Override
    public void onDismissCalled() {
        // Clears the shared showing-popup flag in AppSettings when the popup is dismissed.
        AppSettings.getInstance().setShowingPopup(false);
    }

    @Override
    public void onClick(View v) {
        // One handler serves every button except the color circles, which use
        // tagColorClickListener; ids not listed fall through with no effect.
        int clickedId = v.getId();

        if (clickedId == R.id.button_color_filter) {
            // Go to colors layout
            filterOptionsLayout.setVisibility(View.GONE);
            bookTypeFilter.setVisibility(View.GONE);
            tagColorOptionsLayout.setVisibility(View.VISIBLE);
        } else if (clickedId == R.id.button_sort) {
            // Go to sort types layout
            filterOptionsLayout.setVisibility(View.GONE);
            bookTypeFilter.setVisibility(View.GONE);
            sortOptionsLayout.setVisibility(View.VISIBLE);
        } else if (clickedId == R.id.iv_color_back_button) {
            // Go back to main filter options layout
            goToMainOptions();
        } else if (clickedId == R.id.iv_sort_back_button) {
            // Go back to main filter options layout
            goToMainOptions();
        } else if (clickedId == R.id.button_filter_uses) {
            // Picking a sort order updates the check marks, saves the choice, returns to the main
            // screen and posts the event.
            onFilterClicked(false);
        } else if (clickedId == R.id.button_filter_alphabetically) {
            onFilterClicked(true);
        }else if (clickedId == R.id.btnAll) {
            applyBookStateFilter(false);
        } else if (clickedId == R.id.btnDownloaded) {
            applyBookStateFilter(true);
        }
    }

    private void setCorrectSortFilterName(boolean sortType){
        // true maps to the alphabetical label and false to the uses label, matching
        // isAnnotationFilterTypeAlphabetic.
        int sortTypeText = sortType ?  R.string.sort_alphabetical : R.string.sort_uses;
        sortFilter.setText(sortTypeText);
    }

    private void onFilterClicked(boolean alphaSort) {
        setOrderingCheckmark(alphaSort);
        goToMainOptions();
        setCorrectSortFilterName(alphaSort);
        // Posted after setOrderingCheckmark has saved the sort type, so a subscriber that reads
        // AppSettings sees the new value.
        EventBus.getDefault().post(new EvtMarkupsSortFilter(alphaSort));
    }

    /**
     * Builds one tinted copy of the black tag image for each of the ten color ints. Each pass
     * reloads and mutates the base drawable, takes its constant state, and makes a new drawable
     * from it. The loop index picks exactly one case, so every color is put once.
     */
    private void fillHashMap(){
            for (int i = 0; i < 10; i++){
                // Create a new Constant State
                final Drawable.ConstantState state = Utils.getDrawable(popupView.getContext(), R.drawable.tag_black).mutate().getConstantState();
                Drawable drawableToSet;
                switch (i){
                    case 0:
                        drawableToSet=state.newDrawable();
                        // The int is printed as six hex digits after a '#' for parseColor, for
                        // example 0x00ABCD becomes "#00ABCD"; SRC_IN paints that color only where
                        // the tag image has pixels, so the shape is kept.
                        drawableToSet.setColorFilter(Color.parseColor(String.format("#%06X", 5744114)), PorterDuff.Mode.SRC_IN);
                        tagDrawablesCash.put(5744114, drawableToSet);
                        break;
                    case 1:
                        drawableToSet=state.newDrawable();
                        drawableToSet.setColorFilter(Color.parseColor(String.format("#%06X", 9661252)), PorterDuff.Mode.SRC_IN);
                        tagDrawablesCash.put(9661252, drawableToSet);
                        break;
                    case 2:
                        drawableToSet= state.newDrawable();
                        drawableToSet.setColorFilter(Color.parseColor(String.format("#%06X", 16770668)), PorterDuff.Mode.SRC_IN);
                        tagDrawablesCash.put(16770668, drawableToSet);
                        break;
                    case 3:
                        drawableToSet=state.newDrawable();
                        drawableToSet.setColorFilter(Color.parseColor(String.format("#%06X", 13027014)), PorterDuff.Mode.SRC_IN);
                        tagDrawablesCash.put(13027014, drawableToSet);
                        break;
                    case 4:
                        drawableToSet=state.newDrawable();
                        drawableToSet.setColorFilter(Color.parseColor(String.format("#%06X", 10412657)), PorterDuff.Mode.SRC_IN);
                        tagDrawablesCash.put(10412657, drawableToSet);
                        break;
                    case 5:
                        drawableToSet=state.newDrawable();
                        drawableToSet.setColorFilter(Color.parseColor(String.format("#%06X", 7922169)), PorterDuff.Mode.SRC_IN);
                        tagDrawablesCash.put(7922169, drawableToSet);
                        break;
                    case 6:
                        drawableToSet=state.newDrawable();
                        drawableToSet.setColorFilter(Color.parseColor(String.format("#%06X", 16754253)), PorterDuff.Mode.SRC_IN);
                        tagDrawablesCash.put(16754253, drawableToSet);
                        break;
                    case 7:
                        drawableToSet=state.newDrawable();
                        drawableToSet.setColorFilter(Color.parseColor(String.format("#%06X", 16751059)), PorterDuff.Mode.SRC_IN);
                        tagDrawablesCash.put(16751059, drawableToSet);
                        break;
                    case 8:
                        drawableToSet=state.newDrawable();
                        drawableToSet.setColorFilter(Color.parseColor(String.format("#%06X", 10517986)), PorterDuff.Mode.SRC_IN);
                        tagDrawablesCash.put(10517986, drawableToSet);
                        break;
                    case 9:
                        drawableToSet=state.newDrawable();
                        drawableToSet.setColorFilter(Color.parseColor(String.format("#%06X", 16462645)), PorterDuff.Mode.SRC_IN);
                        tagDrawablesCash.put(16462645, drawableToSet);
                        break;
                }
            }
    }

    /**
     * Besides the check marks, this saves the sort type to AppSettings, so every caller persists
     * the choice. The chosen option's content description gets the "selected" string appended for
     * accessibility services.
     */
    private void setOrderingCheckmark(boolean alphaSort) {
        if (alphaSort) {
            AppSettings.getInstance().setAnnotationFilterType(true);
            usesCheckMark.setVisibility(View.GONE);
            alphabeticallyCheckMark.setVisibility(View.VISIBLE);
            filterAlphabeticallyView.setContentDescription(activity.getString(R.string.sort_alphabetical) + " " + activity.getString(R.string.content_description_selected));
            filterByUsesView.setContentDescription(activity.getString(R.string.sort_uses));
        } else {
            AppSettings.getInstance().setAnnotationFilterType(false);
            usesCheckMark.setVisibility(View.VISIBLE);
            alphabeticallyCheckMark.setVisibility(View.GONE);
            filterAlphabeticallyView.setContentDescription(activity.getString(R.string.sort_alphabetical));
            filterByUsesView.setContentDescription(activity.getString(R.string.sort_uses) + " " + activity.getString(R.string.content_description_selected));
        }
    }

    private void setCorrectSortColor() {
        for (int i = 0; i < colorFilterViews.size(); i++) {
            // The tag is unboxed and compared to currentTagColor. The matching view gets the green
            // circle, and every other view has its background cleared with 0. With no stored
            // color, currentTagColor is 0 and no view matches.
            if ((Integer) colorFilterViews.get(i).getTag() == currentTagColor) {
                    colorFilterViews.get(i).setBackgroundResource(R.drawable.tag_green_circle);
            } else {
            colorFilterViews.get(i).setBackgroundResource(0);
            }
        }
    }

    /**
     * Shared by all eleven color views; v.getTag() must be the Integer set in
     * createFilterOptionsLayouts, or the cast below fails.
     */
    private View.OnClickListener tagColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clear every highlight first so only the tapped circle stays marked.
            for(int i = 0; i < colorFilterViews.size(); i++){
                colorFilterViews.get(i).setBackgroundResource(0);
            }
            v.setBackgroundResource(R.drawable.tag_green_circle);
            currentTagColor = (int) v.getTag();
            tvSelectedColorFilter.setTextColor(Color.parseColor(String.format("#%06X", (currentTagColor & 0xffffff))));
            goToMainOptions();
            // Saved before the event is posted, so subscribers that read AppSettings see the new
            // color; the popup has already returned to the main screen.
            AppSettings.getInstance().setTagCurrentFilterColor(currentTagColor);
            EventBus.getDefault().post(new EvtTagColorFilter(currentTagColor));
        }
    };

    /**
     * Returns to the main screen by hiding both sub-screens and showing the main options and the
     * All/Downloaded row. Used by both back buttons and after any choice on a sub-screen.
     */
    private void goToMainOptions() {
        sortOptionsLayout.setVisibility(View.GONE);
        tagColorOptionsLayout.setVisibility(View.GONE);
        filterOptionsLayout.setVisibility(View.VISIBLE);
        bookTypeFilter.setVisibility(View.VISIBLE);
    }


    /**
     * Saves the choice and flips the two buttons' activated state so only one is active, then
     * posts a filter event. Bookmarks get the bookmark event; any other opening id, R.id.btnTags
     * included, gets the annotations event. For example, opened with btnBookmarks and Downloaded
     * tapped, it posts EvtFilterBooksWithBookmarks with DOWNLOADED.
     */
    private void applyBookStateFilter(boolean isDownloaded) {
        AppSettings.getInstance().setDownloadedFilterChoosed(isDownloaded);
        btnAllBooksFilter.setActivated(!isDownloaded);
        btnDownloadedBooksFilter.setActivated(isDownloaded);
    if (selectedAnnotationTagId == R.id.btnBookmarks) {
        if (isDownloaded) {
            EventBus.getDefault().post(new EvtFilterBooksWithBookmarks(MyMarkupsStudyToolsFragment.CurrentBooksFilter.DOWNLOADED));
        } else {
            EventBus.getDefault().post(new EvtFilterBooksWithBookmarks(MyMarkupsStudyToolsFragment.CurrentBooksFilter.ALL));
        }
    }else{
        if (isDownloaded) {
            EventBus.getDefault().post(new EvtFilterBooksWithAnnotations(MyMarkupsStudyToolsFragment.CurrentBooksFilter.DOWNLOADED));
        } else {
            EventBus.getDefault().post(new EvtFilterBooksWithAnnotations(MyMarkupsStudyToolsFragment.CurrentBooksFilter.ALL));
        }
    }
    }
}
