/*
 * Stand-in for the Pusher Java client (Pusher's service cannot be had here): the connection is
 * made locally and reaches CONNECTED at once; a private channel is still authorised for real
 * through the options' HttpAuthorizer. Each client does its work, and tells its listeners, on
 * its own background thread. The host (a test or a run) sends an event with deliver(), which
 * reaches the listeners bound to that event on every client subscribed to the channel.
 */
package com.pusher.client;

import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Pusher {

	private static final List<Pusher> sClients = new ArrayList<Pusher>();

	private final PusherOptions mOptions;
	private final ExecutorService mThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "pusher-stub");
			thread.setDaemon(true);
			return thread;
		}
	});

	// Touched on mThread only.
	private final Map<String, Channel> mChannels = new HashMap<String, Channel>();
	private ConnectionState mState = ConnectionState.DISCONNECTED;
	private ConnectionEventListener mConnectionListener = null;
	private List<ConnectionState> mListenerStates = null;
	private String mSocketId = null;

	/**
	 * The apiKey is ignored in this stub; the Pusher client rejects a null or empty key with an
	 * IllegalArgumentException.
	 */
	public Pusher(String apiKey, PusherOptions options) {
		mOptions = options;
		synchronized (sClients) {
			sClients.add(this);
		}
	}

	/** Host hook: sends an event on a channel to every client subscribed to it. */
	public static void deliver(final String channelName, final String eventName, final String data) {
		synchronized (sClients) {
			for (final Pusher client : sClients) {
				client.mThread.execute(new Runnable() {
					@Override
					public void run() {
						Channel channel = client.mChannels.get(channelName);
						if (channel != null && channel.mSubscribed) {
							for (PrivateChannelEventListener listener : channel.listeners(eventName)) {
								listener.onEvent(channelName, eventName, data);
							}
						}
					}
				});
			}
		}
	}

	public void connect() {
		connect(null);
	}

	public void connect(final ConnectionEventListener listener, final ConnectionState... states) {
		mThread.execute(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					mConnectionListener = listener;
					// Called with a listener but no states, this stub's listener hears no state
					// change, while the Pusher client binds it to ConnectionState.ALL in that
					// case.
					mListenerStates = Arrays.asList(states);
				}
				if (mState != ConnectionState.DISCONNECTED) {
					return;
				}
				changeState(ConnectionState.CONNECTING);
				Random random = new Random();
				// This stub makes the socket id up locally; with the Pusher client the service
				// assigns it once the connection is made.
				mSocketId = (100000 + random.nextInt(900000)) + "." + (1000000 + random.nextInt(9000000));
				changeState(ConnectionState.CONNECTED);
				for (Channel channel : mChannels.values()) {
					authorise(channel);
				}
			}
		});
	}

	public void disconnect() {
		mThread.execute(new Runnable() {
			@Override
			public void run() {
				if (mState != ConnectionState.CONNECTED) {
					return;
				}
				changeState(ConnectionState.DISCONNECTING);
				for (Channel channel : mChannels.values()) {
					channel.mSubscribed = false;
				}
				mSocketId = null;
				changeState(ConnectionState.DISCONNECTED);
			}
		});
	}

	public PrivateChannel subscribePrivate(String channelName, PrivateChannelEventListener listener, String... eventNames) {
		final Channel channel = new Channel(channelName, listener);
		for (String eventName : eventNames) {
			channel.bind(eventName, listener);
		}
		mThread.execute(new Runnable() {
			@Override
			public void run() {
				mChannels.put(channel.mName, channel);
				if (mState == ConnectionState.CONNECTED) {
					authorise(channel);
				}
			}
		});
		return channel;
	}

	// On mThread.
	private void changeState(ConnectionState state) {
		ConnectionStateChange change = new ConnectionStateChange(mState, state);
		mState = state;
		if (mConnectionListener != null
				&& (mListenerStates.contains(ConnectionState.ALL) || mListenerStates.contains(state))) {
			mConnectionListener.onConnectionStateChange(change);
		}
	}

	// On mThread: a 2xx reply with an "auth" key subscribes the channel.
	private void authorise(Channel channel) {
		try {
			String reply = mOptions.getAuthorizer().authorize(channel.mName, mSocketId);
			if (new JSONObject(reply).has("auth")) {
				channel.mSubscribed = true;
				channel.mListener.onSubscriptionSucceeded(channel.mName);
			} else {
				channel.mListener.onAuthenticationFailure("No auth in the authorisation reply: " + reply, null);
			}
		} catch (IOException e) {
			channel.mListener.onAuthenticationFailure(e.getMessage(), e);
		} catch (JSONException e) {
			channel.mListener.onAuthenticationFailure(e.getMessage(), e);
		}
	}

	private static class Channel implements PrivateChannel {

		final String mName;
		final PrivateChannelEventListener mListener;
		// Touched on mThread only.
		boolean mSubscribed = false;
		private final Map<String, List<PrivateChannelEventListener>> mBindings = new HashMap<String, List<PrivateChannelEventListener>>();

		Channel(String name, PrivateChannelEventListener listener) {
			mName = name;
			mListener = listener;
		}

		@Override
		public void bind(String eventName, PrivateChannelEventListener listener) {
			synchronized (mBindings) {
				List<PrivateChannelEventListener> listeners = mBindings.get(eventName);
				if (listeners == null) {
					listeners = new ArrayList<PrivateChannelEventListener>();
					mBindings.put(eventName, listeners);
				}
				listeners.add(listener);
			}
		}

		List<PrivateChannelEventListener> listeners(String eventName) {
			synchronized (mBindings) {
				List<PrivateChannelEventListener> listeners = mBindings.get(eventName);
				return listeners == null ? new ArrayList<PrivateChannelEventListener>() : new ArrayList<PrivateChannelEventListener>(listeners);
			}
		}
	}
}
