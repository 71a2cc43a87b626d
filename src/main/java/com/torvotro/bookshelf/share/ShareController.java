/*
 * Drives sharing of a ShareItem from the reader. openSharingOptions opens a ShareOptionDialog
 * placed by device type, guarded by a shared AppSettings popup flag so only one is open at a time;
 * that dialog's choices call back into startSharing, which sends an ACTION_SEND intent through the
 * system chooser. startSharingOld instead builds its own dialog with rows for Facebook, Twitter,
 * Gmail, mail and MMS, shows only the rows whose targets resolve, and launches the matching
 * activity directly. Any bitmap in the item is first written to a JPEG in the cache directory and
 * exposed through a FileProvider content URI.
 */
package com.torvotro.bookshelf.share;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.EBookFragmentUtils;
import com.torvotro.bookshelf.v4.studytools.library.LibraryDialogs;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Share controller class.
 */
public class ShareController {


    /**
     * Show the options menu for sharing
     *
     */
    public static void openSharingOptions(final ShareItem shareItem, View viewToPresentOn, View anchorView,
                                          int xOffset, int yOffset) {

        // The AppSettings flag is set before the dialog is built and is cleared only by the cancel
        // and dismiss listeners below, so while it is true later calls return without doing
        // anything.
        if(!AppSettings.getInstance().isShowingPopup()) {
            AppSettings.getInstance().setShowingPopup(true);
            ShareOptionDialog shareDialog = new ShareOptionDialog(shareItem.getActivity(), shareItem
                    .getContentToShare(), shareItem.getUrl(), shareItem.getSubject(), shareItem.getAuthor(), shareItem.getSource(), shareItem.getBookCover());

            shareDialog.setOnCancelListener(dialog -> AppSettings.getInstance().setShowingPopup(false));
            shareDialog.setOnDismissListener(dialog -> AppSettings.getInstance().setShowingPopup(false));


            // These are the window's own attributes object; the edits below are made before show()
            // so the window is added with them.
            WindowManager.LayoutParams params = shareDialog.getWindow().getAttributes();

            if (AppSettings.getInstance().isTablet() && (anchorView != null)) {

                // Converts the anchor's own x and y into coordinates relative to viewToPresentOn;
                // index 0 is x and index 1 is y.
                final int[] location = EBookFragmentUtils.calculateViewCoordinatesInWindow((int) anchorView.getX(),
                        (int) anchorView.getY(), viewToPresentOn);
                int posX = location[0] + xOffset;
                int posY = location[1] + yOffset;

                // With both offsets zero the dialog is centred and posX/posY act as an offset from
                // the centre; otherwise they place its top-start corner. For example a location of
                // (100, 200) with offsets (10, 20) puts the corner at (110, 220), while offsets
                // (0, 0) shift a centred dialog by (100, 200).
                if (xOffset == 0 && yOffset == 0) {
                    params.gravity = Gravity.CENTER;
                } else {
                    params.gravity = Gravity.START | Gravity.TOP;
                }
                params.x = posX;
                params.y = posY;
                shareDialog.show();
            } else {
                // Phones, and tablets without an anchor, get the dialog docked at the bottom with
                // no offset.
                params.gravity = Gravity.BOTTOM;
                params.x = 0;
                params.y = 0;
                shareDialog.show();
            }
        }
    }

    /**
     * Receives the content to share, and shows native sharing popup.
     */
    public static void startSharing(final ShareItem shareItem) {

        // Only the text goes into this intent; the item's subject and url are not added here.
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, shareItem.getContentToShare());

