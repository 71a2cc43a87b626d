/*
 * Converts between seek-bar progress, an integer offset from 0.75x in 0.01 steps, and playback
 * speed, and snaps speeds to 0.05 steps; the Float results are rounded through the caller's
 * DecimalFormat.
 */
package com.torvotro.bookshelf.documents.audio

import java.text.DecimalFormat

object AudioSpeedCalibrator {

    private val SEEK_BAR_STEP_COEFFICIENT = 75 // 0.75 will return 0
    private val AUDIO_SPEED_STEP = 0.01f

    /**
     * A hundredths digit above 5 rounds to one decimal; a digit from 1 to 5 moves up to the next
     * 0.05, so 1.32 becomes 1.35.
     */
    fun calculateProperSpeed(df: DecimalFormat, speed: Float): Float {
        val temp = 100 * speed
        var currentSpeed = speed
        if(temp % 10 > 5) {
            val switchFigure = DecimalFormat("#.#")
            currentSpeed = switchFigure.parse(switchFigure.format(speed)).toFloat()
        } else if(temp % 10 in 0.1f..5.0f) {
            currentSpeed = speed - (temp % 10) / 100 + 0.05f
        }
        return df.parse(df.format(currentSpeed)).toFloat()
    }

    fun getConvertedValueFloat(df: DecimalFormat, intVal: Int) : Float {
        return df.parse(df.format((intVal + SEEK_BAR_STEP_COEFFICIENT) * AUDIO_SPEED_STEP)).toFloat()
    }

    fun getConvertedValueInt(floatValue: Float) : Int {
        val temp = floatValue / AUDIO_SPEED_STEP
        return temp.toInt() - SEEK_BAR_STEP_COEFFICIENT
    }
}
