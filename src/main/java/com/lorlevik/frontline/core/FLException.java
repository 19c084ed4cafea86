package com.lorlevik.frontline.core;

public class FLException extends Exception {

	private final ErrorCode errorCode;

	/**
	 * No message or cause is set. Only the ErrorCode describes the failure.
	 */
	public FLException(ErrorCode errorCode) {
		super();
		this.errorCode = errorCode;
	}

	/**
	 * Gets the error code.
	 * 
	 * @return The error code.
	 */
	public ErrorCode getErrorCode() {
		return errorCode;
	}

}
