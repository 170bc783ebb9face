/*
 * Decodes a single flag byte at index 0 into a VideoSequenceSkippedEvent.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEventHandler;

/**
 * Event handler for VideoSequenceSkippedEvent.
 */
public class VideoSequenceSkippedEventHandler extends StreamEventHandler
{
    @Override
    public String getEventName()
    {
        return VideoSequenceSkippedEvent.EVENT_NAME;
    }

    @Override
    public StreamEvent process(StreamEvent source)
    {
        boolean isFromSeek;
        OffsetIndex offsetIndex = new OffsetIndex();
        byte byteAsFlag = getByte(source.data, offsetIndex);
        // Only the value 1 counts as true; 0, 2 or any other byte value gives false.
        if (1 == byteAsFlag)
            isFromSeek = true;
        else
            isFromSeek = false;

        return new VideoSequenceSkippedEvent(source, isFromSeek);
    }
}
