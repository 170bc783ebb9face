package com.renvovo.mobile.android.lib.application.rest;

import android.util.Xml;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.entity.Door;
import com.renvovo.mobile.android.lib.entity.Entity;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Turns a door's maintenance mode on or off.
 * 
 */
public class DoorOverrideMaintenanceCommand extends DoorOverrideCommand {

	private final boolean	maintenanceMode;

	public DoorOverrideMaintenanceCommand(Session session, Door door, boolean maintenanceMode) {
		super(session, door);
		this.maintenanceMode = maintenanceMode;
	}

	@Override
	public String getHttpPostPayload() {

		// Write payload. Since the XML only uses ASCII, we don't care about the
		// encoding
		XmlSerializer payload = Xml.newSerializer();
		StringWriter buffer = new StringWriter();
		try {
			payload.setOutput(buffer);
			payload.startDocument("UTF-8", true);
			payload.startTag("", "action"); // <action>
			payload.startTag("", Entity.getEntityName(Entity.DOOR)); // <door>
			payload.startTag("", "maintenanceMode"); // <maintenanceMode>
			// Sent as capitalized "True"/"False", like the door status.
			payload.text(maintenanceMode ? "True" : "False");
			payload.endTag("", "maintenanceMode"); // </maintenanceMode>
			payload.endTag("", Entity.getEntityName(Entity.DOOR)); // </door>
			payload.endTag("", "action"); // </action>
			payload.endDocument();
			return buffer.toString();
		} catch (Exception e) {
			// There are no IO/Channel specific error we can handle here, it is
			// fatal error because this shouldn't happen
			throw new RuntimeException(e);
		}
	}
}
