/* Stand-in for the Facebook SDK 3.x response (a sign-in service). */
package com.facebook;

public class Response {
	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "{Response: error: " + (error == null ? "null" : error.getErrorMessage()) + "}";
	}
}
