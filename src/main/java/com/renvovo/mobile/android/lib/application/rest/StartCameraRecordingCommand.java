/*
 * Sends a POST that asks the server to start recording on one camera, addressed by the guid in the
 * path, and returns true once the HTTP status and the reply body pass the base class checks. When
 * the bypass flag is set, the body is a small XML document carrying a force element with the text
 * True; otherwise the body is empty.
 */
package com.renvovo.mobile.android.lib.application.rest;

import android.util.Xml;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.net.HttpHelper;

import java.io.StringWriter;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlSerializer;

public class StartCameraRecordingCommand extends RestCommand<Boolean> {

	private final String guid;
	private final boolean m_byPassPrivilegeCheck;

	public StartCameraRecordingCommand(
			Session session,
			String guid,
			boolean byPassPrivilegeCheck) {
		super(session);
		this.httpMethod = HTTP_METHOD_POST;

		this.guid = guid;
		this.m_byPassPrivilegeCheck = byPassPrivilegeCheck;
	}

	@Override
	public String getRestPath() {
		return "/Cameras/" + this.guid + "/StartRecording";
	}

	@Override
	protected Boolean handleResponse(HttpResponse response) throws RestException {

		verifyHttpSuccess(response);
		String content = HttpHelper.read(response);
		verifyRestCommandSuccess(content);

		// False is never returned; the checks above are the only place a failure can surface, as a
		// RestException.
		return true;
	}
	
	

	@Override
	public String getHttpPostPayload()
	{
		String result = "";

		// With the flag off, the empty string set above is the body.
		if(this.m_byPassPrivilegeCheck) {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				xmlSerializer.setOutput(writer);
				// The finished body is an XML declaration naming UTF-8 and standalone, followed by
				// <startRecording><force>True</force></startRecording>.
				xmlSerializer.startDocument("UTF-8", true);
				xmlSerializer.startTag("", "startRecording");

				xmlSerializer.startTag("", "force");
				xmlSerializer.text("True");
				xmlSerializer.endTag("", "force");

				xmlSerializer.endTag("", "startRecording");
				xmlSerializer.endDocument();
			}
			catch(Exception ex) {
				// Serializer errors are rethrown unchecked because this override declares no
				// checked exceptions.
				throw new RuntimeException(ex);
			}

			result = writer.toString();
		}

		return result;
	}
}
