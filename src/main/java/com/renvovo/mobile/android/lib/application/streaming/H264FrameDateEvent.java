/*
 * Carries two timestamps decoded for upcoming H.264 frames, a presentation time and the actual
 * frame time, and dispatches itself to the listener's handleH264FrameDateEvent.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;

import java.util.Date;

public class H264FrameDateEvent extends StreamEvent {
    public static final String EVENT_NAME = "h264framedate";

    public final long presentationTimestamp;
    public final long actualFrameTimestamp;

    public H264FrameDateEvent(StreamEvent e, long presentationTimestamp, long actualFrameTimestamp) {
        super(e);
        this.presentationTimestamp = presentationTimestamp;
        this.actualFrameTimestamp = actualFrameTimestamp;
    }
    
    public long getPresentationTimestamp() {
    	return presentationTimestamp;
    }
    
    /**
     * Treats actualFrameTimestamp as milliseconds since the epoch and formats it as a GMT date
     * string.
     */
    public String getFrameTimestamp() {
    	return new Date(actualFrameTimestamp).toGMTString();
    }

    @Override
    public void dispatch(VideoStreamListener listener) {
        listener.handleH264FrameDateEvent(this);
    }
}
