/*
 * Signals that video is blocked at a given moment, carrying that moment's timestamp, UTC offset
 * and time zone abbreviation; MjpegStreamListener hands these straight to its UI callbacks.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;

/**
 * The Video Blocked event.
 */
public class VideoBlockedEvent extends StreamEvent
{
    public final static String EVENT_NAME = "videoblocked";

    /**
     * Read from the payload in the same order and form as the header of an MJPEG frame message.
     */
    public final long m_timestamp;
    public final int m_utcOffset;
    public final String m_tzAbbreviation;

    public VideoBlockedEvent(StreamEvent streamEvent, long timestamp, int utcOffset,
        String tzAbbreviation)
    {
        super(streamEvent);
        m_timestamp = timestamp;
        m_utcOffset = utcOffset;
        m_tzAbbreviation = tzAbbreviation;
    }

    @Override
    public void dispatch(VideoStreamListener listener)
    {
        listener.handleVideoBlockedEvent(this);
    }
}
