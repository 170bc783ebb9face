package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;

/**
 * <p/>
 * Trivial event to notify the client that the server is still up.
 */
public class KeepAliveEvent extends StreamEvent
{
    public final static String EVENT_NAME = "keepalive";

    public KeepAliveEvent(StreamEvent streamEvent)
    {
        super(streamEvent);
    }

    /**
     * Routes to handleKeepAliveEvent; this class adds no fields beyond the wrapped stream event.
     */
    @Override
    public void dispatch(VideoStreamListener listener)
    {
        listener.handleKeepAliveEvent(this);
    }
}
