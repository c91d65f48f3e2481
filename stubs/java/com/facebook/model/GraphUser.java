/* Stand-in for the Facebook SDK 3.x Graph user (a sign-in service). */
package com.facebook.model;

public interface GraphUser {
	String getId();
	String getName();
}
