/* Stand-in for the Facebook SDK 3.x cancelled operation (a sign-in service). */
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
}
