/*
 * Marks the end of a live stream: it keeps the data of the StreamEvent it wraps and, on dispatch,
 * calls the listener's handleClosingEvent.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;

/**
 * End of live stream event.
 */
public class ClosingEvent extends StreamEvent {
    public static final String EVENT_NAME = "closing";
    
    public ClosingEvent(StreamEvent e) {
        super(e);
    }

    @Override
    public void dispatch(VideoStreamListener listener) {
        listener.handleClosingEvent(this);
    }
}
