/*
 * Robolectric tests that drive the Explore tab of the main screen: sign in with Screen.mainScreen,
 * tap the tab, then click channels by name and check the fragment pushed on the tab, its title,
 * its rows and its pop-up. The helpers share one flow: explore calls list, which polls
 * Screen.waitFor until the top fragment has the expected class and its R.id.listView has an
 * adapter, so every assertion reads a loaded list. Offline cases clear the shadow
 * ConnectivityManager's active network and reset ShadowToast before acting, then wait for a toast.
 */
package ee.almefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ee.almefen.android.model.Channel;
import ee.almefen.android.view.EndlessListView;

/** Job 31: the Explore tab, a channel's questions (cash channels too) and the top users lists. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

	@Test
	public void exploreListsChannelsOpensAChannelAndTheTopVoicers() throws Exception {
		MainActivity main = Screen.mainScreen("alice@example.org", "alice123");
		ListView channels = explore(main);
		assertTrue(Screen.text(main), Screen.text(main).contains("Sport"));

		click(channels, "Sport");
		// Sport is an ordinary channel, yet the test waits for ExploreChannelCashFragment, the
		// class its questions are shown in.
		ListView questions = list(main, ExploreChannelCashFragment.class);
		assertEquals("Sport", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("Should #football matches use video referees?", questionOf(questions, 0));

		main.onBackPressed();
		// The channels ListView from before is clicked again, so Explore must be back on top of
		// the tab first.
		Screen.waitFor(() -> Screen.tabTop(main) instanceof ExploreFragment);
		click(channels, "Top Voicers");
		ListView voters = list(main, TopUserFragment.class);
		// Adapter position 1 is built and treated as the first voter; the click below passes the
		// same position, with id 1.
		View first = voters.getAdapter().getView(1, null, voters);
		assertEquals("bob", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("5 votes", ((TextView) first.findViewById(R.id.tv_count)).getText().toString());

		voters.performItemClick(first, 1, 1);
		Screen.waitFor(() -> Screen.tabTop(main) instanceof ProfileFragment);
	}

	@Test
	public void cashChannelAsksForQualifyingVotesOnlyUntilTheAccountCanEarnCoins() throws Exception {
		// eve has 2 votes of the 3 that qualify: the channel opens in cash mode with its pop-up
		MainActivity eve = Screen.mainScreen("eve@example.org", "eve123");
		click(explore(eve), "Cash");
		list(eve, ExploreChannelCashFragment.class);
		// The pop-up is looked up in the view of the fragment on top of the current tab.
		View popup = Screen.tabTop(eve).getView().findViewById(R.id.rl_popup_cash);
		assertEquals(View.VISIBLE, popup.getVisibility());
		Screen.tabTop(eve).getView().findViewById(R.id.button_popup_got_it_cash).performClick();
		// Got it hides the pop-up as INVISIBLE, not GONE, and alice's check below expects the same
		// state.
		assertEquals(View.INVISIBLE, popup.getVisibility());

		// alice can earn coins: the questions that pay coins, no pop-up
		MainActivity alice = Screen.mainScreen("alice@example.org", "alice123");
		click(explore(alice), "Cash");
		ListView questions = list(alice, ExploreChannelCashFragment.class);
		assertEquals(View.INVISIBLE, Screen.tabTop(alice).getView().findViewById(R.id.rl_popup_cash).getVisibility());
		assertEquals("Pineapple on pizza? #food", questionOf(questions, 0));
	}

	@Test
	public void channelThatCannotLoadShowsTheChannelsError() throws Exception {
		MainActivity main = Screen.mainScreen("alice@example.org", "alice123");
		ListView channels = explore(main);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the channel cannot load; the toast count is reset so only the
		// toast from this click is counted.
		shadowOf(cm).setActiveNetworkInfo(null);
		ShadowToast.reset();

		click(channels, "Sport");
		Screen.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(main.getString(R.string.error_connectivity), ShadowToast.getTextOfLatestToast());
	}

	/** Each channel tile is drawn in its own channel's colour. */
	@Test
	public void eachChannelTileHasItsOwnColour() throws Exception {
		MainActivity main = Screen.mainScreen("alice@example.org", "alice123");
		ListView channels = explore(main);
		// Only the rows laid out are checked: child i shows adapter position
		// getFirstVisiblePosition() + i, so with the first visible at 2, child 0 is item 2.
		for (int i = 0; i < channels.getChildCount(); i++) {
			Channel channel = (Channel) channels.getAdapter().getItem(channels.getFirstVisiblePosition() + i);
			// Top channels are skipped; every other tile's background colour must equal the parsed
			// colour string of its channel.
			if (!channel.isTop())
				assertEquals(channel.getName(), Color.parseColor(channel.getColor()),
						((GradientDrawable) channels.getChildAt(i).findViewById(R.id.rl_channel).getBackground()).getColor().getDefaultColor());
		}
	}

	/** Offline, the end of the top voicers' list asks for more, which cannot load: the list ends there, also when laid out again. */
	@Test
	public void topListThatCannotLoadMoreEnds() throws Exception {
		MainActivity main = Screen.mainScreen("alice@example.org", "alice123");
		click(explore(main), "Top Voicers");
		ListView voters = list(main, TopUserFragment.class);
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ShadowToast.reset();
		// Selecting the last row reaches the list's end, which asks for the next page while
		// offline.
		voters.setSelection(voters.getCount() - 1);
		Screen.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertTrue(((EndlessListView) voters).isNoMoreData());
		voters.requestLayout();
		// Waiting on a condition that is already true lets the queued layout run; the test passes
		// as long as that run completes without an error.
		Screen.waitFor(() -> true);
	}

	/** Taps the Explore tab and waits for the channels. */
	private static ListView explore(MainActivity main) {
		// Bottom tab 1 is the one that opens Explore.
		main.mBottomTabs.getChildAt(1).performClick();
		return list(main, ExploreFragment.class);
	}

	/** Waits until the fragment on top is of the given class and its list has an adapter. */
	private static ListView list(MainActivity main, Class<?> screen) {
		// The checks are ordered so each guards the next: the class and a non-null view come
		// before findViewById on it.
		Screen.waitFor(() -> screen.isInstance(Screen.tabTop(main)) && Screen.tabTop(main).getView() != null
				&& ((ListView) Screen.tabTop(main).getView().findViewById(R.id.listView)).getAdapter() != null);
		return (ListView) Screen.tabTop(main).getView().findViewById(R.id.listView);
	}

	private static void click(ListView channels, String name) {
		ListAdapter adapter = channels.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (name.equals(((Channel) adapter.getItem(i)).getName())) {
				// A fresh row view is built for the click; position and id are both i. With no
				// match the loop ends in an AssertionError.
				channels.performItemClick(adapter.getView(i, null, channels), i, i);
				return;
			}
		throw new AssertionError("no channel " + name);
	}

	private static String questionOf(ListView questions, int index) {
		// Header rows come first in the adapter, so with one header index 0 reads position 1.
		int position = questions.getHeaderViewsCount() + index;
		return ((ee.almefen.android.model.Question) questions.getAdapter().getItem(position)).getQuestion();
	}
}
