package com.renvovo.mobile.android.lib.framework.rest;

/**
 * The listener interface for receiving the result of a REST command that is
 * executed in a new thread.
 * 
 * @param <T>
 *            the generic type
 */
public interface RestResponseListener<T> {

	/**
	 * Method that is called when a REST response has been received and handled.
	 * 
	 * @param response
	 *            The response of type T.
	 */
	public void onRestResponse(T response);

	/**
	 * Method that is called when an error occurred while sending('doRequest')
	 * this REST Command to the server.
	 * 
	 * @param e
	 *            The RestException that was thrown.
	 */
	public void onRestError(RestException e);

}
