/*
 * Common base for PTZ REST commands: it fixes the method to POST and builds the camera path,
 * checks the HTTP status and the reply body, and leaves the XML body to subclasses through
 * getHttpPostPayload.
 */
package com.renvovo.mobile.android.lib.application.rest.ptz;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.net.HttpHelper;

import org.apache.http.HttpResponse;

/**
 * Execute an PTZ command on an entity via a RESTful API
 */
public abstract class PTZCommand extends RestCommand<Boolean> {
	final private String guid;
	final private String serverId;
	
	public PTZCommand(Session session, String guid, String serverId) {
		super(session);
		// POST
		httpMethod = HTTP_METHOD_POST;
		this.guid = guid;
		this.serverId = serverId;
	}

	@Override
	public String getRestPath() {
		// For guid "abc" and server id "s1" the path is /Cameras/abc?RouteTo=s1, and a null server
		// id drops the query part.
		return "/Cameras/" + guid + (serverId != null ? "?RouteTo=" + serverId : "");
	}

	@Override
	protected Boolean handleResponse(HttpResponse response) throws RestException {
		verifyHttpSuccess(response);
        
	    String xml = HttpHelper.read(response);
	    verifyRestCommandSuccess(xml);
	    
	    return true;
	}
}
