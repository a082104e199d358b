/*
 * Stand-in for twitter4j 4.x (Twitter service, which cannot be reached here): one page of user
 * ids; the local friends list always fits in one page.
 */
package twitter4j;

public final class IDs {

	private final long[] mIds;

	IDs(long[] ids) {
		mIds = ids;
	}

	public long[] getIDs() {
		return mIds;
	}

	public long getNextCursor() {
		return 0;
	}

	public boolean hasNext() {
		return false;
	}
}
