/*
 * A single tag that holds only its name, which is null until set.
 */
package ee.almefen.android.model;

public class Tag {

	private String name = null;

	public String getName() {
		return name;
	}
}
