package com.renvovo.mobile.android.lib.application.rest.ptz;

import android.util.Xml;

import com.renvovo.mobile.android.lib.application.Session;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Execute an PTZ flip command on an entity via a RESTful API: turns the camera 180 degrees.
 */
public class PTZFlipCommand extends PTZCommand {
	
	public PTZFlipCommand(Session session, String guid, String serverId) {
		super(session, guid, serverId);
	}

	/**
	 * The body is an empty flip element inside ptz inside action. It takes no parameters.
	 */
	@Override
	public String getHttpPostPayload() {
	    XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer = new StringWriter();
	    try {
	        serializer.setOutput(writer);
	        serializer.startDocument("UTF-8", true);
	        serializer.startTag("", "action");
	        	serializer.startTag("", "ptz");
		        	serializer.startTag("", "flip");
		        	serializer.endTag("", "flip");
	        	serializer.endTag("", "ptz");
	        serializer.endTag("", "action");
	        serializer.endDocument();
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }

	    return writer.toString();
	}
}
