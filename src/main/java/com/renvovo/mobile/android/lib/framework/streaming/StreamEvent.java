package com.renvovo.mobile.android.lib.framework.streaming;

import com.renvovo.mobile.android.lib.application.streaming.VideoStreamListener;

/**
 * Class for an event from an HTTP stream.
 */
public class StreamEvent {
	/**
	 * Data to be processed
	 */
	public final byte[] data;

	/**
	 * Length of data
	 */
	public final int contentLength;

	/**
	 * Type of event
	 */
	public final String eventType;

	/**
	 * Constructor
	 * @param data
	 * @param contentLength
	 */
	public StreamEvent(byte[] data, int contentLength) {
		this.data = data;
		this.contentLength = contentLength;
		this.eventType = null;
	}
	
	/**
	 * Constructor
	 * @param data
	 * @param contentLength
	 * @param eventType 
	 */
	public StreamEvent(byte[] data, int contentLength, String eventType) {
		this.data = data;
		this.contentLength = contentLength;
		this.eventType = eventType;
	}
	
	/**
	 * Constructor
	 */
	public StreamEvent(StreamEvent streamEvent) {
		this.data = streamEvent.data;
		this.contentLength = streamEvent.contentLength;
		this.eventType = streamEvent.eventType;
	}
	
	/**
	 * Another implementation of the visitor pattern
	 */
	public void dispatch(VideoStreamListener l) {
		l.handleStreamEvent(this);
	}
}
