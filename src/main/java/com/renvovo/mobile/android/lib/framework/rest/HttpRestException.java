package com.renvovo.mobile.android.lib.framework.rest;

/**
 * The Class HttpRestException.
 */
public class HttpRestException extends RestException {

	/**
	 * The http error code.
	 */
	private int httpErrorCode;

	/**
	 * Instantiates a new http rest exception.
	 * 
	 * @param httpErrorCode
	 *            the http error code
	 * @param message
	 *            the message
	 */
	public HttpRestException(int httpErrorCode, String message) {
		super(RestErrorCodes.HTTP_ERROR, message);
		this.httpErrorCode = httpErrorCode;
	}

	/**
	 * Gets the http error code.
	 * 
	 * @return the http error code
	 */
	public int getHttpErrorCode() {
		return this.httpErrorCode;
	}
}
