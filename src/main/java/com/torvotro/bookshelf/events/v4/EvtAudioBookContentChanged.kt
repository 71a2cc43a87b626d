package com.torvotro.bookshelf.events.v4

/**
 * Event payload identifying the audiobook only by its integer media id.
 */
internal class EvtAudioBookContentChanged(val mediaId: Int)