        // A non-null image is saved to the cache and attached as a content URI, which makes the
        // type image/jpeg; the text still travels in EXTRA_TEXT.
        if (shareItem.getImage() != null) {

            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, getImageUri(shareItem.getActivity(), shareItem
                    .getImage()));
        } else {

            share.setType("text/plain");
        }

        // A null title lets the system chooser use its default heading.
        Intent intent = Intent.createChooser(share, null);
        shareItem.getActivity().startActivity(intent);
    }


    /**
     * Shows the custom share dialog listing the installed sharing apps.
     */
    public static void startSharingOld(final ShareItem shareItem) {

        final Dialog dialog = new Dialog(shareItem.getActivity());
        dialog.setContentView(R.layout.custom_share_layout);
        dialog.setTitle("Share via");
        LinearLayout facebookView = (LinearLayout) dialog.findViewById(R.id.facebookView);
        LinearLayout twitterView = (LinearLayout) dialog.findViewById(R.id.twitterView);
        LinearLayout gmailView = (LinearLayout) dialog.findViewById(R.id.gmailView);
        LinearLayout mailView = (LinearLayout) dialog.findViewById(R.id.mailView);
        LinearLayout mmsView = (LinearLayout) dialog.findViewById(R.id.mmsView);
        TextView shareText = (TextView) dialog.findViewById(R.id.shareTextContent);
        shareText.setText(R.string.message_share_quotes);

        final Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, shareItem.getSubject());
        // The url is appended straight after the text with no separator, so text "abc" and url
        // "def" become "abcdef".
        share.putExtra(Intent.EXTRA_TEXT, shareItem.getContentToShare() + shareItem.getUrl());

        if (shareItem.getImage() != null) {

            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, getImageUri(shareItem.getActivity(), shareItem
                    .getImage()));
        } else {

            share.setType("text/plain");
        }

        // matches is resolved once here and used only to decide which rows to show; each click
        // handler queries again with flags 0.
        final PackageManager pm = shareItem.getActivity().getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentActivities(share, PackageManager.GET_ACTIVITIES);

        facebookView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // With no network the download-failure dialog is shown and the share dialog is
                // left open.
                if (!BookshelfApp.isNetworkAvailable()) {

                    LibraryDialogs.showCantDownloadBookDialog(shareItem.getActivity(), false);
                    return;
                }

                // Facebook sharing is replaced by a toast when the app's package name contains
                // "beta"; otherwise an image goes out as a photo post and anything else as a link
                // post.
                if (!BookshelfApp.getAppContext().getPackageName().contains("beta")) {

                    if (shareItem.getImage() != null) {

                        ShareController.shareImageOnFacebook(shareItem);
                    } else {

                        ShareController.shareOnFacebook(shareItem);
                    }
                } else {

                    Toast.makeText(shareItem.getActivity(), "Can not share via Facebook from Bookshelf BeTa.", Toast.LENGTH_SHORT)
                            .show();
                }

                // Reached on both the toast path and the share paths, closing the custom dialog.
                dialog.cancel();
            }
        });

        twitterView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The first resolved activity whose class name contains "twitter" is launched
                // directly; if none matches, nothing happens and the dialog stays open. The
                // category, flags and component are set on the same share intent that every row
                // captures, so it is changed in place.
                for (final ResolveInfo app : pm.queryIntentActivities(share, 0)) {

                    if (app.activityInfo.name.contains("twitter")) {

                        final ComponentName comp = new ComponentName(app.activityInfo.applicationInfo.packageName, app
                                .activityInfo.name);

                        share.addCategory(Intent.CATEGORY_LAUNCHER);
                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        share.setComponent(comp);

                        if (shareItem.getImage() != null) {

                            // With an image the targeted intent is still wrapped in a chooser
                            // titled "Share Image"; text is started directly.
                            v.getContext().startActivity(Intent.createChooser(share, "Share Image"));
                        } else {

                            v.getContext().startActivity(share);
                        }

                        dialog.cancel();
                        break;
                    }
                }
            }
        });

        gmailView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same steps as the Twitter row, matching class names that contain "android.gm".
                for (final ResolveInfo app : pm.queryIntentActivities(share, 0)) {
                    if (app.activityInfo.name.contains("android.gm")) {

                        final ComponentName comp = new ComponentName(app.activityInfo.applicationInfo.packageName, app
                                .activityInfo.name);

                        share.addCategory(Intent.CATEGORY_LAUNCHER);
                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        share.setComponent(comp);

                        if (shareItem.getImage() != null) {

                            v.getContext().startActivity(Intent.createChooser(share, "Share Image"));
                        } else {

                            v.getContext().startActivity(share);
                        }

                        dialog.cancel();
                        break;
                    }
                }
            }
        });

        mailView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same steps, matching "mail"; the first match in query order wins, which can be
                // any activity whose class name contains that word.
                for (final ResolveInfo app : pm.queryIntentActivities(share, 0)) {
                    if (app.activityInfo.name.contains("mail")) {

                        final ComponentName comp = new ComponentName(app.activityInfo.applicationInfo.packageName, app
                                .activityInfo.name);

                        share.addCategory(Intent.CATEGORY_LAUNCHER);
                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        share.setComponent(comp);

                        if (shareItem.getImage() != null) {

                            v.getContext().startActivity(Intent.createChooser(share, "Share Image"));
                        } else {

                            v.getContext().startActivity(share);
                        }

                        dialog.cancel();
                        break;
                    }
                }
            }
        });

        mmsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same steps, matching "mms".
                for (final ResolveInfo app : pm.queryIntentActivities(share, 0)) {
                    if (app.activityInfo.name.contains("mms")) {

                        final ComponentName comp = new ComponentName(app.activityInfo.applicationInfo.packageName, app
                                .activityInfo.name);

                        share.addCategory(Intent.CATEGORY_LAUNCHER);
                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        share.setComponent(comp);

                        if (shareItem.getImage() != null) {

                            v.getContext().startActivity(Intent.createChooser(share, "Share Image"));
                        } else {

                            v.getContext().startActivity(share);
                        }

                        dialog.cancel();
                        break;
                    }
                }
            }
        });
        // Each resolved activity turns on at most one row, tested in this order, so a name
        // containing both "twitter" and "mail" shows only the Twitter row. Rows are only made
        // visible here, never hidden.
        for (final ResolveInfo match : matches) {

            Log.e("APPS", match.activityInfo.name);

            if (match.activityInfo.name.contains("facebook")) {

                facebookView.setVisibility(View.VISIBLE);
            } else if (match.activityInfo.name.contains("twitter")) {

                twitterView.setVisibility(View.VISIBLE);
            } else if (match.activityInfo.name.contains("android.gm")) {

                gmailView.setVisibility(View.VISIBLE);
            } else if (match.activityInfo.name.contains("mail")) {

                mailView.setVisibility(View.VISIBLE);
            } else if (match.activityInfo.name.contains("mms")) {

                mmsView.setVisibility(View.VISIBLE);
            }
        }

        dialog.show();
    }

    /**
     * Share text on Facebook
     *
     */
    private static void shareOnFacebook(ShareItem shareItem) {

        ShareDialog shareDialog = new ShareDialog(shareItem.getActivity());
        // If the Facebook share dialog cannot show link content, the method returns without any
        // feedback.
        if (ShareDialog.canShow(ShareLinkContent.class)) {

            ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentTitle(shareItem.getSubject()).setContentDescription(shareItem.getContentToShare()).setContentUrl(Uri
                    .parse(shareItem.getUrl())).build();
            shareDialog.show(linkContent);
        }
    }

    /**
     * Share image on facebook
     */
    private static void shareImageOnFacebook(ShareItem shareItem) {

        ShareDialog shareDialog = new ShareDialog(shareItem.getActivity());

        // The bitmap is handed to the Facebook SDK directly rather than through the cached JPEG
        // file.
        SharePhoto photo = new SharePhoto.Builder().setBitmap(shareItem.getImage()).build();
        if (ShareDialog.canShow(ShareLinkContent.class)) {

            SharePhotoContent photoContent = new SharePhotoContent.Builder().addPhoto(photo).build();
            shareDialog.show(photoContent);
        }
    }

    /**
     * Package-private entry that only forwards to startSharing.
     */
    static void imageSharing(ShareItem shareItem) {

        startSharing(shareItem);

    }

    /**
     * Gets a File URI for the given Bitmap for sharing content (Twitter, Gmail, etc.).
     *
     * Will return a content URI from the app's FileProvider on every Android version.
     *
     * @param context Context.
     * @param inImage The image to create URI for.
     * @return the URI for the image.
     */
    private static Uri getImageUri(Context context, Bitmap inImage) {

        // Saved to the internal cache directory.
        File imageInternalPath = new File(saveToInternalStorage(context, inImage));

        // The authority is the runtime package name plus a fixed suffix, so package a.b gives
        // a.b.com.torvotro.bookshelf.share.provider; FileProvider.getUriForFile throws
        // IllegalArgumentException unless a provider with that authority has paths covering the
        // file.
        return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()
                + ".com.torvotro.bookshelf.share.provider", imageInternalPath);
    }

    /**
     * Writes the bitmap as cache/bookshelf_images/sharedImage.jpg and returns its absolute path,
     * or the string "FAILED" when the bitmap is null, the stream cannot be opened or the file is
     * missing afterwards. The name is fixed, so each share overwrites the previous image.
     */
    private static String saveToInternalStorage(Context context, Bitmap bitmapImage) {

        if (bitmapImage != null) {

            String fullPath = context.getCacheDir().toString();
            File dirImages = new File(fullPath + "/bookshelf_images");
            // mkdirs also creates missing parents; its result is not checked, so a failure
            // surfaces as the stream below failing to open.
            if (!dirImages.exists()) {
                dirImages.mkdirs();
            }

            File myFile = new File(dirImages, "sharedImage.jpg");
            OutputStream fout = null;
            try {
                if (!myFile.exists()) {
                    myFile.createNewFile();
                }
                fout = new FileOutputStream(myFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A null stream means opening failed, so nothing is written and the method falls
            // through to return "FAILED".
            if (fout != null) {
                // JPEG matches the file name and the shared image/jpeg type; 100 is the highest quality.
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                try {
                    fout.flush();
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (myFile.exists()) {
                    return myFile.getAbsolutePath();
                }
            }
        }
        return "FAILED";
    }
}
