package ee.almefen.android.model;

/**
 * Progress on one level track: the current level, fractional, and the level to reach next.
 */
public class Expressed {

	private double current = -1;
	private double next = -1;

	public double getCurrent() {
		return current;
	}
	public double getNext() {
		return next;
	}
}
