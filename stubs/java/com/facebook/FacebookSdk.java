/*
 * Stand-in for the Facebook Android SDK 4.x (sign-in service, not available here): the local
 * sign-in needs no app id, so there is nothing to set up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context applicationContext) {
		// Nothing to initialise for the local sign-in.
	}
}
