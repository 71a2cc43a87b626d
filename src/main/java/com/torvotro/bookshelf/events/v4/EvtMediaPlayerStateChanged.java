/*
 * Wraps an AudioPlayer.PreparedState value given at construction; with no setter, getPreparedState
 * returns that same value to every reader.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.audioengine.AudioPlayer;

public class EvtMediaPlayerStateChanged {

	private AudioPlayer.PreparedState preparedState;

	public EvtMediaPlayerStateChanged(AudioPlayer.PreparedState preparedState) {
		this.preparedState = preparedState;
	}

	public AudioPlayer.PreparedState getPreparedState() {
		return preparedState;
	}
}
