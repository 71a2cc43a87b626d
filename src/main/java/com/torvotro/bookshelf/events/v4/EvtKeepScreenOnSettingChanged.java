package com.torvotro.bookshelf.events.v4;

/**
 * Sent when a change to the preferences shared pref happens referring to the keep screen on setting
 */

public class EvtKeepScreenOnSettingChanged {
}
