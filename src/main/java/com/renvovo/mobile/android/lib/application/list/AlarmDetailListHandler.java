/*
 * Handles clicks on the list that shows one alarm's details. An acknowledge row passes the alarm
 * held by the page's ListAlarmDetailsCommand to ListUtil.doAcknowledge. Area, door and camera rows
 * open their pages and carry the alarm's playback start time when the alarm is in playback mode.
 * An area opens a new list page with an AlarmAttachedListHandler, so the playback time also
 * follows the user into that area. Both branches cast the page's list command, so that command
 * must be a ListAlarmDetailsCommand.
 */
package com.renvovo.mobile.android.lib.application.list;

import android.content.Intent;

import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.activity.CameraVideoPage;
import com.renvovo.mobile.android.lib.activity.DoorDetailPage;
import com.renvovo.mobile.android.lib.activity.EntityListPage;
import com.renvovo.mobile.android.lib.application.rest.ListAlarmDetailsCommand;
import com.renvovo.mobile.android.lib.application.rest.ListEntitiesCommand;
import com.renvovo.mobile.android.lib.entity.Alarm;
import com.renvovo.mobile.android.lib.entity.Area;
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.framework.list.EntityListItem;
import com.renvovo.mobile.android.lib.framework.list.ListItem;

import java.util.Date;

public class AlarmDetailListHandler extends DefaultEntityListHandler {
	
	@Override
	public void onListItemClick(EntityListPage page, ListItem item) {
		switch (item.getCode()) {
			// The acknowledge row has no entity, so it is handled before the entity check.
			case ListItem.ACKNOWLEDGE_BUTTON_CODE:
			{
				ListAlarmDetailsCommand command = (ListAlarmDetailsCommand) page.getListCommand();
				ListUtil.doAcknowledge(command.getAlarm(), page);
				break;
			}
			
			default:
				// Non-entity rows other than acknowledge, such as paging rows, do nothing here.
				if(!(item instanceof EntityListItem)){ return; }
				final EntityListItem listItem = (EntityListItem) item;
				final Entity entity = listItem.entity;	
				
				
				ListAlarmDetailsCommand command = (ListAlarmDetailsCommand) page.getListCommand();
				Alarm alarm = command.getAlarm();
				// Stays null unless the alarm is in playback mode. The openers below then add no
				// playback extra.
				Date playbackDate = null;
				if(alarm.isPlaybackMode())
				{
					playbackDate = alarm.getPlaybackStartTime();
				}
				
				switch (entity.getType()) {
					case Entity.AREA:
					{
						OnClickArea(page, entity, playbackDate);
					} break;
	
					case Entity.DOOR:
					{	
						OnClickDoor(page, entity, playbackDate);
					} break;
	
					case Entity.CAMERA:
					{
						OnClickCamera(page, entity, playbackDate);
					} break;
					
					default:
						// Other entity types, for example alarms, go to the default handler, which
						// dispatches on type again and throws for a type it does not know.
						super.onListItemClick(page, item);
						break;
				}
		}
	}
	

	/**
	 * Opens the door detail page. A non-null playback time is put under the same playback key that
	 * the camera page uses.
	 */
	protected void OnClickDoor(final EntityListPage page, final Entity entity, Date playbackTime) {
		Intent intent = new Intent(page, DoorDetailPage.class);
		intent.putExtra("com.renvovo.mobile.android.lib.activity.DoorDetailPage.DOOR", entity);
		if(playbackTime!=null)
		{
			intent.putExtra("com.renvovo.mobile.android.lib.activity.CameraVideoPage.PLAYBACK", playbackTime);
		}
		page.startActivity(intent);
	}

	/**
	 * Opens the camera video page. The playback time is attached only when an alarm supplied one.
	 */
	protected void OnClickCamera(EntityListPage page, Entity entity, Date playbackTime) {
		Intent intent = new Intent(page, CameraVideoPage.class);
		intent.putExtra("com.renvovo.mobile.android.lib.activity.CameraVideoPage.CAMERA", entity);
		if(playbackTime!=null)
		{
			intent.putExtra("com.renvovo.mobile.android.lib.activity.CameraVideoPage.PLAYBACK", playbackTime);
		}
		page.startActivity(intent);
	}

	protected void OnClickArea(EntityListPage page, Entity entity, Date playbackTime) {
		Intent intent = new Intent(page, EntityListPage.class);
		// The entity is cast to Area, so only area entities may reach this method.
		intent.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.COMMAND", new ListEntitiesCommand(SCMApplication.getSession(), (Area) entity));
		// The new page's handler keeps the playback time, possibly null, so its door and camera
		// rows open at the same moment.
		intent.putExtra("com.renvovo.mobile.android.lib.activity.EntityListPage.LIST_HANDLER", new AlarmAttachedListHandler(playbackTime));
		page.startActivityFromParent(intent);
	}

}
