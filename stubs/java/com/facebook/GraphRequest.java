/*
 * Stand-in for the Facebook Android SDK 4.x (Graph API, not available here): the "me" request
 * answers {"id", "name", "link"} for the local identity, on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken mAccessToken;
	private final GraphJSONObjectCallback mCallback;

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		mAccessToken = accessToken;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		// The answer always holds id, name and link, the fields the app asks for.
	}

	public void executeAsync() {
		final JSONObject me = new JSONObject();
		try {
			me.put("id", mAccessToken.getUserId());
			me.put("name", "Facebook user " + mAccessToken.getUserId());
			me.put("link", "https://www.facebook.com/" + mAccessToken.getUserId());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCallback.onCompleted(me, new GraphResponse());
			}
		});
	}
}
