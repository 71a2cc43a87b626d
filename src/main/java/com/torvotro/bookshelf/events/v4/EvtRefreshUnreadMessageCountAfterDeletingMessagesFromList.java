/*
 * Carries one int unreadMessageCount, fixed at construction; nothing bounds it, so a negative
 * count reaches getUnreadMessageCount unchanged.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtRefreshUnreadMessageCountAfterDeletingMessagesFromList {

    private int unreadMessageCount;

    public EvtRefreshUnreadMessageCountAfterDeletingMessagesFromList(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }
}
