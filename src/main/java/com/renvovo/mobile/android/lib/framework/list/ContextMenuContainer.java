package com.renvovo.mobile.android.lib.framework.list;

import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;

import com.renvovo.mobile.android.lib.activity.EntityListPage;
import com.renvovo.mobile.android.lib.entity.Entity;

import java.io.Serializable;
import java.util.List;

public abstract class ContextMenuContainer implements Serializable {
	
	/**
	 * Implementations of this class has to populate the menu passed in parameter 
	 */
	public abstract void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo, EntityListPage list);
	
	
	/**
	 * This method is called to tell the handler that an entity is selected from a context menu.
	 * Implementations of this class has to do handle actions when a context item is selected 
	 */
	public abstract boolean onContextItemSelected(MenuItem item, EntityListPage list);
	
	
	/**
	 * Assumes menuInfo is an AdapterContextMenuInfo. Its position must index the parent's
	 * getEntities() list in adapter order; a position outside that list throws.
	 */
	protected ListItem getListItem(ContextMenuInfo menuInfo, EntityListPage parent){
	    AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
	    List<ListItem> entities = parent.getEntities();
	    return entities.get(info.position);
	}
	
	/**
	 * Returns null when the pressed row is not an EntityListItem, such as a header or message row.
	 */
	protected Entity getEntity(ContextMenuInfo menuInfo, EntityListPage parent){ 
	    ListItem item = getListItem(menuInfo, parent);
	    if(item instanceof EntityListItem){
	        return ((EntityListItem) item).entity;
	    }
	    return null;
	}
	
    
}
