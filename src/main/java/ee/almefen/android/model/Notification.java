package ee.almefen.android.model;

/**
 * One row of the activity list. type selects which of the other fields are filled. timestamp is
 * in seconds.
 */
public class Notification {

	private String type = null;
	private String date = null;
	private long timestamp = -1;
	private User user = null;
	private Comment comment = null;
	private Question question = null;
	private Voted vote = null;
	private Level level = null;

	/**
	 * The level reached, for "level" rows. Not the same as the Account's Level.
	 */
	public static class Level {

		private String description = null;
		private int number = -1;

		public String getDescription() {
			return description;
		}
		public int getNumber() {
			return number;
		}
	}

	public String getType() {
		return type;
	}
	public String getDate() {
		return date;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public User getUser() {
		return user;
	}
	public Comment getComment() {
		return comment;
	}
	public Question getQuestion() {
		return question;
	}
	public Voted getVote() {
		return vote;
	}
	public Level getLevel() {
		return level;
	}
}
