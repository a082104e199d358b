/*
 * Stand-in for the Pusher Java client (its service cannot be had here): told of the local
 * connection's state changes.
 */
package com.pusher.client.connection;

public interface ConnectionEventListener {

	void onConnectionStateChange(ConnectionStateChange change);

	void onError(String message, String code, Exception e);
}
