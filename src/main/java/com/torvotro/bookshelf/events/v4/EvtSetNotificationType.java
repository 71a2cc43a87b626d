/*
 * Carries a notification type as a free-form string; no set of allowed values is checked here.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtSetNotificationType {
    private String notificationType;

    public EvtSetNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getNotificationType() {
        return notificationType;
    }
}
