/*
 * Calls the endpoints under "/comments/{id}" to read a comment or its replies and to reply, like,
 * unlike, delete, remove or flag one. Each method sends one request through Request, checks the
 * reply with hasError and, for reads, parses "response" with Gson. The Boolean methods return true
 * on success and null, never false, on failure, so callers must test for null; hasError leaves the
 * message in mError for getError.
 */
package ee.almefen.android.io;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ee.almefen.android.R;
import ee.almefen.android.model.Comment;
import ee.almefen.android.net.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comments {
	
	private static final String ERROR = "error";
	private static final String NULL = "null";
	private static final String RESPONSE = "response";
	private static final String COMMENTS = "comments";
	
	private Context mContext = null;
	private String mError = null;
	
	public Comments(Context ctx) {
		this.mContext = ctx;
	}
	
	/**
	 * A null reply sets the connectivity message; an "error" value other than the text "null"
	 * fails; a missing "error" field is caught and treated as success.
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
	
	/**
	 * Returns null when the reply carries an error or its "response" object does not parse as a
	 * Comment.
	 */
	public Comment getComment(int id) {
		
		try {
			JSONObject getRequest = Request.get(mContext, "/comments/" + id, null, false);
			if(hasError(getRequest)) {
				return null;
			}
			Log.d(COMMENTS, getRequest.toString());
			
			Gson gson = new Gson();
			return gson.fromJson(getRequest.getJSONObject(RESPONSE).toString(), Comment.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Each element of "response" becomes one Comment, in server order; any parse failure returns
	 * null for the whole list.
	 */
	public List<Comment> getReplies(int comment_id) {
		
		try {
			JSONObject getRequest = Request.get(mContext, "/comments/"+ comment_id + "/replies", null, true);
			if(hasError(getRequest)) {
				return null;
			}
			Log.d(COMMENTS, getRequest.toString());
			List<Comment> replies = new ArrayList<Comment>();
			
			JSONArray jsonArray = getRequest.getJSONArray(RESPONSE);
			
			for(int i = 0; i < jsonArray.length(); i++) {
				Gson gson = new Gson();
		        Comment comment = gson.fromJson(jsonArray.get(i).toString(), Comment.class);
				replies.add(comment);
		    }
			
			return replies;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Sends the same DELETE as removeComment.
	 */
	public Boolean deleteComment(final int comment_id) {

		JSONObject deleteRequest = Request.delete(mContext, "/comments/" + comment_id);
		if(hasError(deleteRequest)) {
			return null;
		}
		Log.d(COMMENTS, deleteRequest.toString());
		
		return true;
	}
	
	/**
	 * A null message leaves "message" out of the body; the reply is posted to the comment's own
	 * path.
	 */
	public Boolean replyComment(final int comment_id, final String message) {
		
		try {
			JSONObject json = new JSONObject();
			
			if(message != null)
				json.put("message", message);
			
			JSONObject postRequest = Request.post(mContext, "/comments/" + comment_id, json, true);
			if(hasError(postRequest)) {
				return null;
			}
			Log.d(COMMENTS, postRequest.toString());
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Likes with a POST to ".../like"; unlikeComment sends a DELETE to the same path.
	 */
	public Boolean likeComment(final int comment_id) {
		
		JSONObject postRequest = Request.post(mContext, "/comments/" + comment_id + "/like", null, true);
		if(hasError(postRequest)) {
			return null;
		}
		Log.d(COMMENTS, postRequest.toString());
			
		return true;
	}
	
	public Boolean unlikeComment(final int comment_id) {

		JSONObject deleteRequest = Request.delete(mContext, "/comments/" + comment_id + "/like");
		if(hasError(deleteRequest)) {
			return null;
		}
		Log.d(COMMENTS, deleteRequest.toString());
		
		return true;
	}
	
	public Boolean removeComment(final int comment_id) {
		
		JSONObject deleteRequest = Request.delete(mContext, "/comments/" + comment_id);
		if(hasError(deleteRequest)) {
			return null;
		}
		Log.d(COMMENTS, deleteRequest.toString());
			
		return true;
	}
	
	/**
	 * Flags the comment with a POST to ".../flag" that has no body.
	 */
	public Boolean reportComment(final int comment_id) {
		
		JSONObject postRequest = Request.post(mContext, "/comments/" + comment_id + "/flag", null, true);
		if(hasError(postRequest)) {
			return null;
		}
		Log.d(COMMENTS, postRequest.toString());
			
		return true;
	}
	
	/* GETTERS AND SETTERS */

	public String getError() {
		return mError;
	}

	public void setError(String mError) {
		this.mError = mError;
	}
}
