package com.renvovo.mobile.android.lib.entity;

public class Door extends Entity {
    public static final String IS_LOCKED_ATTRIBUTE = "isLocked";
    public static final String IS_OPEN_ATTRIBUTE = "isOpen";
    public static final String OVERRIDE_ATTRIBUTE = "override";
    public static final String MAINTENANCE_MODE_ATTRIBUTE = "maintenanceMode";

    public Door(String guid) {
        super(Entity.DOOR, guid);
    }

    /**
     * Reports if the door is currently open or closed.
     * Note: TRUE => Door is open, FALSE => Door is closed
     *
     * @return True if the door is currently open otherwise false
     */
    public boolean isOpen() {
        // Only the exact "True" counts. A missing attribute reads as closed.
        return BOOLEAN_VALUE_TRUE.equals(attributes.get(IS_OPEN_ATTRIBUTE));
    }

    /**
     * Reports if the door is currently locked or unlocked.
     *
     * @return True if the door is currently locked otherwise false
     */
    public boolean isLocked() {
        return BOOLEAN_VALUE_TRUE.equals(attributes.get(IS_LOCKED_ATTRIBUTE));
    }

    /**
     * Reports if the door has currently been temporarily overridden to unlock or not.
     *
     * @return True if the door has currently been temporarily overridden to unlock otherwise false
     */
    public boolean hasOverride() {
        // Maintenance mode also counts as an override, so this is true whenever inMaintenanceMode
        // is, even with the override attribute absent.
        return BOOLEAN_VALUE_TRUE.equals(attributes.get(OVERRIDE_ATTRIBUTE)) || inMaintenanceMode();
    }

    /**
     * Reports if the door is currently in maintenance or not.
     *
     * @return True if the door is currently in maintenance otherwise false
     */
    public boolean inMaintenanceMode() {
        // Same exact "True" rule. Absent means not in maintenance.
        return BOOLEAN_VALUE_TRUE.equals(attributes.get(MAINTENANCE_MODE_ATTRIBUTE));
    }
}
