package com.renvovo.mobile.android.lib.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base for all entities. Serializing also writes the stored children, so each child put here must
 * itself be serializable.
 */
public abstract class Entity implements Serializable {
    public static final String GUID_ATTRIBUTE = "guid";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String SYNCHRONIZED_ATTRIBUTE = "isSynchronized";
    public static final String STATUS_ATTRIBUTE = "status";
    public static final String STATUS_VALUE_ONLINE = "online";
    public static final String STATUS_VALUE_OFFLINE = "offline";
    public static final String BOOLEAN_VALUE_TRUE = "True";
    public static final String BOOLEAN_VALUE_FALSE = "False";

    private final int type;
    private final String guid;
    protected Map<String, String> attributes;
    /**
     * Each value is either an Entity or a List of entities, and callers cast on read.
     */
    protected Map<String, Object> children;

    /**
     * Constants used to specify the type of Entity that the object represents.
     */
    public static final int DUMMY = 0;
    /**
     * These constants are indexes into entityTypes. A new type must be appended to both at the
     * same position.
     */
    public static final int AREA = 1;
    public static final int DOOR = 2;
    public static final int CAMERA = 3;
    public static final int ALARM = 4;
    public static final int DOOR_SIDE = 5;
    public static final int UNKNOWN_TYPE_ENTITY = 6;
    public static final int DOOR_EVENT = 7;


    /**
     * Order must match the constants above, e.g. entityTypes[CAMERA] is "camera".
     */
    private static final String entityTypes[] = {"dummy", "area", "door", "camera", "alarm", "doorSide", "unknownTypeEntity", "doorEvent"};

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static Map<String, Integer> typeMap = new HashMap<String, Integer>();

    static {
        // Creates a map for all the entity types except the dummy one
        for (int i = 1; i < entityTypes.length; i++) {
            // Each name maps to its own index, so getEntityType("door") returns DOOR (2).
            typeMap.put(entityTypes[i], Integer.valueOf(i));
        }
    }

    /**
     * Translates the entity type to a constant that is easier to handle in the code. The possible <br />
     * values are the follows:<br />
     * * <code>Entity.AREA</code><br />
     * * <code>Entity.DOOR</code><br />
     * * <code>Entity.CAMERA</code><br />
     * * <code>Entity.ALARM</code><br />
     * * <code>Entity.DOOR_SIDE</code><br />
     * * <code>Entity.UNKNOWN_TYPE_ENTITY</code><br />
     * * <code>Entity.DOOR_EVENT</code><br />
     *
     * @return The integer constant that represent the entity Type or null if unknown
     */
    public static synchronized Integer getEntityType(String entityType) {
        // Lookup is case-sensitive: "Camera" returns null, and only "camera" matches.
        return typeMap.get(entityType);
    }

    /**
     * Translates the constant to associated entity type. The possible values are the follows:<br />
     * * <code>Entity.AREA</code><br />
     * * <code>Entity.DOOR</code><br />
     * * <code>Entity.CAMERA</code><br />
     * * <code>Entity.ALARM</code><br />
     * * <code>Entity.DOOR_SIDE</code><br />
     * * <code>Entity.UNKNOWN_TYPE_ENTITY</code><br />
     * * <code>Entity.DOOR_EVENT</code><br />
     *
     * @return The type of entity as a string or null if out of range
     */
    public static synchronized String getEntityName(int entityType) {
        // Rejects DUMMY (0), negatives and anything from 8 up, e.g. 7 gives "doorEvent" and 8
        // gives null.
        return (entityType >= AREA && entityType < entityTypes.length) ? entityTypes[entityType] : null;
    }

    /**
     * Initializes the entity by setting its mandatory values.
     *
     * @param entityType This is the integer constant that represent the entity Type
     * @param guid       This is the entity guid.
     * @param name       This is the entity name.
     */
    public Entity(int entityType, String guid, String name) {
        this.type = entityType;
        this.guid = guid;
        this.attributes = new HashMap<String, String>();
        this.children = new HashMap<String, Object>();

        // Only this constructor sets the name. With the other one, getName falls back to the guid.
        this.attributes.put(NAME_ATTRIBUTE, name);
    }

