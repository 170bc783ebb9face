/*
 * Sends the logout request and yields true once the reply passes the HTTP and REST checks.
 */
package com.renvovo.mobile.android.lib.application.rest;

import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.net.HttpHelper;

import org.apache.http.HttpResponse;

public class LogoutRestCommand extends RestCommand<Boolean>
{	
	public LogoutRestCommand(Session session)
	{
		super(session);		
	}
	
	@Override
	public String getRestPath()
	{
		return "/Users?action=logout";
	}

	@Override
	protected Boolean handleResponse(HttpResponse response) throws RestException
	{

        // The app session is cleared before the checks, so it is gone even when they throw.
        SCMApplication.setSession(null);
		
		verifyHttpSuccess(response);
		
		String xml = HttpHelper.read(response);
		verifyRestCommandSuccess(xml);

		// the response is only checked for success, nothing else is read from it
		return true;
	}
}
