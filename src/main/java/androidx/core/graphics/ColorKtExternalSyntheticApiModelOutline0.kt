/*
 * Static helpers that build or cast platform framework objects; each is independent, keeps no
 * state and needs no call order.
 */
package androidx.core.graphics

import android.database.CursorWindow
import android.graphics.ImageDecoder.OnHeaderDecodedListener
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable

object ColorKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun asImageDecoderListener(obj: Any?): OnHeaderDecodedListener? {
        // A non-null object that is not a listener makes the cast throw ClassCastException, while
        // null passes through as null.
        return obj as OnHeaderDecodedListener?
    }

    @JvmStatic
    fun createAdaptiveIconDrawable(background: Drawable?, foreground: Drawable?): AdaptiveIconDrawable {
        return AdaptiveIconDrawable(background, foreground)
    }

    @JvmStatic
    fun createCursorWindow(name: String?, windowSizeBytes: Long): CursorWindow {
        return CursorWindow(name, windowSizeBytes)
    }

    @JvmStatic
    fun load() {}
}
