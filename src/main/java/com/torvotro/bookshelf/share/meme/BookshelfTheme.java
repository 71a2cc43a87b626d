/*
 * Holds one meme theme: a title, the cover URL to download, font colors, fonts and the local file
 * path where the downloaded cover is kept. All values are set once in the constructor and read
 * through getters, except imageName, which has no getter.
 */
package com.torvotro.bookshelf.share.meme;

import java.util.List;

public class BookshelfTheme {
    private String title;
    private String imageName;
    private String coverUrl;
    private List<String> fontColors;
    private List<Font> fontList;
    /**
     * Checked with File.exists() to decide whether this theme's cover still has to be downloaded
     * and saved.
     */
    private String imageFilePath;

    public BookshelfTheme(String title, String imageName, String coverUrl, List<String> fontColors, List<Font> fontList, String imageFilePath) {
        this.title = title;
        this.imageName = imageName;
        this.coverUrl = coverUrl;
        this.fontColors = fontColors;
        this.fontList = fontList;
        this.imageFilePath = imageFilePath;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getFontColors() {
        return fontColors;
    }

    public List<Font> getFontList() {
        return fontList;
    }

    public String getImageFilePath() {
        return imageFilePath;
    }
}
