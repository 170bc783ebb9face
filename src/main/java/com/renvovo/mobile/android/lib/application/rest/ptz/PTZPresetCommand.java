/*
 * Builds the XML body of a PTZ request that sends a camera to a stored preset. PTZCommand gets the
 * session, guid and server id, and this class keeps only the preset number. The number becomes the
 * text of gotopreset inside ptz inside action. Serializer errors are rethrown unchecked.
 */
package com.renvovo.mobile.android.lib.application.rest.ptz;

import android.util.Xml;

import com.renvovo.mobile.android.lib.application.Session;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Execute an PTZ go-to-preset command on an entity via a RESTful API
 */
public class PTZPresetCommand extends PTZCommand {
	
	/**
	 * Preset number as the caller gives it, sent unchanged.
	 */
	final private int preset;
	
	public PTZPresetCommand(Session session, String guid, String serverId, int preset) {
		super(session, guid, serverId);
		this.preset = preset;
	}

	@Override
	public String getHttpPostPayload() {
	    XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer = new StringWriter();
	    try {
	        serializer.setOutput(writer);
	        serializer.startDocument("UTF-8", true);
	        serializer.startTag("", "action");
	        	serializer.startTag("", "ptz");
		        	serializer.startTag("", "gotopreset");
		        	// For preset 3 the element reads <gotopreset>3</gotopreset>; no range check is
		        	// made, so 0 or a negative number is sent as given.
		        	serializer.text("" + preset);
		        	serializer.endTag("", "gotopreset");
	        	serializer.endTag("", "ptz");
	        serializer.endTag("", "action");
	        serializer.endDocument();
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }

	    return writer.toString();
	}
}
