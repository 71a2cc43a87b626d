/*
 * Builds and runs a popup for choosing audiobook playback speed from 0.75x to 2x with a seek bar,
 * six preset buttons, and step-down and step-up buttons. Construction builds the whole view at
 * once: it shows a full-screen dim window, styles the popup for the current theme and wires every
 * control. User changes end in setAudioSpeed, which stores, logs and broadcasts the speed, while
 * display helpers keep the label and the single highlighted preset in line with the bar.
 * Dismissing the popup also dismisses the dim window.
 */
package com.torvotro.bookshelf.documents.audio

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.Button
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import com.torvotro.bookshelf.events.v4.EvtAudioSpeedChanged
import com.torvotro.bookshelf.settings.AppSettings
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper
import com.torvotro.bookshelf.utils.BookshelfPopup
import com.torvotro.bookshelf.utils.Utils
import com.belvinix.bookshelf.R
import de.greenrobot.event.EventBus
import java.text.DecimalFormat
import timber.log.Timber

class AudioSpeedPopup(val activity: Activity, private val mediaTitle: String) : BookshelfPopup(activity) {

    /**
     * The highlighted preset, or null; it is declared above the init block so its null initializer
     * runs before createView, because Kotlin runs initializers and init blocks in source order.
     */
    private var selectedButton: Button? = null

    /**
     * Preset speeds; markPredefinedValueOrNone matches them by exact float equality, and the first
     * and last bound the step buttons.
     */
    companion object {
        const val X_0_75 = 0.75f
        const val X_1 = 1.0f
        const val X_1_25 = 1.25f
        const val X_1_5 = 1.5f
        const val X_1_75 = 1.75f
        const val X_2 = 2.0f
    }

    init {
        createView()
    }

    /**
     * Assigned in createView during init and needed by onDismissCalled, so it is set once
     * construction finishes.
     */
    private lateinit var dimTheScreenPopup: PopupWindow

    /**
     * Dismisses the full-screen dim window together with this popup.
     */
    override fun onDismissCalled() {
        dimTheScreenPopup.dismiss()
    }

    private fun createView() {
        val li = LayoutInflater.from(activity)
        // Formats with at most two decimals and no trailing zeros, e.g. 1.5 as "1.5" and 1.25 as
        // "1.25"; it is used both for labels and for rounding in AudioSpeedCalibrator.
        val switchFigure = DecimalFormat("#.##")
        val popupView = if (AppSettings.getInstance().isTablet) {
            li.inflate(R.layout.audio_speed_popup_tablet_new, null)
        } else {
            li.inflate(R.layout.audio_speed_popup_new, null)
        }

        val audioSpeedText = popupView.findViewById<TextView>(R.id.audio_speed_text)
        val audioSpeedLabel = popupView.findViewById<TextView>(R.id.audio_speed_label)
        val defaultLabel = popupView.findViewById<TextView>(R.id.audio_default_label)
        val audioSpeed_075x = popupView.findViewById<Button>(R.id._075x)
        val audioSpeed_1x = popupView.findViewById<Button>(R.id._1x)
        val audioSpeed_125x = popupView.findViewById<Button>(R.id._125x)
        val audioSpeed_15x = popupView.findViewById<Button>(R.id._15x)
        val audioSpeed_175x = popupView.findViewById<Button>(R.id._175x)
        val audioSpeed_2x = popupView.findViewById<Button>(R.id._2x)

        this.height = LayoutParams.WRAP_CONTENT
        this.width = LayoutParams.WRAP_CONTENT
        this.contentView = popupView

        this.setBackgroundDrawable(BitmapDrawable(null,""))
        this.isOutsideTouchable = true
        this.isFocusable = true

        // Records in the shared settings singleton that a popup is on screen.
        AppSettings.getInstance().isShowingPopup = true
        // The overlay is inflated into the popup's fadePopup group when the layout has one; the
        // nullable cast lets it inflate without a parent otherwise.
        val layout = li.inflate(R.layout.fade_popup, this.contentView.findViewById<View>(R.id.fadePopup) as ViewGroup?)
        // Not focusable, so focus stays with the speed popup; it is shown at once during
        // construction, before the caller shows this popup.
        dimTheScreenPopup = PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false)
        dimTheScreenPopup.showAtLocation(popupView, Gravity.NO_GRAVITY, 0, 0)

