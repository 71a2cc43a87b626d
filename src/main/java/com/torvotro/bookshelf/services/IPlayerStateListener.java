/*
 * Receives player state changes: the active flag, the current state code and play-when-ready.
 */
package com.torvotro.bookshelf.services;

public interface IPlayerStateListener {
    void onPlayerStateChanged(boolean isActive, int currentState, boolean playWhenReady);
}
