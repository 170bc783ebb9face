package com.renvovo.mobile.android.lib.application.rest.ptz;

import android.util.Xml;

import com.renvovo.mobile.android.lib.application.Session;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Execute an PTZ zoom command on an entity via a RESTful API
 */
public class PTZZoomCommand extends PTZCommand {
	
	/**
	 * Signed zoom speed: positive zooms in, negative zooms out. Clamped to -100..100 only when the
	 * payload is built.
	 */
	final private int deltaZ;
	
	public PTZZoomCommand(Session session, String guid, String serverId, int deltaZ) {
		super(session, guid, serverId);
		this.deltaZ = deltaZ;
	}

	@Override
	public String getHttpPostPayload() {
		// Zoom speed is deltaZ clamped to [-100, 100], like the pan speed.
		int zoomSpeed = deltaZ;
		if (zoomSpeed < -100) {
			zoomSpeed = -100;
		}
		if (zoomSpeed > 100) {
			zoomSpeed = 100;
		}
		
	    XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer = new StringWriter();
	    try {
	        serializer.setOutput(writer);
	        serializer.startDocument("UTF-8", true);
	        serializer.startTag("", "action");
	        	serializer.startTag("", "ptz");
		        	serializer.startTag("", "zoomspeed");
		        	serializer.text("" + zoomSpeed);
		        	serializer.endTag("", "zoomspeed");
	        	serializer.endTag("", "ptz");
	        serializer.endTag("", "action");
	        serializer.endDocument();
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }

	    return writer.toString();
	}
}
