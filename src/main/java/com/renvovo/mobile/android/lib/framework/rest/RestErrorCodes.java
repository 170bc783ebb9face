package com.renvovo.mobile.android.lib.framework.rest;

/**
 * The Class RestErrorCodes.
 * 
 */
public class RestErrorCodes {

	/** The Constant SUCCESS. */
	public static final int SUCCESS = 0;

	/**
	 * The Constant UNKNOWN_ERROR.
	 */
	public static final int UNKNOWN_ERROR = -1;

	/**
	 * The Constant NETWORK_ERROR.
	 */
	public static final int NETWORK_ERROR = 5000;

	/**
	 * The Constant HTTP_ERROR.
	 */
	public static final int HTTP_ERROR = 5001;

	/**
	 * The Constant PROTOCOL_ERROR.
	 */
	public static final int PROTOCOL_ERROR = 5010;

	/** The Constant BAD_USERNAME_OR_PASSWORD. */
	public static final int BAD_USERNAME_OR_PASSWORD = 2000;

	/** The Constant PASSWORD_CONFIRMATION_REQUIRED_ERROR. */
	public static final int PASSWORD_CONFIRMATION_REQUIRED_ERROR = 501;

	/** The Constant SELF_SIGNED_CERTIFICATE_CONFIRMATION_REQUIRED_ERROR. */
	public static final int SELF_SIGNED_CERTIFICATE_CONFIRMATION_REQUIRED_ERROR = 502;

	/**
	 * missing data in app
	 */
	public static final int INTERNAL_ERROR = 6000;

}
