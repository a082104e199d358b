/*
 * Stand-in for the Pusher Java client (its service cannot be had here): authorises a private
 * channel for real, by an HTTP POST of socket_id and channel_name (form body) to the end point,
 * with the query-string parameters appended to its URL.
 */
package com.pusher.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpAuthorizer {

	private final String mEndPoint;
	private HashMap<String, String> mQueryStringParameters = new HashMap<String, String>();

	public HttpAuthorizer(String endPoint) {
		mEndPoint = endPoint;
	}

	public void setQueryStringParameters(HashMap<String, String> queryStringParameters) {
		mQueryStringParameters = queryStringParameters;
	}

	/** Returns the body of a 2xx reply; any other reply throws an IOException. */
	public String authorize(String channelName, String socketId) throws IOException {
		StringBuilder url = new StringBuilder(mEndPoint);
		char separator = mEndPoint.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String> parameter : mQueryStringParameters.entrySet()) {
			url.append(separator).append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
			separator = '&';
		}
		String body = "socket_id=" + URLEncoder.encode(socketId, "UTF-8")
				+ "&channel_name=" + URLEncoder.encode(channelName, "UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("Channel authorisation failed with HTTP " + code);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
