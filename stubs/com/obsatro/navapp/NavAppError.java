// Stand-in for the obsatro navigation app's client API (NavApp).
package com.obsatro.navapp;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An error of the client: a message and the stack trace of its cause.
 */
public class NavAppError {

	private final String mErrorMessage;
	private final Throwable mCause;

	public NavAppError(String errorMessage, Throwable cause) {
		mErrorMessage = errorMessage;
		mCause = cause;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	/** The cause's stack trace, empty without a cause. */
	public String getStackTraceString() {
		if (mCause == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		mCause.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
