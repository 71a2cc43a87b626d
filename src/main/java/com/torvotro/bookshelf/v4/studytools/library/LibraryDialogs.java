package com.torvotro.bookshelf.v4.studytools.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.torvotro.bookshelf.events.v4.EvtDownloadAllClicked;

import de.greenrobot.event.EventBus;

/**
 * Dialogs of the library screen: no network for a download, confirm "download all".
 */
public class LibraryDialogs {

    private LibraryDialogs() {
    }

    /**
     * Tells the user that the network is needed. forDownload: the action was a book download
     * (library, study plans); otherwise another store action (info page, share).
     */
    public static void showCantDownloadBookDialog(Activity activity, boolean forDownload) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.library_no_connection_title)
                .setMessage(forDownload ? R.string.library_cant_download_book_text : R.string.library_no_connection_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** The audiobook's table of contents is not stored and can't be downloaded now. */
    public static void showCantDownloadAudioToc(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.library_no_connection_title)
                .setMessage(R.string.library_cant_download_audio_toc_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Asks to download every selected archived title. Yes posts EvtDownloadAllClicked (the library
     * fragment queues the downloads) and then runs onDone, if given, with null.
     */
    public static void showDownloadAllBooksDialogv4(Activity activity, final BookshelfApp.IObjectCallbackRunnable onDone) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.library_download_all_title)
                .setMessage(R.string.library_download_all_text)
                .setPositiveButton(R.string.library_download_all_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new EvtDownloadAllClicked());
                        if (onDone != null) {
                            onDone.runWithParameter(null);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
