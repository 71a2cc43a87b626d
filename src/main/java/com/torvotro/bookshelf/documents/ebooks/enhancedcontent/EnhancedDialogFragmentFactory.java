package com.torvotro.bookshelf.documents.ebooks.enhancedcontent;

import android.os.Handler;

import androidx.fragment.app.FragmentManager;

import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.settings.AppSettings;

public class EnhancedDialogFragmentFactory {
    private static final String ENHANCED_DIALOG_TAG = "EnhancedDialog";

    /**
     * This is a Factory class for EnhancedDialogFragments
     * A factory class deals with the creation logic of an object whereas the
     * purpose of a fragment is to house the UI and save state jobs.
     */
    public static void showEnhancedDialog(FragmentManager fragmentManager, int bibliographicID, String href,
                                          String parentHref, String title, String subtitle, String type,
                                          String linkUrl, DBSearchContent searchContent, String objectName) {
        // While the shared flag is set, a second popup is silently skipped. A null manager is also
        // a no-op.
        if (AppSettings.getInstance().isShowingPopup() || fragmentManager == null) {
            return;
        }

        EnhancedDialogFragment dialogPopup = EnhancedDialogFragment.newInstance(bibliographicID, href,
                parentHref, title, subtitle, linkUrl, searchContent, objectName);

        dialogPopup.setRetainInstance(true);
        dialogPopup.show(fragmentManager, ENHANCED_DIALOG_TAG);
        AppSettings.getInstance().setShowingPopup(true);

        // A Handler with no Looper argument binds to the calling thread's looper, so this must run
        // on a looper thread such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared after 2000 ms whether or not the dialog is still open.
                AppSettings.getInstance().setShowingPopup(false);
            }
        }, 2000); //2 seconds between popups
    }
}
