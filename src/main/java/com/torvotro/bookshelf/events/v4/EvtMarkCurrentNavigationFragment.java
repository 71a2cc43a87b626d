/*
 * Carries no data; receivers react to the event type alone.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtMarkCurrentNavigationFragment {
}
