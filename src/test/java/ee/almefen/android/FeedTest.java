package ee.almefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.Question;

/** Jobs 18, 19 and 23: the Hot and New feeds, the tag feed and one question, signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	@Test
	public void dailyPollOnceThenHotFeedPagesKeepsItsRowsAcrossNewAndRefreshes() throws Exception {
		Screen.backend();
		ask("bob", "bob123", 31, "Question N from bob #pets");
		Screen.signIn("alice@example.org", "alice123");

		// The first open shows the daily poll instead of the feed.
		final MainActivity poll = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.waitFor(() -> Screen.feed(poll) != null);
		assertEquals(1, Screen.feed(poll).getCount());
		assertEquals("Daily poll: coffee or tea?", Screen.feed(poll).getItem(0).getQuestion());
		assertEquals("#Daily Poll", title(poll));
		assertEquals(0, poll.mLlSubTabs.getChildCount());

		// The same poll is not shown twice: the Hot feed, 20 a page, most voted first.
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.waitFor(() -> Screen.feed(a) != null);
		assertEquals(20, Screen.feed(a).getCount());
		assertEquals("Cats or dogs? #pets", Screen.feed(a).getItem(0).getQuestion());
		assertTrue(Screen.text(a).contains("Cats or dogs? #pets"));
		assertEquals(Color.WHITE, tab(a, 0).getCurrentTextColor());
		assertEquals(homeTint(a), ((ImageView) a.mRlActionBar.getChildAt(3)).getDrawable().getColorFilter());

		// The New sub-tab (channel 0, newest first) and back: the rows loaded are there again, and
		// paging goes on after them.
		List<Integer> ids = ids(a);
		assertEquals("Question 30 from bob #pets", newAndBack(a));
		assertEquals(ids, ids(a));

		// Scrolling to the end adds the next pages (20, then 1), once each; they are kept too.
		Screen.tabList(a).setSelection(Screen.tabList(a).getCount() - 1);
		Screen.waitFor(() -> Screen.feed(a).getCount() > 20);
		Screen.tabList(a).setSelection(Screen.tabList(a).getCount() - 1);
		Screen.waitFor(() -> Screen.feed(a).getCount() == 41);
		assertEquals(ids, ids(a).subList(0, 20));
		ids = ids(a);
		assertEquals(41, new HashSet<Integer>(ids).size());
		newAndBack(a);
		assertEquals(ids, ids(a));

		// Pull to refresh reloads page one (and tints the home icon again).
		pullToRefresh(a);
		Screen.waitFor(() -> Screen.feed(a).getCount() == 20 && !((SwipeRefreshLayout) a.findViewById(R.id.srl)).isRefreshing());
		assertEquals(homeTint(a), ((ImageView) a.mRlActionBar.getChildAt(3)).getDrawable().getColorFilter());
	}

	@Test
	public void anEmptyFeedOffersToFindFriends() throws Exception {
		Screen.backend();
		final Model m = Screen.signIn("alice@example.org", "alice123");
		// Reported questions leave alice's feeds: with all ten reported, Hot is empty.
		for (int id = 1; id <= 10; id++) {
			final int q = id;
			assertNotNull(Screen.io(() -> m.Questions.reportQuestion(q)));
		}
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View button = a.findViewById(R.id.button_find_friends);
		Screen.waitFor(() -> button.getVisibility() == View.VISIBLE);
		button.performClick();
		assertEquals(FindFriendsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappingATagOpensPopularAndNewWithTheirNextPages() throws Exception {
		Screen.backend();
		ask("bob", "bob123", 20, "Question N from bob #pets");
		Screen.signIn("alice@example.org", "alice123");
		final MainActivity a = Screen.hotFeed();

		tapTag(Screen.feedRow(a, "Cats or dogs? #pets"));
		Screen.waitFor(() -> Screen.feed(a) != null && tab(a, 0).getText().toString().equals("Popular"));
		assertEquals(20, Screen.feed(a).getCount());
		assertEquals("#pets", title(a));
		assertEquals(Color.WHITE, tab(a, 0).getCurrentTextColor());
		// Pull to refresh (the cached reply, then the fresh one) leaves the next page at 20.
		final AtomicBoolean refreshed = new AtomicBoolean();
		ApplicationController.getInstance(a).getRequestQueue().addRequestFinishedListener(request -> refreshed.set(true));
		pullToRefresh(a);
		Screen.waitFor(refreshed::get);
		Screen.tabList(a).setSelection(Screen.tabList(a).getCount() - 1);
		Screen.waitFor(() -> Screen.feed(a).getCount() == 21);

		// New: both pages are asked sorted by date, so the newest comes first and the oldest last.
		tab(a, 1).performClick();
		Screen.waitFor(() -> Screen.feed(a) != null && "date".equals(((QuestionFragment) Screen.tabTop(a)).getSort()));
		assertEquals(Color.WHITE, tab(a, 1).getCurrentTextColor());
		assertEquals(20, Screen.feed(a).getCount());
		assertEquals("Question 19 from bob #pets", Screen.feed(a).getItem(0).getQuestion());
		Screen.tabList(a).setSelection(Screen.tabList(a).getCount() - 1);
		Screen.waitFor(() -> Screen.feed(a).getCount() == 21);
		assertEquals("Cats or dogs? #pets", Screen.feed(a).getItem(20).getQuestion());
	}

	@Test
	public void aTagFeedClosedBeforeItsReplyIgnoresTheReply() throws Exception {
		Screen.backend();
		Screen.signIn("alice@example.org", "alice123");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		Screen.pollSeen();
		final MainActivity a = controller.setup().get();
		Screen.waitFor(() -> Screen.feed(a) != null);
		final AtomicBoolean finished = new AtomicBoolean();
		ApplicationController.getInstance(a).getRequestQueue().addRequestFinishedListener(request -> {
			if ("QuestionFragmentGetQuestionsByTag".equals(request.getTag()))
				finished.set(true);
		});

		tapTag(Screen.feedRow(a, "Cats or dogs? #pets"));
		controller.pause().stop().destroy();
		Screen.waitFor(finished::get);
		assertEquals("", title(a));
	}

	@Test
	public void seeQuestionShowsTheQuestionHeldByTheApplication() throws Exception {
		Screen.backend();
		final Model m = Screen.signIn("alice@example.org", "alice123");
		final MainActivity a = Screen.hotFeed();
		Question question = Screen.io(() -> m.Questions.getQuestion(9));

		// What a notification row does (#7).
		((ApplicationController) a.getApplicationContext()).setQuestion(question);
		a.pushFragments(a.mCurrentTab, SeeQuestionFragment.newInstance(), true, true);
		Screen.waitFor(() -> Screen.tabTop(a) instanceof SeeQuestionFragment && Screen.feed(a) != null);
		assertEquals(1, Screen.feed(a).getCount());
		assertEquals("Question", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(Screen.text(a).contains("How was your weekend? #life"));
		assertEquals(0, a.mLlSubTabs.getChildCount());
	}

	// ------------------------------------------------------------------ helpers

	/** n two-choice questions by this user (text with N as the number), paid with a bought coin pack. */
	private static void ask(String name, String password, int n, String text) throws Exception {
		final Model m = Screen.signIn(name + "@example.org", password);
		final JSONObject receipt = new JSONObject().put("data", "{\"productId\":\"coins.100\",\"purchaseToken\":\"" + name + "\"}");
		assertNotNull(Screen.io(() -> m.Accounts.iap(receipt)));
		for (int i = 0; i < n; i++) {
			final String q = text.replace("N", String.valueOf(i));
			assertNotNull(Screen.io(() -> m.Questions.askQuestion(q, "binary", null, null, null, null, null, null, "Yes", "No")));
		}
	}

	/** Opens the New sub-tab and goes back to Hot; returns New's first question. */
	private static String newAndBack(final MainActivity a) {
		tab(a, 1).performClick();
		Screen.waitFor(() -> a.mCurrentTab.equals("tab_question_new") && Screen.feed(a) != null);
		assertEquals(Color.WHITE, tab(a, 1).getCurrentTextColor());
		String newest = Screen.feed(a).getItem(0).getQuestion();
		tab(a, 0).performClick();
		Screen.waitFor(() -> a.mCurrentTab.equals("tab_question_hot") && Screen.feed(a) != null);
		return newest;
	}

	private static List<Integer> ids(MainActivity a) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < Screen.feed(a).getCount(); i++)
			ids.add(Screen.feed(a).getItem(i).getId());
		return ids;
	}

	private static String title(MainActivity a) {
		return ((TextView) a.mRlActionBar.getChildAt(0)).getText().toString();
	}

	/** The home icon's tint: the colour black_transparent_30 itself. */
	private static PorterDuffColorFilter homeTint(MainActivity a) {
		return new PorterDuffColorFilter(a.getResources().getColor(R.color.black_transparent_30), PorterDuff.Mode.MULTIPLY);
	}

	private static TextView tab(MainActivity a, int i) {
		return (TextView) a.mLlSubTabs.getChildAt(i);
	}

	/** Taps the first #tag of a row. */
	private static void tapTag(View row) {
		TextView tags = (TextView) row.findViewById(R.id.tv_tags);
		((Spanned) tags.getText()).getSpans(0, tags.length(), ClickableSpan.class)[0].onClick(tags);
	}

	/**
	 * Drags the list down past the trigger and lets go. Robolectric draws no animation frames, so
	 * the end of the spinner's move into place is delivered by hand.
	 */
	private static void pullToRefresh(MainActivity a) throws Exception {
		Screen.tabList(a).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		SwipeRefreshLayout srl = (SwipeRefreshLayout) a.findViewById(R.id.srl);
		long t = SystemClock.uptimeMillis();
		srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y <= 1200; y += 50)
			srl.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 1250, MotionEvent.ACTION_UP, 100, 1200, 0));
		assertTrue(srl.isRefreshing());
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		end.invoke(srl.getChildAt(1));
	}
}
