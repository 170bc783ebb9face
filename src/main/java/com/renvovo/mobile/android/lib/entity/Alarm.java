package com.renvovo.mobile.android.lib.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Alarm entity. Most getters return null or false when their attribute or child is absent.
 */
public class Alarm extends Entity {
    public static final String INSTANCE_ID_ATTRIBUTE = "instanceid";
    public static final String TRIGGER_ENTITY_ATTRIBUTE = "triggerentity";
    public static final String ACKNOWLEDGED_TIME_ATTRIBUTE = "acknowledgedTime";
    /**
     * This sentinel acknowledged time means the alarm has not been acknowledged yet.
     */
    public static final String ACKNOWLEDGED_TIME_VALUE_UNACKNOWLEDGED = "0001-01-01T00:00:00";
    public static final String VIDEOMODE_CHILDREN = "video";
    public static final String VIDEOMODE_MODE_ATTRIBUTE = "defaultMode";
    public static final String VIDEOMODE_TIMESTAMP_ATTRIBUTE = "triggerPlaybackStart";
    public static final String VIDEOMODE_PLAYBACK_VALUE = "playback";
    public static final String TRIGGER_EVENT_ATTRIBUTE = "triggerEvent";
    public static final String TRIGGER_TIME_ATTRIBUTE = "triggerTime";
    public static final String ATTACHED_ENTITIES_ATTRIBUTE = "attachedentities";


    public Alarm(String guid) {
        super(Entity.ALARM, guid);
    }

    /**
     * Gets the instance id of this entity to differentiate 2 different alarm with the same guid.
     *
     * @return The instance id of this entity to differentiate 2 different alarm with the same guid
     */
    public String getInstanceID() {
        return attributes.get(INSTANCE_ID_ATTRIBUTE);
    }

    /**
     * Checks if the alarm has been acknowledged by an operator.
     *
     * @return True if the alarm has been acknowledged by an operator false otherwise
     */
    public boolean isAcknowledged() {
        // Only this sentinel, matched ignoring case, means unacknowledged. An absent attribute
        // compares unequal, so it reports acknowledged.
        return !ACKNOWLEDGED_TIME_VALUE_UNACKNOWLEDGED.equalsIgnoreCase(attributes.get(ACKNOWLEDGED_TIME_ATTRIBUTE));
    }

    /**
     * Gets the time the alarm has been acknowledged at. This is only set if the alarm has been <br />
     * acknowledged (see <code>isAcknowledged()</code>).
     *
     * @return The time the alarm has been acknowledged at or <code>null</code> if not acknowledged
     */
    public String getAcknowledgedTime() {
        return this.isAcknowledged() ? attributes.get(ACKNOWLEDGED_TIME_ATTRIBUTE) : null;
    }


    /**
     * Reports if the alarm is currently configured to be viewed in playback or not by default.
     *
     * @return True if playback is the default mode otherwise false
     */
    public boolean isPlaybackMode() {
        // Needs the mode to be "playback" (ignoring case) and a start time that parses. Playback
        // mode with no parseable timestamp reports false.
        return this.attributes.containsKey(VIDEOMODE_MODE_ATTRIBUTE)
                ? attributes.get(VIDEOMODE_MODE_ATTRIBUTE).equalsIgnoreCase(VIDEOMODE_PLAYBACK_VALUE)
                && this.getPlaybackStartTime() != null
                : false;
    }

    /**
     * Gets the moment from which the playback should start playing.
     *
     * @return The Date when the playback should start (or <code>null</code> if not defined or not parsable)
     */
    public Date getPlaybackStartTime() {
        Date date = null;

        if (this.attributes.containsKey(VIDEOMODE_TIMESTAMP_ATTRIBUTE)) {
            // A new formatter is made on each call because SimpleDateFormat keeps parse state and
            // cannot be shared across threads.
            SimpleDateFormat xmlFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
            try {
                // The stored timestamp has no zone, so " UTC" is appended to parse it as UTC. A
                // value not shaped like yyyy-MM-dd'T'HH:mm:ss leaves the result null.
                date = xmlFormat.parse(attributes.get(VIDEOMODE_TIMESTAMP_ATTRIBUTE) + " UTC");
            } catch (ParseException e) {
                // Nothing to do!
            }
        }
        return date;
    }

    /**
     * Gets the entity that triggered the alarm.
     *
     * @return The triggering entity object or null if not defined
     */
    public Entity getTriggeringEntity() {
        // The trigger child is held as a list, and only its first element is used.
        List<Entity> triggering = (List<Entity>) children.get(TRIGGER_ENTITY_ATTRIBUTE);

        return triggering == null || triggering.isEmpty() ? null : triggering.get(0);
    }

    /**
     * Gets the time stamp of the trigger event that initiated the alarm.
     *
     * @return The trigger time string or null if not defined
     */
    public String getTriggerTime() {
        return attributes.get(TRIGGER_TIME_ATTRIBUTE);
    }

    /**
     * Gets the trigger event name that initiated the alarm.
     *
     * @return The trigger event string or null if not defined
     */
    public String getTriggerEvent() {
        return attributes.get(TRIGGER_EVENT_ATTRIBUTE);
    }

    /**
     * Gets the entities that has been attached to the alarm.
     *
     * @return The attachedEntities list or an empty list if no entities have been attached
     */
    public List<Entity> getAttachedEntities() {
        List<Entity> attachedEntities = (List<Entity>) children.get(ATTACHED_ENTITIES_ATTRIBUTE);
        // A missing child gives a fresh list that is not stored, so adding to it does not change
        // the alarm.
        return attachedEntities == null ? new ArrayList<Entity>() : attachedEntities;
    }
}
