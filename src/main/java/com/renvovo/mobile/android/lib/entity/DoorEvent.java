/*
 * Holds either a real door event or only a door's status. The full constructor records the event
 * details, sets isEvent to true and uses the side guid joined with the timestamp as its guid. The
 * status-only constructor sets isEvent to false, uses a fixed placeholder guid and leaves the
 * event fields null or 0.
 */
package com.renvovo.mobile.android.lib.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvovo.mobile.android.lib.net.Base64;

import java.io.IOException;

public class DoorEvent extends Entity {
    public static final String PLACEHOLDER_GUID = "DoorEvent_placeholderGUID";

    public final boolean isEvent;

    public final Door doorStatus;
    public final String name;
    public final String timestamp;
    public final String timezoneAbbreviation;
    public final int utcOffset;
    public final String details;
    public final String image;
    public final String doorSideGUID;

    public DoorEvent(Door doorStatus, String name, String timestamp, String timezoneAbbreviation, int utcOffset, String details, String image, String doorSideGUID) {
        // Plain concatenation: side "S1" with timestamp "T5" gives guid "S1T5", so events on the
        // same side with equal timestamps share a guid.
        super(Entity.DOOR_EVENT, doorSideGUID + timestamp);
        this.doorStatus = doorStatus;
        this.isEvent = true;
        this.name = name;
        this.timestamp = timestamp;
        this.timezoneAbbreviation = timezoneAbbreviation;
        this.utcOffset = utcOffset;
        this.details = details;
        this.image = image;
        this.doorSideGUID = doorSideGUID;
    }

    public DoorEvent(Door doorStatus) {
        super(Entity.DOOR_EVENT, PLACEHOLDER_GUID);
        this.doorStatus = doorStatus;
        this.isEvent = false;
        this.name = null;
        this.timestamp = null;
        this.timezoneAbbreviation = null;
        this.utcOffset = 0;
        this.details = null;
        this.image = null;
        this.doorSideGUID = null;
    }

    /**
     * Decodes the Base64 image text and passes the bytes to BitmapFactory, which returns null if
     * they are not a decodable image; returns null when no image was given.
     */
    public Bitmap getImage() throws IOException {
        if(image == null)
            return null;

        byte[] bytes = Base64.decode(image);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

}
