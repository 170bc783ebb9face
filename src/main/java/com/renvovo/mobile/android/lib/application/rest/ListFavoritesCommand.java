/*
 * Lists the favorites saved for the current server configuration instead of asking the server,
 * wrapping each stored entity as a list item in a result without paging. Read failures do not
 * reach the caller: they yield an empty list.
 */
package com.renvovo.mobile.android.lib.application.rest;

import android.content.res.Resources;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.Favorites;
import com.renvovo.mobile.android.lib.application.ServerConfiguration;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.framework.list.EntityListItem;
import com.renvovo.mobile.android.lib.framework.rest.RestException;

import java.io.IOException;
import java.io.InvalidClassException;
import java.util.List;

public class ListFavoritesCommand extends ListEntitiesCommand {

	public ListFavoritesCommand(Session session) {
		super(session);
	}
	
	@Override
	public String getRestPath() {
		// No REST path: executeCommand below builds the list locally.
		return null;
	}

	@Override
	public ListEntitiesResult executeCommand() throws RestException {

		ServerConfiguration current = ServerConfigurationManager.getServerConfiguration(session.serverConfigName);
		ListEntitiesResult result = null;
		
		try {
			List<Entity> listFavorites = Favorites.getFavorites(current.name);
			result = new ListEntitiesResult(false);
			for(Entity fav : listFavorites) {
				result.add(new EntityListItem(fav));
			}
		} catch (InvalidClassException e) {
			try {
				Favorites.clearFavorites();
			} catch (IOException e2) {}
			result = new ListEntitiesResult(false);
		} catch (IOException e) {
			result = new ListEntitiesResult(false);
		}

		return result;
	}
	
	@Override
	public boolean refreshOnResume() {
		return true;
	}
	
	@Override
	public String getTitle() {
		Resources res = SCMApplication.getContext().getResources();
		return res.getString(R.string.LabelFavorites);
	}

}
