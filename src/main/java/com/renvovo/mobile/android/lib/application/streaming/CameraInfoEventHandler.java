package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEventHandler;

/**
 * Handler for camera info stream events
 * Extract camera specific information from the event to be used later
 */
public class CameraInfoEventHandler extends StreamEventHandler {
    @Override
    public String getEventName() {
        return CameraInfoEvent.EVENT_NAME;
    }

    @Override
    public StreamEvent process(StreamEvent e) {
        int offset = 0;
        getInt(e.data, offset);
        
        String timezoneid = getLengthPrependedUTF8String(e.data, 0);
        // Skips the 4-byte length prefix and the id to reach the flags byte.
        offset = timezoneid.length() + 4;
        
        byte flags = e.data[offset];
        // The camera is online when bit 0 of the flags is set.
        boolean isOnline = (flags & CameraInfoEvent.FLAG_ONLINE) > 0;
        offset += 1;

        // Continue on reading only if current version of message supports it
        // (otherwise use defaults)
        if (e.data.length >= (offset + 4)) {
            // Read UTC offset
            int utcOffsetMinutes = getInt(e.data, offset);
            offset += 4;

            // Read time zone abbreviation
            String timeZoneAbbreviation = "";
            // The abbreviation is read only if at least its 4-byte length prefix is present;
            // otherwise it stays empty.
            if (e.data.length >= (offset + 4)) {
                timeZoneAbbreviation = getLengthPrependedUTF8String(e.data, offset);
                offset += timeZoneAbbreviation.length() + 4;
            }

            return new CameraInfoEvent(e, timezoneid, isOnline, utcOffsetMinutes, timeZoneAbbreviation);

        } else {

            return new CameraInfoEvent(e, timezoneid, isOnline);
        }
    }
}
