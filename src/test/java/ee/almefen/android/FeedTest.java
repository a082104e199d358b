package ee.almefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ee.almefen.android.adapter.QuestionAdapter;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.Question;

/** Jobs 18, 19 and 23: the Hot and New feeds, the tag feed and one question, signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	@Test
	public void dailyPollOnceThenHotFeedPagesRefreshesAndSwitchesToNew() throws Exception {
		Screen.backend();
		ask("bob", "bob123", 20, "Question N from bob #pets");
		logIn("alice", "alice123");

		// The first open shows the daily poll instead of the feed.
		final MainActivity poll = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.waitFor(() -> rows(poll) != null);
		assertEquals(1, rows(poll).getCount());
		assertEquals("Daily poll: coffee or tea?", rows(poll).getItem(0).getQuestion());
		assertEquals("#Daily Poll", title(poll));
		assertEquals(0, poll.mLlSubTabs.getChildCount());

		// The same poll is not shown twice: the Hot feed, 20 a page, most voted first.
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.waitFor(() -> rows(a) != null);
		assertEquals(20, rows(a).getCount());
		assertEquals("Cats or dogs? #pets", rows(a).getItem(0).getQuestion());
		assertTrue(Screen.text(a).contains("Cats or dogs? #pets"));
		assertEquals(Color.WHITE, tab(a, 0).getCurrentTextColor());
		assertEquals(homeTint(a), ((ImageView) a.mRlActionBar.getChildAt(3)).getDrawable().getColorFilter());

		// Scrolling to the end adds the second page, once.
		list(a).setSelection(list(a).getCount() - 1);
		Screen.waitFor(() -> rows(a).getCount() > 20);
		assertEquals(30, rows(a).getCount());
		Set<Integer> ids = new HashSet<Integer>();
		for (int i = 0; i < rows(a).getCount(); i++)
			ids.add(rows(a).getItem(i).getId());
		assertEquals(30, ids.size());

		// Pull to refresh reloads page one (and tints the home icon again).
		pullToRefresh(a);
		Screen.waitFor(() -> rows(a).getCount() == 20 && !((SwipeRefreshLayout) a.findViewById(R.id.srl)).isRefreshing());
		assertEquals(homeTint(a), ((ImageView) a.mRlActionBar.getChildAt(3)).getDrawable().getColorFilter());

		// The New sub-tab: channel 0, newest first.
		tab(a, 1).performClick();
		Screen.waitFor(() -> a.mCurrentTab.equals("tab_question_new") && rows(a) != null);
		assertEquals("Question 19 from bob #pets", rows(a).getItem(0).getQuestion());
		assertEquals(Color.WHITE, tab(a, 1).getCurrentTextColor());
	}

	@Test
	public void anEmptyFeedOffersToFindFriends() throws Exception {
		Screen.backend();
		final Model m = logIn("alice", "alice123");
		// Reported questions leave alice's feeds: with all ten reported, Hot is empty.
		for (int id = 1; id <= 10; id++) {
			final int q = id;
			assertNotNull(io(() -> m.Questions.reportQuestion(q)));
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
		logIn("alice", "alice123");
		final MainActivity a = hotFeed();

		tapTag(row(a, "Cats or dogs? #pets"));
		Screen.waitFor(() -> rows(a) != null && tab(a, 0).getText().toString().equals("Popular"));
		assertEquals(20, rows(a).getCount());
		assertEquals("#pets", title(a));
		assertEquals(Color.WHITE, tab(a, 0).getCurrentTextColor());
		// Pull to refresh (the cached reply, then the fresh one) leaves the next page at 20.
		final AtomicBoolean refreshed = new AtomicBoolean();
		ApplicationController.getInstance(a).getRequestQueue().addRequestFinishedListener(request -> refreshed.set(true));
		pullToRefresh(a);
		Screen.waitFor(refreshed::get);
		list(a).setSelection(list(a).getCount() - 1);
		Screen.waitFor(() -> rows(a).getCount() == 21);

		// New: both pages are asked sorted by date, so the newest comes first and the oldest last.
		tab(a, 1).performClick();
		Screen.waitFor(() -> rows(a) != null && "date".equals(((QuestionFragment) top(a)).getSort()));
		assertEquals(Color.WHITE, tab(a, 1).getCurrentTextColor());
		assertEquals(20, rows(a).getCount());
		assertEquals("Question 19 from bob #pets", rows(a).getItem(0).getQuestion());
		list(a).setSelection(list(a).getCount() - 1);
		Screen.waitFor(() -> rows(a).getCount() == 21);
		assertEquals("Cats or dogs? #pets", rows(a).getItem(20).getQuestion());
	}

	@Test
	public void aTagFeedClosedBeforeItsReplyIgnoresTheReply() throws Exception {
		Screen.backend();
		logIn("alice", "alice123");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		openedPoll();
		final MainActivity a = controller.setup().get();
		Screen.waitFor(() -> rows(a) != null);
		final AtomicBoolean finished = new AtomicBoolean();
		ApplicationController.getInstance(a).getRequestQueue().addRequestFinishedListener(request -> {
			if ("QuestionFragmentGetQuestionsByTag".equals(request.getTag()))
				finished.set(true);
		});

		tapTag(row(a, "Cats or dogs? #pets"));
		controller.pause().stop().destroy();
		Screen.waitFor(finished::get);
		assertEquals("", title(a));
	}

	@Test
	public void seeQuestionShowsTheQuestionHeldByTheApplication() throws Exception {
		Screen.backend();
		final Model m = logIn("alice", "alice123");
		final MainActivity a = hotFeed();
		Question question = io(() -> m.Questions.getQuestion(9));

		// What a notification row does (#7).
		((ApplicationController) a.getApplicationContext()).setQuestion(question);
		a.pushFragments(a.mCurrentTab, SeeQuestionFragment.newInstance(), true, true);
		Screen.waitFor(() -> top(a) instanceof SeeQuestionFragment && rows(a) != null);
		assertEquals(1, rows(a).getCount());
		assertEquals("Question", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(Screen.text(a).contains("How was your weekend? #life"));
		assertEquals(0, a.mLlSubTabs.getChildCount());
	}

	// ------------------------------------------------------------------ helpers

	private static <T> T io(Callable<T> call) throws Exception {
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			return ex.submit(call).get();
		} finally {
			ex.shutdown();
		}
	}

	/** Signs in through the app's io classes and keeps model, user and account as LoginActivity does. */
	private static Model logIn(final String name, final String password) throws Exception {
		ApplicationController AC = (ApplicationController) RuntimeEnvironment.getApplication();
		final Model model = new Model(AC);
		AC.setModel(model);
		final String id = io(() -> model.OAuth.login("android", name + "@example.org", password, "android_v1", null, null, null, null, null));
		AC.setMyUser(io(() -> model.Users.getUser(id)));
		AC.setMyAccount(io(() -> model.Accounts.getAccount()));
		return model;
	}

	/** n two-choice questions by this user (text with N as the number), paid with a bought coin pack. */
	private static void ask(String name, String password, int n, String text) throws Exception {
		final Model m = logIn(name, password);
		final JSONObject receipt = new JSONObject().put("data", "{\"productId\":\"coins.100\",\"purchaseToken\":\"" + name + "\"}");
		assertNotNull(io(() -> m.Accounts.iap(receipt)));
		for (int i = 0; i < n; i++) {
			final String q = text.replace("N", String.valueOf(i));
			assertNotNull(io(() -> m.Questions.askQuestion(q, "binary", null, null, null, null, null, null, "Yes", "No")));
		}
	}

	/** Marks the seed's daily poll as seen, so the feed opens on Hot. */
	private static void openedPoll() {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("daily_poll", 8).commit();
	}

	private static MainActivity hotFeed() {
		openedPoll();
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.waitFor(() -> rows(a) != null);
		return a;
	}

	private static android.support.v4.app.Fragment top(MainActivity a) {
		return a.mStacks.get(a.mCurrentTab).lastElement();
	}

	private static ListView list(MainActivity a) {
		View view = top(a).getView();
		return view == null ? null : (ListView) view.findViewById(R.id.listView);
	}

	private static QuestionAdapter rows(MainActivity a) {
		ListView list = list(a);
		Adapter adapter = list == null ? null : list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		return (QuestionAdapter) adapter;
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

	/** Scrolls the row of this question into view and returns it. */
	private static View row(MainActivity a, String question) {
		ListView list = list(a);
		for (int i = 0; i < rows(a).getCount(); i++)
			if (rows(a).getItem(i).getQuestion().equals(question))
				list.setSelection(i + list.getHeaderViewsCount());
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tv_question);
			if (tv != null && tv.getText().toString().equals(question))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + question);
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
		list(a).setSelection(0);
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
