/*
 * Turns a domain entity into a list row by choosing its icon, title, subtitle, text color and
 * selectability from the entity's type and state. The constructor runs prepareDefaults once. It
 * sets shared defaults and then calls one per-type method that may override them. The inherited
 * getListItemView draws the resulting fields. The static wrap and unwrap convert between entity
 * lists and row lists.
 */
package com.renvovo.mobile.android.lib.framework.list;

import android.graphics.Color;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.entity.Alarm;
import com.renvovo.mobile.android.lib.entity.Area;
import com.renvovo.mobile.android.lib.entity.Camera;
import com.renvovo.mobile.android.lib.entity.Door;
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.entity.UnknownType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EntityListItem extends ListItem {
    
    /**
     * Public and final so code holding a row, such as ContextMenuContainer.getEntity and unwrap,
     * can read the entity back.
     */
    public final Entity entity;
    
    /**
     * Calls the no-argument parent constructor, so getCode reports NULL_ITEM_CODE; entity rows are
     * recognised by instanceof instead.
     */
    public EntityListItem(Entity e) {
        this.entity = e;
        prepareDefaults();
    }
    
    private void prepareDefaults() {
        isSelectable = true;
        
        // Default title initialization
        iconResource = R.drawable.ic_transparent_40;
        // Set before the type switch so every branch starts from the entity name and transparent
        // icon; only the unknown-type branch replaces the text.
        mainText = entity.getName();
        
        // Type-dependent initialization
        switch (entity.getType()) {
        case Entity.AREA:
            prepareAreaDefaults();
            break;
        case Entity.DOOR:
            prepareDoorDefaults();
            break;
        case Entity.CAMERA:
            prepareCameraDefaults();
            break;
        case Entity.ALARM:
            prepareAlarmDefaults();
            break;
        case Entity.UNKNOWN_TYPE_ENTITY:
            prepareUnknownTypeDefaults();
            break;
        // Types without a branch keep the transparent icon and plain name but cannot be selected.
        default:
            isSelectable = false;
            break;
        }
    }
    
    private void prepareAlarmDefaults() {
        Alarm alarm = (Alarm) entity;

        if (alarm != null) {
            iconResource = R.drawable.ic_alarm_32;
            if (alarm.isSynchronized()) {
                iconResource = R.drawable.ic_alarm_federated;
            }

            if (subtitleText == null && alarm.getTriggerTime() != null) {
                // The trigger time gets a GMT zone suffix so the zone-aware parse pattern can read
                // it, and is then reformatted as weekday, month, day and time. If parsing fails,
                // the empty catch leaves the raw value with GMT appended as the subtitle.
                String formatedTriggerTime = alarm.getTriggerTime() + " GMT";
                DateFormat xmlFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
                DateFormat displayFormat = new SimpleDateFormat("EEE, MMM d @ HH:mm:ss z");
                try {
                    Date date = xmlFormat.parse(formatedTriggerTime);
                    formatedTriggerTime = displayFormat.format(date);
                } catch (ParseException e) {
                }

                subtitleText = formatedTriggerTime;
                subtextSize = 10;
            }

            // An empty subtitle is turned back to null so getListItemView leaves the subtitle view
            // untouched.
            if (subtitleText != null && subtitleText.equals("")) {
                subtitleText = null;
            }
        }
    }
    
    private void prepareAreaDefaults() {
        Area area = (Area) entity;
        if (area != null) {
            iconResource = R.drawable.ic_building_32;
            
            // A role mapping takes precedence over synchronization; a mapped area matching none of
            // the three roles keeps the building icon.
            if (area.isMappedToRole()) {
                if (area.isPluginRole()) {
                    iconResource = R.drawable.plugin;
                }
                else if (area.isSecurityCenterFederationRole()) {
                    iconResource = R.drawable.federated_directory;
                }
                else if (area.isOmnicastFederationRole()) {
                    iconResource = R.drawable.federated_directory_omnicast;
                }
            }
            else if (area.isSynchronized()) {
                iconResource = R.drawable.ic_building_federated;
            }
        }
    }
    
    private void prepareCameraDefaults() {
        Camera camera = (Camera) entity;
        if (camera != null) {
            if (camera.isPtz()) {
                if (camera.isSynchronized()) {
                    iconResource = R.drawable.ic_dome_federated;
                }
                else {
                    iconResource = R.drawable.ic_dome_40;
                }
            }
            else if (camera.isSynchronized()) {
                iconResource = R.drawable.ic_camera_federated;
            }
            else {
                iconResource = R.drawable.ic_camera_40;
            }
            
            if (camera.isOffline()) {
                mainTextColor = Color.RED;
            }
            
            // Checked last so a ghost camera's icon overrides the PTZ and federated choices, and
            // the camera becomes unselectable.
            if (camera.isGhost()) {
                isSelectable = false;
                iconResource = R.drawable.ic_ghost_40;
            }
        }
    }
    
    private void prepareDoorDefaults() {
        Door door = (Door) entity;
        if (door != null) {
            if (door.isSynchronized()) {
                iconResource = R.drawable.ic_door_closed_federated;
            }
            else {
                iconResource = R.drawable.ic_door_closed_40;
            }
            
            if (door.isOffline()) {
                mainTextColor = Color.RED;
            }
        }
    }
    
    private void prepareUnknownTypeDefaults() {
        UnknownType unknownType = (UnknownType) entity;
        if (unknownType != null) {
            iconResource = R.drawable.ic_transparent_40;
            // For example, a name Gate with type attribute Lock gives the title Gate (Lock).
            mainText = unknownType.getName() + " (" + unknownType.getAttribute("type") + ")";
            isSelectable = false;
        }
    }
    
    /**
     * Produces one row per entity, in the same order.
     */
    public static List<ListItem> wrap(List<Entity> entities) {
        List<ListItem> items = new ArrayList<ListItem>();
        for (Entity e : entities) {
            items.add(new EntityListItem(e));
        }
        
        return items;
    }
    
    /**
     * Skips rows that are not EntityListItem, such as headers and messages, so the result can be
     * shorter than the input while keeping its order.
     */
    public static List<Entity> unwrap(List<ListItem> listItems) {
        List<Entity> toReturn = new ArrayList<Entity>();
        for (ListItem item : listItems) {
            if (item instanceof EntityListItem) {
                toReturn.add(((EntityListItem) item).entity);
            }
        }
        return toReturn;
    }
}
