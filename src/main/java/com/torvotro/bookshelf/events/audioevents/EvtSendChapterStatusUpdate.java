/*
 * Field-less marker event, with no data beyond its type.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtSendChapterStatusUpdate {
}
