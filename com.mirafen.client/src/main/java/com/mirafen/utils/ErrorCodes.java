package com.mirafen.utils;

/**
 * Outcome of a call to the server, with the message shown to the user.
 */
public enum ErrorCodes {
	OK(""),
	FAIL("The server could not complete the operation. Please retry in a while!"),
	UNKNOWN("An unknown error occurred. Please retry in a while!"),
	COMMUNICATION_ERROR("Cannot reach the server. Please check your network connection!"),
	TIMEOUT("The server did not answer in time. Please retry in a while!"),
	NOT_LOGGED_IN("Please login into the system and then retry."),
	WRONG_INPUT("The server refused the given data. Please check them!");

	private final String errMsg;

	private ErrorCodes(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getErrMsg() {
		return errMsg;
	}
}
