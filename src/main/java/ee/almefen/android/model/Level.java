/*
 * Groups a total, three Expressed values and the achieved int array, with plain accessors and no
 * logic of its own.
 */
package ee.almefen.android.model;

public class Level {
	private int total = -1;
	private Expressed expressed = null;
	private Expressed followers = null;
	private Expressed collected = null;
	/**
	 * Account.userCan walks this array for non-admin accounts and looks for an exact match, so it
	 * must be set before that call; it stays null until setAchieved runs.
	 */
	private int[] achieved = null;
	
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public Expressed getExpressed() {
		return expressed;
	}
	public void setExpressed(Expressed expressed) {
		this.expressed = expressed;
	}
	public Expressed getFollowers() {
		return followers;
	}
	public void setFollowers(Expressed followers) {
		this.followers = followers;
	}
	public Expressed getCollected() {
		return collected;
	}
	public void setCollected(Expressed collected) {
		this.collected = collected;
	}
	public int[] getAchieved() {
		return achieved;
	}
	public void setAchieved(int[] achieved) {
		this.achieved = achieved;
	}
	
	
}
