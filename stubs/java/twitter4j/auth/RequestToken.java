/*
 * Stand-in for twitter4j 4.x (Twitter sign-in service, which cannot be reached here): a request
 * token whose authentication URL is the local sign-in page.
 */
package twitter4j.auth;

public final class RequestToken {

	private final String mToken;
	private final String mTokenSecret;
	private final String mAuthenticationURL;

	public RequestToken(String token, String tokenSecret, String authenticationURL) {
		mToken = token;
		mTokenSecret = tokenSecret;
		mAuthenticationURL = authenticationURL;
	}

	public String getToken() {
		return mToken;
	}

	public String getTokenSecret() {
		return mTokenSecret;
	}

	public String getAuthenticationURL() {
		return mAuthenticationURL;
	}

	public String getAuthorizationURL() {
		return mAuthenticationURL;
	}
}
