/*
 * Restyles an already built general settings popup for one of three reading themes: white, sepia
 * or night. Each theme method picks the main and title backgrounds by tablet or phone, and marks
 * its own theme circle with the marker image on a green-bordered background. It restores the other
 * two circles to plain ones and rewrites the accessibility descriptions of all three. It then
 * rebuilds the font list, swaps the list divider and recolors the same set of text views. The
 * class holds only the popup reference and reaches every view through its getters, so those views
 * must exist before a theme method runs; since the three methods touch the same views, the last
 * one called decides every style.
 */
package com.torvotro.bookshelf.settings;

import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

class GeneralSettingsThemeManager {
    /**
     * Popup whose views are restyled; set once by the constructor and never replaced.
     */
    private GeneralSettingsPopup gsPopup;

    GeneralSettingsThemeManager(GeneralSettingsPopup gsPopup) {
        this.gsPopup = gsPopup;
    }

    /**
     * Applies the white theme, making IvVal1 the selected circle.
     */
    void setWhiteTheme() {
        // Tablets get shaped drawables for the main panel and the title, while phones get a
        // phone-specific panel shape and a flat color for the title.
        if (AppSettings.getInstance().isTablet()) {
            gsPopup.getLlGeneralSettingsMain().setBackgroundResource(R.drawable.general_settings_shape);
            gsPopup.getTitleLayout().setBackgroundResource(R.drawable.odp_title_shape);
        } else {
            gsPopup.getLlGeneralSettingsMain().setBackgroundResource(R.drawable.settings_dialog_phone_shape_white);
            gsPopup.getTitleLayout().setBackgroundResource(R.color.gsi_grey_special);
        }
        // In every theme the current-book strip takes the same flat color as the phone title, here
        // gsi_grey_special.
        gsPopup.getCurrentBookTitleLayout().setBackgroundResource(R.color.gsi_grey_special);
        // Selected circle: green-bordered background with the marker image drawn on top.
        gsPopup.getIvVal1().setBackgroundResource(R.drawable.white_circle_green_border);
        gsPopup.getIvVal1().setImageResource(R.drawable.settings_marker);
        // Screen readers hear the theme name followed by the selected phrase, joined by a single
        // space.
        gsPopup.getIvVal1().setContentDescription(gsPopup.getParent().getString(R.string.content_description_theme_white)
                + " " + gsPopup.getParent().getString(R.string.content_description_selected));

        // The unselected circles get the same plain drawable as both image and background, which
        // clears any marker left by an earlier theme.
        gsPopup.getIvVal2().setImageResource(R.drawable.sepia_circle);
        gsPopup.getIvVal2().setBackgroundResource(R.drawable.sepia_circle);
        gsPopup.getIvVal2().setContentDescription(gsPopup.getParent().getString(R.string.content_description_theme_sepia));
        gsPopup.getIvVal3().setImageResource(R.drawable.night_circle);
        gsPopup.getIvVal3().setBackgroundResource(R.drawable.night_circle);
        gsPopup.getIvVal3().setContentDescription(gsPopup.getParent().getString(R.string.content_description_theme_dark));


        // init font list
        gsPopup.initFontList();
        // set list view divider
        gsPopup.setListViewDivider(R.drawable.gray_list_divider);

        // set text colors
        gsPopup.getTvFontName().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        // Primary labels are black, and the sub labels under them use the gray text color.
        gsPopup.getTvSettingsTitle().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getTvCurrentEbookSettingsTitle().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getKeepScreenOnTextView().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getTvScrollModeAB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getTvScrollModeSubAB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvPageModeAB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getTvPageModeSubAB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvDefaultModeCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getTvDefaultModeSubCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvScrollModeCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getTvScrollModeSubCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvPageModeCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getTvPageModeSubCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
    }

