/*
 * Carries no data; only the class itself distinguishes this event from others.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtOpenHighligtsFragment {

    public EvtOpenHighligtsFragment() {
    }
}
