/*
 * Stand-in for twitter4j 4.x (Twitter sign-in service, which cannot be reached here): signs in a
 * local identity. A request token's authentication URL is a small sign-in page (a data: URL)
 * whose "Sign in" link leads to the callback URL with the token and a verifier; the verifier is
 * exchanged for an access token of LOCAL_USER_ID, which then authorises this client. Timelines
 * and friends lists are kept in memory and stay empty until the host adds to them with
 * addStatus and addFriend.
 */
package twitter4j;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class Twitter {

	/** The id of the one local identity that signs in here. */
	public static final long LOCAL_USER_ID = 100001L;

	private static final Map<String, String> sVerifiers = new HashMap<String, String>();
	private static final Map<Long, List<Status>> sStatuses = new HashMap<Long, List<Status>>();
	private static final Map<Long, List<Long>> sFriends = new HashMap<Long, List<Long>>();
	private static long sLastStatusId = 0;

	/** The signed-in user, 0 until an access token was obtained. */
	private volatile long mUserId = 0;

	Twitter() {
	}

	/** Host hook: adds a tweet to the user's timeline (newest first). */
	public static synchronized void addStatus(long userId, String text) {
		List<Status> statuses = sStatuses.get(userId);
		if (statuses == null) {
			statuses = new ArrayList<Status>();
			sStatuses.put(userId, statuses);
		}
		sLastStatusId++;
		statuses.add(0, new Status(sLastStatusId, text, new User(userId)));
	}

	/** Host hook: makes the user follow friendId. */
	public static synchronized void addFriend(long userId, long friendId) {
		List<Long> friends = sFriends.get(userId);
		if (friends == null) {
			friends = new ArrayList<Long>();
			sFriends.put(userId, friends);
		}
		friends.add(friendId);
	}

	public RequestToken getOAuthRequestToken(String callbackURL) throws TwitterException {
		String token = newToken();
		String verifier = newToken();
		synchronized (Twitter.class) {
			sVerifiers.put(token, verifier);
		}
		String page = "<html><body><a href=\"" + callbackURL + "?oauth_token=" + token
				+ "&amp;oauth_verifier=" + verifier + "\">Sign in</a></body></html>";
		try {
			String url = "data:text/html," + URLEncoder.encode(page, "UTF-8").replace("+", "%20");
			return new RequestToken(token, newToken(), url);
		} catch (UnsupportedEncodingException e) {
			throw new TwitterException(e.getMessage());
		}
	}

	public AccessToken getOAuthAccessToken(RequestToken requestToken, String oauthVerifier) throws TwitterException {
		synchronized (Twitter.class) {
			String verifier = sVerifiers.get(requestToken.getToken());
			if (verifier == null || !verifier.equals(oauthVerifier)) {
				throw new TwitterException("Invalid oauth_verifier for request token " + requestToken.getToken());
			}
			sVerifiers.remove(requestToken.getToken());
		}
		mUserId = LOCAL_USER_ID;
		return new AccessToken(newToken(), newToken(), LOCAL_USER_ID, new User(LOCAL_USER_ID).getScreenName());
	}

	public User showUser(long userId) throws TwitterException {
		return new User(userId);
	}

	/** The signed-in user's timeline, newest first. */
	public ResponseList<Status> getUserTimeline() throws TwitterException {
		checkSignedIn();
		ResponseList<Status> timeline = new ResponseList<Status>();
		synchronized (Twitter.class) {
			List<Status> statuses = sStatuses.get(mUserId);
			if (statuses != null) {
				timeline.addAll(statuses);
			}
		}
		return timeline;
	}

	/** The ids the signed-in user follows, all in one page whatever the cursor. */
	public IDs getFriendsIDs(long cursor) throws TwitterException {
		checkSignedIn();
		synchronized (Twitter.class) {
			List<Long> friends = sFriends.get(mUserId);
			long[] ids = new long[friends == null ? 0 : friends.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = friends.get(i);
			}
			return new IDs(ids);
		}
	}

	private void checkSignedIn() throws TwitterException {
		if (mUserId == 0) {
			throw new TwitterException("Authentication credentials are missing.");
		}
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
