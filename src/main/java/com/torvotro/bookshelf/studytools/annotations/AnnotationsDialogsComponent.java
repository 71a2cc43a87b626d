package com.torvotro.bookshelf.studytools.annotations;

import android.app.Activity;

import com.torvotro.bookshelf.v4.studytools.library.LibraryDialogs;

/**
 * Dialogs of the annotation lists (highlights, notes, bookmarks).
 */
public class AnnotationsDialogsComponent {

    private AnnotationsDialogsComponent() {
    }

    /** The book of a tapped annotation is archived and there is no network to download it. */
    public static void showCantDownloadBookDialog(Activity activity) {
        LibraryDialogs.showCantDownloadBookDialog(activity, true);
    }
}
