/*
 * Holds no state; its explicit constructor takes no arguments and does nothing.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtStreamingOptionChanged {
    public EvtStreamingOptionChanged() {}
}
