/*
 * Wraps the question endpoints of the API: reading, searching, asking, editing, deleting, voting,
 * commenting, reposting, flagging, translating and listing the voters and communities of a
 * question. Most methods build a JSONObject of optional parameters, call a Request helper, check
 * the reply with hasError and map its "response" member to model objects with Gson. Failures
 * return null and leave a message in mError for getError. getSimilarQuestions also returns an
 * empty list when parsing fails.
 */
package ee.almefen.android.io;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ee.almefen.android.R;
import ee.almefen.android.model.Comment;
import ee.almefen.android.model.Question;
import ee.almefen.android.model.User;
import ee.almefen.android.net.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Questions {

	private final static String QUESTION = "question";
	private final static String NULL = "null";
	private final static String RESPONSE = "response";
	private final static String ERROR = "error";
	private final static String TYPE = "type";
	private final static String MEDIA_TYPE = "media_type";
	private static final String MEDIA_LINK = "media_link";
	private static final String MIN = "min";
	private static final String MAX = "max";
	private static final String UNIT = "unit";
	private static final String FOURSQUARE = "foursquare";
	private static final String SHARE_TO_FACEBOOK = "share_to_facebook";
	private static final String SHARE_TO_TWITTER = "share_to_twitter";
	private static final String TAG = "tag";
	private static final String ID = "id";
	private static final String CHOICE = "choice";
	private static final String MESSAGE = "message";
	private static final String QUESTIONS = "questions";

	private Context mContext = null;
	private String mError = null;

	public Questions(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Unlike the copies in the other io classes, this one returns false straight from the catch
	 * and logs nothing. The outcome is the same, though: a reply with no "error" key counts as
	 * success.
	 */
	public boolean hasError(JSONObject request) {
		try {
			mError = null;
			if (request == null) {
				setError(mContext.getString(R.string.error_connectivity));
				return true;
			}
			setError(request.getString(ERROR));
			// org.json's getString yields the text "null" for a JSON null, so that text is treated
			// like a missing error.
			if (mError == null || mError.contentEquals(NULL))
				return false;
			return true;
		} catch (JSONException jsonError) {
			jsonError.printStackTrace();
		}
		return false;
	}  

	public Question getQuestion(int question_id)  {
		try {
			JSONObject res = Request.get(mContext, "/questions/" + question_id, null, true);
			if(hasError(res)) return null;
			Log.d(QUESTIONS, res.toString());
			// A reply without a "response" object, or one Gson cannot map, ends in null.
			return new Gson().fromJson(res.getJSONObject(RESPONSE).toString(), Question.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The text is sent as a parameter, URL-encoded once by Request.get. A JSON parse failure
	 * returns an empty list, while a server error returns null, so callers can tell these apart.
	 */
	public List<Question> getSimilarQuestions(String question) {
		try {
			JSONObject obj = new JSONObject();
			obj.put(QUESTION, question);

			JSONObject res = Request.get(mContext, "/questions/similar", obj, true);
			if(hasError(res)) return null;
			Log.d(QUESTIONS, res.toString());
			List<Question> result = new ArrayList<Question>();
			JSONArray jsonarray = res.getJSONArray(RESPONSE);
			// Each array element is turned back into text and parsed on its own, with a new Gson
			// per element.
			for (int index = 0; index < jsonarray.length(); index++)
				result.add(new Gson().fromJson(jsonarray.get(index).toString(), Question.class));
			return result;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return new ArrayList<Question>();
		} catch (JSONException e) {
			e.printStackTrace();
			return new ArrayList<Question>();
		}
	}

	public Question askQuestion(String question, String type,
			String media_type, String media_link, String min, String max,
			String unit, String foursquare, String ... choice) {
		try {
			JSONObject obj = new JSONObject();
			// question and type are always put, while the remaining fields are added only when
			// non-null.
			obj.put(QUESTION, question);
			obj.put(TYPE, type);
			if(media_type != null)
				obj.put(MEDIA_TYPE, media_type);
			if(media_link != null)
				obj.put(MEDIA_LINK, media_link);
			if(min != null)
				obj.put(MIN, min);
			if(max != null)
				obj.put(MAX, max);
			if(unit != null)
				obj.put(UNIT, unit);
			if(foursquare != null)
				obj.put(FOURSQUARE, foursquare);
			// Choices become keys numbered from 1: choices "yes" and "no" are sent as choice_1 =
			// "yes" and choice_2 = "no". Called with no choices, the varargs array is empty and
			// nothing is added.
			if(choice != null)
				for(int index = 0; index < choice.length; index++)
					obj.put("choice_" + String.valueOf(index + 1), choice[index]);

			JSONObject res = Request.post(mContext, "/questions", obj, true);
			if(hasError(res)) return null;
			Log.d(QUESTIONS, res.toString());
			return new Gson().fromJson(res.getJSONObject(RESPONSE).toString(), Question.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Boolean updateQuestion(int question_id, Boolean share_to_facebook, 
			Boolean share_to_twitter, Integer coins, String ... tag) {
		try {
			JSONObject obj = new JSONObject();	
			obj.put(ID, question_id);
			if(coins != null)
				obj.put("coins", coins);
			if(share_to_facebook != null)
				obj.put(SHARE_TO_FACEBOOK, share_to_facebook);
			if(share_to_twitter != null)
				obj.put(SHARE_TO_TWITTER, share_to_twitter);
			if(tag != null)
				for(int index = 0; index < tag.length; index++)
					obj.put("tag_" + String.valueOf(index + 1), tag[index]);

			// The id goes both into the path and into the "id" field. The method returns true on
			// success and null, not false, on any failure, so callers must test for null rather
			// than for false.
			JSONObject res = Request.put(mContext, "/questions/" + question_id, obj);
			if(hasError(res)) return null;
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Boolean removeQuestion(int question_id) {
		// There is no try block because nothing here can throw JSONException.
		JSONObject res = Request.delete(mContext, "/questions/" + question_id);
		if(hasError(res)) return null;
		Log.d(QUESTIONS, res.toString());
		return true;
	}

	public Boolean vote(int question_id, float choice_index, boolean is_public) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("public", is_public);
			// choice_index is a float, so string concatenation writes it with a decimal point:
			// question 7 with choice 2 gives /questions/7/vote/2.0. Whether the vote is public
			// travels in the body as "public".
			JSONObject res = Request.post(mContext, "/questions/" + question_id + "/vote/" + choice_index, obj, true);
			if(hasError(res)) return null;
			Log.d(QUESTIONS, res.toString());
			return true;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<User> getUsersWhoVoted(int question_id, int choice, Integer limit, Integer offset) {
		try {
			JSONObject obj = new JSONObject();
			if(limit != null)
				obj.put("limit", limit);
			if(offset != null)
				obj.put("offset", offset);

			// This is the same path shape as vote, but with GET. choice is an int here, so
			// question 7 with choice 2 gives /questions/7/vote/2.
			JSONObject res = Request.get(mContext, "/questions/" + question_id + "/vote/" + choice, obj, true);
			if(hasError(res)) return null;
			Log.d(QUESTIONS, res.toString());
			List<User> result = new ArrayList<User>();
			JSONArray jsonArray = res.getJSONArray(RESPONSE);
			for (int index = 0; index < jsonArray.length(); index++)
				result.add(new Gson().fromJson(jsonArray.get(index).toString(), User.class));
			return result;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<Comment> getComments(int question_id, Integer limit, String sort, Integer offset) {
		try {
			JSONObject obj = new JSONObject();
			// sort, limit and offset are each dropped when null.
			if(sort != null)
				obj.put("sort", sort);
			if(limit != null)
				obj.put("limit", limit);
			if(offset != null)
				obj.put("offset", offset);

			JSONObject res = Request.get(mContext, "/questions/" + question_id + "/comments", obj, true);
			if(hasError(res)) return null;
			Log.d(QUESTIONS, res.toString());
			List<Comment> result = new ArrayList<Comment>();
			JSONArray jsonArray = res.getJSONArray(RESPONSE);
			for (int index = 0; index < jsonArray.length(); index++)
				result.add(new Gson().fromJson(jsonArray.get(index).toString(), Comment.class));
			return result;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Comment postComment(int question_id, String message) {
		try {
			JSONObject obj = new JSONObject();
			obj.put(MESSAGE, message);

			JSONObject res = Request.post(mContext, "/questions/" + question_id + "/comments", obj, true);
			if(hasError(res)) return null;
			Log.d(QUESTIONS, res.toString());
			// The new comment is returned as the server sends it back in "response".
			return new Gson().fromJson(res.getJSONObject(RESPONSE).toString(), Comment.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Boolean repostQuestion(int question_id) {
		// A null body is passed. repostQuestion and undoRepostQuestion use the same path and
		// differ only by POST versus DELETE.
		JSONObject res = Request.post(mContext, "/questions/" + question_id + "/repost", null, true);
		if(hasError(res)) return null;
		System.out.println(res.toString());
		return true;
	}

	public Boolean undoRepostQuestion(int question_id) {
		JSONObject res = Request.delete(mContext, "/questions/" + question_id + "/repost");
		if(hasError(res)) return null;
		System.out.println(res.toString());
		return true;
	}

	public String uploadPicture(BitmapDrawable bitmapDrawable) {
		JSONObject obj = new JSONObject();

		// The empty params and the bitmap go to Request.postPicture, and its String result is
		// returned as is, without hasError.
		return Request.postPicture(mContext, "/questions/picture", obj, bitmapDrawable.getBitmap(), true);
	}

	public Boolean reportQuestion(int question_id) {
		// Flagging posts to /flag with no body, and it succeeds or fails under the same hasError
		// rule.
		JSONObject res = Request.post(mContext, "/questions/" + question_id + "/flag", null, true);
		if(hasError(res)) return null;
		Log.d(QUESTIONS, res.toString());
		return true;
	}

	public List<User> getMyCommunity(int question_id) {
		try {
			JSONObject res = Request.get(mContext, "/questions/" + question_id + "/mycommunity", null, true);
			// A null reply returns at once, before hasError, so mError keeps whatever an earlier
			// call left there. hasError is asked only when "meta" isn't 200, and a reply without
			// "meta" throws and returns null.
			if (res == null) return null;
			if (res.getInt("meta") != 200) if(hasError(res)) return null;
			Log.d(QUESTIONS, res.toString());
			List<User> list = new ArrayList<User>();
			JSONArray jsonArray = res.getJSONArray(RESPONSE);
			for (int index = 0; index < jsonArray.length(); index++)
			{
				// Each element wraps its user under a "user" key, and that member's text is what
				// Gson maps.
				JSONObject jobj = new JSONObject(jsonArray.get(index).toString());
				list.add(new Gson().fromJson(jobj.getString("user").toString(), User.class));
			}
			return list;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<User> getCommunity(int question_id) {
		try {
			JSONObject res = Request.get(mContext, "/questions/" + question_id + "/community", null, true);
			if (res == null) return null;
			if (res.getInt("meta") != 200) if(hasError(res)) return null;
			Log.d(QUESTIONS, res.toString());
			List<User> list = new ArrayList<User>();
			JSONArray jsonArray = res.getJSONArray(RESPONSE);
			for (int index = 0; index < jsonArray.length(); index++)
			{
				JSONObject jobj = new JSONObject(jsonArray.get(index).toString());
				// Here the element itself is mapped to a User, unlike getMyCommunity, which first
				// unwraps "user".
				list.add(new Gson().fromJson(jobj.toString(), User.class));
			}
			return list;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The return type is Void, so the method returns null after success and after an error alike.
	 * Callers learn of an error only through getError.
	 */
	public Void trackUnvotedQuestion(String question_id) {
		JSONObject res = Request.post(mContext, "/questions/" + question_id + "/view", null, true);
		if(hasError(res)) return null;
		Log.d("trackUnvotedQuestion", res.toString());
		return null;
	}

	public Question translateQuestion(String translate, String question_id) {
		try {
			JSONObject obj = new JSONObject();
			if(translate != null)
				obj.put("translate", translate);

			// This uses the same path as getQuestion, adding a translate parameter only when one
			// is given. question_id is a String here.
			JSONObject res = Request.get(mContext, "/questions/" + question_id, obj, true);
			if(hasError(res)) return null;
			Log.d("TranslateQuestion", res.toString());
			return new Gson().fromJson(res.getJSONObject(RESPONSE).toString(), Question.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getError() {
		return mError;
	}

	public void setError(String mError) {
		this.mError = mError;
	}

}
