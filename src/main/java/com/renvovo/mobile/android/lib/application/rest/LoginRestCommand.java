/*
 * Logs a device in. executeCommand checks that the host resolves, then POSTs an XML description of
 * the device with Basic credentials, and handleResponse reads the API version and session id from
 * the reply into a new Session whose authorization is "SessionID" plus that id. The payload
 * carries device identity, OS and app versions, push tokens, the push setting of the current
 * server configuration and the password check flag. Failures surface as RestException, except
 * serializer errors, which become RuntimeException.
 */
package com.renvovo.mobile.android.lib.application.rest;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Xml;

import com.renvovo.mobile.android.lib.Analytics;
import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.ServerConfiguration;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.application.push.PushManager;
import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestErrorCodes;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.net.Base64;
import com.renvovo.mobile.android.lib.net.HttpHelper;
import com.renvovo.mobile.android.lib.net.WebClient;

import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlSerializer;

public class LoginRestCommand extends RestCommand<Session> {
	
	/**
	 * Key under which the app stores a device name; when nothing is stored, the name attribute is
	 * left out.
	 */
	public static final String DEVICE_NAME = "com.renvovo.mobile.android.lib.application.rest.LoginRestCommand.DEVICE_NAME";

	public LoginRestCommand(Session session) {
		super(session);
		httpMethod = HTTP_METHOD_POST;
	}

	@Override
	public String getHttpPostPayload() {
		SCMApplication scmApp = SCMApplication.getInstance();
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "login");
			{
				serializer.startTag("", "device");

				serializer.attribute("", "type", "Android");					
				serializer.attribute("", "id", scmApp.getAndroidDeviceId());
				serializer.attribute("", "model", android.os.Build.MODEL);

				String deviceName = scmApp.getStringValue(DEVICE_NAME);

				if(deviceName != null) {
					serializer.attribute("", "name", deviceName);				
				}

				// Each push token element is written only when that registration id exists.
				String registrationId = PushManager.getC2DMRegistrationId();
				if (registrationId != null) {
					serializer.startTag("", "token");
					serializer.text(registrationId);
					serializer.endTag("", "token");
				}
				
				String GCMregistrationId = PushManager.getGCMRegistrationId();
				if (GCMregistrationId != null) {
					serializer.startTag("", "gcmtoken");
					serializer.text(GCMregistrationId);
					serializer.endTag("", "gcmtoken");
				}

				serializer.startTag("", "osversion");
				serializer.text(android.os.Build.VERSION.RELEASE);
				serializer.endTag("", "osversion");
				
				PackageInfo info = null;
				try {
					// If the package lookup fails, the softwareversion element is omitted, since
					// its tag starts only after the lookup succeeds.
					info = scmApp.getPackageManager().getPackageInfo(scmApp.getPackageName(), 0);
					String version = info.versionName;
					serializer.startTag("", "softwareversion");
					
					// A debuggable build reports "100.0" instead of its version name.
					if((info.applicationInfo.flags &
							ApplicationInfo.FLAG_DEBUGGABLE) != 0){
						serializer.text("100.0");
					}
					else{
						serializer.text(version);
					}
							
					serializer.endTag("", "softwareversion");
				}
				catch (PackageManager.NameNotFoundException e) {}

				ServerConfiguration current = ServerConfigurationManager.getServerConfiguration(session.serverConfigName);
				String push  = "0";
				// Push is "1" only when the configuration is found and has push alarms on.
				if(current != null && current.pushAlarms) {
					push = "1";
				}
				serializer.startTag("", "pushnotificationtypes");
				serializer.text(push);
				serializer.endTag("", "pushnotificationtypes");
				
				String phoneNumber = scmApp.getPhoneNumber();
				if (phoneNumber != null) {
					serializer.startTag("", "phonenumber");
					serializer.text(phoneNumber);
					serializer.endTag("", "phonenumber");
				}
				
				serializer.endTag("", "device");
			}
			{
				serializer.startTag("", "security");
				serializer.attribute("", "passwordcheck", session.passwordCheckForced ? "true" : "false");
				serializer.endTag("", "security");
			}
			serializer.endTag("", "login");
			serializer.endDocument();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	@Override
	public String getRestPath(){
		return "/Users?action=login";
	}

	@Override
	public String getAuthorizationHeaderValue() {
		// e.g. user "bob" with password "pw" sends "Basic " plus the Base64 of "bob:pw".
		return "Basic " + Base64.encodeBytes((session.username + ":" + session.password).getBytes());
	}

	@Override
	public Session executeCommand() throws RestException
	{
		Analytics.OnRestExecute(this);
		String server;
		// With no host, the name resolves to the loopback address.
		if (session.host == null) {
			server = "127.0.0.1";
		}
		else {
			server = session.host;
		}
		InetAddress xInetAddress = null;
		// Resolving first turns an unknown host into a NETWORK_ERROR that names the server, before
		// any request is made.
		try {
            xInetAddress = InetAddress.getByName(server);
		} catch (UnknownHostException e) {}

        if(xInetAddress == null){
            throw new RestException(RestErrorCodes.NETWORK_ERROR, SCMApplication.getContext().getResources().getString(R.string.MessageServerNotFound) + " (" + server + ")");
        }

		HttpResponse response = WebClient.doRequest(this);
		
		// A 401 reply is retried once with the same command; the second reply is handled whatever
		// its status.
		if(response.getStatusLine().getStatusCode() == 401) {
			response = WebClient.doRequest(this);
		}

		return handleResponse(response);
	}

	
	@Override
	protected Session handleResponse(HttpResponse response) throws RestException {

		verifyHttpSuccess(response);

		String xml = HttpHelper.read(response);
		verifyRestCommandSuccess(xml);

		String apiVersion = "1.0";
		String[] splitAPIversion= xml.split("apiVersion");	
		// Splitting on the name needs it to appear exactly twice, as in an element pair:
		// "<apiVersion>2.0</apiVersion>" gives the middle piece ">2.0</", and dropping one
		// character at the front and two at the end leaves "2.0". Otherwise "1.0" is kept.
		if(splitAPIversion.length == 3) {
			apiVersion = splitAPIversion[1].substring(1, splitAPIversion[1].length() - 2);
		}
		
		String[] splitID= xml.split("sessionId");
		// The session id is parsed the same way but is required; any other number of occurrences
		// throws with the whole reply in the message.
		if(splitID.length != 3) {
			throw new RestException("Login response xml was malformed: " + xml);
		}
		String sessionID = splitID[1].substring(1, splitID[1].length() - 2);
		String newAuthorization = "SessionID " + sessionID;
		
		return new Session(session, apiVersion, newAuthorization, sessionID, true);
	}
	
	@Override 
	protected void verifyHttpSuccess(HttpResponse response) throws RestException {
		int statusCode = response.getStatusLine().getStatusCode();
		// Only 200 passes; every other status ends in a thrown exception.
		if(statusCode == 200) {
			return;
		}
		
		if(statusCode != 401) {
			// status code 401 is handled under the unkwown description
			super.verifyHttpSuccess(response);
		}
		
		// A non-empty body is checked first, so an error the server reports in XML is raised in
		// place of the generic 401 message.
		if(response.getEntity() != null) {
			String xml = HttpHelper.read(response);
			if(xml != null && !xml.equals("")) {
				verifyRestCommandSuccess(xml);
			}
		}
		
		String unknownHttp = SCMApplication.getContext().getResources().getString(R.string.MessageUnknownHttp401);
		
		throw new RestException(401, unknownHttp);
	}
	
}
