/*
 * Turns a raw stream event matching HlsPlaylistEvent.EVENT_NAME into an HlsPlaylistEvent.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEventHandler;

public class HlsPlaylistEventHandler extends StreamEventHandler {
	////////////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	
	@Override
	public String getEventName() {
		return HlsPlaylistEvent.EVENT_NAME;
	}

	@Override
	public StreamEvent process(StreamEvent source) {
		// The payload is read from byte 0 as a length-prefixed UTF-8 string holding the playlist
		// URL.
		String url = getLengthPrependedUTF8String(source.data, 0);
		
		return new HlsPlaylistEvent(source, url);
	}
}
