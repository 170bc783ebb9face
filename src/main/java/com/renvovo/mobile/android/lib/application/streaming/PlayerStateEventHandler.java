/*
 * Decodes a player state message: one state byte, followed by a length-prefixed UTF-8 detail
 * string starting at index 1.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEventHandler;

/**
 * Event handler for PlayerStateEvent.
 */
public class PlayerStateEventHandler extends StreamEventHandler
{
    @Override
    public String getEventName()
    {
        return PlayerStateEvent.EVENT_NAME;
    }

    @Override
    public StreamEvent process(StreamEvent source)
    {
        // The byte is sign-extended when widened to int, so a byte above 127 becomes a negative
        // state.
        final int playerState = source.data[0];
        // This overload takes a fixed start index, which is 1 because the state byte comes first.
        String extraInfo = getLengthPrependedUTF8String(source.data, 1);

        return new PlayerStateEvent(source, playerState, extraInfo);
    }
}
