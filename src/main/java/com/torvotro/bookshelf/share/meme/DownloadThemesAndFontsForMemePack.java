/*
 * Makes sure that each theme of a meme pack has its cover image and fonts on disk, then passes the
 * theme list to UI callbacks. downloadMemePackUsingPicasso first checks the files named by the
 * stored themes, and if all of them exist it calls the completion callback at once. Otherwise it
 * shows the progress dialog, which exists only if createProgressDialog was called first. It then
 * starts one HandlerThread per theme parsed from the pack to fetch that theme's cover with
 * Picasso. Each cover is saved to its file path, and after the last theme's cover the fonts of
 * that theme are downloaded in an AsyncTask and the result is reported on the main thread.
 */
package com.torvotro.bookshelf.share.meme;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;

import com.torvotro.bookshelf.datamodel.DBMemePack;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class DownloadThemesAndFontsForMemePack {
    /**
     * Only used for the up-front file check; the downloads work on the themes parsed from the pack
     * instead.
     */
    private List<BookshelfTheme> themesInSelectedPack;
    /**
     * Null until createProgressDialog is called; every use checks for null, so the download also
     * works without a dialog.
     */
    private ProgressDialog memesProgressDialog;
    /**
     * Gets the stored themes when everything already exists, or the parsed themes after the last
     * theme's fonts are done.
     */
    private ValueCallback<List<BookshelfTheme>> showMemeThemesViewAfterFontsAreDowloadedCallback;

    public DownloadThemesAndFontsForMemePack(List<BookshelfTheme> themeList,
                                             ValueCallback<List<BookshelfTheme>> showMemeThemesViewAfterFontsAreDowloadedCallback) {
        themesInSelectedPack = themeList;
        this.showMemeThemesViewAfterFontsAreDowloadedCallback = showMemeThemesViewAfterFontsAreDowloadedCallback;
    }

    /**
     * executeUIAfterThemeDownloaded fires once for each non-last theme whose cover was saved.
     * executeWhenFontDownloadFailed receives false when a font of the last theme failed.
     * executeEnableClickListenerInMemePackGrid receives true when the 5-second dialog timeout
     * fires.
     */
    public void downloadMemePackUsingPicasso(final DBMemePack memePack, final ValueCallback<List<BookshelfTheme>> executeUIAfterThemeDownloaded,
                                             final ValueCallback<Boolean> executeWhenFontDownloadFailed,
                                             final ValueCallback<Boolean> executeEnableClickListenerInMemePackGrid) {
        // When every cover and required font already exists, nothing is fetched and the dialog
        // never appears.
        if (checkIfAllThemesAndFontsAreDownloaded(themesInSelectedPack)) {
            showMemeThemesViewAfterFontsAreDowloadedCallback.onReceiveValue(themesInSelectedPack);
            return;
        }

        // The dialog is dismissed after 5000 ms even if downloads are still running. The same
        // timeout re-enables taps in the pack grid, whose click listener removes itself when
        // tapped.
        if (memesProgressDialog != null && !memesProgressDialog.isShowing()) {
            memesProgressDialog.show();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (memesProgressDialog != null) {
                        memesProgressDialog.dismiss();

                        if (executeEnableClickListenerInMemePackGrid != null) {
                            executeEnableClickListenerInMemePackGrid.onReceiveValue(true);
                        }
                    }
                }
            }, 5000);
        }

        // With a null pack the dialog stays up until the 5-second timeout dismisses it.
        if (memePack == null) return;

        List<BookshelfTheme> themes = memePack.parseThemes();
        for (int i = 0; i < themes.size(); i++) {

            final BookshelfTheme theme = themes.get(i);

            // Each theme gets its own named background looper, so the cover downloads run in
            // parallel. The thread quits in the finally block after its single task.
            HandlerThread handlerThread = new HandlerThread(theme.getTitle());
            handlerThread.start();

            // The last theme also downloads its fonts before showing the themes view
            final ValueCallback<Bitmap> callbackAfterImageDownloaded;
            // Only this index leads to the dialog dismiss and the final callback; the threads of
            // the other themes are not awaited.
            if (i == themes.size() - 1) {
                callbackAfterImageDownloaded = new ValueCallback<Bitmap>() {
                    @Override
                    public void onReceiveValue(Bitmap themeBitmap) {
                        // Runs on the theme's HandlerThread, so the PNG write happens off the main
                        // thread.
                        saveThemeImages(themeBitmap, theme.getImageFilePath());

                        // SERIAL_EXECUTOR runs this task after any AsyncTasks already queued on
                        // that executor.
                        new DownloadFontsForThemeAsyncTask(theme.getFontList(), new ValueCallback<Boolean>() {
                            @Override
                            public void onReceiveValue(final Boolean areFontsDownloadedSuccessfully) {
                                // Dialog and view changes have to run on the main thread, so this
                                // hands them to the main looper.
                                Handler handler1 = new Handler(Looper.getMainLooper());
                                handler1.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (memesProgressDialog != null) {
                                            memesProgressDialog.dismiss();
                                        }

                                        if (showMemeThemesViewAfterFontsAreDowloadedCallback != null) {
                                            showMemeThemesViewAfterFontsAreDowloadedCallback.onReceiveValue(themes);
                                        }

                                        // The themes view is shown even when fonts failed; the
                                        // failure callback runs right after it.
                                        if (!areFontsDownloadedSuccessfully) {
                                            if (executeWhenFontDownloadFailed != null) {
                                                executeWhenFontDownloadFailed.onReceiveValue(false);
                                            }
                                        }
                                    }
                                });
                            }
                        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                };
            } else {
                callbackAfterImageDownloaded = new ValueCallback<Bitmap>() {
                    @Override
                    public void onReceiveValue(Bitmap themeBitmap) {
                        saveThemeImages(themeBitmap, theme.getImageFilePath());

                        if (executeUIAfterThemeDownloaded != null) {
                            executeUIAfterThemeDownloaded.onReceiveValue(themes);
                        }
                    }
                };
            }

            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Picasso's synchronous get() blocks this background thread. NO_CACHE
                        // skips the cached copy, so the cover comes from the network.
                        Bitmap themeBitmap = Picasso.get()
                                .load(theme.getCoverUrl())
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .get();

                        // A null bitmap or an IOException ends the task without any callback. For
                        // the last theme, the dialog is then closed only by the 5-second timeout.
                        if (themeBitmap == null) return;

                        callbackAfterImageDownloaded.onReceiveValue(themeBitmap);

                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    } finally {
                        // Ends this theme's thread whether the download succeeded or not.
                        handlerThread.quit();
                    }
                }
            });
        }
    }

    /**
     * Returns this so the call can be chained after the constructor. The dialog is cancelable, so
     * the user can also close it.
     */
    public DownloadThemesAndFontsForMemePack createProgressDialog(Context context) {
        memesProgressDialog = new ProgressDialog(context);
        memesProgressDialog.setMessage(context.getString(R.string.downloading_themes_dialog_text));
        memesProgressDialog.setTitle(context.getString(R.string.meme_pack_dialog_title));
        memesProgressDialog.setIndeterminate(false);
        memesProgressDialog.setCancelable(true);

        return this;
    }

    /**
     * Writes the bitmap as PNG only when no file exists yet at filePath, so an existing cover is
     * never overwritten. The quality value 100 has no effect for lossless PNG. Errors are printed
     * and not rethrown.
     */
    public static void saveThemeImages(Bitmap finalBitmap, String filePath) {
        File myDir = new File(filePath);

        if (!myDir.exists()) {
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(new File(myDir.getAbsolutePath()));
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                    // Reached after every write attempt, including a failed one.
                    Log.e("Bitmap", "image saved to >>>" + myDir.getAbsolutePath());

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns false at the first theme whose cover file or required font file is missing. An empty
     * theme list counts as complete.
     */
    private boolean checkIfAllThemesAndFontsAreDownloaded(List<BookshelfTheme> themes) {
        for (BookshelfTheme theme : themes) {
            if (!new File(theme.getImageFilePath()).exists()) {
                return false;
            }

            List<Font> fontList = theme.getFontList();
            for (Font font : fontList) {
                // The file name is the URL text after the last '/'; for example, a URL ending in
                // "/fonts/Impact.ttf" gives "Impact.ttf", which is then looked up in the meme font
                // directory.
                String fileName = font.getFontUrl().split("/")[font.getFontUrl().split("/").length - 1];

                // ShadowsintoLight fonts are not required to exist locally
                if (!fileName.contains("ShadowsintoLight") && !new File(BookshelfApp.getMemeFontPath() + fileName).exists())
                    return false;
            }
        }
        return true;
    }

    /**
     * Downloads each missing font of one theme in turn on a background thread. Afterwards it
     * passes whether every download succeeded to the callback on the main thread after a 300 ms
     * delay.
     */
    private static class DownloadFontsForThemeAsyncTask extends AsyncTask<Object, Object[], Object> {

        private List<Font> fonts;
        private ValueCallback<Boolean> fontsDownloadingCallback;
        /**
         * Starts as true and is set to false by any failed download. It is read only after all
         * fonts have been processed.
         */
        private boolean fontsDownloaded = true;

        DownloadFontsForThemeAsyncTask(List<Font> fonts, ValueCallback<Boolean> fontsDownloadingCallback) {
            this.fonts = fonts;
            this.fontsDownloadingCallback = fontsDownloadingCallback;
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // Fonts are fetched one after another, and existing files are skipped.
            // ShadowsintoLight fonts are downloaded here too when missing, although the
            // completeness check does not require them.
            for (Font font : fonts) {
                // Has to match the name derivation in checkIfAllThemesAndFontsAreDownloaded, or
                // that check will never find the saved file.
                String fileName = font.getFontUrl().split("/")[font.getFontUrl().split("/").length - 1];
                File fontFile = new File(BookshelfApp.getMemeFontPath() + fileName);
                if (!fontFile.exists()) {

                    downloadFontFiles(font.getFontUrl(), fileName);
                }
            }

            // Nothing is returned; the outcome is passed on through fontsDownloaded.
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // onPostExecute already runs on the main thread; the handler only delays the callback
            // by 300 ms.
            if (fontsDownloadingCallback != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fontsDownloadingCallback.onReceiveValue(fontsDownloaded);
                    }
                }, 300);
            }
        }

        /**
         * Streams the response body in 4096-byte chunks into the font directory under fileName.
         * Exceptions are printed, not rethrown, so the loop over the other fonts continues; the
         * task is then reported as failed, and a partly written file is deleted so that it is
         * fetched again next time.
         */
        private void downloadFontFiles(String fontUrlName, String fileName) {
            HttpURLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;

            try {
                URL url = new URL(fontUrlName);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // An error status such as 404 makes getInputStream below throw an IOException,
                // which the catch handles.
                connection.getResponseCode();
                in = connection.getInputStream();
                out = new FileOutputStream(BookshelfApp.getMemeFontPath() + fileName);

                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }

            } catch (Exception e) {
                e.printStackTrace();
                fontsDownloaded = false;
                new File(BookshelfApp.getMemeFontPath() + fileName).delete();
            } finally {
                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }

                    if (in != null) {
                        in.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The connection is disconnected only after both streams have been closed.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
