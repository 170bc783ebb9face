/*
 * Posts one playback control to a camera instance and returns true once the HTTP and REST checks
 * pass. The path ends with the identifier from the subclass, plus a RouteTo query when a server id
 * is given.
 */
package com.renvovo.mobile.android.lib.application.rest.playback;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.net.HttpHelper;

import org.apache.http.HttpResponse;

/**
 * Base for playback controls. Subclasses supply the last path segment; the body is empty unless a
 * subclass sends one, as PlaybackSeekCommand does.
 */
public abstract class PlaybackCommand extends RestCommand<Boolean> {

	private final String instanceId;
	private final String serverId;

	public PlaybackCommand(
			Session session,
			String instanceId,
			String serverId) {

		super(session);
		this.httpMethod = HTTP_METHOD_POST;

		this.instanceId = instanceId;
		this.serverId = serverId;
	}

	protected abstract String getCommandIdentifier();

	@Override
	public String getRestPath() {
		// Example: instanceId "c1", identifier "Pause" and serverId "s2" give
		// "/Cameras/c1/Playback/Pause?RouteTo=s2". A null serverId drops the query.
		return "/Cameras/" + this.instanceId + "/Playback/" + this.getCommandIdentifier() + (this.serverId != null ? "?RouteTo=" + this.serverId : "");
	}

	@Override
	protected Boolean handleResponse(HttpResponse response) throws RestException {

			verifyHttpSuccess(response);
			String content = HttpHelper.read(response);
			verifyRestCommandSuccess(content);

			return true;
	}

	@Override
	public String getHttpPostPayload()
	{
		return "";
	}
}
