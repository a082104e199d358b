/*
 * Stand-in for the Facebook Android SDK 4.x (sign-in service, not available here): signs in a
 * local identity. Its id is made once per app install and kept in the SharedPreferences
 * "facebook_stub"; each sign-in gets a new random token. The registered callback is told on the
 * main thread.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Random;
import java.util.UUID;

public class LoginManager {

	private static final String PREFS = "facebook_stub";
	private static final String KEY_USER_ID = "user_id";

	private static LoginManager sInstance = null;

	private FacebookCallback<LoginResult> mCallback = null;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity);
	}

	public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
		logIn(fragment.getActivity());
	}

	private void logIn(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String userId = prefs.getString(KEY_USER_ID, null);
		if (userId == null) {
			userId = String.valueOf(1000000000L + new Random().nextInt(1000000000));
			prefs.edit().putString(KEY_USER_ID, userId).commit();
		}
		final LoginResult result = new LoginResult(new AccessToken(UUID.randomUUID().toString().replace("-", ""), userId));
		final FacebookCallback<LoginResult> callback = mCallback;
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(result);
			}
		});
	}
}
