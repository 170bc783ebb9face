/*
 * Shared base for door override actions: it posts to the door's path and treats any reply that
 * passes the checks as success. Subclasses supply the POST payload that describes the override.
 */
package com.renvovo.mobile.android.lib.application.rest;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.entity.Door;
import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.net.HttpHelper;

import org.apache.http.HttpResponse;

/**
 * Changes door's status.
 * 
 */
public abstract class DoorOverrideCommand extends RestCommand<Boolean> {

	private final Door	door;

	public DoorOverrideCommand(Session session, Door door) {
		super(session);
		httpMethod = HTTP_METHOD_POST;
		this.door = door;
	}

	@Override
	public String getRestPath() {
		return "/Doors/" + door.getGuid();
	}

	@Override
	protected Boolean handleResponse(HttpResponse response) throws RestException {

		verifyHttpSuccess(response);
		String xml = HttpHelper.read(response);
		verifyRestCommandSuccess(xml);
		// Never false; a failed request surfaces as the RestException thrown by the checks.
		return true;
	}
}
