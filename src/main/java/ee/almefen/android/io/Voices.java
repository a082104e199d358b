/*
 * Wraps account-level "voice" calls: checking whether a username is free, mailing an embed code,
 * registering a push token, pinging with device details and recovering an account. Each call sends
 * only the parameters that are non-null, passes the reply through hasError and pulls a value out
 * of "response". A failure gives null, and the reason is stored in mError for getError. Unlike the
 * others, recover skips hasError and returns the raw string from Request.
 */
package ee.almefen.android.io;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import ee.almefen.android.R;
import ee.almefen.android.net.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class Voices {
	private static final String USERNAME = "username";
	private static final String RESPONSE = "response";
	private static final String ERROR = "error";
	private static final String NULL = "null";
	private static final String VOICES = "voices";

	private Context mContext = null;
	private String mError = null;

	public Voices(Context ctx) {
		this.mContext = ctx;
	}

	/**
	 * Applies the same rules as the user wrapper: a null reply is a connectivity error, and an
	 * "error" field that is missing, null or the text "null" means success. It also writes the
	 * outcome to the debug log.
	 */
	public boolean hasError(JSONObject obj) {
		try {
			mError = null;

			if (obj == null) {
				setError(mContext.getString(R.string.error_connectivity));
				return true;
			}
			setError(obj.getString(ERROR));
			if ((mError == null) || mError.contentEquals(NULL)) {
			} else {
				Log.d("", "error = " + mError);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("", "false");
		return false;
	}

	/**
	 * Returns the server's boolean. Null means the request failed, or that "response" was missing
	 * or not a boolean.
	 */
	public Boolean isUsernameAvailable(String username) {
		Boolean result = null;
		try {
			JSONObject params = new JSONObject();
			if (username != null)
				params.put(USERNAME, username);
			JSONObject jObj = Request.get(mContext, "/voice/username_available", params, false);
			if (hasError(jObj))
				return result;
			Log.d(VOICES, jObj.toString());
			result = jObj.getBoolean(RESPONSE);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns true once the server took the request, or null on error (reason from getError()).
	 */
	public Boolean sendEmbedCode(String email, String question_id) {
		Boolean result = null;
		try {
			JSONObject params = new JSONObject();
			if (email != null)
				params.put("email", email);
			if (question_id != null)
				params.put("question_id", question_id);
			JSONObject jObj = Request.post(mContext, "/voice/embed", params, false);
			if (!hasError(jObj)) {
				Log.d(VOICES, jObj.toString());
				result = true;
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the "response" text only when "meta" is the number 200. Any other meta gives null. A
	 * missing meta throws, is caught, and also gives null.
	 */
	public String pushtokens(String token) {
		String result = null;
		try {
			JSONObject params = new JSONObject();
			if (token != null)
				params.put("token", token);
			JSONObject jObj = Request.post(mContext, "/voice/gcm", params, true);
			if (hasError(jObj))
				return result;
			Log.d(VOICES, jObj.toString());
			if (jObj.getInt("meta") == 200) {
				result = jObj.getString(RESPONSE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends only the arguments that are non-null. Version goes under the key "uuid". The result
	 * follows the same meta-200 rule as pushtokens.
	 */
	public String ping(String device_id, String version, String event) {
		String result = null;
		try {
			JSONObject params = new JSONObject();
			if (device_id != null)
				params.put("device_id", device_id);
			if (version != null)
				params.put("uuid", version);
			if (event != null)
				params.put("event", event);
			JSONObject jObj = Request.post(mContext, "/voice/ping", params, true);
			if (hasError(jObj))
				return result;
			Log.d(VOICES, jObj.toString());
			if (jObj.getInt("meta") == 200) {
				result = jObj.getString(RESPONSE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Calls the five-argument Request.post, which returns a String, so the reply is not checked by
	 * hasError. mError is left as it was, and null from Request is passed straight through.
	 */
	public String recover(String email) {
		String result = null;
		try {
			JSONObject params = new JSONObject();
			if (email != null)
				params.put("email", email);
			result = Request.post(mContext, "/recover", params, false, true);
			if (result == null)
				return null;
			Log.d(VOICES, result.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getError() {
		return mError;
	}

	public void setError(String mError) {
		this.mError = mError;
	}
}
