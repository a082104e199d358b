/*
 * Stand-in for the Facebook Android SDK 4.x (sign-in service, not available here): the token of
 * the local identity.
 */
package com.facebook;

public final class AccessToken {

	private final String mToken;
	private final String mUserId;

	public AccessToken(String token, String userId) {
		mToken = token;
		mUserId = userId;
	}

	public String getToken() {
		return mToken;
	}

	public String getUserId() {
		return mUserId;
	}
}
