/*
 * Fetches the user's notifications from the /notifications endpoint and turns each element of the
 * reply's "response" array into a Notification with Gson. getNotifications first passes the reply
 * to hasError, which stores a readable message in mError. When getNotifications returns null,
 * callers read that message through getError.
 */
package ee.almefen.android.io;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ee.almefen.android.R;
import ee.almefen.android.model.Notification;
import ee.almefen.android.net.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications {

    private final static String TAGS = "tags";
    private final static String NULL = "null";
    private final static String RESPONSE = "response";
    private final static String ERROR = "error";

    private Context mContext = null;
    private String mError = null;

    public Notifications(Context ctx) {
        mContext = ctx;
    }

    /**
     * A null reply counts as a connectivity failure and stores the localized message. Otherwise
     * the reply's "error" field is read, and an absent value or the literal text "null" means
     * success. If the reply has no "error" key at all, getString throws, the trace is printed and
     * false is returned, so such a reply also counts as success.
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

    public List<Notification> getNotifications(Integer limit, Integer offset) {
        try {
            JSONObject params = new JSONObject();
            // limit and offset are left out of params when null instead of being sent as empty
            // values.
            if (limit != null)
                params.put("limit", limit);
            if (offset != null)
                params.put("offset", offset);
            JSONObject res = Request.get(mContext, "/notifications", params, true);
            if(hasError(res)) return null;
            Log.d("Notifications", res.toString());
            List<Notification> result = new ArrayList<Notification>();
            // A reply that passed hasError but has no "response" array throws JSONException and
            // also ends in null, with mError still holding what hasError stored.
            JSONArray jsonarray = res.getJSONArray(RESPONSE);
            for (int index = 0; index < jsonarray.length(); index++) {
                System.out.println(jsonarray.get(index).toString());
                result.add(new Gson().fromJson(jsonarray.get(index).toString(), Notification.class));
            }
            return result;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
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
