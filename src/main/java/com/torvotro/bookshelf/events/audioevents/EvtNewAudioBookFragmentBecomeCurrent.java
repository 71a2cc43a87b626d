/*
 * Field-less marker event carrying no data beyond its own type.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtNewAudioBookFragmentBecomeCurrent {
}
