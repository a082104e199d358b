/*
 * Signs the user in against /oauth/official_app and keeps the returned token and user id in
 * preferences through Request.setPreferences. logout hands the "token" key to
 * Request.removePreferences. login sends whichever email/password, Facebook or Twitter credentials
 * are non-null, together with the client id, version, device language and Android ID. A failed
 * call leaves its message in mError, which getError returns, and hasError makes the same failure
 * check as in the other io classes.
 */
package ee.almefen.android.io;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;

import ee.almefen.android.R;
import ee.almefen.android.model.Token;
import ee.almefen.android.net.Request;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuth {

    private final static String OAUTH = "oauth";
    private final static String NULL = "null";
    private static final String RESPONSE = "response";
    private static final String ERROR = "error";

    private Context mContext = null;
    private String mError = null;

    public OAuth(Context ctx) {
        mContext = ctx;
    }

    /**
     * A null reply means no connection. An "error" value other than the text "null" means failure.
     * A reply lacking "error" makes getString throw, and it then counts as success.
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

    public Boolean logout() {
        // Only the "token" key is named here, so the "user_id" preference written by login is not
        // part of this call.
        return Request.removePreferences(mContext, "token");
    }

    public String login(String client_id, String email, String password, String version, String facebook_id, String facebook_token, String twitter_oauth_token, String twitter_oauth_token_secret, String twitter_user_id) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("client_id", client_id);
            // Each credential is added only when non-null, so an email login sends no facebook or
            // twitter keys and a social login sends no email or password.
            if (email != null) obj.put("email", email);
            if (password != null) obj.put("password", password);
            obj.put("version", version);
            if (facebook_id != null) obj.put("facebook_id", facebook_id);
            if (facebook_token != null) obj.put("facebook_token", facebook_token);
            if (twitter_oauth_token != null) obj.put("twitter_oauth_token", twitter_oauth_token);
            if (twitter_oauth_token_secret != null)
                obj.put("twitter_oauth_token_secret", twitter_oauth_token_secret);
            if (twitter_user_id != null) obj.put("twitter_user_id", twitter_user_id);
            // getLanguage gives the default locale's language code, such as "en", not a full tag
            // like "en_US".
            obj.put("lang", Locale.getDefault().getLanguage());
            obj.put("uuid", Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID));

            JSONObject res = Request.post(mContext, "/oauth/official_app", obj, false);
            // A null reply or a non-"null" error field returns null here, with the message left in
            // mError for getError.
            if (hasError(res)) return null;
            JSONObject tresult = res.getJSONObject(RESPONSE);
            Token result = new Gson().fromJson(tresult.toString(), Token.class);
            // The token is stored before user_id. Preferences take strings, so the numeric user id
            // goes through String.valueOf, and the same text is returned to the caller.
            Request.setPreferences(mContext, "token", result.getToken());
            System.out.println("User Id : " + result.getUser_id());
            Request.setPreferences(mContext, "user_id", String.valueOf(result.getUser_id()));
            return String.valueOf(result.getUser_id());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String twitterReverseOauth() {
        // The raw text of the /oauth/twitter reply is logged and returned without going through
        // hasError.
        String res = Request.getOauth(mContext, "/oauth/twitter", null, false);
        Log.d(OAUTH, res.toString());
        return res.toString();
    }

    public String getError() {
        return mError;
    }

    public void setError(String mError) {
        this.mError = mError;
    }
}
