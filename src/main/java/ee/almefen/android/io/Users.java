/*
 * Wraps the server's user endpoints: each public method builds a path from a user id, sends it
 * through Request, checks the reply with hasError and then maps the "response" field to User or
 * Question objects with Gson. Every method reports failure by returning null, and the reason is
 * kept in mError for the caller to read through getError right after the call. Because that field
 * is shared, each request overwrites the previous error, so getError must be read before the next
 * request on the same instance. List methods add limit and offset to the query only when they are
 * given.
 */
package ee.almefen.android.io;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ee.almefen.android.R;
import ee.almefen.android.model.Question;
import ee.almefen.android.model.User;
import ee.almefen.android.net.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Users {
	private static final String LIMIT = "limit";
	private static final String OFFSET = "offset";
	private static final String RESPONSE = "response";
	private static final String ERROR = "error";
	private static final String NULL = "null";
	private static final String USERS = "users";
	private static final String FOLLOWED = "Followed";

	/**
	 * Used for Request calls and to look up the connectivity error string; the object keeps it for
	 * its whole life.
	 */
	private Context mContext = null;
	/**
	 * Reason for the last failed request; reset at the start of every hasError call.
	 */
	private String mError = null;

	public Users(Context ctx) {
		this.mContext = ctx;
	}

	/**
	 * Returns true when the request failed. A null reply means nothing came back and records the
	 * connectivity message. Otherwise the reply's "error" field decides, so every method must call
	 * this before touching "response".
	 */
	public boolean hasError(JSONObject obj) {
		try {
			// Cleared first so a stale message from an earlier request is never reported for this
			// one.
			mError = null;

			if (obj == null) {
				setError(mContext.getString(R.string.error_connectivity));
				return true;
			}
			// If the reply has no "error" key, getString throws, the catch below swallows it and
			// the reply counts as a success with mError still null.
			setError(obj.getString(ERROR));
			// A JSON null read as a string comes back as the text "null", so that literal also
			// means no error.
			if (mError != null && !mError.contentEquals(NULL)) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null when the request fails or when the "response" object cannot be read as a User.
	 */
	public User getUser(String id) {
		User u = null;
		try {

			JSONObject jObj = Request.get(mContext, "/users/" + id, null, true);
			// On failure, getError() now holds the reason.
			if (hasError(jObj))
				return null;
			Log.d("getUser", jObj.toString());
			u = new Gson().fromJson(jObj.getJSONObject(RESPONSE).toString(), User.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return u;
	}

	/**
	 * Three results: true when the server answers "Followed", false for any other answer or an
	 * unreadable reply, and null when hasError reports a failure.
	 */
	public Boolean follow(int id) {
		boolean result = false;
		try {
			JSONObject jObj = Request.post(mContext, "/users/" + id + "/follow", null, true);
			if (hasError(jObj))
				return null;
			Log.d(USERS, jObj.toString());
			// An exact match is required; for example, "followed" in lower case gives false.
			if (jObj.getString(RESPONSE).contentEquals(FOLLOWED)) {
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * No parsing happens here, so any reply that passes hasError counts as success. Returns null
	 * on failure.
	 */
	public Boolean unfollow(int id) {
		JSONObject jObj = Request.delete(mContext, "/users/" + id + "/follow");
		if (hasError(jObj))
			return null;
		Log.d(USERS, jObj.toString());
		return true;
	}

	/**
	 * Returns a page of questions. A null limit or offset is left out of the query, so the
	 * server's own default applies. Returns an empty list when the "response" array is empty, and
	 * null on a request or parse error.
	 */
	public List<Question> getUserQuestions(int id, Integer limit, Integer offset) {
		List<Question> qs = null;
		try {
			JSONObject params = new JSONObject();
			if (limit != null)
				params.put(LIMIT, limit);
			if (offset != null)
				params.put(OFFSET, offset);

			JSONObject jObj = Request.get(mContext, "/users/" + id + "/questions", params, true);
			if (hasError(jObj))
				return null;
			Log.d("getUserQuestion", jObj.toString());
			qs = new ArrayList<Question>();
			JSONArray jsonQs = jObj.getJSONArray(RESPONSE);
			// One bad element throws JsonSyntaxException, and the catch then drops the whole list,
			// not just that element.
			for (int i = 0; i < jsonQs.length(); i++) {
				qs.add(new Gson().fromJson(jsonQs.get(i).toString(), Question.class));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return qs;
	}

	/**
	 * Follows the same pattern as getUserQuestions but reads the "votes" path; the result is null
	 * on any failure, never a partial list.
	 */
	public List<Question> getUserVotes(int id, Integer limit, Integer offset) {
		List<Question> qs = null;
		try {
			JSONObject params = new JSONObject();
			if (limit != null)
				params.put(LIMIT, limit);
			if (offset != null)
				params.put(OFFSET, offset);

			JSONObject jObj = Request.get(mContext, "/users/" + id + "/votes", params, true);
			if (hasError(jObj))
				return null;
			Log.d(USERS, jObj.toString());
			qs = new ArrayList<Question>();
			JSONArray jsonQs = jObj.getJSONArray(RESPONSE);
			for (int i = 0; i < jsonQs.length(); i++) {
				qs.add(new Gson().fromJson(jsonQs.get(i).toString(), Question.class));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return qs;
	}

	/**
	 * Reads the "following" path and returns the users as a list, or null on any error.
	 */
	public List<User> getFollowingUsers(int id, Integer limit, Integer offset) {
		List<User> us = null;
		try {
			JSONObject params = new JSONObject();
			if (limit != null)
				params.put(LIMIT, limit);
			if (offset != null)
				params.put(OFFSET, offset);

			JSONObject jObj = Request.get(mContext, "/users/" + id + "/following", params, true);
			if (hasError(jObj))
				return null;
			Log.d(USERS, jObj.toString());
			us = new ArrayList<User>();
			JSONArray jsonUs = jObj.getJSONArray(RESPONSE);
			for (int i = 0; i < jsonUs.length(); i++) {
				us.add(new Gson().fromJson(jsonUs.get(i).toString(), User.class));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return us;
	}

	/**
	 * Reads the "followers" path. The empty list and null results follow the same rules as the
	 * other list methods.
	 */
	public List<User> getFollowedUsers(int id, Integer limit, Integer offset) {
		List<User> us = null;
		try {
			JSONObject params = new JSONObject();
			if (limit != null)
				params.put(LIMIT, limit);
			if (offset != null)
				params.put(OFFSET, offset);

			JSONObject jObj = Request.get(mContext, "/users/" + id + "/followers", params, true);
			if (hasError(jObj))
				return null;
			Log.d(USERS, jObj.toString());
			us = new ArrayList<User>();
			JSONArray jsonUs = jObj.getJSONArray(RESPONSE);
			for (int i = 0; i < jsonUs.length(); i++) {
				us.add(new Gson().fromJson(jsonUs.get(i).toString(), User.class));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return us;
	}

	/**
	 * Takes no paging, so the params object is sent empty. The top_voters, top_commenters and
	 * featured methods below follow the same steps with a different path.
	 */
	public List<User> getTopAskers() {
		List<User> us = null;
		try {
			JSONObject params = new JSONObject();

			JSONObject jObj = Request.get(mContext, "/users/top_askers", params, true);
			if (hasError(jObj))
				return null;
			Log.d(USERS, jObj.toString());
			us = new ArrayList<User>();
			JSONArray jsonUs = jObj.getJSONArray(RESPONSE);
			for (int i = 0; i < jsonUs.length(); i++) {
				us.add(new Gson().fromJson(jsonUs.get(i).toString(), User.class));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return us;
	}

	public List<User> getTopVoters() {
		List<User> us = null;
		try {
			JSONObject params = new JSONObject();

			JSONObject jObj = Request.get(mContext, "/users/top_voters", params, true);
			if (hasError(jObj))
				return null;
			Log.d(USERS, jObj.toString());
			us = new ArrayList<User>();
			JSONArray jsonUs = jObj.getJSONArray(RESPONSE);
			for (int i = 0; i < jsonUs.length(); i++) {
				us.add(new Gson().fromJson(jsonUs.get(i).toString(), User.class));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return us;
	}

	public List<User> getTopCommenters() {
		List<User> us = null;
		try {
			JSONObject params = new JSONObject();

			JSONObject jObj = Request.get(mContext, "/users/top_commenters", params, true);
			if (hasError(jObj))
				return null;
			Log.d(USERS, jObj.toString());
			us = new ArrayList<User>();
			JSONArray jsonUs = jObj.getJSONArray(RESPONSE);
			for (int i = 0; i < jsonUs.length(); i++) {
				us.add(new Gson().fromJson(jsonUs.get(i).toString(), User.class));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return us;
	}

	public List<User> getFeaturedUsers() {
		List<User> us = null;
		try {
			JSONObject params = new JSONObject();

			JSONObject jObj = Request.get(mContext, "/users/featured", params, true);
			if (hasError(jObj))
				return null;
			Log.d(USERS, jObj.toString());
			us = new ArrayList<User>();
			JSONArray jsonUs = jObj.getJSONArray(RESPONSE);
			for (int i = 0; i < jsonUs.length(); i++) {
				us.add(new Gson().fromJson(jsonUs.get(i).toString(), User.class));
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return us;
	}

	/**
	 * Only meaningful right after a method returned null; a successful call leaves it null.
	 */
	public String getError() {
		return mError;
	}

	public void setError(String mError) {
		this.mError = mError;
	}
}
