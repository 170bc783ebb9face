package com.renvovo.mobile.android.lib.application.rest.playback;

import android.util.Xml;

import com.renvovo.mobile.android.lib.application.Session;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

/**
 * Sends Seek; the path ends in "/Playback/Seek" before any RouteTo query. Unlike the other
 * playback commands it has a body, carrying the time to seek to and the time zone it is in.
 */
public class PlaybackSeekCommand extends PlaybackCommand {

	/**
	 * Wall-clock time at the camera's site, held as if it were UTC. Formatting it in UTC gives back
	 * the picked fields, and timeZoneId (possibly null) names the zone they belong to.
	 */
	private final Date time;
	private final String timeZoneId;

	public PlaybackSeekCommand(Session session, String instanceId, String serverId, Date time, String timeZoneId) {

		super(session, instanceId, serverId);
		this.time = time;
		this.timeZoneId = timeZoneId;
	}

	@Override
	protected String getCommandIdentifier() {
		return "Seek";
	}

	/**
	 * The body is seek holding time (yyyy-MM-ddTHH:mm:ss, no zone designator) and, when known,
	 * timezone.
	 */
	@Override
	public String getHttpPostPayload()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "seek");

			xmlSerializer.startTag("", "time");
			xmlSerializer.text(sdf.format(this.time));
			xmlSerializer.endTag("", "time");

			if (this.timeZoneId != null) {
				xmlSerializer.startTag("", "timezone");
				xmlSerializer.text(this.timeZoneId);
				xmlSerializer.endTag("", "timezone");
			}

			xmlSerializer.endTag("", "seek");
			xmlSerializer.endDocument();
		}
		catch(Exception ex) {
			throw new RuntimeException(ex);
		}

		return writer.toString();
	}
}
