/*
 * Holds two helpers. One turns an HTML string into styled Spanned text in compact mode. The other
 * reports the app window's size in pixels, using Display metrics below Android R and WindowMetrics
 * bounds from R onward.
 */
package com.torvotro.utils

import android.app.Activity
import android.os.Build
import android.text.Spanned
import android.util.DisplayMetrics
import androidx.core.text.HtmlCompat

object Utils {

    fun getHtmlFormattedText(string: String): Spanned {
        return HtmlCompat.fromHtml(string, HtmlCompat.FROM_HTML_MODE_COMPACT)
    }

    /**
     * Returns the width and height in pixels of the app window.
     */
    fun getDisplayMetrics(activity: Activity): AppWindowSize {
        // currentWindowMetrics exists only from API level R, so older devices take the deprecated
        // Display path.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            AppWindowSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
        } else {
            val windowBounds = activity.windowManager.currentWindowMetrics.bounds
            AppWindowSize(windowBounds.width(), windowBounds.height())
        }
    }
}
