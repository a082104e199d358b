/*
 * Calls the account endpoints: it builds JSON bodies, sends them through Request and checks each
 * reply with hasError before reading it. Replies either become model objects by running Gson over
 * the "response" field, or are returned whole as text. Any failure gives null, and the message,
 * when there is one, is left in mError for getError to read. Each hasError call clears mError
 * first, so getError belongs to the call made just before it.
 */
package ee.almefen.android.io;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ee.almefen.android.R;
import ee.almefen.android.model.Account;
import ee.almefen.android.model.Token;
import ee.almefen.android.model.User;
import ee.almefen.android.net.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Accounts {
	private static final String ERROR = "error";
	private static final String NULL = "null";
	private static final String RESPONSE = "response";
	private static final String ACCOUNTS = "accounts";
	private static final String EMAIL = "email";
	private static final String PASSWORD = "password";
	private static final String NAME = "name";
	private static final String PHONE = "phone";
	private static final String USERNAME = "username";
	private static final String CLIENT_ID = "client_id";

	private Context mContext = null;
	private String mError = null;

	public Accounts(Context ctx) {
		mContext = ctx;
	}

	/**
	 * A null reply counts as a connectivity error. Otherwise the "error" field decides:
	 * {"error":"null"} passes, while {"error":"taken"} fails and keeps "taken". When the field is
	 * missing, getString throws, the exception is caught and the result is false with mError still
	 * null.
	 */
	public boolean hasError(JSONObject request) {

		try {

			mError = null;

			if (request == null) {
				setError(mContext.getString(R.string.error_connectivity));
				return true;
			} else {
				setError(request.getString(ERROR));
				if (mError != null && (!mError.contentEquals(NULL))) {
					Log.d("", "error = " + mError);
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns null when the reply carries an error or when "response" is missing or does not fit
	 * Account.
	 */
	public Account getAccount() {

		try {
			JSONObject getRequest = Request.get(mContext, "/account", null,
					true);
			if (hasError(getRequest)) {
				return null;
			}
			Log.d(ACCOUNTS, getRequest.toString());
			Gson gson = new Gson();
			return gson.fromJson(
					getRequest.getJSONObject(RESPONSE).toString(), Account.class);

		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Phone is optional and left out when null. On success the token and the user id are stored
	 * under "token" and "user_id" in preferences and the new user id is returned as text.
	 */
	public String createAccount(String email, String username,
			String password, String name, String phone, String client_id) {

		try {

			// org.json drops a key whose value is null, so a null argument leaves that field out
			// of the body.
			JSONObject json = new JSONObject();

			json.put(EMAIL, email);
			json.put(USERNAME, username);
			json.put(PASSWORD, password);
			json.put(NAME, name);
			if (phone != null)
				json.put(PHONE, phone);
			json.put(CLIENT_ID, client_id);

			JSONObject postRequest = Request.post(mContext, "/account", json,
					false);
			if (hasError(postRequest)) {
				return null;
			}
			Gson gson = new Gson();

			// The "response" object is read as a Token holding both the session token and the new
			// user id.
			Token t = gson.fromJson(postRequest.getJSONObject(RESPONSE)
					.toString(), Token.class);
			Request.setPreferences(mContext, "token", t.getToken());
			Request.setPreferences(mContext, "user_id", String.valueOf(t.getUser_id()));
			return String.valueOf(t.getUser_id());

		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The receipt is optional. On success the whole reply is returned as text, not only its
	 * "response" field.
	 */
	public String iap(JSONObject receipt) {

		try {

			JSONObject json = new JSONObject();

			if (receipt != null)
				json.put("receipt", receipt);

			JSONObject postRequest = Request.post(mContext, "/account/iap",
					json, true);

			if (hasError(postRequest)) {
				return null;
			}

			Log.d("iap", postRequest.toString());
			return postRequest.toString();

		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Only non-null arguments are sent, except "demographic", which is always sent and is {} when
	 * gender and birthday are both null. "lang" always carries the device language, such as "en".
	 */
	public String updateAccount(String username, String full_name, String bio,
			String gender, String birthday, String twitter_id,
			String twitter_token, String facebook_id, String facebook_token,
			Boolean autoFollow) {

		try {

			JSONObject json = new JSONObject();

			if (username != null)
				json.put(USERNAME, username);
			if (full_name != null)
				json.put(NAME, full_name);
			if (bio != null)
				json.put("bio", bio);

			JSONObject demographic = new JSONObject();

			if (gender != null)
				demographic.put("gender", gender);
			if (birthday != null)
				demographic.put("birthday", birthday);

			json.put("demographic", demographic);

			if (twitter_id != null)
				json.put("twitter_id", twitter_id);
			if (facebook_id != null)
				json.put("facebook_id", facebook_id);

			if (twitter_token != null)
				json.put("twitter_token", twitter_token);
			if (facebook_token != null)
				json.put("facebook_token", facebook_token);

			if (autoFollow != null)
				json.put("autoFollow", autoFollow);

			json.put("lang", Locale.getDefault().getLanguage());

			JSONObject putRequest = Request.put(mContext, "/account", json);

			if (hasError(putRequest)) {
				return null;
			}

			Log.d("updateAccount", putRequest.toString());
			return putRequest.toString();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * A null contact list leaves "contacts" out of the body; on success the raw reply text is
	 * returned.
	 */
	public String connectContacts(List<String> contacts) {

		try {

			JSONObject json = new JSONObject();

			if (contacts != null)
				json.put("contacts", ArraytoJSON(contacts));

			JSONObject postRequest = Request.post(mContext,
					"/account/contacts", json, true);
			if (hasError(postRequest)) {
				return null;
			}
			Log.d("connectContacts", postRequest.toString());
			return postRequest.toString();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Sends the optional type and contact list and returns the users in "response", or null on any
	 * failure.
	 */
	public List<User> getContacts(String type, List<String> contacts) {
		try {

			JSONObject json = new JSONObject();

			if (type != null)
				json.put("type", type);

			if (contacts != null)
				json.put("contacts", ArraytoJSON(contacts));

			JSONObject getRequest = Request.get(mContext, "/account/contacts",
					json, true);
			if (getRequest != null) {
				// hasError runs only when "meta" is not 200, so a 200 reply is read even if it has
				// an "error" field. A reply without "meta" throws, is caught and gives null.
				if (getRequest.getInt("meta") != 200) {
					if (hasError(getRequest)) {
						return null;
					}
				}
			} else {
				return null;
			}
			Log.d("getContacts", getRequest.toString());
			List<User> users = new ArrayList<User>();

			JSONArray jsonArray = getRequest.getJSONArray(RESPONSE);

			for (int i = 0; i < jsonArray.length(); i++) {
				Gson gson = new Gson();
				User user = gson.fromJson(jsonArray.get(i).toString(),
						User.class);
				users.add(user);
			}

			return users;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Copies the strings into a JSONArray in list order; the list must be non-null.
	 */
	public static JSONArray ArraytoJSON(final List<String> contacts) {
		JSONArray json = new JSONArray();
		for (int i = 0; i < contacts.size(); i++) {
			json.put(contacts.get(i));
		}
		return json;
	}

	/**
	 * The reply is not passed to hasError, so mError is left unchanged; the drawable must be
	 * non-null.
	 */
	public String uploadPicture(BitmapDrawable picture) {

		JSONObject json = new JSONObject();

		return Request.postPicture(mContext, "/account/profile_picture", json,
				picture.getBitmap(), true);

	}

	/* GETTERS AND SETTERS */

	public String getError() {
		return mError;
	}

	public void setError(String mError) {
		this.mError = mError;
	}

}
