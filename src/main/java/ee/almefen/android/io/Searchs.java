package ee.almefen.android.io;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import ee.almefen.android.R;
import ee.almefen.android.model.User;
import ee.almefen.android.net.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search calls. Each call returns null on failure, with the reason left in getError().
 */
public class Searchs {
	private static final String QUERY = "q";
	private static final String RESPONSE = "response";
	private static final String ERROR = "error";
	private static final String NULL = "null";
	private static final String SEARCHS = "searchs";

	private Context mContext = null;
	private String mError = null;

	public Searchs(Context ctx) {
		this.mContext = ctx;
	}

	/**
	 * Same rule as the other io classes: no reply, or an "error" other than JSON null, is an error.
	 */
	public boolean hasError(JSONObject obj) {
		try {
			mError = null;

			if (obj == null) {
				setError(mContext.getString(R.string.error_connectivity));
				return true;
			}
			setError(obj.getString(ERROR));
			if (mError != null && !mError.contentEquals(NULL)) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The users matching the query text, sent as "q". Null on error.
	 */
	public List<User> getUsersFromSearch(String query) {
		List<User> us = null;
		try {
			JSONObject params = new JSONObject();
			params.put(QUERY, query);

			JSONObject jObj = Request.get(mContext, "/search/users", params, true);
			if (hasError(jObj))
				return null;
			Log.d(SEARCHS, jObj.toString());
			us = new ArrayList<User>();
			JSONArray jsonUs = jObj.getJSONArray(RESPONSE);
			for (int i = 0; i < jsonUs.length(); i++) {
				us.add(new Gson().fromJson(jsonUs.get(i).toString(), User.class));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return us;
	}

	public String getError() {
		return mError;
	}

	public void setError(String mError) {
		this.mError = mError;
	}
}
