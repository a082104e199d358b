/*
 * Stand-in for the Facebook Android SDK 4.x (sign-in service, not available here): the SDK's
 * error type, named by the callback.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
