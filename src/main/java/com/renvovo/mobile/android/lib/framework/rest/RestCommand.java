package com.renvovo.mobile.android.lib.framework.rest;

import com.renvovo.mobile.android.lib.Analytics;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.ServerConfiguration;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.application.rest.LoginRestCommand;
import com.renvovo.mobile.android.lib.net.WebClient;
import com.renvovo.mobile.android.lib.xml.rest.RestResponseXMLPuller;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * The Class RestCommand.
 * 
 */
public abstract class RestCommand<T> implements Serializable {
	// GET method will be used unless polymorphed
	public final int HTTP_METHOD_DEFAULT = 0;
	// GET method
	public final int HTTP_METHOD_GET = 1;
	// POST method
	public final int HTTP_METHOD_POST = 2;

	/**
	 * The Constant REST_API_URL.
	 */
	protected final String REST_API_URL = "/gscmapi";

	/**
	 * Http method that will be used for this request
	 */
	protected int httpMethod = HTTP_METHOD_DEFAULT;
	
	/**
	 * The callback.
	 */
	protected RestResponseListener<T> callback = null;

	/**
	 * The session.
	 */
	protected Session session;

	/**
	 * Gets the session.
	 * 
	 * @return the session
	 */
	public Session getSession() {
		return session;
	}

	/**
	 * Instantiates a new rest command.
	 * 
	 * @param session
	 *            the session
	 */
	public RestCommand(Session session) {
		this.session = session;
	}

	/**
	 * Gets the rest url root
	 * 
	 * @return the rest url root
	 */
	public String getRestUrlRoot() {
		return REST_API_URL;
	}

	/**
	 * Gets the rest url.
	 * 
	 * @return the rest url
	 */
	public String getRestUrl() {
		ServerConfiguration cfg = ServerConfigurationManager.getServerConfiguration(this.session.serverConfigName);
		boolean useHTTPS = false;
		if (cfg != null) {
			// HTTPS setting is not in the session, so get it from the
			// configuration
			useHTTPS = cfg.useHTTPS;
		}
		String scheme = useHTTPS ? "https://" : "http://";
		String host = session.host;
		if (host.contains(":") && !host.startsWith("[")) {
			host = "[" + host + "]";
		}
		return scheme + host + ":" + session.port + this.getRestUrlRoot();
	}

	/**
	 * Gets the url for the rest command
	 * 
	 * @return the url
	 */
	public String getURL() {
		String url = this.getRestUrl();
		url += this.getRestPath();
		return url;
	}

	/**
	 * Gets the rest path which uniquely identifies the command
	 * 
	 * @return the rest path
	 */
	public abstract String getRestPath();

	/**
	 * Gets the value to be used for the authorization header for the REST
	 * command.
	 * 
	 * The default uses SessionID, but this should be overridden for Basic AUth
	 * 
	 * @return the authorization header value
	 */
	public String getAuthorizationHeaderValue() {
		return "SessionID " + this.session.sessionID;
	}

	/**
	 * Gets the value to be used for http accept header for the REST command.
	 * 
	 * The default uses application/xml, but this can be overridden for other
	 * data formats
	 * 
	 * @return the accept header value
	 */
	public String getAcceptHeaderValue() {
		return "application/xml";
	}

	/**
	 * Gets the request timeout.
	 * 
	 * @return the request timeout
	 */
	public int getRequestTimeout() {
		return WebClient.DEFAULT_CONNECTION_TIMEOUT_SECONDS;
	}

	/**
	 * Does specific HTTP request depending on HTTP method
	 * 
	 * @return new HTTP response
	 * @throws RestException
	 */
	public HttpResponse doSpecificRequest() throws RestException {
		switch (httpMethod) {
		case HTTP_METHOD_POST:
			return WebClient.doPost(this);
		case HTTP_METHOD_GET:
			return WebClient.doGet(this);
		default:
			return WebClient.doGet(this);
		}
	}

	/**
	 * Gets payload for HTTP POST Method
	 * 
	 * @return payload string
	 */
	public String getHttpPostPayload() {
		return "";
	}

