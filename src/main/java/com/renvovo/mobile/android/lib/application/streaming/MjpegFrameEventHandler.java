/*
 * Parses an MJPEG frame message whose header holds, in this order, a long timestamp, an int UTC
 * offset, a length-prefixed UTF-8 time zone abbreviation and an int frame length, with the JPEG
 * bytes following.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEventHandler;

/**
 * Event handler for MjpegFrameEvent.
 */
public class MjpegFrameEventHandler extends StreamEventHandler
{
    @Override
    public String getEventName()
    {
        return MjpegFrameEvent.EVENT_NAME;
    }

    @Override
    public StreamEvent process(StreamEvent source)
    {
        final byte[] data = source.data;
        // One OffsetIndex is shared by all getters below and each read moves it forward, so the
        // read order must match the header layout.
        final OffsetIndex offsetIndex = new OffsetIndex();

        long gmtTimestamp = getLong(data, offsetIndex);
        int utcOffset = getInt(data, offsetIndex);
        String timezoneAbreviation = getLengthPrependedUTF8String(data, offsetIndex);

        int frameDataLength = getInt(data, offsetIndex);
        // After the four header reads, the current index points at the first JPEG byte, which
        // becomes frameOffset.
        return new MjpegFrameEvent(source, offsetIndex.currentIndex(),
            frameDataLength, gmtTimestamp, utcOffset,
            timezoneAbreviation);
    }
}
