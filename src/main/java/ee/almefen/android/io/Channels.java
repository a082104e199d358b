/*
 * Fetches channels and each channel's questions from the server, parsing every element of the
 * reply's "response" array with Gson into Channel or Question. Every call first checks the reply
 * with hasError, which clears mError and then either sets a message and returns true or returns
 * false. Failures, including JSON or Gson parse errors, return null, and getError holds the last
 * message.
 */
package ee.almefen.android.io;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ee.almefen.android.R;
import ee.almefen.android.model.Channel;
import ee.almefen.android.model.Question;
import ee.almefen.android.net.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channels {

	private static final String ERROR = "error";
	private static final String NULL = "null";
	private static final String RESPONSE = "response";
	private static final String CHANNELS = "channels";
	private static final String LIMIT = "limit";
	private static final String OFFSET = "offset";
	
	private Context mContext = null;
	private String mError = null;
	
	public Channels(Context ctx) {
		this.mContext = ctx;
	}
	
	/**
	 * A null reply counts as a connectivity error; otherwise any "error" value other than the text
	 * "null" fails. A missing field throws, is caught and counts as no error.
	 */
	public boolean hasError(JSONObject request) {
		
		try {
			
			mError = null;
			
			if (request == null) {
				setError(this.mContext.getString(R.string.error_connectivity));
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
		
		Log.d("", "false");
		return false;
	}
	
	public List<Channel> getChannels() {
		
		try {
			JSONObject getRequest = Request.get(mContext, "/channels", null, false);
			if(hasError(getRequest)) {
				return null;
			}
			Log.d(CHANNELS, getRequest.toString());
			List<Channel> channels = new ArrayList<Channel>();
			
			JSONArray jsonArray = getRequest.getJSONArray(RESPONSE);
			
			for(int i = 0; i < jsonArray.length(); i++) {
				Gson gson = new Gson();
		        Channel channel = gson.fromJson(jsonArray.get(i).toString(), Channel.class);
		        channels.add(channel);
		    }
			
			return channels;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * limit and offset are sent only when non-null, so both can be left to the server. A channel
	 * id of 7 requests "/channels/7".
	 */
	public List<Question> getQuestionsByChannel(final int channel_id, Integer limit, Integer offset) {
		
		try {
			
			JSONObject json = new JSONObject();
			
			if(limit != null)
				json.put(LIMIT, limit);
			
			if(offset != null)
				json.put(OFFSET, offset);
			
			JSONObject getRequest = Request.get(mContext, "/channels/" + channel_id, json, true);
			if(hasError(getRequest)) {
				return null;
			}
			Log.d(CHANNELS, getRequest.toString());
			List<Question> questions = new ArrayList<Question>();
			
			JSONArray jsonArray = getRequest.getJSONArray(RESPONSE);
			
			// Each element is turned back into text and parsed alone, so a single bad element
			// aborts the whole list with null.
			for(int i = 0; i < jsonArray.length(); i++) {
				System.out.println(jsonArray.get(i).toString());
				Gson gson = new Gson();
		        Question question = gson.fromJson(jsonArray.get(i).toString(), Question.class);
		        questions.add(question);
		    }
			
			return questions;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/* GETTERS AND SETTERS */

	public String getError() {
		return mError;
	}

	public void setError(String mError) {
		this.mError = mError;
	}
	
}
