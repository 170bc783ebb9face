/*
 * Shows a fixed list of items handed in by the caller, with an optional title, and returns it from
 * executeCommand without any request or paging.
 */
package com.renvovo.mobile.android.lib.application.rest;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.framework.list.ListItem;
import com.renvovo.mobile.android.lib.framework.rest.RestException;

import java.util.List;

public class ListTheseEntitiesCommand extends ListEntitiesCommand 
{
	private ListEntitiesResult entities = new ListEntitiesResult(false);
	private final String title;
	
	public ListTheseEntitiesCommand(Session session, List<ListItem> entities) 
	{
		super(session);
		// The items are copied into this command's own result at construction, so later changes to
		// the caller's list are not seen; each executeCommand returns this same result object.
		this.entities.addAll(entities);
		this.title = "";
	}
	
	public ListTheseEntitiesCommand(Session session, List<ListItem> entities, String title) 
	{
		super(session);
		this.entities.addAll(entities);		
		this.title = (title == null) ? "" : title;
	}

	@Override
	public String getRestPath() 
	{
		return null;
	}

	@Override
	public ListEntitiesResult executeCommand() throws RestException
	{
		return entities;
	}
	
	@Override
	public String getTitle() 
	{
		return title;
	}

}
