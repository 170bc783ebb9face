/*
 * Parses a blocked-video message laid out like an MJPEG frame header, but ending after the time
 * zone abbreviation, with no frame length or image bytes.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEventHandler;

/**
 * Event handler for VideoBlockedEvent.
 */
public class VideoBlockedEventHandler extends StreamEventHandler
{
    @Override
    public String getEventName()
    {
        return VideoBlockedEvent.EVENT_NAME;
    }

    @Override
    public StreamEvent process(StreamEvent source)
    {
        final byte[] data = source.data;
        // All three reads share this index and each advances it, so their order must match the
        // payload: long, int, then length-prefixed string.
        final OffsetIndex offsetIndex = new OffsetIndex();

        long timestamp = getLong(data, offsetIndex); // GMT epoch
        int utcOffset = getInt(data, offsetIndex);
        String tzAbbreviation = getLengthPrependedUTF8String(data, offsetIndex);

        return new VideoBlockedEvent(source, timestamp,
                utcOffset,
                tzAbbreviation);
    }
}
