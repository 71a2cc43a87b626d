/*
 * Field-less marker event; its type alone is the whole message.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtMarkAudioBookIsNotInDownloadAll {
}
