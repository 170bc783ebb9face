/*
 * Holds the camera details decoded from a camerainfo stream event: the time zone id, the online
 * flag and, when the message has them, the UTC offset and the zone abbreviation. dispatch hands
 * the event to a VideoStreamListener.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;

/**
 * A camera info stream event
 */
public class CameraInfoEvent extends StreamEvent {
    public static final String EVENT_NAME = "camerainfo";
    /**
     * Bit mask tested against the flags byte to get isOnline.
     */
    public static final byte FLAG_ONLINE = 1;

    public final String timeZoneId;
    public final String timeZoneAbbreviation;
    /**
     * Null when the shorter constructor was used, which happens when the message carries no
     * offset.
     */
    public final Integer utcOffsetMinutes;
    public final boolean isOnline;

    public CameraInfoEvent(StreamEvent e, String timezoneid, boolean flagOnline) {
        super(e);
        this.timeZoneId = timezoneid;
        this.isOnline = flagOnline;
        this.utcOffsetMinutes = null;
        // Both constructors turn a missing abbreviation into "", so readers never see null here.
        this.timeZoneAbbreviation = "";
    }

    public CameraInfoEvent(StreamEvent e, String timezoneid, boolean flagOnline, 
            int utcOffsetMinutes, String timeZoneAbbreviation) {
        super(e);
        this.timeZoneId = timezoneid;
        this.isOnline = flagOnline;
        this.utcOffsetMinutes = utcOffsetMinutes;
        if (timeZoneAbbreviation == null) {
            this.timeZoneAbbreviation = "";
        } else {
            this.timeZoneAbbreviation = timeZoneAbbreviation;
        }
    }

    @Override
    public void dispatch(VideoStreamListener listener) {
        listener.handleCameraInfoEvent(this);
    }
}