    /**
     * Initializes the entity by setting its mandatory values.
     *
     * @param entityType This is the integer constant that represent the entity Type
     * @param guid       This is the entity guid.
     */
    public Entity(int entityType, String guid) {
        this.type = entityType;
        this.guid = guid;
        this.attributes = new HashMap<String, String>();
        this.children = new HashMap<String, Object>();
    }

    /**
     * Gets the type of entity represented by this object.
     *
     * @return The type of entity represented by this object
     */
    public int getType() {
        return this.type;
    }

    /**
     * Gets the type of entity represented by this object in String format.
     *
     * @return The type of entity represented by this object in String format
     */
    public String getTypeAsString() {
        // Indexes directly, so type must be one of the constants above. DUMMY yields "dummy" here
        // even though getEntityName rejects it.
        return entityTypes[this.type];
    }

    /**
     * Gets the entity guid.
     *
     * @return The entity guid
     */
    public String getGuid() {
        return this.guid;
    }


    /**
     * Gets the entity name, or its guid if no name is defined.
     *
     * @return The entity name
     */
    public String getName() {
        String name = this.attributes.get(NAME_ATTRIBUTE);

        // A name attribute explicitly set to null also falls back to the guid.
        return name == null ? this.guid : name;
    }

    /**
     * Sets an attribute of the entity.
     *
     * @param name  The name of the attribute to define
     * @param value The value of the attribute to define
     */
    public void setAttribute(String name, String value) {
        // A null value is stored and reads back as null, the same as an unset attribute.
        this.attributes.put(name, value);
    }

    public Set<String> getAttributes() {
        // The key set is a live view of the map, so removing a key here removes the attribute.
        return this.attributes.keySet();
    }

    /**
     * Gets the value of an attribute previously defined for the entity, or null if the attribute <br />
     * has not been defined for this entity.
     *
     * @param name The name of the attribute to get
     * @return The value of the attribute or null if not defined
     */
    public String getAttribute(String name) {
        return this.attributes.get(name);
    }

    /**
     * Sets a child of the entity. A child can either be a entity of any type, or it can be a
     * <br />
     * list of entities
     *
     * @param parentName The name of the parent to set
     * @param value      The children or list of children to assign the parent to
     */
    public void setChild(String parentName, Object value) {
        // Replaces any previous child under the same name.
        this.children.put(parentName, value);
    }

    /**
     * Gets the children of this entity, or returns an empty set if this entity does not have any <br />
     * children.
     *
     * @return The children of this entity
     */
    public Set<String> getChildren() {
        // Also a live view, here of the children map.
        return this.children.keySet();
    }

    /**
     * Gets the entity or list of entities having the parentName or return null if this child has <br />
     * not been assigned this entity as parent.
     *
     * @param parentName The parentName of the entity used to retrieve the child or list of children
     * @return The Entity or list of Entities with the given parent name or null
     */
    public Object getChild(String parentName) {
        return this.children.get(parentName);
    }

    /**
     * Reports if the status of the entity is "online" or something different than online, such as <br />
     * "offline", "unknown". This is an helper function and is equivalent to checking that
     * <code>"online".equals(this.getAttribute(Entity.STATUS_ATTRIBUTE))</code>
     *
     * @return True if the entity status is online or false otherwise
     */
    public boolean isOnline() {
        String status = this.attributes.get(STATUS_ATTRIBUTE);

        // Case-sensitive, so "Online" counts as not online.
        return status == null ? false : STATUS_VALUE_ONLINE.equals(status);
    }

    /**
     * Reports if the status of the entity is "offline" or something different than offline, such <br />
     * as "online", "unknown". This is an helper function and is equivalent to checking that
     * <code>"offline".equals(this.getAttribute(Entity.STATUS_ATTRIBUTE))</code>
     *
     * @return True if the entity status is offline or false otherwise
     */
    public boolean isOffline() {
        String status = this.attributes.get(STATUS_ATTRIBUTE);

        // An absent status makes both isOnline and isOffline false.
        return status == null ? false : STATUS_VALUE_OFFLINE.equals(status);
    }

    /**
     * Reports if the entity is currently synchronized or not with the initial data source.
     *
     * @return True if the entity is synchronized otherwise false
     */
    public boolean isSynchronized() {
        String sync = this.attributes.get(SYNCHRONIZED_ATTRIBUTE);
        // Only the exact string "True" counts as synchronized.
        return sync == null ? false : sync.equals(BOOLEAN_VALUE_TRUE);
    }

}
