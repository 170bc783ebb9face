/*
 * Turns a raw stream event named "closing" into a ClosingEvent. No payload is decoded; the event
 * is only wrapped.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEventHandler;

/**
 * Handler for end of live stream events
 */
public class ClosingEventHandler extends StreamEventHandler {
    @Override
    public String getEventName() {
        return ClosingEvent.EVENT_NAME;
    }

    @Override
    public StreamEvent process(StreamEvent e) {
        return new ClosingEvent(e);
    }
}
