package com.renvovo.mobile.android.lib.application.rest;

import android.util.Xml;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.entity.Door;
import com.renvovo.mobile.android.lib.entity.Entity;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Cancels whatever override a door has, temporary override and maintenance mode alike.
 * 
 */
public class DoorOverrideCancelCommand extends DoorOverrideCommand {

	public DoorOverrideCancelCommand(Session session, Door door) {
		super(session, door);
	}

	/**
	 * The body is an empty canceloverride element inside door inside action. It takes no
	 * parameters; the door is chosen by the path.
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
			payload.startTag("", "canceloverride"); // <canceloverride>
			payload.endTag("", "canceloverride"); // </canceloverride>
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
