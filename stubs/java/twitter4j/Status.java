/*
 * Stand-in for twitter4j 4.x (Twitter service, which cannot be reached here): a tweet the host
 * added with Twitter.addStatus.
 */
package twitter4j;

public final class Status {

	private final long mId;
	private final String mText;
	private final User mUser;

	Status(long id, String text, User user) {
		mId = id;
		mText = text;
		mUser = user;
	}

	public long getId() {
		return mId;
	}

	public String getText() {
		return mText;
	}

	public User getUser() {
		return mUser;
	}
}
