/*
 * Stand-in for twitter4j 4.x (Twitter sign-in service, which cannot be reached here): a local
 * identity, named after its id.
 */
package twitter4j;

public final class User {

	private final long mId;

	User(long id) {
		mId = id;
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return "Twitter user " + mId;
	}

	public String getScreenName() {
		return "twitter_user_" + mId;
	}
}
