package com.renvovo.mobile.android.lib.application.rest;

import android.util.Xml;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.entity.Door;
import com.renvovo.mobile.android.lib.entity.Entity;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Unlocks a door.
 * 
 */
public class DoorOverrideUnlockCommand extends DoorOverrideCommand {

	public DoorOverrideUnlockCommand(Session session, Door door) {
		super(session, door);
	}

	/**
	 * The body is an empty unlock element inside door inside action. It takes no parameters, so
	 * every instance for any door sends the same payload; the door is chosen by the path.
	 */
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
			payload.startTag("", "unlock"); // <unlock>
			payload.endTag("", "unlock"); // </unlock>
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
