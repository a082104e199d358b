package ee.almefen.android.model;

/**
 * The current user's vote on a question. vote is -1 until set.
 */
public class Voted {

	private float vote = -1f;
	private boolean isPublic = true;

	public float getVote() {
		return vote;
	}
	public boolean getIsPublic() {
		return isPublic;
	}
	public void setIsPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}
}
