/*
 * Carries an instance id string decoded from a stream event; dispatch passes it to the listener's
 * handleInstanceIdEvent, so the listener subclass decides what to do with it.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;

public class InstanceIdEvent extends StreamEvent {
	////////////////////////////////////////////////////////////////////////////////
	// STATIC

	public static final String EVENT_NAME = "instanceid";



	////////////////////////////////////////////////////////////////////////////////
	// MEMBER

	public final String instanceId;



	////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTION

	public InstanceIdEvent(StreamEvent source, String instanceId) {
		super(source);
		this.instanceId = instanceId;
	}



	////////////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	
	@Override
	public void dispatch(VideoStreamListener listener) {
		// Overload resolution on this concrete type picks the listener method, replacing an
		// instanceof test at the caller.
		listener.handleInstanceIdEvent(this);
	}
}
