package com.torvotro.bookshelf.utils.asyncoperationsqueue;

import android.os.Handler;
import android.os.Looper;

/**
 * Helpers for operations of an {@link AndroidOperationQueue} that must touch the UI.
 */
public class AndroidOperation {

    /**
     * Runs the runnable on the main thread: at once when called there, else posted to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