    /**
     * Applies the sepia theme, making IvVal2 the selected circle.
     */
    void setSepiaTheme() {
        if (AppSettings.getInstance().isTablet()) {
            gsPopup.getLlGeneralSettingsMain().setBackgroundResource(R.drawable.settings_dialog_shape_sepia);
            gsPopup.getTitleLayout().setBackgroundResource(R.drawable.odp_title_library_shape_sepia);
        } else {
            gsPopup.getLlGeneralSettingsMain().setBackgroundResource(R.drawable.settings_dialog_phone_shape_sepia);
            gsPopup.getTitleLayout().setBackgroundResource(R.color.document_popup_title_sepia_background);
        }
        // Matches the phone title color of this theme, as the other theme methods do.
        gsPopup.getCurrentBookTitleLayout().setBackgroundResource(R.color.document_popup_title_sepia_background);
        // Marks the sepia circle as selected with its green-bordered variant and the marker.
        gsPopup.getIvVal2().setBackgroundResource(R.drawable.sepia_circle_green_border);
        gsPopup.getIvVal2().setImageResource(R.drawable.settings_marker);
        gsPopup.getIvVal2().setContentDescription(gsPopup.getParent().getString(R.string.content_description_theme_sepia)
                + " " + gsPopup.getParent().getString(R.string.content_description_selected));

        // Both other circles are reset so that only the sepia circle shows the marker.
        gsPopup.getIvVal1().setImageResource(R.drawable.white_circle);
        gsPopup.getIvVal1().setBackgroundResource(R.drawable.white_circle);
        gsPopup.getIvVal1().setContentDescription(gsPopup.getParent().getString(R.string.content_description_theme_white));

        gsPopup.getIvVal3().setImageResource(R.drawable.night_circle);
        gsPopup.getIvVal3().setBackgroundResource(R.drawable.night_circle);
        gsPopup.getIvVal3().setContentDescription(gsPopup.getParent().getString(R.string.content_description_theme_dark));

        // initialise font list
        gsPopup.initFontList();
        // set list view divider
        gsPopup.setListViewDivider(R.drawable.white_line_divider);

        // set text colors
        gsPopup.getTvFontName().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        // Same coloring rule as the white theme: black primary labels, gray sub labels.
        gsPopup.getTvSettingsTitle().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getTvCurrentEbookSettingsTitle().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getTvSettingsTitle().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getTvCurrentEbookSettingsTitle().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getKeepScreenOnTextView().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getTvScrollModeAB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getTvScrollModeSubAB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvPageModeAB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getTvPageModeSubAB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvDefaultModeCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getTvDefaultModeSubCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvScrollModeCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getTvScrollModeSubCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvPageModeCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.black));
        gsPopup.getTvPageModeSubCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
    }

    /**
     * Applies the night theme, making IvVal3 the selected circle.
     */
    void setNightTheme() {
        if (AppSettings.getInstance().isTablet()) {
            gsPopup.getLlGeneralSettingsMain().setBackgroundResource(R.drawable.settings_dialog_shape_night);
            gsPopup.getTitleLayout().setBackgroundResource(R.drawable.odp_title_library_shape);
        } else {
            gsPopup.getLlGeneralSettingsMain().setBackgroundResource(R.drawable.settings_dialog_phone_shape_night);
            gsPopup.getTitleLayout().setBackgroundResource(R.color.document_popup_title_background);
        }
        gsPopup.getCurrentBookTitleLayout().setBackgroundResource(R.color.document_popup_title_background);
        // The night circle gets its own green-bordered variant plus the marker.
        gsPopup.getIvVal3().setBackgroundResource(R.drawable.night_circle_green_border);
        gsPopup.getIvVal3().setImageResource(R.drawable.settings_marker);
        gsPopup.getIvVal3().setContentDescription(gsPopup.getParent().getString(R.string.content_description_theme_dark)
                + " " + gsPopup.getParent().getString(R.string.content_description_selected));

        // White and sepia circles go back to their plain drawables and unselected descriptions.
        gsPopup.getIvVal1().setImageResource(R.drawable.white_circle);
        gsPopup.getIvVal1().setBackgroundResource(R.drawable.white_circle);
        gsPopup.getIvVal1().setContentDescription(gsPopup.getParent().getString(R.string.content_description_theme_white));

        gsPopup.getIvVal2().setImageResource(R.drawable.sepia_circle);
        gsPopup.getIvVal2().setBackgroundResource(R.drawable.sepia_circle);
        gsPopup.getIvVal2().setContentDescription(gsPopup.getParent().getString(R.string.content_description_theme_sepia));

        // init font list
        gsPopup.initFontList();
        // set list view divider
        gsPopup.setListViewDivider(R.drawable.white_list_divider);

        // set text colors
        gsPopup.getTvFontName().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        // Unlike the other themes, only the two titles use v4_sub_details_text_color, and every
        // other label, primary or sub, uses the gray text color.
        gsPopup.getTvSettingsTitle().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.v4_sub_details_text_color));
        gsPopup.getTvCurrentEbookSettingsTitle().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.v4_sub_details_text_color));
        gsPopup.getTvSettingsTitle().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.v4_sub_details_text_color));
        gsPopup.getTvCurrentEbookSettingsTitle().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.v4_sub_details_text_color));
        gsPopup.getKeepScreenOnTextView().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvScrollModeAB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvScrollModeSubAB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvPageModeAB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvPageModeSubAB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvDefaultModeCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvDefaultModeSubCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvScrollModeCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvScrollModeSubCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvPageModeCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
        gsPopup.getTvPageModeSubCB().setTextColor(Utils.getColor(gsPopup.getParent(), R.color.gsi_text_gray));
    }
}
