/*
 * Carries the server identifier string sent on the stream.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;

public class ServerIdEvent extends StreamEvent
{
    public final static String EVENT_NAME = "serverid";

    /**
     * Decoded from the payload's leading length-prefixed UTF-8 string.
     */
    public final String serverId;

    public ServerIdEvent(StreamEvent streamEvent, String serverId)
    {
        super(streamEvent);
        this.serverId = serverId;
    }

    @Override
    public void dispatch(VideoStreamListener listener)
    {
        listener.handleServerIdEvent(this);
    }
}
