/*
 * Reads the attachedentities child, which is expected to be a List of entities set through
 * setChild. getAttachedCameras keeps only the Camera instances, in list order. contains reports
 * whether any attached entity has the given guid, compared with equals.
 */
package com.renvovo.mobile.android.lib.entity;

import java.util.ArrayList;
import java.util.List;

public class DoorSide extends Entity {
    public static final String ATTACHED_ENTITIES_ATTRIBUTE = "attachedentities";


    public DoorSide(String guid) {
        super(Entity.DOOR_SIDE, guid);
    }

    public List<Camera> getAttachedCameras() {
        List<Camera> cameras = new ArrayList<Camera>();
        List<Entity> attachedEntities = (List<Entity>) this
                .getChild(ATTACHED_ENTITIES_ATTRIBUTE);
        for (Entity e : attachedEntities) {
            if (e instanceof Camera) {
                cameras.add((Camera) e);
            }
        }
        return cameras;
    }

    public boolean contains(String entityGuid) {
        List<Entity> attachedEntities = (List<Entity>) this
                .getChild(ATTACHED_ENTITIES_ATTRIBUTE);
        for (Entity e : attachedEntities) {
            if (entityGuid.equals(e.getGuid())) {
                return true;
            }
        }
        return false;
    }
}
