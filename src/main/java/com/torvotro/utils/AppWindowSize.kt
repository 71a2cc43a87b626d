package com.torvotro.utils

/**
 * Holds a window's width and height in pixels, as returned by Utils.getDisplayMetrics.
 */
data class AppWindowSize(var widthPixels: Int, var heightPixels: Int)
