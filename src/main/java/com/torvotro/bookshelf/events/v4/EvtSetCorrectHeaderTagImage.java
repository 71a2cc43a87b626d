/*
 * Carries one Android Drawable, held in a package-visible field and also exposed through
 * getDrawable.
 */
package com.torvotro.bookshelf.events.v4;

import android.graphics.drawable.Drawable;

public class EvtSetCorrectHeaderTagImage {

    Drawable drawable;

    public EvtSetCorrectHeaderTagImage(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
