/*
 * Holds a single location preference, which starts as true.
 */
package ee.almefen.android.model;

public class Privacy {

	private boolean location = true;

	public boolean isLocation() {
		return location;
	}

	public void setLocation(boolean location) {
		this.location = location;
	}
}
