package com.torvotro.bookshelf.share.meme;

/**
 * A font named by a meme theme: its display name and the URL its file is downloaded from.
 */
public class Font {

    private final String fontName;
    private final String fontUrl;

    public Font(String fontName, String fontUrl) {
        this.fontName = fontName;
        this.fontUrl = fontUrl;
    }

    public String getFontName() {
        return fontName;
    }

    public String getFontUrl() {
        return fontUrl;
    }
}
