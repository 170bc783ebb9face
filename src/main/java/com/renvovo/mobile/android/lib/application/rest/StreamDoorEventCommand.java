/*
 * Opens the event stream for one door, addressed by guid. All request, timeout and response
 * handling comes from StreamCommand.
 */
package com.renvovo.mobile.android.lib.application.rest;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.framework.streaming.HttpStreamingConnectionListener;

public class StreamDoorEventCommand extends StreamCommand {

	public StreamDoorEventCommand(
			Session session,
			String guid,
			HttpStreamingConnectionListener listener) {
		
		super(session, guid, listener);
	}

	@Override
	public String getRestPath() {
		return "/Doors/" + this.guid + "/Eventstream";
	}

}
