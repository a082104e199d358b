/*
 * Stand-in for the Pusher Java client (its service cannot be had here): one change of the local
 * connection's state.
 */
package com.pusher.client.connection;

public class ConnectionStateChange {

	private final ConnectionState mPreviousState;
	private final ConnectionState mCurrentState;

	public ConnectionStateChange(ConnectionState previousState, ConnectionState currentState) {
		mPreviousState = previousState;
		mCurrentState = currentState;
	}

	public ConnectionState getPreviousState() {
		return mPreviousState;
	}

	public ConnectionState getCurrentState() {
		return mCurrentState;
	}
}
