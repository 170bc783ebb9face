/*
 * Builds the long-press menu for a favorites list and carries out the single remove action. Each
 * alarm, area, camera or door row offers one entry. Choosing it removes that entity's GUID from
 * the current server configuration's favorites and reloads the page. The menu id set when the menu
 * is built is the one matched on selection.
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
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.framework.list.ContextMenuContainer;

import java.io.IOException;

public class FavoritesContextMenuContainer extends ContextMenuContainer{
	// local constants
	private static final int REMOVE_FAVORITE = 1;
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, EntityListPage parent) {
		Entity entity = getEntity(menuInfo, parent);

		// The entity's name becomes the menu header.
		menu.setHeaderTitle(entity.getName());

		switch (entity.getType()) {
			case Entity.ALARM:
			case Entity.AREA:
			case Entity.CAMERA:
			case Entity.DOOR:
				// The four entity types share this one entry, and any other type leaves the menu
				// without entries.
				menu.add(0, REMOVE_FAVORITE, 0, R.string.LabelRemoveFromFavorites);
				break;
	
			default:
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item, EntityListPage parent) {
		Analytics.OnOptionMenuSelection(item.getTitle().toString());
		// extract the entity from the menu info
		Entity entity = getEntity(item.getMenuInfo(), parent);

		switch (item.getItemId()) {
			case REMOVE_FAVORITE:
				// Favorites are stored per server configuration, so removal targets the current
				// configuration's name.
				final ServerConfiguration current = ServerConfigurationManager.getCurrent();
				try {
					// A failed removal raises no dialog, and the page is refreshed either way.
					Favorites.removeFavorite(current.name, entity.getGuid());
				} catch (IOException e) {
				}
				// Reloads the list so that the removed favorite disappears.
				parent.refresh(false, null);
				break;
		}
		// Returns false for every item, handled or not.
		return false;
	}

}
