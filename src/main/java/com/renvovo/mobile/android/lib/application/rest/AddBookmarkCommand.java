package com.renvovo.mobile.android.lib.application.rest;

import android.util.Xml;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.net.HttpHelper;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlSerializer;

/**
 * Adds a bookmark with a message on one camera at a given time. The returned value is always true;
 * failures come back as RestException from the verify calls.
 */
public class AddBookmarkCommand extends RestCommand<Boolean> {

	private final String guid;
	private final String message;
	private final Date timestamp;

	public AddBookmarkCommand(
			Session session,
			String guid,
			String message,
			Date timestamp) {
		super(session);
		this.httpMethod = HTTP_METHOD_POST;

		this.guid = guid;
		this.message = message;
		this.timestamp = timestamp;
	}

	@Override
	public String getRestPath() {
		return "/Cameras/" + this.guid + "/AddBookmark";
	}

	@Override
	protected Boolean handleResponse(HttpResponse response) throws RestException {

		verifyHttpSuccess(response);
		String content = HttpHelper.read(response);
		verifyRestCommandSuccess(content);

		return true;
	}

	@Override
	public String getHttpPostPayload()
	{
		// Second precision with no zone designator, formatted in UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			xmlSerializer.setOutput(writer);
			// The body is addBookmark holding time, then text; the serializer escapes the message.
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "addBookmark");

			xmlSerializer.startTag("", "time");
			xmlSerializer.text(sdf.format(this.timestamp));
			xmlSerializer.endTag("", "time");

			xmlSerializer.startTag("", "text");
			xmlSerializer.text(this.message);
			xmlSerializer.endTag("", "text");

			xmlSerializer.endTag("", "addBookmark");
			xmlSerializer.endDocument();
		}
		catch(Exception ex) {
			// Serializer exceptions are rethrown unchecked, so callers of getHttpPostPayload
			// never handle a checked exception.
			throw new RuntimeException(ex);
		}

		return writer.toString();
	}
}
