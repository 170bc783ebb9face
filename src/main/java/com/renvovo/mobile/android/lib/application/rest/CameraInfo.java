/*
 * Fetches one camera's information with a GET on a path built from its guid, and turns the checked
 * XML reply into a CameraContent. A reply that passes the checks but cannot be deserialized
 * becomes a RestException with PROTOCOL_ERROR.
 */
package com.renvovo.mobile.android.lib.application.rest;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.entity.CameraContent;
import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestErrorCodes;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.net.HttpHelper;

import org.apache.http.HttpResponse;

/**
 * Gets camera information.
 * 
 */
public class CameraInfo extends RestCommand<CameraContent> {

	private String	m_cameraGuid;

	public CameraInfo(Session session, String cameraGuid) {
		super(session);
		httpMethod = HTTP_METHOD_GET;
		m_cameraGuid = cameraGuid;
	}


	@Override
	public String getRestPath() {
		// The guid is inserted into the path as given, without escaping.
		return "/Cameras/" + m_cameraGuid + "/Info";
	}

	@Override
	protected CameraContent handleResponse(HttpResponse response) throws RestException {
		verifyHttpSuccess(response);
		String xml = HttpHelper.read(response);
		verifyRestCommandSuccess(xml);
		CameraContent cameraContent = CameraContent.DeserializeXml(xml);
		// A null from DeserializeXml is treated as a parse failure of the server's reply.
		if (cameraContent == null)
			throw new RestException(RestErrorCodes.PROTOCOL_ERROR, "XML parsing error while processing server response");
		return cameraContent;
	}
}
