/*
 * Carries a frame timestamp that arrives as text rather than as numbers.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;

public class MjpegFrameTimestampEvent extends StreamEvent
{
    public final static String EVENT_NAME = "mjpegtimestring";

    /**
     * The whole payload decoded as UTF-8, kept exactly as sent.
     */
    public final String timestamp;

    public MjpegFrameTimestampEvent(StreamEvent streamEvent, String timestamp)
    {
        super(streamEvent);
        this.timestamp = timestamp;
    }

    @Override
    public void dispatch(VideoStreamListener listener)
    {
        listener.handleMjpegFrameTimestampEvent(this);
    }
}
