package com.torvotro.bookshelf.share.meme;

import android.graphics.Typeface;

/**
 * Simple class for Fonts. We need a name of a Typeface sometimes.
 */
public class TypefaceWithName {

    private final Typeface typeface;
    private final String name;

    /**
     * Both fields are set once here and are only read afterwards.
     */
    public TypefaceWithName(Typeface typeface, String name) {
        this.typeface = typeface;
        this.name = name;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public String getName() {
        return name;
    }
}
