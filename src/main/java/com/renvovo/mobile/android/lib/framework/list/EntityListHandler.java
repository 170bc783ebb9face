package com.renvovo.mobile.android.lib.framework.list;

import android.app.Dialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.renvovo.mobile.android.lib.activity.EntityListPage;

import java.io.Serializable;

/**
 * Per-page callbacks that an EntityListPage delegates to. Subclasses are Serializable, so their
 * fields must be serializable too.
 */
public abstract class EntityListHandler implements Serializable{
	
	public abstract boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu);
	
	/**
	 * By default the menu is left unchanged and true is returned.
	 */
	public boolean onPrepareOptionsMenu(Menu menu){
		return true;
	}
	
	public abstract void onOptionsItemSelected(EntityListPage parent, MenuItem item);
	
	public abstract void onResume(EntityListPage parent);
	
	public abstract void onListItemClick(EntityListPage parent, ListItem entity);
	
	public abstract boolean onBackPressed(EntityListPage parent);
	
	
	/**
	 * This method is called after receiving an alarm refresh broadcast. 
	 */
	public abstract void OnAlarmRefreshBroadcastReceived(EntityListPage parent);
	
	/**
	 * This method returns a Dialog for the search menu item
	 * Implementation of this class has to return a Dialog instance for EntityList page
	 */
	public abstract Dialog getSearchDialog(EntityListPage parent);
	
}
