/*
 * Tells the listener that a video sequence was skipped, and whether a seek caused the skip.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;

public class VideoSequenceSkippedEvent extends StreamEvent
{
    public final static String EVENT_NAME = "videosequenceskipped";

    /**
     * True only when the payload's first byte is exactly 1.
     */
    public final boolean isFromSeek;

    public VideoSequenceSkippedEvent(StreamEvent streamEvent, boolean isFromSeek)
    {
        super(streamEvent);
        this.isFromSeek = isFromSeek;
    }

    @Override
    public void dispatch(VideoStreamListener listener)
    {
        listener.handleVideoSequenceSkippedEvent(this);
    }
}
