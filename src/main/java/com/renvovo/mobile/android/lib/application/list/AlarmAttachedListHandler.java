/*
 * Routes clicks on an area's list that was opened from an alarm, so that areas, doors and cameras
 * reached from it keep the alarm's playback time. It replaces the parent's click handling, which
 * reads the alarm from a ListAlarmDetailsCommand, because this page's command lists an area
 * instead. Entity rows of those three types go to the inherited openers with the stored timestamp.
 * Other entities get the default type dispatch, and non-entity rows go to a fresh
 * DefaultEntityListHandler.
 */
package com.renvovo.mobile.android.lib.application.list;

import com.renvovo.mobile.android.lib.activity.EntityListPage;
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.framework.list.EntityListItem;
import com.renvovo.mobile.android.lib.framework.list.ListItem;

import java.util.Date;

public class AlarmAttachedListHandler extends AlarmDetailListHandler {
	/**
	 * Playback start given at construction. When it is null, the pages opened from here get no
	 * playback extra.
	 */
	private final Date m_playbackTimestamp;
	
	public AlarmAttachedListHandler(Date playbackTimestamp)
	{
		m_playbackTimestamp = playbackTimestamp;
	}
	
	@Override
	public void onListItemClick(EntityListPage page, ListItem item) {
		if(item instanceof EntityListItem)
		{
			EntityListItem listItem = (EntityListItem) item;
			final Entity entity = listItem.entity;
			
			switch (entity.getType()) {
				case Entity.AREA:
				{
					OnClickArea(page,entity, m_playbackTimestamp);
				} break;
				
				case Entity.DOOR:
				{
					OnClickDoor(page,entity, m_playbackTimestamp);
				} break;
				
				case Entity.CAMERA:
				{
					OnClickCamera(page,entity, m_playbackTimestamp);
				} break;
				
				// The page lists an area, not an alarm's details, so other types and rows such as
				// paging get the default handling.
				default:
					onEntityClick(page, entity);
					break;
			}
		}
		else
		{
			// Only non-entity rows reach this line, so the base handler's paging switch moves the
			// command a page back or forward.
			new DefaultEntityListHandler().onListItemClick(page, item);
		}
	}
}
