package ee.almefen.android.model;

/**
 * Fields set to -1 or null mean not set. user_vote_index is the index of the author's choice on
 * the question, a float like User.vote.
 */
public class Comment {

	private int id = -1;
	private String message = null;
	private User user = null;
	private int replies = -1;
	private int likes = -1;
	private boolean liked = false;
	private float user_vote_index = -1f;

	public int getId() {
		return id;
	}
	public String getMessage() {
		return message;
	}
	public User getUser() {
		return user;
	}
	public int getReplies() {
		return replies;
	}
	public int getLikes() {
		return likes;
	}
	public void setLikes(int likes) {
		this.likes = likes;
	}
	public boolean isLiked() {
		return liked;
	}
	public void setLiked(boolean liked) {
		this.liked = liked;
	}
	public float getUser_vote_index() {
		return user_vote_index;
	}
	public void setUser_vote_index(float user_vote_index) {
		this.user_vote_index = user_vote_index;
	}
}
