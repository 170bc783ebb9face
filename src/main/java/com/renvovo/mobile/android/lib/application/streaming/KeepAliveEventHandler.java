/*
 * Turns a raw stream event carrying KeepAliveEvent.EVENT_NAME into a KeepAliveEvent that wraps the
 * source event.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEventHandler;

/**
 * Event handler for KeepaliveEvent.
 */
public class KeepAliveEventHandler extends StreamEventHandler
{
    @Override
    public String getEventName()
    {
        return KeepAliveEvent.EVENT_NAME;
    }

    @Override
    public StreamEvent process(StreamEvent source)
    {
        // The payload is not read; only the event's arrival matters.
        return new KeepAliveEvent(source);
    }
}
