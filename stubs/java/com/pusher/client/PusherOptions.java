/*
 * Stand-in for the Pusher Java client (its service cannot be had here): holds the authorizer
 * used for private channels.
 */
package com.pusher.client;

import com.pusher.client.util.HttpAuthorizer;

public class PusherOptions {

	private HttpAuthorizer mAuthorizer = null;

	public PusherOptions setAuthorizer(HttpAuthorizer authorizer) {
		mAuthorizer = authorizer;
		return this;
	}

	public HttpAuthorizer getAuthorizer() {
		return mAuthorizer;
	}
}
