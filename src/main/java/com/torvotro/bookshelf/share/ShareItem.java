/*
 * Holds everything one share action needs: the launching activity, the text, url, subject, author,
 * source, a cover drawable and an optional bitmap. Fields are set once in the constructor and only
 * read through getters, with no validation, so any of them may be null.
 */
package com.torvotro.bookshelf.share;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentActivity;

public class ShareItem {

    private FragmentActivity activity;
    private String contentToShare;
    private String url;
    private String subject;
    private String author;
    private String source;
    private Drawable bookCover;
    /**
     * A non-null image makes ShareController save it as a JPEG and share it as image/jpeg instead
     * of plain text.
     */
    private Bitmap image;

    public ShareItem(FragmentActivity activity, String contentToShare, String url, String subject, String author, String source, Drawable bookCover, Bitmap image) {

        this.activity = activity;
        this.contentToShare = contentToShare;
        this.url = url;
        this.subject = subject;
        this.author = author;
        this.source = source;
        this.bookCover = bookCover;
        this.image = image;
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public String getContentToShare() {
        return contentToShare;
    }

    public String getUrl() {
        return url;
    }

    public String getSubject() {
        return subject;
    }

    public String getAuthor() {
        return author;
    }

    public String getSource() {
        return source;
    }

    public Drawable getBookCover() {
        return bookCover;
    }

    public Bitmap getImage() {
        return image;
    }
}
