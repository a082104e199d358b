package ee.almefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import com.android.internal.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;
import ee.almefen.android.view.EndlessListView;

/** Profiles (own and another user's) and the Activity tab, signed in as alice against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private static final ExecutorService IO = Executors.newSingleThreadExecutor();

	/** Job 26: my profile from the Profile tab, its counts and four lists, follow from a list, another user's profile, the overflow. */
	@Test
	public void myProfileAndAnother() throws Exception {
		Screen.backend();
		Model model = signIn("alice@example.org", "alice123");
		MainActivity main = main();
		click(main.mBottomTabs.getChildAt(3));
		Screen.waitFor(() -> top(main) instanceof ProfileFragment && rows(main) == 2);
		assertEquals("alice", title(main));
		assertEquals(Arrays.asList("2", "4", "2", "3"), counts(main));
		assertNotNull(row(main, "Which #tech gadget"));

		tab(main, R.id.rl_opinions);
		Screen.waitFor(() -> rows(main) == 4);
		assertNotNull(row(main, "How many hours do you sleep"));
		tab(main, R.id.rl_following);
		Screen.waitFor(() -> rows(main) == 2);
		assertNotNull(row(main, "Carmen Ruiz"));
		tab(main, R.id.rl_followers);
		Screen.waitFor(() -> rows(main) == 3);
		TextView follow = button(row(main, "Dmitri Volkov"), "Follow");
		click(follow);
		Screen.waitFor(() -> follow.getText().toString().equals("Unfollow"));
		assertEquals("3", counts(main).get(2));

		click(row(main, "Dmitri Volkov").findViewById(R.id.rl_left));
		Screen.waitFor(() -> top(main) instanceof ProfileFragment && "dmitri".equals(title(main)) && rows(main) == 2);
		assertEquals(Arrays.asList("2", "3", "1", "1"), counts(main));
		TextView unfollow = (TextView) list(main).findViewById(R.id.button_follow);
		assertEquals("Unfollow", unfollow.getText().toString());
		click(unfollow);
		Screen.waitFor(() -> unfollow.getText().toString().equals("Follow"));
		assertEquals(Arrays.asList(2, 3), following(model, 1));

		click(((ViewGroup) main.mRlActionBar.getChildAt(2)).getChildAt(0));
		menu("Find friends");
		assertEquals(FindFriendsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Exactly one full page of followers: the empty page after it must not clear the rows shown. */
	@Test
	public void anEmptyLaterPageKeepsTheList() throws Exception {
		Screen.backend();
		fans(17);
		MainActivity main = main();
		click(main.mBottomTabs.getChildAt(3));
		Screen.waitFor(() -> top(main) instanceof ProfileFragment && rows(main) == 2);
		tab(main, R.id.rl_followers);
		Screen.waitFor(() -> rows(main) == 20);
		list(main).setSelection(list(main).getCount() - 1);
		Screen.waitFor(() -> ((EndlessListView) list(main)).isNoMoreData());
		assertEquals(20, rows(main));
	}

	/** Paging through followers; going back to the tab starts again from its first page. */
	@Test
	public void followersPageByPage() throws Exception {
		Screen.backend();
		fans(21);
		MainActivity main = main();
		click(main.mBottomTabs.getChildAt(3));
		Screen.waitFor(() -> top(main) instanceof ProfileFragment && rows(main) == 2);
		tab(main, R.id.rl_followers);
		Screen.waitFor(() -> rows(main) == 20);
		tab(main, R.id.rl_questions);
		Screen.waitFor(() -> rows(main) == 2);
		tab(main, R.id.rl_followers);
		Screen.waitFor(() -> rows(main) == 20);
		assertNotNull(row(main, "Bob Kask"));
		list(main).setSelection(list(main).getCount() - 1);
		Screen.waitFor(() -> rows(main) == 24);
	}

	/** After looking at dmitri's profile (linked to Facebook), Find friends still treats me as unlinked and links me. */
	@Test
	public void anotherProfileLeavesMeSignedInAsMyself() throws Exception {
		Screen.backend();
		Model model = signIn("alice@example.org", "alice123");
		MainActivity main = main();
		click(main.mBottomTabs.getChildAt(3));
		Screen.waitFor(() -> top(main) instanceof ProfileFragment && rows(main) == 2);
		tab(main, R.id.rl_followers);
		Screen.waitFor(() -> rows(main) == 3);
		click(row(main, "Dmitri Volkov").findViewById(R.id.rl_left));
		Screen.waitFor(() -> "dmitri".equals(title(main)) && rows(main) == 2);
		// Away to the Questions tab and back: dmitri's profile is drawn again.
		click(main.mBottomTabs.getChildAt(0));
		click(main.mBottomTabs.getChildAt(3));
		Screen.waitFor(() -> "dmitri".equals(title(main)) && rows(main) == 2);

		click(((ViewGroup) main.mRlActionBar.getChildAt(2)).getChildAt(0));
		menu("Find friends");
		FindFriendsActivity friends = Robolectric.buildActivity(FindFriendsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		click(((ViewGroup) friends.findViewById(R.id.ll_subTabs)).getChildAt(1));
		Screen.waitFor(() -> io(() -> model.Users.getUser("1")).getFacebook_id() != 0);
	}

	/** Job 27: the Activity tab, a row for each kind of notification with its time, and where each row leads. */
	@Test
	public void activityTab() throws Exception {
		Screen.backend();
		Model bob = signIn("bob@example.org", "bob123");
		io(() -> bob.Comments.replyComment(4, "Autumn is better"));
		io(() -> bob.Comments.likeComment(4));
		io(() -> bob.Questions.repostQuestion(1));
		Model carmen = signIn("carmen@example.org", "carmen123");
		io(() -> carmen.Questions.postComment(2, "@alice what about winter?"));
		for (int i = 1; i <= 6; i++)
			newUser(i, 1);
		// A fourth follower raises alice's level.
		fans(1);
		MainActivity main = main();
		click(main.mBottomTabs.getChildAt(4));
		Screen.waitFor(() -> top(main) instanceof NotificationFragment && rows(main) > 0);
		assertEquals("Activity", title(main));

		assertNotNull(find(row(main, "bob commented: Dogs, obviously"), "2 days ago"));
		for (String text : new String[] { "bob replied: Autumn is better",
				"carmen mentioned you: @alice what about winter?", "bob liked your comment: Summer by the sea for me",
				"fan0 is following you", "fan6 voted Cats. Q: Cats or dogs?", "bob reposted your question. Q: Cats or dogs?",
				"Your question is featured: Cats or dogs?", "You reached level 5" })
			assertNotNull(find(row(main, text), " ago"));

		click(row(main, "fan6 voted Cats"));
		Screen.waitFor(() -> top(main) instanceof SeeQuestionFragment && rows(main) == 1);
		assertNotNull(find(list(main), "Cats or dogs?"));
		back(main);
		click(row(main, "bob replied: Autumn is better"));
		menu("Reply");
		assertEquals("@bob ", ((TextView) top(main).getView().findViewById(R.id.et_reply)).getText().toString());
		back(main);
		click(row(main, "bob commented: Dogs, obviously"));
		menu("See the conversation");
		Screen.waitFor(() -> top(main) instanceof CommentFragment && rows(main) == 2);
		assertNotNull(row(main, "Dogs, obviously"));
		back(main);
		click(row(main, "dmitri is following you"));
		Screen.waitFor(() -> top(main) instanceof ProfileFragment && "dmitri".equals(title(main)));
	}

	/** Two featured questions: each featured row opens its own question. */
	@Test
	public void eachFeaturedRowOpensItsQuestion() throws Exception {
		Screen.backend();
		// The last voter makes both questions featured, so their two rows are drawn close together.
		for (int i = 0; i < 9; i++)
			newUser(i, i < 3 ? new int[] { 6 } : new int[] { 1, 6 });
		signIn("alice@example.org", "alice123");
		MainActivity main = main();
		click(main.mBottomTabs.getChildAt(4));
		for (String question : new String[] { "Cats or dogs?", "Which #tech gadget do you use most?" }) {
			Screen.waitFor(() -> top(main) instanceof NotificationFragment && rows(main) > 0);
			// Scrolled on until the row is at the top, with the rows below it drawn after it.
			View row = row(main, "Your question is featured: " + question);
			list(main).setSelection(list(main).getPositionForView(row));
			Screen.waitFor(() -> find(list(main).getChildAt(0), question) != null);
			click(list(main).getChildAt(0));
			Screen.waitFor(() -> top(main) instanceof SeeQuestionFragment && rows(main) == 1);
			assertNotNull(question, find(list(main), question));
			back(main);
		}
	}

	/** A new user (fanK), signed in, who votes for the first choice of these questions. */
	private static Model newUser(int k, int... questions) throws Exception {
		Model model = new Model(RuntimeEnvironment.getApplication());
		io(() -> model.Accounts.createAccount("fan" + k + "@example.org", "fan" + k, "fan123", "Fan " + k, null, "android"));
		for (int q : questions) io(() -> model.Questions.vote(q, 0, true));
		return model;
	}

	/** New users who each follow alice; alice is signed in again afterwards. */
	private static void fans(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			Model fan = newUser(i);
			io(() -> fan.Users.follow(1));
		}
		signIn("alice@example.org", "alice123");
	}

	private static List<Integer> following(Model model, int user) throws Exception {
		List<Integer> ids = new ArrayList<>();
		for (User u : io(() -> model.Users.getFollowingUsers(user, null, null))) ids.add(u.getId());
		return ids;
	}

	private static String title(MainActivity main) {
		return ((TextView) main.findViewById(R.id.tv_title)).getText().toString();
	}

	/** The header counts: questions, opinions, following, followers. */
	private static List<String> counts(MainActivity main) {
		ProfileFragment profile = (ProfileFragment) top(main);
		return Arrays.asList(profile.mTvQuestionsCount.getText().toString(), profile.mTvOpinionsCount.getText().toString(),
				profile.mTvFollowingCount.getText().toString(), profile.mTvFollowersCount.getText().toString());
	}

	/** Taps one of the profile header's tabs (the list scrolls back to the header first). */
	private static void tab(MainActivity main, int id) {
		list(main).setSelection(0);
		Screen.waitFor(() -> list(main).findViewById(id) != null);
		click(list(main).findViewById(id));
	}

	/** Taps the item of the open popup menu with this title. */
	private static void menu(String title) {
		Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
				Screen.waitFor(() -> true);
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	private static <T> T io(Callable<T> call) throws Exception {
		return IO.submit(call).get();
	}

	private static Model signIn(String email, String password) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ApplicationController ac = (ApplicationController) context;
		Model model = new Model(context);
		ac.setModel(model);
		String id = io(() -> model.OAuth.login("android", email, password, "android_v1", null, null, null, null, null));
		ac.setMyUser(io(() -> model.Users.getUser(id)));
		ac.setMyAccount(io(() -> model.Accounts.getAccount()));
		return model;
	}

	private static MainActivity main() {
		// Today's daily poll was already seen, so the Questions tab opens on the hot feed.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("daily_poll", 8).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static Fragment top(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static ListView list(MainActivity main) {
		Fragment top = top(main);
		return top == null || top.getView() == null ? null : (ListView) top.getView().findViewById(R.id.listView);
	}

	private static void back(MainActivity main) {
		main.onBackPressed();
		Screen.waitFor(() -> true);
	}

	/** The rows of the current screen's list, 0 while it is still loading. */
	private static int rows(MainActivity main) {
		ListView list = list(main);
		return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static void click(View view) {
		view.performClick();
		Screen.waitFor(() -> true);
	}

	/** Scrolls the current screen's list until a row shows the text, and returns that row. */
	private static View row(MainActivity main, String text) {
		Screen.waitFor(() -> rows(main) > 0);
		ListView list = list(main);
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			Screen.waitFor(() -> true);
			for (int c = 0; c < list.getChildCount(); c++)
				if (find(list.getChildAt(c), text) != null)
					return list.getChildAt(c);
		}
		throw new AssertionError("no row shows " + text + " in\n" + Screen.text(main));
	}

	private static TextView button(View row, String text) {
		TextView v = find(row, text);
		assertNotNull(text, v);
		return v;
	}

	private static TextView find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}
}
