/*
 * Describes one H.264 frame held inside a stream event's data: where the frame bytes start, how
 * long they are, its flag bits and its timestamp. It dispatches itself to the listener's
 * handleH264FrameEvent.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;

import java.util.Date;

/**
 * A frame in an H.264 stream
 */
public class H264FrameEvent extends StreamEvent {
    public static final String EVENT_NAME = "h264frame";
    public static final int FLAG_IS_KEYFRAME = 1;
    private static final int FLAG_IS_HIDDEN = 2;

    /**
     * frameOffset and frameLength index into the wrapped event's data array, as set by the handler
     * from its read position.
     */
    public final int frameOffset;
    public final int frameLength;
    public final byte flags;
    public final long timestamp;

    public H264FrameEvent(StreamEvent e, int frameOffset, int frameLength, byte flags, long timestamp) {
        super(e);
        this.frameOffset = frameOffset;
        this.frameLength = frameLength;
        this.flags = flags;
        this.timestamp = timestamp;
    }

    /**
     * If this frame a key frame
     */
    public boolean isKeyFrame() {
    	// Flags are independent bits, so a flags value of 3 marks a frame that is both a key frame
    	// and hidden.
    	return (this.flags & FLAG_IS_KEYFRAME) != 0;
    }
    
    /**
     * If the frame has been deleted or combined to another frame
     */
    public boolean isHidden() {
    	return (this.flags & FLAG_IS_HIDDEN) != 0;
    }
    
    public String getTimestamp() {
    	return new Date(this.timestamp).toGMTString();
    }

    @Override
    public void dispatch(VideoStreamListener listener) {
        listener.handleH264FrameEvent(this);
    }
}
