/*
 * Stand-in for the Pusher Java client (its service cannot be had here): a private channel on
 * which listeners are bound to event names.
 */
package com.pusher.client.channel;

public interface PrivateChannel {

	void bind(String eventName, PrivateChannelEventListener listener);
}
