/*
 * Lists every saved server configuration by name, built locally from ServerConfigurationManager
 * without a server call, and returns the list without paging. The icon separates configurations
 * that push alarms from those that do not.
 */
package com.renvovo.mobile.android.lib.application.rest;

import android.content.res.Resources;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.ServerConfiguration;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.framework.list.ListItem;
import com.renvovo.mobile.android.lib.framework.rest.RestException;

import java.util.Map;

public class ListServerConfigurationsCommand extends ListEntitiesCommand
{	
	public ListServerConfigurationsCommand(Session session) {
		super(session);
	}

	@Override
	public String getRestPath() 
	{
		return null;
	}

	@Override
	public ListEntitiesResult executeCommand() throws RestException
	{

		Map<String, ServerConfiguration> configs = ServerConfigurationManager.getServerConfigurations();

		ListEntitiesResult configEntities = new ListEntitiesResult(false);

		// Items follow the iteration order of the returned map.
		for(ServerConfiguration c : configs.values()) 
		{
			// Each item gets the null item code rather than an entity, with the configuration name
			// as its text.
			ListItem e = new ListItem(ListItem.NULL_ITEM_CODE).setMainText(c.name).setSelectable(true);
			if(c.pushAlarms) {
				e.setIconResource(R.drawable.ic_alarm_32) ;
				e.setTextCentered(true);
			} else {
				// Both branches center the text; only the icon differs.
				e.setIconResource(R.drawable.ic_transparent_40) ;
				e.setTextCentered(true);
			}
			configEntities.add(e);
		}
		
		return configEntities;
	}

	@Override
	public boolean refreshOnResume() 
	{
		return true;
	}

	@Override
	public String getTitle() 
	{
		Resources res = SCMApplication.getContext().getResources();
		return res.getString(R.string.TitleConfigList);
	}

}
