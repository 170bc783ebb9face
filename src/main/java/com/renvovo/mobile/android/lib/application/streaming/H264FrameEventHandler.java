/*
 * Parses the header of an h264frame payload and returns an H264FrameEvent that points at the frame
 * bytes following the header.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEventHandler;

/**
 * Handler for H.264 frame events
 */
public class H264FrameEventHandler extends StreamEventHandler {
    @Override
    public String getEventName() {
        return H264FrameEvent.EVENT_NAME;
    }

    @Override
    public StreamEvent process(StreamEvent e) {
        byte[] data = e.data;
        // OffsetIndex advances with every read, so the reads must stay in header order: the flags
        // byte, the timestamp, an int, a length-prefixed string, then the frame length.
        OffsetIndex index = new OffsetIndex();
        byte flags = getByte(data, index);
        long timestamp = getLong(data, index);
        // Skip the fields not used here
        getInt(data, index);
        getLengthPrependedUTF8String(data, index);

        int frameLength = getInt(data, index);

        // After the header is read, the index sits on the first frame byte, and that position
        // becomes frameOffset.
        return new H264FrameEvent(e, index.currentIndex(), frameLength, flags, timestamp);
    }
}
