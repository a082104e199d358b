/*
 * Reads tags and the questions filed under a tag from the API. The synchronous methods call
 * Request.get, check the reply with hasError and map "response" with Gson, returning null on
 * failure with the message in mError. The second getQuestionsByTag works asynchronously through
 * Volley. It reads the response cache held by ApplicationController's request queue and either
 * hands the cached text to a Request.Listener or queues a StringRequest whose result reaches the
 * given Volley listeners.
 */
package ee.almefen.android.io;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ee.almefen.android.R;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Question;
import ee.almefen.android.model.Tag;
import ee.almefen.android.net.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tags{

	private final static String TAGS = "tags";
	private final static String NULL = "null";
	private final static String RESPONSE = "response";
	private static final String ERROR = "error";
	private static final String LIMIT = "limit";
	private static final String OFFSET = "offset";
	private static final String SORT = "sort";

	private Context mContext = null;
	private String mError = null;

	public Tags(Context ctx) {
		mContext = ctx;
	}

	/**
	 * The rules are the same as elsewhere in io: a null reply means a connectivity error, an
	 * "error" field other than "null" means failure, and a missing "error" key counts as success.
	 */
	public boolean hasError(JSONObject request) {
		try {
			mError = null;
			if (request == null) {
				setError(mContext.getString(R.string.error_connectivity));
				return true;
			}
			setError(request.getString(ERROR));
			if (mError != null && !mError.contentEquals(NULL)) {
				Log.d("", "error = " + mError);
				return true;
			}
		} catch (JSONException jsonError) {
			jsonError.printStackTrace();
		}
		Log.d("", "false");
		return false;
	}

	public List<Tag> getTags() {
		try {
			// getTags, getTrendingTags and getTag pass false as the last argument to Request.get,
			// whereas getQuestionsByTag passes true.
			JSONObject res = Request.get(mContext, "/tags", null, false);
			if(hasError(res)) return null;
			Log.d("tags", res.toString());
			List<Tag> result = new ArrayList<Tag>();
			JSONArray jsonarray = res.getJSONArray(RESPONSE);
			for (int index = 0; index < jsonarray.length(); index++)
				result.add(new Gson().fromJson(jsonarray.get(index).toString(), Tag.class));
			return result;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<Tag> getTrendingTags() {
		try {
			JSONObject res = Request.get(mContext, "/tags/trending", null, false);
			if(hasError(res)) return null;
			Log.d("tags", res.toString());
			List<Tag> result = new ArrayList<Tag>();
			JSONArray jsonarray = res.getJSONArray(RESPONSE);
			for (int index = 0; index < jsonarray.length(); index++)
				result.add(new Gson().fromJson(jsonarray.get(index).toString(), Tag.class));
			return result;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Tag getTag(String tag_id) {
		try {
			JSONObject res = Request.get(mContext, "/tags/" + tag_id, null, false);
			if(hasError(res)) return null;
			Log.d("tags", res.toString());
			// A single tag is read from the "response" object rather than an array, and a missing
			// object yields null.
			return new Gson().fromJson(res.getJSONObject(RESPONSE).toString(), Tag.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<Question> getQuestionsByTag(String tag_id, String sort, Integer limit, Integer offset) {
		try {
			JSONObject obj = new JSONObject();
			if(sort != null)
				obj.put(SORT, sort);
			if(limit != null)
				obj.put(LIMIT, limit);
			if(offset != null)
				obj.put(OFFSET, offset);

			// The id is trimmed before it enters the path, so " sports " requests
			// /tags/sports/questions. Only sort, limit and offset that are non-null go into obj.
			tag_id = tag_id.trim();
			JSONObject res = Request.get(mContext, "/tags/" + tag_id + "/questions", obj, true);
			if(hasError(res)) return null;
			Log.d("tags", res.toString());
			List<Question> result = new ArrayList<Question>();
			JSONArray jsonarray = res.getJSONArray(RESPONSE);
			for (int index = 0; index < jsonarray.length(); index++)
				result.add(new Gson().fromJson(jsonarray.get(index).toString(), Question.class));
			return result;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The cache key is the URL built from channel_name and sort, so cached data is shared across all
	 * callers of the same channel and sort. Cached text goes to onContainsCache only when use_cache is set;
	 * otherwise a network request is queued.
	 */
	public void getQuestionsByTag(String channel_name, String sort, Request.Listener onContainsCache, Response.Listener onSuccess, Response.ErrorListener onError, String tag, boolean use_cache) {
		Cache cache = ApplicationController.getInstance(mContext).getRequestQueue().getCache();
		Cache.Entry entry;
		// sort is appended to the query string unencoded. With channel_name "news" and sort "new",
		// the URL ends in /tags/news/questions?sort=new.
		String url = mContext.getString(R.string.url_api) + "/tags/" + channel_name + "/questions?sort=" + sort;
		// Volley 1.0.19 files a GET reply under "0:" + url (its Request.getCacheKey).
		entry = cache.get(com.android.volley.Request.Method.GET + ":" + url);

		// With use_cache false, the cache is still read but ignored, and a fresh request is
		// queued. Cached bytes become text through the platform default charset.
		if (use_cache && entry != null) {
			String data = new String(entry.data);
			onContainsCache.onResponse(data);
		} else {
			StringRequest questions = new StringRequest(com.android.volley.Request.Method.GET, url, onSuccess, onError) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					// Headers are built by Request.getHeader each time Volley asks for them.
					return Request.getHeader(mContext, true);
				}

				@Override
				protected Response<String> parseNetworkResponse(NetworkResponse response) {
					// The body is decoded with the default charset rather than a charset from the
					// response headers.
					String parsed = new String(response.data);
					// The cache entry Volley stores for this reply is the one
					// Request.parseIgnoreCacheHeaders builds, and a later call with use_cache set
					// looks that entry up under the URL key.
					return Response.success(parsed, Request.parseIgnoreCacheHeaders(response));
				}
			};
			// Nothing is returned. Results reach only onSuccess, onError or, for cached data,
			// onContainsCache.
			ApplicationController.getInstance(mContext).addToRequestQueue(questions, tag);
		}
	}

	public String getError() {
		return mError;
	}

	public void setError(String mError) {
		this.mError = mError;
	}
}
