/*
 * Carries the HLS playlist URL decoded from a stream event and, through dispatch, hands itself to
 * the listener's handleHlsPlaylistEvent, so each listener subclass chooses how to play the
 * playlist.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;

public class HlsPlaylistEvent extends StreamEvent {
	////////////////////////////////////////////////////////////////////////////////
	// STATIC

	public static final String EVENT_NAME = "hlsPlaylist";



	////////////////////////////////////////////////////////////////////////////////
	// MEMBER

	public final String playlistUrl;



	////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTION

	public HlsPlaylistEvent(StreamEvent source, String playlistUrl) {
		super(source);
		this.playlistUrl = playlistUrl;
	}



	////////////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	
	@Override
	public void dispatch(VideoStreamListener listener) {
		// Double dispatch: the listener method for this exact type is called without the caller
		// needing an instanceof test.
		listener.handleHlsPlaylistEvent(this);
	}
}
