/*
 * Static factories that pass their arguments unchanged to platform constructors for display
 * cutouts, location request builders, content info builders and precomputed text parameter
 * builders. No method keeps state or depends on another, so they may be called in any order, and
 * each call returns a new object.
 */
package androidx.core.util

import android.content.ClipData
import android.graphics.Insets
import android.graphics.Rect
import android.location.LocationRequest
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.ContentInfo
import android.view.DisplayCutout

public object HalfKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    public fun createDisplayCutout(safeInsets: Insets?, boundLeft: Rect?, boundTop: Rect?, boundRight: Rect?, boundBottom: Rect?): DisplayCutout {
        return DisplayCutout(safeInsets, boundLeft, boundTop, boundRight, boundBottom)
    }

    @JvmStatic
    public fun createDisplayCutoutFromBounds(safeInsets: Rect?, boundingRects: List<Rect?>?): DisplayCutout {
        // Unlike the Insets overloads, this form takes the safe insets as a Rect and all cutout
        // bounds as one list instead of one rectangle per side.
        return DisplayCutout(safeInsets, boundingRects)
    }

    @JvmStatic
    public fun createDisplayCutoutWithInsets(safeInsets: Insets?, boundLeft: Rect?, boundTop: Rect?, boundRight: Rect?, boundBottom: Rect?, waterfallInsets: Insets?): DisplayCutout {
        // Same as the five-argument Insets form, with waterfallInsets passed as the sixth
        // constructor argument.
        return DisplayCutout(safeInsets, boundLeft, boundTop, boundRight, boundBottom, waterfallInsets)
    }

    @JvmStatic
    public fun createLocationRequestBuilder(intervalMillis: Long): LocationRequest.Builder {
        return LocationRequest.Builder(intervalMillis)
    }

    @JvmStatic
    public fun createContentInfoBuilder(clipData: ClipData?, source: Int): ContentInfo.Builder {
        return ContentInfo.Builder(clipData, source)
    }

    @JvmStatic
    public fun createContentInfoBuilderFrom(contentInfo: ContentInfo?): ContentInfo.Builder {
        // Starts a builder seeded with the fields of an existing ContentInfo.
        return ContentInfo.Builder(contentInfo)
    }

    @JvmStatic
    public fun createPrecomputedTextParamsBuilder(textPaint: TextPaint?): PrecomputedText.Params.Builder {
        return PrecomputedText.Params.Builder(textPaint)
    }

    @JvmStatic
    public fun load() {}
    @JvmStatic
    public fun preload() {}
    @JvmStatic
    public fun warmUp() {}
}
