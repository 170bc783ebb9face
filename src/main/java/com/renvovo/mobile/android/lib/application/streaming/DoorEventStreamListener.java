/*
 * Receives events from an HTTP event stream for a door page and parses each payload as door XML.
 * Real events go to onDoorEventReceived, and plain status updates go to onDoorStatusReceived. When
 * the stream ends, it calls back into the page's getEventStream.
 */
package com.renvovo.mobile.android.lib.application.streaming;

import com.renvovo.mobile.android.lib.activity.DoorDetailPage;
import com.renvovo.mobile.android.lib.entity.DoorEvent;
import com.renvovo.mobile.android.lib.framework.streaming.HttpStreamingConnectionListener;
import com.renvovo.mobile.android.lib.framework.streaming.StreamEvent;
import com.renvovo.mobile.android.lib.xml.rest.DoorEventXMLPuller;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Listens to door events from the event stream
 */
public class DoorEventStreamListener implements HttpStreamingConnectionListener {

	final private DoorDetailPage parent;
	
	public DoorEventStreamListener(DoorDetailPage parent) {
		this.parent = parent;
	}
	
	@Override
	public void onDataReceived(StreamEvent event) {
        final byte[] data = event.data;
        try {
			// The String constructor that takes a charset name can throw
			// UnsupportedEncodingException, which is an IOException, so the catch below covers it
			// together with parse errors.
			final String xml = new String(data, "UTF-8");
			
            DoorEventXMLPuller eventpuller = new DoorEventXMLPuller();
            DoorEvent doorEvent = eventpuller.parseResponse(xml);
            
            if (doorEvent.isEvent) {
            	parent.onDoorEventReceived(doorEvent);
            } else {
            	parent.onDoorStatusReceived(doorEvent.doorStatus);
            }
            
		} catch (XmlPullParserException | IOException e) {
		}
	}

	@Override
	public void onNotReceiving() {
	}

	@Override
	public void onStreamEnded() {
		parent.getEventStream(false);
	}

	@Override
	public int getCheckInterval() {
		// Never 
		return -1;
	}

}
