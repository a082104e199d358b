/*
 * Requires implementers to provide methods that display an action bar and a sub action bar.
 */
package ee.almefen.android.view;

public interface BaseFragment {
	void displayActionBar();

	void displaySubActionBar();
}
