package com.renvovo.mobile.android.lib.application.rest;

import android.util.Xml;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.entity.Door;
import com.renvovo.mobile.android.lib.entity.Entity;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

/**
 * Temporarily overrides a door's locked state, either for a duration or
 * between a start and an end time.
 * 
 */
public class DoorOverrideTemporaryCommand extends DoorOverrideCommand {

	/**
	 * Each instance uses one mode. A relative override uses duration and inMinutes. Otherwise
	 * start and end are used, and the unused fields hold null, -1 or false.
	 */
	private final boolean	locked;
	private final boolean	relative;
	private final String	start;
	private final String	end;
	private final int		duration;
	private final boolean	inMinutes;

	public DoorOverrideTemporaryCommand(Session session, Door door, boolean locked, Date start, Date end) {
		super(session, door);

		// Both bounds are formatted into the payload, so null is rejected here, before any
		// formatting.
		if (start == null || end == null) {
			throw new IllegalArgumentException("Cannot use a null Date object");
		}

		this.locked = locked;

		this.relative = false;
		this.duration = -1;
		this.inMinutes = false;

		// The pattern has no zone designator, so both times are written in the default time zone
		// of SimpleDateFormat.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		this.start = dateFormat.format(start);
		this.end = dateFormat.format(end);
	}

	public DoorOverrideTemporaryCommand(Session session, Door door, boolean locked, int duration, boolean inMinutes) {
		super(session, door);

		// Zero is accepted; only negative durations are rejected.
		if (duration < 0) {
			throw new IllegalArgumentException("Cannot use a negative duration: " + duration);
		}

		this.locked = locked;

		this.relative = true;
		this.start = null;
		this.end = null;

		this.duration = duration;
		this.inMinutes = inMinutes;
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
			payload.startTag("", "override"); // <override>
			payload.startTag("", "locked"); // <locked>
			// Sent as capitalized "True"/"False", not Java's lowercase boolean text.
			payload.text(locked ? "True" : "False");
			payload.endTag("", "locked"); // </locked>
			if (relative) {
				payload.startTag("", "duration"); // <duration
				payload.attribute("", "units", inMinutes ? "minutes" : "hours"); // units="<<minutes|hours>>">
				// Written as a bare integer whose unit comes from the attribute. For example, 90
				// with inMinutes false is sent as 90 hours.
				payload.text("" + duration);
				payload.endTag("", "duration"); // </duration>
			} else {
				payload.startTag("", "startTime"); // <startTime>
				payload.text(start);
				payload.endTag("", "startTime"); // </startTime>
				payload.startTag("", "endTime"); // <endTime>
				payload.text(end);
				payload.endTag("", "endTime"); // </endTime>
			}
			payload.endTag("", "override"); // </override>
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
