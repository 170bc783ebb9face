package com.renvovo.mobile.android.lib.application.list;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.renvovo.mobile.android.lib.activity.EntityListPage;
import com.renvovo.mobile.android.lib.framework.list.ContextMenuContainer;

/**
 * The null context menu container does nothing, which disables the
 * context menu.
 *
 */
public class NullContextMenuContainer extends ContextMenuContainer {

	/**
	 * Adding no items leaves the menu empty, which is what disables it.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, EntityListPage parent) {		
		// do nothing
	}

	/**
	 * No items are ever added, so there is nothing to handle.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item, EntityListPage parent) {		
		// do nothing
		return false;
	}
}
