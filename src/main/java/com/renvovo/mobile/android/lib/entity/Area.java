package com.renvovo.mobile.android.lib.entity;

/**
 * Area entity whose role mapping is read from string attributes compared case-sensitively.
 */
public class Area extends Entity {
    public static final String MAPPEDROLE_ATTRIBUTE = "isFederatedDirectory";
    public static final String ROLETYPE_ATTRIBUTE = "roleType";
    public static final String ROLETYPE_VALUE_PLUGIN = "plugin";
    public static final String ROLETYPE_VALUE_SECURITYCENTERFEDERATION = "securitycenter";
    public static final String ROLETYPE_VALUE_OMNICASTFEDERATION = "omnicast";
    public static final String ROLETYPE_VALUE_NONE = "none";

    public Area(String guid) {
        super(Entity.AREA, guid);
    }

    /**
     * Reports if the area is mapped to a role of any type
     *
     * @return True if the entity is mapped to a role or false otherwise
     */
    public boolean isMappedToRole() {
        String sync = attributes.get(MAPPEDROLE_ATTRIBUTE);
        // Only the exact string "True" counts. An absent attribute or "true" gives false.
        return sync == null ? false : sync.equals(BOOLEAN_VALUE_TRUE);
    }

    /**
     * Reports if the area is mapped to a plugin role
     *
     * @return True if the entity is mapped to a plugin role or false otherwise
     */
    public boolean isPluginRole() {
        // roleType holds a single value, so at most one of the three role checks below is true at
        // a time.
        String sync = attributes.get(ROLETYPE_ATTRIBUTE);
        return sync == null ? false : sync.equals(ROLETYPE_VALUE_PLUGIN);
    }

    /**
     * Reports if the area is mapped to a security center federation role
     *
     * @return True if the entity is mapped to a security center federation role or false otherwise
     */
    public boolean isSecurityCenterFederationRole() {
        String sync = attributes.get(ROLETYPE_ATTRIBUTE);
        return sync == null ? false : sync.equals(ROLETYPE_VALUE_SECURITYCENTERFEDERATION);
    }

    /**
     * Reports if the area is mapped to an omnicast federation role
     *
     * @return True if the entity is mapped to an omnicast federation role or false otherwise
     */
    public boolean isOmnicastFederationRole() {
        String sync = attributes.get(ROLETYPE_ATTRIBUTE);
        return sync == null ? false : sync.equals(ROLETYPE_VALUE_OMNICASTFEDERATION);
    }

}
