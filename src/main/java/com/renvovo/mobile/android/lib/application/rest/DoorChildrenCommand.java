/*
 * Requests the entities under a door and returns only those that are door sides. handleResponse
 * checks the reply, parses it with the shared EntityXMLPuller into generic entities, then filters
 * them by type, keeping server order. Entities of any other kind are dropped silently.
 */
package com.renvovo.mobile.android.lib.application.rest;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.entity.DoorSide;
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.net.HttpHelper;
import com.renvovo.mobile.android.lib.xml.entity.EntityXMLPuller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Gets door children.
 * 
 */
public class DoorChildrenCommand extends RestCommand<List<DoorSide>> {

	private String	guid;

	public DoorChildrenCommand(Session session, String guid) {
		super(session);
		this.guid = guid;
	}


	@Override
	public String getRestPath() {
		return "/Doors/" + guid + "/Entities";
	}

	@Override
	protected List<DoorSide> handleResponse(HttpResponse response) throws RestException {
		verifyHttpSuccess(response);
		String xml = HttpHelper.read(response);
		verifyRestCommandSuccess(xml);
		// Quick and dirty XML parsing
		List<Entity> entities = new ArrayList<Entity>();
		try {
			EntityXMLPuller xmlPuller = EntityXMLPuller.getInstance();
			// Both kinds of parser failure are wrapped in RestException, so callers see a single
			// failure type.
			entities = xmlPuller.parseEntities(xml);
		} catch (XmlPullParserException e) {
			throw new RestException(e);
		} catch (IOException e) {
			throw new RestException(e);
		}

		// Only keep door sides
		List<DoorSide> doorSides = new ArrayList<DoorSide>();
		// If the reply holds no door side, the result is an empty list, not an error.
		for (Entity e : entities) {
			if (e instanceof DoorSide) {
				doorSides.add((DoorSide) e);
			}
		}

		return doorSides;
	}
}
