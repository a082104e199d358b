package ee.almefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;
import ee.almefen.android.view.EndlessListView;

/** Profiles (own and another user's) and the Activity tab, signed in as alice against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/** Job 26: my profile from the Profile tab, its counts and four lists, follow from a list, another user's profile, the overflow. */
	@Test
	public void myProfileAndAnother() throws Exception {
		Screen.backend();
		Model model = Screen.signIn("alice@example.org", "alice123");
		MainActivity main = Screen.main();
		ownProfile(main);
		assertEquals("alice", title(main));
		assertEquals(Arrays.asList("2", "4", "2", "3"), counts(main));
		assertNotNull(Screen.row(main, "Which #tech gadget"));

		tab(main, R.id.rl_opinions);
		Screen.waitFor(() -> Screen.rows(main) == 4);
		assertNotNull(Screen.row(main, "How many hours do you sleep"));
		tab(main, R.id.rl_following);
		Screen.waitFor(() -> Screen.rows(main) == 2);
		assertNotNull(Screen.row(main, "Carmen Ruiz"));
		tab(main, R.id.rl_followers);
		Screen.waitFor(() -> Screen.rows(main) == 3);
		TextView follow = Screen.button(Screen.row(main, "Dmitri Volkov"), "Follow");
		Screen.click(follow);
		Screen.waitFor(() -> follow.getText().toString().equals("Unfollow"));
		assertEquals("3", counts(main).get(2));

		Screen.click(Screen.row(main, "Dmitri Volkov").findViewById(R.id.rl_left));
		Screen.waitFor(() -> Screen.top(main) instanceof ProfileFragment && "dmitri".equals(title(main)) && Screen.rows(main) == 2);
		assertEquals(Arrays.asList("2", "3", "1", "1"), counts(main));
		TextView unfollow = (TextView) Screen.list(main).findViewById(R.id.button_follow);
		assertEquals("Unfollow", unfollow.getText().toString());
		Screen.click(unfollow);
		Screen.waitFor(() -> unfollow.getText().toString().equals("Follow"));
		assertEquals(Arrays.asList(2, 3), following(model, 1));

		Screen.click(((ViewGroup) main.mRlActionBar.getChildAt(2)).getChildAt(0));
		Screen.menu("Find friends");
		assertEquals(FindFriendsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Exactly one full page of followers: the empty page after it must not clear the rows shown. */
	@Test
	public void anEmptyLaterPageKeepsTheList() throws Exception {
		Screen.backend();
		fans(17);
		MainActivity main = Screen.main();
		ownProfile(main);
		tab(main, R.id.rl_followers);
		Screen.waitFor(() -> Screen.rows(main) == 20);
		Screen.list(main).setSelection(Screen.list(main).getCount() - 1);
		Screen.waitFor(() -> ((EndlessListView) Screen.list(main)).isNoMoreData());
		assertEquals(20, Screen.rows(main));
	}

	/** Paging through followers; going back to the tab starts again from its first page. */
	@Test
	public void followersPageByPage() throws Exception {
		Screen.backend();
		fans(21);
		MainActivity main = Screen.main();
		ownProfile(main);
		tab(main, R.id.rl_followers);
		Screen.waitFor(() -> Screen.rows(main) == 20);
		tab(main, R.id.rl_questions);
		Screen.waitFor(() -> Screen.rows(main) == 2);
		tab(main, R.id.rl_followers);
		Screen.waitFor(() -> Screen.rows(main) == 20);
		assertNotNull(Screen.row(main, "Bob Kask"));
		Screen.list(main).setSelection(Screen.list(main).getCount() - 1);
		Screen.waitFor(() -> Screen.rows(main) == 24);
	}

	/** Questions again after Opinions: the refreshed first page replaces the cached one, so the view rebuilt later shows no row twice. */
	@Test
	public void aRefreshedFirstPageIsNotCachedTwice() throws Exception {
		Screen.backend();
		Screen.signIn("alice@example.org", "alice123");
		MainActivity main = Screen.main();
		ownProfile(main);
		tab(main, R.id.rl_opinions);
		Screen.waitFor(() -> Screen.rows(main) == 4);
		Screen.list(main).setSelection(0);
		Screen.waitFor(() -> Screen.list(main).findViewById(R.id.rl_questions) != null);
		Screen.list(main).findViewById(R.id.rl_questions).performClick();
		// The cached rows show at once; the refreshed page takes their place.
		ListAdapter cached = Screen.list(main).getAdapter();
		Screen.waitFor(() -> Screen.list(main).getAdapter() != cached);
		Screen.click(main.mBottomTabs.getChildAt(0));
		Screen.click(main.mBottomTabs.getChildAt(3));
		Screen.waitFor(() -> Screen.top(main) instanceof ProfileFragment && Screen.rows(main) > 0);
		assertEquals(2, Screen.rows(main));
	}

	/** Rebuilt over a cached page of questions: scrolling to its end adds the next page, it does not load the first again. */
	@Test
	public void aRebuiltProfilePagesOnFromItsCache() throws Exception {
		Screen.backend();
		Model model = Screen.signIn("alice@example.org", "alice123");
		final JSONObject receipt = new JSONObject().put("data", "{\"productId\":\"coins.100\",\"purchaseToken\":\"alice\"}");
		assertNotNull(Screen.io(() -> model.Accounts.iap(receipt)));
		for (int i = 0; i < 19; i++) {
			final String q = "Question " + i + "?";
			assertNotNull(Screen.io(() -> model.Questions.askQuestion(q, "binary", null, null, null, null, null, null, "Yes", "No")));
		}
		MainActivity main = Screen.main();
		Screen.click(main.mBottomTabs.getChildAt(3));
		Screen.waitFor(() -> Screen.top(main) instanceof ProfileFragment && Screen.rows(main) == 20);
		Screen.click(main.mBottomTabs.getChildAt(0));
		Screen.click(main.mBottomTabs.getChildAt(3));
		Screen.waitFor(() -> Screen.top(main) instanceof ProfileFragment && Screen.rows(main) == 20);
		Screen.list(main).setSelection(Screen.list(main).getCount() - 1);
		Screen.waitFor(() -> Screen.rows(main) == 21);
	}

	/** A user who follows nobody: the Following tab shows no rows, not those of the tab before it. */
	@Test
	public void followingNobodyShowsNoRows() throws Exception {
		Screen.backend();
		newUser(0, 1);
		Screen.signIn("fan0@example.org", "fan123");
		MainActivity main = Screen.main();
		Screen.click(main.mBottomTabs.getChildAt(3));
		Screen.waitFor(() -> Screen.top(main) instanceof ProfileFragment && Screen.list(main).findViewById(R.id.rl_opinions) != null);
		tab(main, R.id.rl_opinions);
		Screen.waitFor(() -> Screen.rows(main) == 1);
		tab(main, R.id.rl_following);
		Screen.waitFor(() -> ((EndlessListView) Screen.list(main)).isNoMoreData());
		assertEquals(0, Screen.rows(main));
	}

	/** Follow tapped, then the list scrolled on before the reply: the row drawn again for another user keeps that user's button. */
	@Test
	public void aFollowReplyLeavesARecycledRowToItsNewUser() throws Exception {
		Screen.backend();
		fans(12);
		MainActivity main = Screen.main();
		ownProfile(main);
		tab(main, R.id.rl_followers);
		Screen.waitFor(() -> Screen.rows(main) == 15);
		ListView list = Screen.list(main);
		int first = list.getPositionForView(Screen.row(main, "Fan 0"));
		list.setSelection(first);
		Screen.waitFor(() -> Screen.find(list.getChildAt(0), "Fan 0") != null);
		View row = list.getChildAt(0);
		row.findViewById(R.id.button_follow).performClick();
		// Two rows on, laid out before the reply: the row's view comes back at the bottom for another user.
		for (int k = 1; k <= 2; k++) {
			list.setSelection(first + k);
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		}
		assertNotEquals("fan0", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		Screen.waitFor(() -> row.findViewById(R.id.progressBar_follow).getVisibility() != View.VISIBLE);
		// Each row shown has its own user's button.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_name), button = (TextView) list.getChildAt(i).findViewById(R.id.button_follow);
			if (button != null)
				assertEquals(name.getText().toString(), name.getText().toString().equals("fan0") ? "Unfollow" : "Follow", button.getText().toString());
		}
	}

	/** After looking at dmitri's profile (linked to Facebook), Find friends still treats me as unlinked and links me. */
	@Test
	public void anotherProfileLeavesMeSignedInAsMyself() throws Exception {
		Screen.backend();
		Model model = Screen.signIn("alice@example.org", "alice123");
		MainActivity main = Screen.main();
		ownProfile(main);
		tab(main, R.id.rl_followers);
		Screen.waitFor(() -> Screen.rows(main) == 3);
		Screen.click(Screen.row(main, "Dmitri Volkov").findViewById(R.id.rl_left));
		Screen.waitFor(() -> "dmitri".equals(title(main)) && Screen.rows(main) == 2);
		// Away to the Questions tab and back: dmitri's profile is drawn again.
		Screen.click(main.mBottomTabs.getChildAt(0));
		Screen.click(main.mBottomTabs.getChildAt(3));
		Screen.waitFor(() -> "dmitri".equals(title(main)) && Screen.rows(main) == 2);

		Screen.click(((ViewGroup) main.mRlActionBar.getChildAt(2)).getChildAt(0));
		Screen.menu("Find friends");
		FindFriendsActivity friends = Robolectric.buildActivity(FindFriendsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Screen.click(((ViewGroup) friends.findViewById(R.id.ll_subTabs)).getChildAt(1));
		Screen.waitFor(() -> Screen.io(() -> model.Users.getUser("1")).getFacebook_id() != 0);
	}

	/** Job 27: the Activity tab, a row for each kind of notification with its time, and where each row leads. */
	@Test
	public void activityTab() throws Exception {
		Screen.backend();
		Model bob = Screen.signIn("bob@example.org", "bob123");
		Screen.io(() -> bob.Comments.replyComment(4, "Autumn is better"));
		Screen.io(() -> bob.Comments.likeComment(4));
		Screen.io(() -> bob.Questions.repostQuestion(1));
		Model carmen = Screen.signIn("carmen@example.org", "carmen123");
		Screen.io(() -> carmen.Questions.postComment(2, "@alice what about winter?"));
		for (int i = 1; i <= 6; i++)
			newUser(i, 1);
		// A fourth follower raises alice's level.
		fans(1);
		MainActivity main = Screen.main();
		Screen.click(main.mBottomTabs.getChildAt(4));
		Screen.waitFor(() -> Screen.top(main) instanceof NotificationFragment && Screen.rows(main) > 0);
		assertEquals("Activity", title(main));

		assertNotNull(Screen.find(Screen.row(main, "bob commented: Dogs, obviously"), "2 days ago"));
		for (String text : new String[] { "bob replied: Autumn is better",
				"carmen mentioned you: @alice what about winter?", "bob liked your comment: Summer by the sea for me",
				"fan0 is following you", "fan6 voted Cats. Q: Cats or dogs?", "bob reposted your question. Q: Cats or dogs?",
				"Your question is featured: Cats or dogs?", "You reached level 5" })
			assertNotNull(Screen.find(Screen.row(main, text), " ago"));

		Screen.click(Screen.row(main, "fan6 voted Cats"));
		Screen.waitFor(() -> Screen.top(main) instanceof SeeQuestionFragment && Screen.rows(main) == 1);
		assertNotNull(Screen.find(Screen.list(main), "Cats or dogs?"));
		Screen.back(main);
		Screen.click(Screen.row(main, "bob replied: Autumn is better"));
		Screen.menu("Reply");
		assertEquals("@bob ", ((TextView) Screen.top(main).getView().findViewById(R.id.et_reply)).getText().toString());
		Screen.back(main);
		Screen.click(Screen.row(main, "bob commented: Dogs, obviously"));
		Screen.menu("See the conversation");
		Screen.waitFor(() -> Screen.top(main) instanceof CommentFragment && Screen.rows(main) == 2);
		assertNotNull(Screen.row(main, "Dogs, obviously"));
		Screen.back(main);
		Screen.click(Screen.row(main, "dmitri is following you"));
		Screen.waitFor(() -> Screen.top(main) instanceof ProfileFragment && "dmitri".equals(title(main)));
	}

	/** Two featured questions: each featured row opens its own question. */
	@Test
	public void eachFeaturedRowOpensItsQuestion() throws Exception {
		Screen.backend();
		// The last voter makes both questions featured, so their two rows are drawn close together.
		for (int i = 0; i < 9; i++)
			newUser(i, i < 3 ? new int[] { 6 } : new int[] { 1, 6 });
		Screen.signIn("alice@example.org", "alice123");
		MainActivity main = Screen.main();
		Screen.click(main.mBottomTabs.getChildAt(4));
		for (String question : new String[] { "Cats or dogs?", "Which #tech gadget do you use most?" }) {
			Screen.waitFor(() -> Screen.top(main) instanceof NotificationFragment && Screen.rows(main) > 0);
			// Scrolled on until the row is at the top, with the rows below it drawn after it.
			View row = Screen.row(main, "Your question is featured: " + question);
			Screen.list(main).setSelection(Screen.list(main).getPositionForView(row));
			Screen.waitFor(() -> Screen.find(Screen.list(main).getChildAt(0), question) != null);
			Screen.click(Screen.list(main).getChildAt(0));
			Screen.waitFor(() -> Screen.top(main) instanceof SeeQuestionFragment && Screen.rows(main) == 1);
			assertNotNull(question, Screen.find(Screen.list(main), question));
			Screen.back(main);
		}
	}

	/** A new user (fanK), signed in, who votes for the first choice of these questions. */
	private static Model newUser(int k, int... questions) throws Exception {
		Model model = new Model(RuntimeEnvironment.getApplication());
		Screen.io(() -> model.Accounts.createAccount("fan" + k + "@example.org", "fan" + k, "fan123", "Fan " + k, null, "android"));
		for (int q : questions) Screen.io(() -> model.Questions.vote(q, 0, true));
		return model;
	}

	/** New users who each follow alice; alice is signed in again afterwards. */
	private static void fans(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			Model fan = newUser(i);
			Screen.io(() -> fan.Users.follow(1));
		}
		Screen.signIn("alice@example.org", "alice123");
	}

	private static List<Integer> following(Model model, int user) throws Exception {
		List<Integer> ids = new ArrayList<>();
		for (User u : Screen.io(() -> model.Users.getFollowingUsers(user, null, null))) ids.add(u.getId());
		return ids;
	}

	private static String title(MainActivity main) {
		return ((TextView) main.findViewById(R.id.tv_title)).getText().toString();
	}

	/** The header counts: questions, opinions, following, followers. */
	private static List<String> counts(MainActivity main) {
		ProfileFragment profile = (ProfileFragment) Screen.top(main);
		return Arrays.asList(profile.mTvQuestionsCount.getText().toString(), profile.mTvOpinionsCount.getText().toString(),
				profile.mTvFollowingCount.getText().toString(), profile.mTvFollowersCount.getText().toString());
	}

	/** Opens the Profile tab and waits for the signed-in user's two questions. */
	private static void ownProfile(MainActivity main) {
		Screen.click(main.mBottomTabs.getChildAt(3));
		Screen.waitFor(() -> Screen.top(main) instanceof ProfileFragment && Screen.rows(main) == 2);
	}

	/** Taps one of the profile header's tabs (the list scrolls back to the header first). */
	private static void tab(MainActivity main, int id) {
		Screen.list(main).setSelection(0);
		Screen.waitFor(() -> Screen.list(main).findViewById(id) != null);
		Screen.click(Screen.list(main).findViewById(id));
	}
}
