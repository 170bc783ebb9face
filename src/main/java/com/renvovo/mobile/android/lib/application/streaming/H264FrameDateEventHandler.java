/*
 * Decodes an h264framedate payload into an H264FrameDateEvent.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEventHandler;

/**
 * Handler for date-stamp of upcoming frames
 */
public class H264FrameDateEventHandler extends StreamEventHandler {
    @Override
    public String getEventName() {
        return H264FrameDateEvent.EVENT_NAME;
    }

    @Override
    public StreamEvent process(StreamEvent e) {
    	int offset = 0;
    	// The payload is two 8-byte longs back to back: the presentation time at offset 0 and the
    	// frame time at offset 8, so the payload needs at least 16 bytes.
    	long presentationTimestamp = getLong(e.data, offset);
    	offset += 8;

    	long actualFrameTimestamp = getLong(e.data, offset);
    	
        return new H264FrameDateEvent(e, presentationTimestamp, actualFrameTimestamp);
    }
}
