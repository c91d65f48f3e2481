/* Stand-in for the Facebook SDK 3.x authorization failure (a sign-in service). */
package com.facebook;

public class FacebookAuthorizationException extends RuntimeException {
}
