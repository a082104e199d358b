/*
 * Per-user counts of questions, votes, following and followers. Each count is -1 until it is set.
 */
package ee.almefen.android.model;

public class Counters {

	private int questions = -1;
	private int votes = -1;
	private int following = -1;
	private int followers = -1;

	public int getQuestions() {
		return questions;
	}
	public int getVotes() {
		return votes;
	}
	public int getFollowing() {
		return following;
	}
	public int getFollowers() {
		return followers;
	}
}
