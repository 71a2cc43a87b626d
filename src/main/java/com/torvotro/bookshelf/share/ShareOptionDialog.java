/*
 * Popup offering two ways to share a passage: as quoted text through the system chooser, or as an
 * image built by ImageShareDialog. The constructor copies the passage details into fields and
 * builds the view at once; both click handlers read those fields and then dismiss this dialog,
 * which in ShareController's use clears the AppSettings popup flag.
 */
package com.torvotro.bookshelf.share;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.torvotro.bookshelf.settings.AppSettings;
import com.belvinix.bookshelf.R;

/**
 * Share options dialog.
 */
public class ShareOptionDialog extends Dialog {

    private final FragmentActivity activity;
    private String contentToShare;
    private String url;
    private String subject;
    private String author;
    private String source;
    private Drawable bookCover;

    /**
     * Share option dialog constructor.
     */
    public ShareOptionDialog(FragmentActivity activity, String contentToShare, String url, String subject, String author, String source, Drawable bookCover) {
        super(activity);
        this.activity = activity;
        this.contentToShare = contentToShare;
        this.url = url;
        this.subject = subject;
        this.author = author;
        this.source = source;
        this.bookCover = bookCover;
        createView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start so that only the inflated layout's own background shows instead of
        // the default dialog window background.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    private void createView() {

        // Must come before setContentView; the platform throws if a window feature is requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View view = inflater.inflate(R.layout.sharing_option_popup, null);
        setContentView(view);

        view.findViewById(R.id.shareTextContent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quotes the passage and adds a credit line: passage X, source S and author A give
                // "X" in quotes, a blank line, "- S by A " and another blank line.
                String contentToShare = "\"" + ShareOptionDialog.this.contentToShare + "\"\n\n" + "- " + source + " by " + author + " \n\n";

                // Author and source are blank and the image is null, so startSharing sends it as
                // text/plain.
                ShareController.startSharing(new ShareItem(activity, contentToShare, url, subject, "", "", null, null));
                dismiss();
            }
        });
        view.findViewById(R.id.shareImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image dialog is created in a posted runnable, so it runs after this handler
                // has already dismissed the options dialog.
                Handler handler = new Handler(activity.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        ImageShareDialog shareDialog;

                        // Tablets get the device-default dialog theme sized from the v4 popup
                        // dimensions; phones use ImageDialogTheme.
                        if (AppSettings.getInstance().isTablet()) {
                            shareDialog = new ImageShareDialog(activity,
                                    android.R.style.Theme_DeviceDefault_Dialog, author, source, contentToShare, bookCover);

                            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                            params.copyFrom(shareDialog.getWindow().getAttributes());
                            params.width = (int) activity.getResources().getDimension(R.dimen.v4_image_popup_width);
                            params.height = (int) activity.getResources().getDimension(R.dimen.v4_image_popup_height);

                            shareDialog.getWindow().setAttributes(params);
                        } else {
                            shareDialog = new ImageShareDialog(activity,
                                    R.style.ImageDialogTheme, author, source, contentToShare, bookCover);
                        }
                        // The activity may finish before the posted runnable runs; the dialog is
                        // then built but not shown.
                        if (!activity.isFinishing()) {
                            shareDialog.show();
                        }
                    }
                });
                dismiss();
            }
        });
    }
}
