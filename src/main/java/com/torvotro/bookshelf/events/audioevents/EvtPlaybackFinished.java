/*
 * Field-less marker event carrying no data beyond its type.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtPlaybackFinished {
}
