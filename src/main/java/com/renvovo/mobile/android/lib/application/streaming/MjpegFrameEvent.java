/*
 * Holds one decoded MJPEG frame message: where the JPEG bytes sit inside the inherited data array,
 * plus the frame's timestamp, UTC offset and time zone abbreviation from the message header.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;

public class MjpegFrameEvent extends StreamEvent
{
    public final static String EVENT_NAME = "mjpegframe";

    /**
     * Index of the first JPEG byte in the inherited data array, past the header; frameLength
     * counts bytes from there, and MjpegStreamListener decodes exactly that slice.
     */
    public final int frameOffset;
    public final int frameLength;
    public final long gmtTimestamp;
    public final int utcOffset;
    public final String timeZoneAbreviation;

    public MjpegFrameEvent(StreamEvent streamEvent,
        int frameOffset,
        int frameLength,
        long gmtTimestamp,
        int utcOffset,
        String timezoneAbreviation)
    {
        super(streamEvent);
        this.frameOffset = frameOffset;
        this.frameLength = frameLength;
        this.gmtTimestamp = gmtTimestamp;
        this.utcOffset = utcOffset;
        this.timeZoneAbreviation = timezoneAbreviation;
    }

    @Override
    public void dispatch(VideoStreamListener listener)
    {
        listener.handleMjpegFrameEvent(this);
    }
}
