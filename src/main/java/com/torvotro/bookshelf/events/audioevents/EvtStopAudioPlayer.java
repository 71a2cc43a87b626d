/*
 * Field-less marker event that carries no data beyond its type.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtStopAudioPlayer {
}
