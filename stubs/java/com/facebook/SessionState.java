/* Stand-in for the Facebook SDK 3.x session states (a sign-in service). */
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED
}
