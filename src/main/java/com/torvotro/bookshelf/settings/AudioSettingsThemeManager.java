/*
 * Restyles the audio settings popup for one of three themes by setting colours, backgrounds,
 * images and accessibility descriptions directly on views the popup exposes through getters. Each
 * theme method first colours the title, then picks drawable shapes on tablets or flat colour
 * resources on other devices according to AppSettings, and finally marks one of the three theme
 * circles as selected while resetting the other two. Because every method rewrites the title, the
 * main layout and all three circles and their labels, the methods can be called in any order and
 * the last call fully decides what is shown.
 */
package com.torvotro.bookshelf.settings;

import android.content.Context;

import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

/**
 * Applies the white, sepia or night theme to the elements of the audio settings popup,
 * i.e. backgrounds, title colours and the theme selection circles.
 */
class AudioSettingsThemeManager {
    /**
     * Popup whose views are restyled; the manager holds no other state, so every call reaches the
     * views afresh through this reference.
     */
    private AudioSettingsPopup audioSettingsPopup;

    AudioSettingsThemeManager(AudioSettingsPopup audioSettingsPopup) {
        this.audioSettingsPopup = audioSettingsPopup;
    }

    /**
     * Selects the white theme: the first circle gets a green-bordered background with the marker
     * image and a description ending in the selected text, while the sepia and night circles get
     * their plain circle drawable as both image and background.
     */
    void setWhiteTheme(Context context) {
        audioSettingsPopup.getAudioSettingsTitle().setTextColor(Utils.getColor(context, R.color.black));
        // Tablets get drawable shapes for the layout and title, other devices plain colour
        // resources; both branches set both views so no background from an earlier theme survives.
        if (AppSettings.getInstance().isTablet()) {
            audioSettingsPopup.getAudioSettingsMainLayout().setBackgroundResource(R.drawable.open_documents_dialog_shape_white);
            audioSettingsPopup.getAudioSettingsTitle().setBackgroundResource(R.drawable.odp_title_shape);
        } else {
            audioSettingsPopup.getAudioSettingsTitle().setBackgroundResource(R.color.light_gray);
            audioSettingsPopup.getAudioSettingsMainLayout().setBackgroundResource(R.color.gsi_white);
        }
        audioSettingsPopup.getIvVal1().setBackgroundResource(R.drawable.white_circle_green_border);
        audioSettingsPopup.getIvVal1().setImageResource(R.drawable.settings_marker);
        // The description is built as the white theme text, a space, then the selected text, so
        // accessibility services can tell which circle is current.
        audioSettingsPopup.getIvVal1().setContentDescription(audioSettingsPopup.getParent().getString(R.string.content_description_theme_white) + " " + audioSettingsPopup.getParent().getString(R.string.content_description_selected));
        audioSettingsPopup.getIvVal2().setImageResource(R.drawable.sepia_circle);
        audioSettingsPopup.getIvVal2().setBackgroundResource(R.drawable.sepia_circle);
        audioSettingsPopup.getIvVal2().setContentDescription(audioSettingsPopup.getParent().getString(R.string.content_description_theme_sepia));
        audioSettingsPopup.getIvVal3().setImageResource(R.drawable.night_circle);
        audioSettingsPopup.getIvVal3().setBackgroundResource(R.drawable.night_circle);
        audioSettingsPopup.getIvVal3().setContentDescription(audioSettingsPopup.getParent().getString(R.string.content_description_theme_dark));
        // Only the label of the selected circle is green; the other two labels go back to the
        // popup's default font colour.
        audioSettingsPopup.getTvWhiteCircle().setTextColor(Utils.getColor(audioSettingsPopup.getParent(), R.color.db_green));
        audioSettingsPopup.getTvSepiaCircle().setTextColor(audioSettingsPopup.getFontDefaultColor());
        audioSettingsPopup.getTvNightCircle().setTextColor(audioSettingsPopup.getFontDefaultColor());
    }

