/*
 * Builds a camera picker for a door. It fetches the door's entities, keeps the door sides, and
 * lists each side's attached cameras under a side header, followed by an entry for showing no
 * camera. The camera passed in as current gets a check mark, or the no-camera entry does when no
 * current camera is given. Parsing and filtering follow the same steps as DoorChildrenCommand, but
 * the result is a display list rather than the sides themselves.
 */
package com.renvovo.mobile.android.lib.application.rest;

import android.content.res.Resources;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.entity.Camera;
import com.renvovo.mobile.android.lib.entity.Door;
import com.renvovo.mobile.android.lib.entity.DoorSide;
import com.renvovo.mobile.android.lib.entity.Entity;
import com.renvovo.mobile.android.lib.framework.list.EntityListItem;
import com.renvovo.mobile.android.lib.framework.list.HeaderListItem;
import com.renvovo.mobile.android.lib.framework.list.ListItem;
import com.renvovo.mobile.android.lib.framework.list.MessageListItem;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.net.HttpHelper;
import com.renvovo.mobile.android.lib.xml.entity.EntityXMLPuller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParserException;

/** Gets all children of a door. */
public class ListDoorChildrenCommand extends ListEntitiesCommand {

	private final Door	door;
	/**
	 * May be null; in that case the no-camera entry is checked instead of a camera row.
	 */
	private final Camera	currentCamera;

	public ListDoorChildrenCommand(Session session, Door door, Camera currentCamera) {
		super(session);
		this.door = door;
		this.currentCamera = currentCamera;
	}

	@Override
	public String getRestPath() {
		return "/Doors/" + door.getGuid() + "/Entities";
	}

	@Override
	protected ListEntitiesResult handleResponse(HttpResponse response) throws RestException {

		verifyHttpSuccess(response);
		String xml = HttpHelper.read(response);
		verifyRestCommandSuccess(xml);
		// Quick and dirty XML parsing
		List<Entity> entities = new ArrayList<Entity>();
		try {
			EntityXMLPuller xmlPuller = EntityXMLPuller.getInstance();
			entities = xmlPuller.parseEntities(xml);
		} catch (XmlPullParserException e) {
			throw new RestException(e);
		} catch (IOException e) {
			throw new RestException(e);
		}

		// Only keep door sides
		List<DoorSide> doorSides = new ArrayList<DoorSide>();
		for (Entity e : entities) {
			if (e instanceof DoorSide) {
				doorSides.add((DoorSide) e);
			}
		}
		
		Resources res = SCMApplication.getContext().getResources();
		String sideTitle = res.getString(R.string.LabelSide) + " ";
		String noVideoLabel = res.getString(R.string.LabelDisableVideo);
		String noCameraMessage = res.getString(R.string.MessageDoNotDisplayCamera);
		String noCameraAvailable = res.getString(R.string.LabelNoCameras);
		
		ListEntitiesResult result = new ListEntitiesResult(false);
		
		// Build the response, show the cameras of each side
		for (DoorSide ds : doorSides) {
			result.add(new HeaderListItem(sideTitle + ds.getName()));
			
			List<Entity> cameras = new ArrayList<Entity>();
			// A side with no cameras still gets its header, followed by a message row instead of
			// camera rows.
			cameras.addAll(ds.getAttachedCameras());
			if (cameras.isEmpty()) {
				//no cameras for this side
				result.add(new MessageListItem(noCameraAvailable));
			} else {
				result.addAll(EntityListItem.wrap(cameras));
			}
			
		}
		
		// Add option to disable video
		result.add(new HeaderListItem(noVideoLabel));
		// The no-camera choice is a placeholder Door built from the message text, so it appears as
		// an ordinary entity row alongside the cameras.
		EntityListItem noCamera = new EntityListItem(new Door(noCameraMessage));
		result.add(noCamera);
		
		//add the check to the current selected camera
		if(currentCamera != null){
			String guid = currentCamera.getGuid();
			// The search covers every row, including the placeholder. The break means only the
			// first row with a matching guid is checked, so a camera listed under both sides is
			// checked only under the first.
			for(ListItem i: result){
				if(i instanceof EntityListItem){
					// If no row matches, no row gets a check mark, not even the no-camera entry.
					if(guid.equals(((EntityListItem)i).entity.getGuid())){
						i.setActionIconResource(R.drawable.ic_check_on_27x32);
						break;
					}
				}
			}
		} else {
			noCamera.setActionIconResource(R.drawable.ic_check_on_27x32);
		}
		
		return result;
	}

	@Override
	protected String getPagePath() {
		return "";
	}

	@Override
	public String getTitle() {
		Resources res = SCMApplication.getContext().getResources();
		return res.getString(R.string.LabelChangeCameras);
	}

}
