/*
 * Internal event object holding only an integer media id.
 */
package com.torvotro.bookshelf.events.v4

internal class EvtShowBookmarksForAudioBook(val mediaId: Int)
