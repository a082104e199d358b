/*
 * Static HTTP helpers that send JSON requests to the app's server and keep session values in
 * private preferences. Most request methods check connectivity, build an address from a string
 * resource plus the given path, add the shared headers from setHeader and run a fresh
 * AndroidHttpClient. They return the body as text or as a JSONObject, or null when offline or when
 * a caught exception occurs. The bearer token is read from the same preferences file that
 * setPreferences writes, so it has to be stored there before any call that asks for authorisation.
 * getHeader and parseIgnoreCacheHeaders give Volley the same headers and a cache entry.
 */
package ee.almefen.android.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

import ee.almefen.android.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	/**
	 * Sent as the Accept-version header by both setHeader and getHeader, so changing it changes
	 * which API version every request asks for.
	 */
	public static final String API_VERSION = "1";
	/**
	 * Name of the private preferences file that holds session values such as the bearer token
	 * under the key "token".
	 */
	private static final String PREFS_NAME = "sharedPreferences";
	// timeout for http requests
	private static final int TIMEOUT_SOCKET = 5000;
	/**
	 * Both timeouts are in milliseconds: 10 s to connect and 5 s of socket inactivity.
	 */
	private static final int TIMEOUT_CONNECTION = 10000;

	/**
	 * Separate preferences file that removePreferences always empties, whatever key it is given.
	 */
	private static final String GCM_PREF = "GCMPreferences";

	/**
	 * Plain concatenation with no separator added: a base of ".../api/" and a uri of "users" give
	 * ".../api/users", so the slash must come from one side or the other.
	 */
	public static String getRequestAddress(Context context, String uri) {
		uri = context.getResources().getString(R.string.url_api) + uri;
		return uri;
	}

	/**
	 * Same as getRequestAddress but with the url_web base; only the query-string post overload
	 * uses it.
	 */
	public static String getRequestAddressWeb(Context context, String uri) {
		uri = context.getResources().getString(R.string.url_web) + uri;
		return uri;
	}

	/**
	 * commit() writes synchronously and blocks until the value is on disk, so a token stored here
	 * is readable by the very next request.
	 */
	public static void setPreferences(Context ctx, String key, String result) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, result);
		editor.commit();
	}

	/**
	 * Returns null when the key was never stored; setHeader then builds its Authorization value
	 * from that null.
	 */
	public static String getPreferences(Context ctx, String key) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(key, null);
	}

	/**
	 * Returns false when the key is absent from the main file and true when it was present, but
	 * the GCM file is emptied in both cases.
	 */
	public static Boolean removePreferences(Context ctx, String key) {
		SharedPreferences settingsGcm = ctx.getSharedPreferences(GCM_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settingsGcm.edit();
		editor.clear();
		editor.commit();

		if (getPreferences(ctx, key) == null) {
			return false;
		}
		// clear() empties the whole session file, so every stored value (the token included) is
		// dropped, not only the given key.
		SharedPreferences settingsSession = ctx.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		editor = settingsSession.edit();
		editor.remove(key);
		editor.clear();
		editor.commit();

		return true;
	}

	/**
	 * Returns the same request object it was given, which is why callers can cast the result back
	 * to HttpGet, HttpPost and so on.
	 */
	public static HttpRequestBase setHeader(HttpRequestBase request,
			boolean needsAuthorisation, Context context) {
		request.setHeader("Content-type", "application/json");
		// Language code only, for example "en" or "et", without the country part.
		String lan = Locale.getDefault().getLanguage();
		request.setHeader("Accept-Language", lan);
		request.setHeader("Accept-version", Request.API_VERSION);
		// The carrier name is part of the User-Agent and may be an empty string, for example when
		// no SIM is present.
		TelephonyManager tManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = tManager.getNetworkOperatorName();
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// Example with placeholder values: MANUFACTURER "maker", PRODUCT "p1", MODEL "M",
			// carrier "Net", release "4.4", package "a.b", versionName "2.0" give "Voice (Device
			// makerp1 (M); Carrier Net; Android 4.4; version a.b.2.0; gzip)", with manufacturer
			// and product joined without a space.
			request.setHeader("User-Agent", "Voice (Device " + Build.MANUFACTURER
					+ Build.PRODUCT + " (" + Build.MODEL + "); Carrier "
					+ carrierName + "; Android " + Build.VERSION.RELEASE
					+ "; version "
					+ context.getApplicationContext().getPackageName() + "."
					+ pInfo.versionName + "; gzip)");
		} catch (PackageManager.NameNotFoundException e) {
			// If the package info cannot be read, this header is not set and the request goes
			// without the User-Agent built here.
			e.printStackTrace();
		}
		if (needsAuthorisation) {
			// Read authorisation token from shared preferences.
			String token = Request.getPreferences(context, "token");
			// With no token stored, getPreferences returns null and the header becomes the literal
			// text "Bearer null".
			request.setHeader("Authorization", "Bearer " + token);
		}

		return request;

	}

	/**
	 * Returns GET response from server as JSONObject
	 *
	 * @param context
	 *            Application context
	 * @param uri
	 *            Request url
	 * @param json_request
	 *            Parameters added to the request query
	 * @param needsToken
	 *            True, if token is needed, false otherwise
	 */
	public static JSONObject get(Context context, String uri,
			JSONObject json_request, Boolean needsToken) {
		// Stays null on every path that does not reach a parsed response, so callers must treat
		// null as "offline or failed".
		JSONObject json_return = null;
		try {
			if (!Connectivity.isOnline(context)) {
				return null;
			}

			if (json_request == null) {
				json_request = new JSONObject();
			}

			String address = Request.getRequestAddress(context, uri);
			// names() returns null for an empty object, so it is replaced with an empty array and
			// no "?" is appended.
			JSONArray keys = json_request.names();

			if (keys == null) {
				keys = new JSONArray();
			}

			// The first key starts the query with "?" and later keys are joined with "&". Example:
			// {"q":"a b","n":"2"} gives address + "?q=a+b&n=2", in the order names() yields. Keys
			// are added as they are, and only values are URL-encoded.
			if (keys.length() > 0) {
				address += "?";
				address += keys.get(0).toString()
						+ "="
						+ URLEncoder.encode(
								json_request.getString(keys.get(0).toString()),
								"UTF-8");
			}

			for (int i = 1; i < keys.length(); i++) {
				// Logs the value before encoding, so this line can differ from the address
				// actually requested.
				Log.d("address", "&" + keys.get(i).toString() + "="
						+ json_request.getString(keys.get(i).toString()));
				address += "&" + keys.get(i).toString()
						+ "="
						+ URLEncoder.encode(
								json_request.getString(keys.get(i).toString()),
								"UTF-8");
			}

			Log.d("call api", address);

			// Instantiate request with authentication and connection params.
			HttpGet createGetRequest = new HttpGet(address);
			createGetRequest = (HttpGet) Request.setHeader(createGetRequest,
					needsToken, context);

			// A new client is created for every call and closed once the body has been read.
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
			// Execute request.
			HttpResponse response = client.execute(createGetRequest);

			// Output request
			HttpEntity entity = response.getEntity();
			String responseBody = ContentExtractor.getASCII(entity);

			Log.d("Request.get", responseBody);
			client.close();
            // Parsing happens after the client is closed. A body that is not a JSON object throws
            // JSONException, which is caught below and leaves the result null.
            json_return = new JSONObject(responseBody);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

        return json_return;
    }

	/**
	 * Same query-string building as get, but against the url_web base, with no entity body, and
	 * returning the raw response text instead of parsing it.
	 */
	public static String post(Context context, String uri,
			JSONObject json_request, Boolean needsToken, boolean is_web) {
		String stringReturn = null;
		try {
			if (!Connectivity.isOnline(context)) {
				return null;
			}

			if (json_request == null) {
				json_request = new JSONObject();
			}

			// The parameters travel in the URL, so the POST body is empty. The JSONObject is only
			// logged.
			String address = Request.getRequestAddressWeb(context, uri);
			JSONArray keys = json_request.names();

			if (keys == null) {
				keys = new JSONArray();
			}

			if (keys.length() > 0) {
				address += "?";
				address += keys.get(0).toString()
						+ "="
						+ URLEncoder.encode(
								json_request.getString(keys.get(0).toString()),
								"UTF-8");
			}

			for (int i = 1; i < keys.length(); i++) {
				Log.d("address", "&" + keys.get(i).toString() + "="
						+ json_request.getString(keys.get(i).toString()));
				address += "&" + keys.get(i).toString()
						+ "="
						+ URLEncoder.encode(
								json_request.getString(keys.get(i).toString()),
								"UTF-8");
			}

			// Instantiate request with authentication and connection params.
			HttpPost postRequest = new HttpPost(address);

			postRequest = (HttpPost) Request.setHeader(postRequest, needsToken,
					context);
			Log.d("postRequestJSON", json_request.toString());
			// Create client. NB! define user agent name.
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android");

			// Timeout params; not passed to the client.
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams
					.setConnectionTimeout(httpParams, TIMEOUT_CONNECTION);
			HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);

			// Execute request.
			HttpResponse response = client.execute(postRequest);

			// Get response content entity.
			HttpEntity entity = response.getEntity();

			// Extract response content in ASCII format.
			stringReturn = ContentExtractor.getASCII(entity);

			// Logs the body before returning it unparsed, so any text the server sends, not only
			// JSON, reaches the caller.
			Log.d("Request.post", stringReturn);

			// Close client, if no longer needed.
			client.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stringReturn;
	}

	/**
	 * Works like get, including the query string and headers, but returns the unparsed body. That
	 * suits responses that may not be a JSON object.
	 */
	public static String getOauth(Context context, String uri,
			JSONObject json_request, Boolean needsToken) {
		String stringReturn = null;
		try {
			if (!Connectivity.isOnline(context)) {
				return null;
			}

			if (json_request == null) {
				json_request = new JSONObject();
			}

			// Uses the api base, unlike the query-string post overload, which uses the web base.
			String address = Request.getRequestAddress(context, uri);
			JSONArray keys = json_request.names();

			if (keys == null) {
				keys = new JSONArray();
			}

			// Values are URL-encoded as in get().
			if (keys.length() > 0) {
				address += "?";
				address += keys.get(0).toString() + "="
						+ URLEncoder.encode(json_request.getString(keys.get(0).toString()), "UTF-8");
			}

			for (int i = 1; i < keys.length(); i++) {
				Log.d("address", "&" + keys.get(i).toString() + "="
						+ json_request.getString(keys.get(i).toString()));
				address += "&" + keys.get(i).toString() + "="
						+ URLEncoder.encode(json_request.getString(keys.get(i).toString()), "UTF-8");
			}

			Log.d("call api", address);

			// Instantiate request with authentication and connection params.
			HttpGet createGetRequest = new HttpGet(address);
			createGetRequest = (HttpGet) Request.setHeader(createGetRequest,
					needsToken, context);

			AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
			// Execute request.
			HttpResponse response = client.execute(createGetRequest);

			// Output request
			HttpEntity entity = response.getEntity();
			// JSONException can still reach the catch below, thrown by getString while the query
			// is built, even though the body is never parsed.
			String responseBody = ContentExtractor.getASCII(entity);

			stringReturn = responseBody;
			Log.d("Request.get", responseBody);
			client.close();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

                // Null when offline or after any caught exception, otherwise whatever text the
                // server returned.
                return stringReturn;
        }

	/**
	 * Returns DELETE response from server as JSONObject
	 *
	 * @param context
	 *            User application context
	 * @param uri
	 *            Delete request url
	 */
	public static JSONObject delete(Context context, String uri) {
		// Stays null when offline; no request is made in that case.
		JSONObject json_return = null;
		try {
			// Unlike get, an offline device skips the whole block instead of returning early, so
			// both paths end at the same return.
			if (Connectivity.isOnline(context)) {
				Log.d("deleteRequestJSON",
						Request.getRequestAddress(context, uri));

				HttpDelete deleteRequest = new HttpDelete(
						Request.getRequestAddress(context, uri));
				// DELETE always sends the Authorization header; there is no flag to turn it off.
				deleteRequest = (HttpDelete) Request.setHeader(deleteRequest, true,
						context);

				// Create client. NB! define user agent name.
				AndroidHttpClient client = AndroidHttpClient
						.newInstance("Android");

				// Execute request.
				HttpResponse response = client.execute(deleteRequest);

				// Get response content entity.
				HttpEntity entity = response.getEntity();

				// Extract response content in ASCII format.
				String json_string = ContentExtractor.getASCII(entity);

				// Close client, if no longer needed.
				client.close();

                // A non-JSON or empty body makes this throw JSONException and the method returns
                // null.
                json_return = new JSONObject(json_string);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return json_return;
    }

	/**
	 * Returns PUT response from server as JSONObject
	 *
	 * @param context
	 *            Application context
	 * @param uri
	 *            Put request url
	 * @param json_request
	 *            JSON object added to the request
	 */
	public static JSONObject put(Context context, String uri,
			JSONObject json_request) {
		// Null result covers offline, I/O failure and a non-object response alike.
		JSONObject json_return = null;
		try {
			if (Connectivity.isOnline(context)) {
				Log.d("putRequestJSON", Request.getRequestAddress(context, uri));
				if (json_request == null)
					json_request = new JSONObject();

				HttpPut putRequest = new HttpPut(
						Request.getRequestAddress(context, uri));
				// The body is the JSON text encoded as UTF-8, so non-ASCII characters are sent as
				// multibyte sequences.
				StringEntity jsonEntity = new StringEntity(json_request.toString(),
						"UTF-8");
				putRequest.setEntity(jsonEntity);
				// Headers are set after the entity, which works because setHeader only touches
				// headers. PUT is always authorised.
				putRequest = (HttpPut) Request.setHeader(putRequest, true,
						context);

				Log.d("putRequestJSON", json_request.toString());
				// Create client. NB! define user agent name.
				AndroidHttpClient client = AndroidHttpClient
						.newInstance("Android");

				// Execute request.
				HttpResponse response = client.execute(putRequest);

				// Get response content entity.
				HttpEntity entity = response.getEntity();

				// Extract response content in ASCII format.
				String json_string = ContentExtractor.getASCII(entity);

				// Close client, if no longer needed.
				client.close();

                // The response is expected to be a single JSON object, and an array or plain text
                // yields null.
                json_return = new JSONObject(json_string);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

        return json_return;
    }

	/**
	 * Returns POST response from server as JSONObject
	 *
	 * @param context
	 *            User application context
	 * @param uri
	 *            Post request url
	 * @param json_post
	 *            JSON object added to the request
	 */
	public static JSONObject post(Context context, String uri,
			JSONObject json_post, Boolean needsAuthorization) {
		// Like put, but the Authorization header depends on needsAuthorization and a null
		// json_post is sent as "{}".
		JSONObject json_return = null;
		try {
			if (Connectivity.isOnline(context)) {
				if (json_post == null)
					json_post = new JSONObject();

				Log.d("postRequestJSON",
						Request.getRequestAddress(context, uri));

				// Instantiate request with authentication and connection
				// params.
				HttpPost postRequest = new HttpPost(
						Request.getRequestAddress(context, uri));
				// The Content-type header from setHeader declares this body as application/json.
				StringEntity jsonEntity = new StringEntity(json_post.toString(),
						"UTF-8");
				postRequest.setEntity(jsonEntity);
				postRequest = (HttpPost) Request.setHeader(postRequest,
						needsAuthorization, context);

				Log.d("postRequestJSON", json_post.toString());

				// Create client. NB! define user agent name.
				AndroidHttpClient client = AndroidHttpClient
						.newInstance("Android");
				// Timeout params; not passed to the client.
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams,
						TIMEOUT_CONNECTION);
				HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);

				// Execute request.
				HttpResponse response = client.execute(postRequest);

				// Get response content entity.
				HttpEntity entity = response.getEntity();

				// Extract response content in ASCII format.
				String json_string = ContentExtractor.getASCII(entity);

				Log.d("Request.post", json_string);

				// Close client, if no longer needed.
				client.close();

                // Parsed after the client is closed, as in the other methods, and a parse failure
                // leaves the result null.
                json_return = new JSONObject(json_string);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return json_return;
    }

	/**
	 * Uploads the bitmap as a JPEG in a multipart form field named "image" and returns the
	 * "response" string field of the JSON reply, or null when offline or on any caught failure.
	 */
	public static String postPicture(Context context, String uri,
			JSONObject json_request, Bitmap b, Boolean needsToken) {
		try {
			if (!Connectivity.isOnline(context)) {
				return null;
			}

			if (json_request == null) {
				json_request = new JSONObject();
			}

			Log.d("postRequestJSON", Request.getRequestAddress(context, uri));

			// Instantiate request with authentication and connection params.

			HttpPost postRequest = new HttpPost(
					Request.getRequestAddress(context, uri));

			StringEntity jsonEntity = new StringEntity(json_request.toString(),
					"UTF-8");
			postRequest.setEntity(jsonEntity);
			Log.d("post picture", Request.getRequestAddress(context, uri));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Quality 100 is the highest JPEG setting, so the upload can be large for big bitmaps.
			b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] data = bos.toByteArray();
			// setHeader adds a JSON Content-type here, and the multipart Content-Type set below
			// replaces it, because Apache's setHeader matches header names without regard to case.
			postRequest = (HttpPost) Request.setHeader(postRequest, needsToken,
					context);
			String filename = "image.jpg";
			ByteArrayBody bab = new ByteArrayBody(data, "image/jpeg", filename);

			// Timeout params; not passed to the client.
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams
					.setConnectionTimeout(httpParams, TIMEOUT_CONNECTION);
			HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);
			// The boundary is a fixed string passed to both the Content-Type header and the
			// entity, and it has to be the same in both for the server to split the parts.
			String boundary = "--XXXsampleboundaryXXXC--";
			postRequest.setHeader("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			// BROWSER_COMPATIBLE mode writes the parts the way HTML form uploads do. The charset
			// used for part headers is the platform default.
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE, boundary,
					Charset.defaultCharset());
			reqEntity.addPart("image", bab);
			postRequest.addHeader("Accept-Encoding", "gzip, deflate");
			postRequest.setHeader("Accept", "application/json");
			postRequest.setHeader("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			// Builds the same User-Agent as setHeader and overwrites the one already set.
			TelephonyManager tManager = (TelephonyManager) context
	                   .getSystemService(Context.TELEPHONY_SERVICE);
	                 String carrierName = tManager.getNetworkOperatorName();
	                 try {
	                         PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	                         postRequest.setHeader("User-Agent", "Voice (Device "+ Build.MANUFACTURER +Build.PRODUCT + " (" + Build.MODEL +"); Carrier " + carrierName + "; Android " + Build.VERSION.RELEASE + "; version " + context.getApplicationContext().getPackageName() + "." + pInfo.versionName + "; gzip)");

	                 } catch (PackageManager.NameNotFoundException e) {
	                         e.printStackTrace();
	                 }

			// Replaces the JSON entity set earlier, so the multipart body is what is sent.
			postRequest.setEntity(reqEntity);

			AndroidHttpClient client = AndroidHttpClient.newInstance("Android");

			// Execute HTTP Post Request
			HttpResponse response = client.execute(postRequest);
			// Get response content entity.
			HttpEntity entity = response.getEntity();
			// Extract response content in ASCII format.
			String responseBody = ContentExtractor.getASCII(entity);

			client.close();
			JSONObject json_response = new JSONObject(responseBody);

			// getString throws JSONException when the reply has no "response" field, and that case
			// also ends in null.
			return json_response.getString("response");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Map form of the shared headers for Volley-style requests. It sends Accept instead of a
	 * Content-type, so the caller's request decides the body type.
	 */
	public static Map<String, String> getHeader(Context context,
			boolean needsAuthorisation) {
        HashMap<String, String> header = new HashMap<String, String>();
		header.put("Accept", "application/json");
		header.put("Accept-version", Request.API_VERSION);

		String lan = Locale.getDefault().getLanguage();
		header.put("Accept-Language", lan);
		TelephonyManager tManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = tManager.getNetworkOperatorName();
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
                    // Same User-Agent format as setHeader. On NameNotFoundException the map simply
                    // lacks this entry.
                    header.put(
                    "User-Agent", "Voice (Device " + Build.MANUFACTURER
							+ Build.PRODUCT + " (" + Build.MODEL
							+ "); Carrier " + carrierName + "; Android "
							+ Build.VERSION.RELEASE + "; version "
							+ context.getApplicationContext().getPackageName()
							+ "." + pInfo.versionName + "; gzip)");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (needsAuthorisation) {
			String token = Request.getPreferences(context, "token");
            // As in setHeader, a missing token yields "Bearer null".
            header.put("Authorization", "Bearer " + token);
		}

		return header;
	}

    /**
     * Builds a Volley cache entry from a response without reading Cache-Control or Expires, so
     * every response is cached no matter what the server asks.
     */
    public static Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;
        // Stays 0 when the response has no Date header. The ETag may likewise be null.
        long serverDate = 0;
        String serverEtag;
        String headerValue;
        headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }

        serverEtag = headers.get("ETag");

        // Entry is refreshed on every hit and kept for one day.
        long DEFAULT_CACHE_TO_TTL = now + DateUtils.DAY_IN_MILLIS;
        // Volley treats an entry as needing refresh once softTtl is behind the clock and as
        // expired once ttl is. Example: now = 1,000,000 gives softTtl 1,000,000 and ttl
        // 87,400,000, so a cached copy can be served while a fresh request is made.
        long DEFAULT_CACHE_TO_SOFT_TTL = now + 0;

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = serverEtag;
        entry.softTtl = DEFAULT_CACHE_TO_SOFT_TTL;
        entry.ttl = DEFAULT_CACHE_TO_TTL;
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;

        return entry;
    }

    /**
     * Callback for a raw response string. What the boolean result means is left to each
     * implementation.
     */
    public interface Listener {
		boolean onResponse(String response);
	}


}
