/*
 * Broadcast receiver that, whenever it fires, posts a download-finished notification for the book
 * held in the static field. The book must be assigned before the broadcast arrives; with null the
 * notification has no title or text. Helper methods switch the receiver component on or off in the
 * package manager.
 */
package com.torvotro.bookshelf.notifications;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.torvotro.bookshelf.datamodel.DBBook;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Shared by all instances and read on each broadcast; assigned outside this class.
     */
    public static DBBook book;

    public void onReceive(Context context, Intent intent) {
        new PostProcessNotification().createNotification(context, book);
    }

    private void stopReceiver(Context context) {
        setReceiverEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    public void startReceiver(Context context) {
        setReceiverEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    private void setReceiverEnabled(Context context, int state) {
        ComponentName receiver = new ComponentName(context,
                NotificationBroadcastReceiver.class);
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the running app alive while the component state changes; the state
        // persists across restarts.
        pm.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
    }
}
