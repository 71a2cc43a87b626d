/*
 * Field-less marker event with nothing to carry beyond its type.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtShowAudioBookmarks {

}
