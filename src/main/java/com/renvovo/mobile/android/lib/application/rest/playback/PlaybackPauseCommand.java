/*
 * Posts the Pause playback control through PlaybackCommand, which builds the path, the empty body
 * and the result.
 */
package com.renvovo.mobile.android.lib.application.rest.playback;

import com.renvovo.mobile.android.lib.application.Session;

public class PlaybackPauseCommand extends PlaybackCommand {

	public PlaybackPauseCommand(Session session, String instanceId, String serverId) {

		super(session, instanceId, serverId);
	}

	@Override
	protected String getCommandIdentifier() {
		return "Pause";
	}
}
