/*
 * Builds the long-press menu for entity list rows and carries out the chosen item. Alarms get an
 * acknowledge entry, and areas, cameras and doors get an add-to-favorites entry. The item id added
 * in onCreateContextMenu is what onContextItemSelected switches on, so the two private constants
 * tie both methods together. Both methods find the row's entity through getEntity with the menu
 * info.
 */
package com.renvovo.mobile.android.lib.application.list;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.renvovo.mobile.android.lib.Analytics;
import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.activity.EntityListPage;
import com.renvovo.mobile.android.lib.application.Favorites;
import com.renvovo.mobile.android.lib.application.ServerConfiguration;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.entity.Alarm;
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.framework.list.ContextMenuContainer;
import com.renvovo.mobile.android.lib.framework.rest.RestException;

import java.io.IOException;

public class DefaultContextMenuContainer extends ContextMenuContainer {
	// local constant
	private static final int ACKNOWLEDGE = 1;
	/**
	 * Item ids used when the menu is built and matched when an item is chosen.
	 */
	private static final int ADD_FAVORITE = 2;
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, EntityListPage parent) {
		Entity entity = getEntity(menuInfo, parent);
		// A null entity leaves the menu without a header or entries.
		if (entity != null) {
			menu.setHeaderTitle(entity.getName());
	
			switch (entity.getType()) {
			case Entity.ALARM:
				menu.add(0, ACKNOWLEDGE, 0, R.string.ButtonAcknowledge);
				break;
	
			case Entity.AREA:
				menu.add(0, ADD_FAVORITE, 0, R.string.LabelAddToFavorites);
				break;
	
			case Entity.CAMERA:
				menu.add(0, ADD_FAVORITE, 0, R.string.LabelAddToFavorites);
				break;
	
			case Entity.DOOR:
				menu.add(0, ADD_FAVORITE, 0, R.string.LabelAddToFavorites);
				break;
	
			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item, EntityListPage parent) {
		// Each selection is logged by its title before it is handled.
		Analytics.OnOptionMenuSelection(item.getTitle().toString());
		// extract the entity attached to the item 
		Entity entity = getEntity(item.getMenuInfo(), parent);
		switch (item.getItemId()) {
		case ACKNOWLEDGE:
			// doAcknowledge returns without acting for a null entity or one that is not an alarm.
			doAcknowledge(entity, parent);
			break;
	
		case ADD_FAVORITE:
			ServerConfiguration current = ServerConfigurationManager.getCurrent();
			try {
				// Favorites are kept per server configuration name. A failed read or write is
				// shown to the user.
				Favorites.addFavorite(current.name, entity);
			} catch (IOException e) {	
				parent.showErrorDialog(new RestException(e));
			}
			break;
		}
		// Returns false for every item id, whether or not it was handled.
		return false;
	}
	
	
	private void doAcknowledge(Entity alarm, EntityListPage parent) {
		// Guards the cast below. A null entity or a non-alarm type starts no request.
		if(alarm==null || alarm.getType() != Entity.ALARM){ return; }
		// The acknowledgement runs on a worker thread, so this returns at once.
		ListUtil.doAcknowledge((Alarm) alarm, parent);
	}
	
}
