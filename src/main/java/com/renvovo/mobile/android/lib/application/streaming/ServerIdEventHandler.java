/*
 * Builds a ServerIdEvent from a payload holding one length-prefixed UTF-8 string at index 0.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEventHandler;

/**
 * Event handler for ServerIdEvent.
 */
public class ServerIdEventHandler extends StreamEventHandler
{
    @Override
    public String getEventName()
    {
        return ServerIdEvent.EVENT_NAME;
    }

    @Override
    public StreamEvent process(StreamEvent source)
    {
        // Only the first string is read; any bytes after it are ignored.
        String serverId = getLengthPrependedUTF8String(source.data, 0);

        return new ServerIdEvent(source, serverId);
    }
}
