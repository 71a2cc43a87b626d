/*
 * Bundles an Android Context, one DBAudioManifestItem and a boolean flag, all stored as given and
 * read back through three getters.
 */
package com.torvotro.bookshelf.events.v4;

import android.content.Context;

import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;

public class EvtShowAudioPlayerNotification {

    private Context context;
    private DBAudioManifestItem manifestItem;
    /**
     * This flag is read through shouldStopForeground() rather than an is-prefixed getter, and it
     * is fixed at construction because the class has no setter.
     */
    private boolean shouldStopForeground;

    public EvtShowAudioPlayerNotification(Context context, DBAudioManifestItem manifestItem, boolean shouldStopForeground) {
        this.context = context;
        this.manifestItem = manifestItem;
        this.shouldStopForeground = shouldStopForeground;
    }

    public Context getContext() {
        return context;
    }

    public DBAudioManifestItem getManifestItem() {
        return manifestItem;
    }

    public boolean shouldStopForeground() {
        return shouldStopForeground;
    }
}
