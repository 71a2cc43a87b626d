/*
 * Callback for a play/pause press coming from a list.
 */
package com.torvotro.bookshelf.documents.audio;

public interface PlayPauseInterface {
    public void onPlayPauseListPressed();
}
