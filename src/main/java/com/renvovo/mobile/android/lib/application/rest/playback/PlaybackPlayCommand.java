/*
 * Posts the Play playback control through PlaybackCommand, which builds the path, the empty body
 * and the result.
 */
package com.renvovo.mobile.android.lib.application.rest.playback;

import com.renvovo.mobile.android.lib.application.Session;

public class PlaybackPlayCommand extends PlaybackCommand {

	public PlaybackPlayCommand(Session session, String instanceId, String serverId) {

		super(session, instanceId, serverId);
	}

	@Override
	protected String getCommandIdentifier() {
		return "Play";
	}
}