	/**
	 * Handles the HTTP response.
	 * 
	 * @param response
	 *            the response
	 * @return the t
	 * @throws RestException
	 *             the rest exception
	 */
	protected abstract T handleResponse(HttpResponse response) throws RestException;

	/**
	 * Executes the command Asynchronously
	 * 
	 * @return the Future task
	 */
	public FutureTask<T> executeCommandAsync() {
		
		Callable<T> callable = new  Callable<T>() {
			@Override
			public T call() throws RestException {
				return executeCommand();
			}
		};
		FutureTask<T> futureTask = new FutureTask<T>(callable);
      new Thread(futureTask).start();
      return futureTask;
	}
	
	/**
	 * Executes the command.
	 * 
	 * @return the t
	 * @throws RestException
	 *             the rest exception
	 */
	public T executeCommand() throws RestException {
		Analytics.OnRestExecute(this);
		HttpResponse response = WebClient.doRequest(this);
		if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
			Session newSession = null;
			// Lock the session object so we ensure only one thread tries to get a new ID, otherwise when the session is invalid, all threads will try to get a new one.
			// Once this (or another) thread gets a new session, we don't want the others trying too.
			boolean retryWithNewSession = false;
			synchronized (SCMApplication.getSessionLock()) {
				newSession = new LoginRestCommand(this.session).executeCommand();
				if (newSession != null) {
					this.session = newSession;
					SCMApplication.setSession(newSession);
					retryWithNewSession = true;
				}
			}
			if (retryWithNewSession) {
				// execute the request again if login succeeds, outside of the synchronized block
				response = WebClient.doRequest(this);
			} 
		}
		return handleResponse(response);
	}

	/**
	 * Executes the command in a new thread, but ignores the result.
	 * 
	 * @param handleResponseAgain
	 *            if set to true, the response will be handled by handleResponse
	 *            again.
	 */
	public final void executeCommandInNewThreadLoseResult(final boolean handleResponseAgain) {
		Analytics.OnRestExecute(this);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					HttpResponse response = WebClient.doRequest(RestCommand.this);
					if (handleResponseAgain) {
						handleResponse(response);
					}
				} catch (RestException e) {
					// Right, we just ignore these
				}
			}
		});
		t.start();
	}

	/**
	 * Executes the command in a new thread.
	 * 
	 * @param callback
	 *            the callback
	 */
	public final void executeCommandInNewThread(RestResponseListener<T> callback) {
		if (callback == null) {
			throw new IllegalArgumentException("RestResponseCallback may not be null");
		}

		this.callback = callback;
		Thread t = new Thread(new RestCommandRunnable());
		t.start();
	}

	/**
	 * The Class RestCommandRunnable.
	 */
	protected final class RestCommandRunnable implements Runnable {

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			T result = null;
			try {
				result = executeCommand();
			} catch (RestException e) {
				callback.onRestError(e);
				return;
			}
			callback.onRestResponse(result);
		}
	}

	/**
	 * Verify http success.
	 * 
	 * @param response
	 *            the response
	 * @throws RestException
	 *             the rest exception
	 */
	protected void verifyHttpSuccess(HttpResponse response) throws RestException {
		int httpStatus = response.getStatusLine().getStatusCode();
		if (httpStatus != HttpStatus.SC_OK) {
			String reason = response.getStatusLine().getReasonPhrase();
			throw new HttpRestException(httpStatus, reason);
		}
	}

	/**
	 * Verify rest command success.
	 * 
	 * @param result
	 *            the result
	 * @throws RestException
	 *             the rest exception
	 */
	protected void verifyRestCommandSuccess(String result) throws RestException {
		// Make sure we got something
		if (result != null && !result.equals("")) {
			if (!RestResponseXMLPuller.isResponseStatusOk(result)) {
				int code = RestResponseXMLPuller.getErrorCode(result);
				String msg = RestResponseXMLPuller.getErrorMessage(result);
				throw new RestException(code, msg);
			}
		} else {
			throw new RestException(RestErrorCodes.UNKNOWN_ERROR, "A response was received from the server but it contained no information.");
		}
	}
}
