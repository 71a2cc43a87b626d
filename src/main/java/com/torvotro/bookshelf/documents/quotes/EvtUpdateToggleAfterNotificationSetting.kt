/*
 * Event object holding a single flag for whether notifications are enabled.
 */
package com.torvotro.bookshelf.documents.quotes

internal class EvtUpdateToggleAfterNotificationSetting(val isNotificationsEnabled: Boolean)