        val infoContainer = popupView.findViewById<View>(R.id.audio_speed_main_container)
        Timber.w(popupView.toString())
        // White and sepia themes get dark text on their own backgrounds; any other theme value
        // falls back to the night style with white text.
        if (AppSettings.getInstance().theme.equals(AppSettings.AppThemes.THEME_WHITE.value, ignoreCase = true)) {
            infoContainer.setBackgroundResource(R.drawable.study_session_dialog_shape)
            audioSpeedText.setTextColor(Utils.getColor(activity, R.color.black))
            audioSpeedLabel.setTextColor(Utils.getColor(activity, R.color.black))
            defaultLabel.setTextColor(Utils.getColor(activity, R.color.black))

        } else if (AppSettings.getInstance().theme.equals(AppSettings.AppThemes.THEME_SEPIA.value, ignoreCase = true)) {
            infoContainer.setBackgroundResource(R.drawable.study_session_dialog_shape_sepia)
            audioSpeedText.setTextColor(Utils.getColor(activity, R.color.black))
            audioSpeedLabel.setTextColor(Utils.getColor(activity, R.color.black))
            defaultLabel.setTextColor(Utils.getColor(activity, R.color.black))
        } else {
            infoContainer.setBackgroundResource(R.drawable.study_session_dialog_shape_night)
            audioSpeedText.setTextColor(Utils.getColor(activity, R.color.white))
            audioSpeedLabel.setTextColor(Utils.getColor(activity, R.color.white))
            defaultLabel.setTextColor(Utils.getColor(activity, R.color.white))
        }

        val speedSeekBar = popupView.findViewById<SeekBar>(R.id.audio_speed_seek_bar)
        speedSeekBar.apply {
            // Range 0..125 maps through AudioSpeedCalibrator to 0.75x..2.0x, since (0 + 75) * 0.01
            // = 0.75 and (125 + 75) * 0.01 = 2.0.
            max = 125
            keyProgressIncrement = 1
        }

        val currentAudioSpeed = AppSettings.getInstance().getmAudioBookSettings().audioSpeedAsFloat
        // A stored speed equal to a preset highlights that button; any other value leaves none
        // highlighted.
        markPredefinedValueOrNone(currentAudioSpeed, audioSpeed_075x, audioSpeed_1x, audioSpeed_125x, audioSpeed_15x, audioSpeed_175x, audioSpeed_2x)
        // The bar is positioned before the listener is attached below, so no callback fires and
        // the speed is not saved again.
        speedSeekBar.progress = AudioSpeedCalibrator.getConvertedValueInt(currentAudioSpeed)

        audioSpeedText.text = activity.getString(R.string.audio_speed_text, switchFigure.format(currentAudioSpeed))

        speedSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Drag positions that are not multiples of five, i.e. not on a 0.05 step, are
                // skipped; progress 40 gives (40 + 75) * 0.01 = 1.15. Changes made from code
                // refresh the label and highlight without saving.
                if (progress % 5 == 0) {
                    val newSpeed = AudioSpeedCalibrator.getConvertedValueFloat(switchFigure, progress)
                    val properSpeed = AudioSpeedCalibrator.calculateProperSpeed(switchFigure, newSpeed)
                    audioSpeedText.text = activity.getString(R.string.audio_speed_text, switchFigure.format(properSpeed))
                    if (fromUser) {
                        setAudioSpeed(properSpeed)
                    }
                    markPredefinedValueOrNone(properSpeed, audioSpeed_075x, audioSpeed_1x,
                            audioSpeed_125x, audioSpeed_15x, audioSpeed_175x, audioSpeed_2x)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // On release any position is snapped and saved, whether or not it is a multiple of
            // five: progress 37 gives 1.12, whose hundredths digit 2 moves it to 1.12 - 0.02 +
            // 0.05 = 1.15.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val newSpeed = AudioSpeedCalibrator.getConvertedValueFloat(switchFigure, seekBar.progress)
                val properSpeed = AudioSpeedCalibrator.calculateProperSpeed(switchFigure, newSpeed)
                audioSpeedText.text = activity.getString(R.string.audio_speed_text, switchFigure.format(properSpeed))
                setAudioSpeed(properSpeed)
                markPredefinedValueOrNone(properSpeed, audioSpeed_075x, audioSpeed_1x,
                        audioSpeed_125x, audioSpeed_15x, audioSpeed_175x, audioSpeed_2x)
            }
        })

        // Each preset button highlights itself, then setAudioProgress saves its exact constant and
        // moves the bar to match.
        audioSpeed_075x.setOnClickListener {
            markButtonAsSelected(it as Button)
            setAudioProgress(audioSpeedText, switchFigure, X_0_75, speedSeekBar)
        }

        audioSpeed_1x.setOnClickListener {
            markButtonAsSelected(it as Button)
            setAudioProgress(audioSpeedText, switchFigure, X_1, speedSeekBar)
        }

        audioSpeed_125x.setOnClickListener {
            markButtonAsSelected(it as Button)
            setAudioProgress(audioSpeedText, switchFigure, X_1_25, speedSeekBar)
        }

        audioSpeed_15x.setOnClickListener {
            markButtonAsSelected(it as Button)
            setAudioProgress(audioSpeedText, switchFigure, X_1_5, speedSeekBar)
        }

        audioSpeed_175x.setOnClickListener {
            markButtonAsSelected(it as Button)
            setAudioProgress(audioSpeedText, switchFigure, X_1_75, speedSeekBar)
        }

        audioSpeed_2x.setOnClickListener {
            markButtonAsSelected(it as Button)
            setAudioProgress(audioSpeedText, switchFigure, X_2, speedSeekBar)
        }

        val audioDecreaseButton = popupView.findViewById<Button>(R.id.audio_decrease_speed)
        audioDecreaseButton.setOnClickListener {
            // Steps one 0.05 notch (five progress units) down from the bar's position and applies
            // the snapped speed only within 0.75..2; at progress 0 this computes (-5 + 75) * 0.01
            // = 0.70, which is ignored.
            val newSpeed = AudioSpeedCalibrator.getConvertedValueFloat(switchFigure, speedSeekBar.progress - 5)
            val properSpeed = AudioSpeedCalibrator.calculateProperSpeed(switchFigure, newSpeed)
            if(properSpeed in X_0_75..X_2) {
                setAudioProgress(audioSpeedText, switchFigure, properSpeed, speedSeekBar)
            }
        }

        val audioIncreaseButton = popupView.findViewById<Button>(R.id.audio_increase_speed)
        audioIncreaseButton.setOnClickListener {
            // Mirrors the decrease button five units up; a result above 2x is ignored.
            val newSpeed = AudioSpeedCalibrator.getConvertedValueFloat(switchFigure, speedSeekBar.progress + 5)
            val properSpeed = AudioSpeedCalibrator.calculateProperSpeed(switchFigure, newSpeed)
            if(properSpeed in X_0_75..X_2) {
                setAudioProgress(audioSpeedText, switchFigure, properSpeed, speedSeekBar)
            }
        }
    }

    /**
     * A when on Float compares exactly, so only speeds equal to a preset highlight a button;
     * "1.25" parsed back from DecimalFormat matches, while null or an in-between speed like 1.15
     * clears the highlight.
     */
    @VisibleForTesting
    fun markPredefinedValueOrNone(currentAudioSpeed: Float?, speed075Button: Button, speed1Button: Button, speed125Button: Button, speed15Button: Button, speed175Button: Button, speed2Button: Button) {
        when (currentAudioSpeed) {
            X_0_75 -> markButtonAsSelected(speed075Button)
            X_1 -> markButtonAsSelected(speed1Button)
            X_1_25 -> markButtonAsSelected(speed125Button)
            X_1_5 -> markButtonAsSelected(speed15Button)
            X_1_75 -> markButtonAsSelected(speed175Button)
            X_2 -> markButtonAsSelected(speed2Button)
            else -> deselectSpeedButton()
        }
    }

    /**
     * Restores the previously highlighted button to the normal style before highlighting this one,
     * so at most one preset looks selected; passing the already selected button simply reapplies
     * the highlight.
     */
    private fun markButtonAsSelected(button: Button) {
        selectedButton?.background = activity.resources.getDrawable(R.drawable.v43_info_button_shape)
        selectedButton?.setTextColor(activity.resources.getColor(R.color.db_green))
        button.background = activity.resources.getDrawable(R.drawable.v43_info_button_shape2)
        button.setTextColor(activity.resources.getColor(R.color.white))
        selectedButton = button
    }

    /**
     * Clears the reference as well, so the next markButtonAsSelected has no old button to restyle.
     */
    private fun deselectSpeedButton() {
        selectedButton?.background = activity.resources.getDrawable(R.drawable.v43_info_button_shape)
        selectedButton?.setTextColor(activity.resources.getColor(R.color.db_green))
        selectedButton = null
    }

    /**
     * Here progress holds a speed, not a bar position; the label and stored speed are set first,
     * and then the bar is moved to the matching position.
     */
    private fun setAudioProgress(audioSpeedText: TextView, df: DecimalFormat, progress: Float, seekbar: SeekBar) {
        audioSpeedText.text = activity.getString(R.string.audio_speed_text, df.format(progress))
        setAudioSpeed(progress)
        // Changing progress fires onProgressChanged, which on a multiple of five updates the label
        // and preset highlight; the speed is saved, logged and broadcast only above.
        seekbar.progress = AudioSpeedCalibrator.getConvertedValueInt(progress)
    }

    /**
     * Persists, logs and broadcasts, in that order; it runs on every qualifying drag step as well
     * as on release, so one drag can post several EvtAudioSpeedChanged events.
     */
    @VisibleForTesting
    fun setAudioSpeed(progress: Float) {
        AppSettings.getInstance().getmAudioBookSettings().setAudioSpeedAsString(progress)
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_AUDIO_SPEED_CHANGED(mediaTitle, progress)
        EventBus.getDefault().post(EvtAudioSpeedChanged())
    }
}
