/*
 * Event object holding only the integer media id it refers to.
 */
package com.torvotro.bookshelf.events.v4

class EvtAudioBookContentChanged(val mediaId: Int)
