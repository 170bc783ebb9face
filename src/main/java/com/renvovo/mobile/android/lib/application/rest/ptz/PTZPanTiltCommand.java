/*
 * Turns a pan/tilt delta into a PTZ speed request. getHttpPostPayload clamps both values to
 * -100..100 and writes them as panspeed and tiltspeed inside action/ptz, while PTZCommand supplies
 * the path, the POST method and the reply check.
 */
package com.renvovo.mobile.android.lib.application.rest.ptz;

import android.util.Xml;

import com.renvovo.mobile.android.lib.application.Session;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Execute an PTZ command on an entity via a RESTful API
 */
public class PTZPanTiltCommand extends PTZCommand {
	
	final private int deltaX;
    final private int deltaY;
	
	public PTZPanTiltCommand(Session session, String guid, String serverId, int deltaX, int deltaY) {
		super(session, guid, serverId);
		this.deltaX = deltaX;
		this.deltaY = deltaY;
	}

	@Override
	public String getHttpPostPayload() {
		// Pan speed is deltaX held to -100..100, so 150 becomes 100 and -30 stays -30.
		int panSpeed = deltaX;
		if (panSpeed < -100) {
			panSpeed = -100;
		}
		if (panSpeed > 100) {
			panSpeed = 100;
		}
		
		// Tilt uses the negated deltaY, so the sign flips before clamping: deltaY 40 gives -40,
		// and deltaY -250 gives 250, which is then cut to 100.
		int tiltSpeed = - deltaY;
		if (tiltSpeed < -100) {
			tiltSpeed = -100;
		}
		if (tiltSpeed > 100) {
			tiltSpeed = 100;
		}
		
	    XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer = new StringWriter();
	    try {
	        serializer.setOutput(writer);
	        serializer.startDocument("UTF-8", true);
	        serializer.startTag("", "action");
	        	serializer.startTag("", "ptz");
		        	serializer.startTag("", "panspeed");
		        	serializer.text("" + panSpeed);
		        	serializer.endTag("", "panspeed");
		        	
		        	serializer.startTag("", "tiltspeed");
		        	serializer.text("" + tiltSpeed);
		        	serializer.endTag("", "tiltspeed");
	        	serializer.endTag("", "ptz");
	        serializer.endTag("", "action");
	        serializer.endDocument();
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }

	    return writer.toString();
	}
	
	
}
