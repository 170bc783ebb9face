/*
 * Builds a MjpegFrameTimestampEvent by decoding the entire payload of the source event as one
 * UTF-8 string, with no length prefix or header.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEventHandler;

import java.io.UnsupportedEncodingException;

/**
 * Event handler for MjpegFrameTimestampEvent.
 */
public class MjpegFrameTimestampEventHandler extends StreamEventHandler
{
    @Override
    public String getEventName()
    {
        return MjpegFrameTimestampEvent.EVENT_NAME;
    }

    @Override
    public StreamEvent process(StreamEvent source)
    {
        String timestamp;
        try
        {
            // Every byte of the payload becomes part of the string, from index 0 to the end.
            timestamp = new String(source.data, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; it turns the checked exception into an unchecked one.
            throw new NullPointerException(
                    "Unsupported Encoding exception--but this should never be able to happen.");
        }

        return new MjpegFrameTimestampEvent(source, timestamp);
    }    
}