    /**
     * Same steps as the white theme with the second circle marked as selected and the first and
     * third reset.
     */
    void setSepiaTheme(Context context) {
        audioSettingsPopup.getAudioSettingsTitle().setTextColor(Utils.getColor(context, R.color.black));
        if (AppSettings.getInstance().isTablet()) {
            audioSettingsPopup.getAudioSettingsMainLayout().setBackgroundResource(R.drawable.open_documents_dialog_shape);
            audioSettingsPopup.getAudioSettingsTitle().setBackgroundResource(R.drawable.odp_title_library_shape_sepia);
        } else {
            audioSettingsPopup.getAudioSettingsTitle().setBackgroundResource(R.color.document_popup_title_sepia_background);
            audioSettingsPopup.getAudioSettingsMainLayout().setBackgroundResource(R.color.gsi_sepia);
        }
        audioSettingsPopup.getIvVal2().setBackgroundResource(R.drawable.sepia_circle_green_border);
        audioSettingsPopup.getIvVal2().setImageResource(R.drawable.settings_marker);
        audioSettingsPopup.getIvVal2().setContentDescription(audioSettingsPopup.getParent().getString(R.string.content_description_theme_sepia) + " " + audioSettingsPopup.getParent().getString(R.string.content_description_selected));
        audioSettingsPopup.getIvVal1().setImageResource(R.drawable.white_circle);
        audioSettingsPopup.getIvVal1().setBackgroundResource(R.drawable.white_circle);
        audioSettingsPopup.getIvVal1().setContentDescription(audioSettingsPopup.getParent().getString(R.string.content_description_theme_white));
        audioSettingsPopup.getIvVal3().setImageResource(R.drawable.night_circle);
        audioSettingsPopup.getIvVal3().setBackgroundResource(R.drawable.night_circle);
        audioSettingsPopup.getIvVal3().setContentDescription(audioSettingsPopup.getParent().getString(R.string.content_description_theme_dark));
        audioSettingsPopup.getTvWhiteCircle().setTextColor(audioSettingsPopup.getFontDefaultColor());
        audioSettingsPopup.getTvSepiaCircle().setTextColor(Utils.getColor(audioSettingsPopup.getParent(), R.color.db_green));
        audioSettingsPopup.getTvNightCircle().setTextColor(audioSettingsPopup.getFontDefaultColor());
    }

    /**
     * Same steps as the other themes with the third circle marked as selected and the first two
     * reset.
     */
    void setNightTheme(Context context) {
        // The night theme is the only one whose title text is not black.
        audioSettingsPopup.getAudioSettingsTitle().setTextColor(Utils.getColor(context, R.color.v4_sub_details_text_color));
        if (AppSettings.getInstance().isTablet()) {
            audioSettingsPopup.getAudioSettingsMainLayout().setBackgroundResource(R.drawable.open_documents_dialog_library_shape);
            audioSettingsPopup.getAudioSettingsTitle().setBackgroundResource(R.drawable.odp_title_library_shape);
        } else {
            audioSettingsPopup.getAudioSettingsTitle().setBackgroundResource(R.color.document_popup_title_background);
            audioSettingsPopup.getAudioSettingsMainLayout().setBackgroundResource(R.color.document_popup_background);
        }
        // Background and image are set separately: the bordered drawable sits behind the marker
        // image, whereas unselected circles reuse the same circle drawable for both.
        audioSettingsPopup.getIvVal3().setBackgroundResource(R.drawable.night_circle_green_border);
        audioSettingsPopup.getIvVal3().setImageResource(R.drawable.settings_marker);
        audioSettingsPopup.getIvVal3().setContentDescription(audioSettingsPopup.getParent().getString(R.string.content_description_theme_dark) + " " + audioSettingsPopup.getParent().getString(R.string.content_description_selected));
        audioSettingsPopup.getIvVal1().setImageResource(R.drawable.white_circle);
        audioSettingsPopup.getIvVal1().setBackgroundResource(R.drawable.white_circle);
        audioSettingsPopup.getIvVal1().setContentDescription(audioSettingsPopup.getParent().getString(R.string.content_description_theme_white));
        audioSettingsPopup.getIvVal2().setImageResource(R.drawable.sepia_circle);
        audioSettingsPopup.getIvVal2().setBackgroundResource(R.drawable.sepia_circle);
        audioSettingsPopup.getIvVal2().setContentDescription(audioSettingsPopup.getParent().getString(R.string.content_description_theme_sepia));
        audioSettingsPopup.getTvWhiteCircle().setTextColor(audioSettingsPopup.getFontDefaultColor());
        audioSettingsPopup.getTvSepiaCircle().setTextColor(audioSettingsPopup.getFontDefaultColor());
        audioSettingsPopup.getTvNightCircle().setTextColor(Utils.getColor(audioSettingsPopup.getParent(), R.color.db_green));
    }

}
