package com.renvovo.mobile.android.lib.framework.streaming;

/**
 * The listener interface for receiving the data and state of an HTTP stream.
 * 
 * @see StreamEvent
 */
public interface HttpStreamingConnectionListener {

	/**
	 * On data received.
	 * 
	 * @param data
	 *            The raw data coming from the stream.
	 */
	public void onDataReceived(StreamEvent data);

	/**
	 * This method is called when the stream is non-functional and didn't send
	 * anything for a while, for whatever reason.
	 */
	public void onNotReceiving();

	/**
	 * On stream ended.
	 */
	public void onStreamEnded();

	/**
	 * The time in milliseconds to wait between each checks of the stream for
	 * it's functionality to decide to notify the listener, or a negative number
	 * if this ability should be disabled.
	 * 
	 * @return An int representing a number in milliseconds, or a negative
	 *         number.
	 */
	public int getCheckInterval();
}
