/*
 * Tells the server whether this device wants push notifications by POSTing a single XML element
 * whose text is "1" or "0" and whose attributes carry whichever push tokens exist. The command
 * yields true once the reply passes the HTTP and REST checks.
 */
package com.renvovo.mobile.android.lib.application.rest;

import android.util.Xml;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.application.push.PushManager;
import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.net.HttpHelper;

import java.io.StringWriter;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlSerializer;

public class SetPushNotificationsCommand extends RestCommand<Boolean>
{	
	private final boolean doPush;
	
	public SetPushNotificationsCommand(Session session, boolean doPush)
	{
		super(session);
		
		this.httpMethod = HTTP_METHOD_POST;
		this.doPush = doPush;
	}

	@Override
	public String getHttpPostPayload()
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try
		{
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "pushnotificationtypes");
			{
				// XmlSerializer needs attributes right after startTag and before any text, so both
				// tokens come before the flag; a missing token is left out, e.g. with only a GCM
				// token the body is <pushnotificationtypes
				// gcmtoken="...">1</pushnotificationtypes>.
				String token = PushManager.getC2DMRegistrationId();
				if (token != null)
				{
					serializer.attribute("", "token", token);
				}
				String gcmToken = PushManager.getGCMRegistrationId();
				if (gcmToken != null)
				{
					serializer.attribute("", "gcmtoken", gcmToken);
				}
				serializer.text(doPush ? "1" : "0");
			}
			serializer.endTag("", "pushnotificationtypes");

			serializer.endDocument();
		}
		catch(Exception e)
		{
			// Serializer errors are rethrown unchecked, so they do not surface as RestException.
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	@Override
	public String getRestPath()
	{
		return "/Users?action=setnotifications";
	}

	@Override
	protected Boolean handleResponse(HttpResponse response) throws RestException
	{
		verifyHttpSuccess(response);

		String xml = HttpHelper.read(response);
		verifyRestCommandSuccess(xml);
		return true;
	}
}
