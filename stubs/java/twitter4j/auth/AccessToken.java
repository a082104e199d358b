/*
 * Stand-in for twitter4j 4.x (Twitter sign-in service, which cannot be reached here): the access
 * token of a local identity.
 */
package twitter4j.auth;

public final class AccessToken {

	private final String mToken;
	private final String mTokenSecret;
	private final long mUserId;
	private final String mScreenName;

	public AccessToken(String token, String tokenSecret, long userId, String screenName) {
		mToken = token;
		mTokenSecret = tokenSecret;
		mUserId = userId;
		mScreenName = screenName;
	}

	public String getToken() {
		return mToken;
	}

	public String getTokenSecret() {
		return mTokenSecret;
	}

	public long getUserId() {
		return mUserId;
	}

	public String getScreenName() {
		return mScreenName;
	}
}
