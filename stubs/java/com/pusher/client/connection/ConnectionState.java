/*
 * Stand-in for the Pusher Java client (its service cannot be had here): the connection states.
 */
package com.pusher.client.connection;

public enum ConnectionState {
	CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, ALL
}
