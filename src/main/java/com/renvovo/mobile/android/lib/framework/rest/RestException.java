package com.renvovo.mobile.android.lib.framework.rest;

/**
 * The Class RestException.
 */
public class RestException extends Exception {

	private String m_extraLoggingDetails = null;
	
	/**
	 * The error code.
	 */
	private final int errorCode;

	/**
	 * Instantiates a new rest exception.
	 * 
	 * @param errorCode
	 *            the error code
	 * @param message
	 *            the message
	 */
	public RestException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Instantiates a new rest exception.
	 * 
	 * @param errorCode
	 *            the error code
	 * @param message
	 *            the message
	 * @param extraLoggingDetails
	 *            exception forensics
	 */
	public RestException(int errorCode, String message, String extraLoggingDetails) {
		super(message);
		this.errorCode = errorCode;
		if (extraLoggingDetails != null && extraLoggingDetails.length() > 0) {
			m_extraLoggingDetails = extraLoggingDetails;
		}
	}

	/**
	 * Instantiates a new rest exception.
	 * 
	 * @param errorCode
	 *            the error code
	 * @param message
	 *            the message
	 * @param command
	 *            the failed REST command
	 * @param extraLoggingDetails
	 *            exception forensics
	 */
	public RestException(int errorCode, String message, String command, String extraLoggingDetails) {
		super(message);
		this.errorCode = errorCode;
		String executed = "";
		if (command != null) {
			executed = String.format("rest command ==> %s", command);
		}
		if (extraLoggingDetails != null && extraLoggingDetails.length() > 0) {
			if (executed.length() > 0) {
				m_extraLoggingDetails = executed + "\n\r" + extraLoggingDetails;
			} else {
				m_extraLoggingDetails = extraLoggingDetails;
			}
		}
	}

	/**
	 * Instantiates a new rest exception.
	 * 
	 * @param errorCode
	 *            the error code
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public RestException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * Instantiates a new rest exception.
	 * 
	 * @param errorCode
	 *            the error code
	 * @param cause
	 *            the cause
	 */
	public RestException(int errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	/**
	 * Instantiates a new rest exception.
	 * 
	 * @param message
	 *            the message
	 */
	public RestException(String message) {
		super(message);
		this.errorCode = RestErrorCodes.UNKNOWN_ERROR;
	}

	/**
	 * Instantiates a new rest exception.
	 * 
	 * @param cause
	 *            the cause
	 */
	public RestException(Throwable cause) {
		super(cause);
		this.errorCode = RestErrorCodes.UNKNOWN_ERROR;
	}

	/**
	 * Gets the error code.
	 * 
	 * @return the error code
	 */
	public int getErrorCode() {
		return this.errorCode;
	}

	/**
	 * Check for extra logging details
	 */
	public boolean hasExtraLoggingDetails() {
		return (m_extraLoggingDetails != null);
	}

	/**
	 * Gets extra logging details
	 */
	public String getExtraLoggingDetails() {
		return m_extraLoggingDetails;
	}
}
