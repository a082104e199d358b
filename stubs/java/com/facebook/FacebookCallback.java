/*
 * Stand-in for the Facebook Android SDK 4.x (sign-in service, not available here): the callback
 * the local sign-in answers through.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
