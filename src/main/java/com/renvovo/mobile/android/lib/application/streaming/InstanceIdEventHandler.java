/*
 * Turns a raw stream event matching InstanceIdEvent.EVENT_NAME into an InstanceIdEvent.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEventHandler;

public class InstanceIdEventHandler extends StreamEventHandler {
	////////////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS

	@Override
	public String getEventName() {
		return InstanceIdEvent.EVENT_NAME;
	}

	@Override
	public StreamEvent process(StreamEvent source) {
		// The payload is read from byte 0 as a length-prefixed UTF-8 string holding the id.
		String instanceId = getLengthPrependedUTF8String(source.data, 0);

		return new InstanceIdEvent(source, instanceId);
	}
}
