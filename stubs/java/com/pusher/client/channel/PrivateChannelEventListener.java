/*
 * Stand-in for the Pusher Java client (its service cannot be had here): told of a private
 * channel's authorisation and of the events bound on it.
 */
package com.pusher.client.channel;

public interface PrivateChannelEventListener {

	void onSubscriptionSucceeded(String channelName);

	void onEvent(String channelName, String eventName, String data);

	void onAuthenticationFailure(String message, Exception e);
}
