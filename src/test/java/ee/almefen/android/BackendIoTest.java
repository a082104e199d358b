/*
 * Runs Model's io calls from a Robolectric test against the backend that Screen.backend() sets up,
 * with one test per area. Every call goes through io(), which runs it on one worker thread and
 * waits up to 20 seconds. The calls therefore run in the order written. logIn switches which user
 * the later calls act for, and each test relies on that order. Failures are checked as a null
 * result together with the matching getError() text.
 */
package ee.almefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ee.almefen.android.model.Account;
import ee.almefen.android.model.Choice;
import ee.almefen.android.model.Comment;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.Notification;
import ee.almefen.android.model.Question;
import ee.almefen.android.model.User;
import ee.almefen.android.net.Request;

/** The app's own io classes (through Model) against the in-process backend stand-in, one test per area. */
@RunWith(RobolectricTestRunner.class)
public class BackendIoTest {
	/**
	 * A single thread, so io calls never overlap and run in the order the test submits them.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private Model model;

	@Before
	public void setUp() {
		// Called before the Model is built from the Robolectric application, so each test gets a
		// fresh Model.
		Screen.backend();
		model = new Model(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// shutdownNow also interrupts a call still running after a timeout.
		worker.shutdownNow();
	}

	@Test
	public void signUpThenLogInReadsTheUserAndTheAccount() throws Exception {
		// createAccount returns the new user id as a String. The error text is used as the
		// assertion message if the id is null.
		String id = io(() -> model.Accounts.createAccount("frida@example.org", "frida", "frida123", "Frida Kahlo", null, "android"));
		assertNotNull(model.Accounts.getError(), id);
		// login is expected to return the same id the sign-up returned.
		assertEquals(id, logIn("frida@example.org", "frida123"));

		User user = io(() -> model.Users.getUser(id));
		assertEquals("frida", user.getUsername());
		assertEquals("Frida Kahlo", user.getName());
		// A new user has 0 questions, not the -1 that Counters uses for unset.
		assertEquals(0, user.getCounters().getQuestions());
		Account account = io(() -> model.Accounts.getAccount());
		assertEquals(Integer.parseInt(id), account.getId());
		assertEquals("frida@example.org", account.getEmail());
		// A new account is expected to start with 50 credits and level total 1.
		assertEquals(50, account.getCredits());
		assertEquals(1, account.getLevel().getTotal());
		assertTrue(account.getLevel().getExpressed().getNext() > 0);
	}

	@Test
	public void askVoteAndReadTheCountsBack() throws Exception {
		logIn("alice@example.org", "alice123");
		Question choice = io(() -> model.Questions.askQuestion("Crème brûlée or tiramisù?", "binary", null, null, null, null, null, null, "Crème brûlée", "Tiramisù"));
		// A number question passes min "100", max "220" and unit "cm". The range checks below read
		// these back.
		Question number = io(() -> model.Questions.askQuestion("How tall are you?", "number", null, null, "100", "220", "cm", null));
		assertNotNull(model.Questions.getError(), number);
		// The expected 10 is written as 60 - 2 * 25, right after the two askQuestion calls.
		assertEquals(60 - 2 * 25, io(() -> model.Accounts.getAccount()).getCredits());
		// the compose screen looks for similar questions first: the text must arrive decoded once
		assertEquals(choice.getId(), io(() -> model.Questions.getSimilarQuestions("Is crème brûlée too sweet?")).get(0).getId());
		assertEquals("Crème brûlée", choice.getChoices()[0].getChoice());

		logIn("bob@example.org", "bob123");
		// The vote value 1f selects the second choice. Both voters pick it, so choice 0 ends with
		// 0 votes and choice 1 with 2.
		assertEquals(Boolean.TRUE, io(() -> model.Questions.vote(choice.getId(), 1f, true)));
		assertEquals(Boolean.TRUE, io(() -> model.Questions.vote(number.getId(), 170f, false)));
		// Reading the question back shows the logged-in user's own vote, including its private
		// flag.
		assertFalse(io(() -> model.Questions.getQuestion(number.getId())).getVoted().getIsPublic());
		logIn("carmen@example.org", "carmen123");
		assertEquals(Boolean.TRUE, io(() -> model.Questions.vote(choice.getId(), 1f, true)));
		assertEquals(Boolean.TRUE, io(() -> model.Questions.vote(number.getId(), 185.5f, true)));

		Question c = io(() -> model.Questions.getQuestion(choice.getId()));
		assertEquals(2, c.getVotes());
		assertEquals(0f, c.getChoices()[0].getVotes(), 0f);
		assertEquals(2f, c.getChoices()[1].getVotes(), 0f);
		// The vote shown is that of the last user logged in, who picked 1f.
		assertEquals(1f, c.getVoted().getVote(), 0f);
		Question n = io(() -> model.Questions.getQuestion(number.getId()));
		Choice range = n.getChoices()[0];
		// The average of the two number votes: (170 + 185.5) / 2 = 177.75.
		assertEquals(177.75f, range.getAverage(), 0.001f);
		assertEquals(100f, range.getMin(), 0f);
		assertEquals(220f, range.getMax(), 0f);
		assertEquals("cm", range.getUnit());
		// As above, the vote shown belongs to the last user logged in, not to the earlier voter.
		assertEquals(185.5f, n.getVoted().getVote(), 0f);
		// bob's vote was private: the community shows carmen only
		List<User> community = io(() -> model.Questions.getCommunity(number.getId()));
		assertEquals(1, community.size());
		assertEquals("carmen", community.get(0).getUsername());
	}

	@Test
	public void commentReplyAndLike() throws Exception {
		logIn("eve@example.org", "eve123");
		// Posted on question 7 by the first user, then replied to and liked by a second user.
		Comment comment = io(() -> model.Questions.postComment(7, "Only with ham"));
		assertNotNull(model.Questions.getError(), comment);
		logIn("bob@example.org", "bob123");
		assertEquals(Boolean.TRUE, io(() -> model.Comments.replyComment(comment.getId(), "@eve never")));
		assertEquals(Boolean.TRUE, io(() -> model.Comments.likeComment(comment.getId())));

		List<Comment> comments = io(() -> model.Questions.getComments(7, null, "date", null));
		assertEquals(1, comments.size());
		assertEquals("Only with ham", comments.get(0).getMessage());
		assertEquals("eve", comments.get(0).getUser().getUsername());
		// The listing is read while the second user is logged in, so isLiked reflects that user's
		// like.
		assertEquals(1, comments.get(0).getLikes());
		assertTrue(comments.get(0).isLiked());
		assertEquals(1, comments.get(0).getReplies());
		List<Comment> replies = io(() -> model.Comments.getReplies(comment.getId()));
		assertEquals("@eve never", replies.get(0).getMessage());
		assertEquals("bob", replies.get(0).getUser().getUsername());

		assertEquals(Boolean.TRUE, io(() -> model.Comments.unlikeComment(comment.getId())));
		// After unlike, reading the single comment shows the like count back at 0.
		assertEquals(0, io(() -> model.Comments.getComment(comment.getId())).getLikes());
	}

	@Test
	public void followAndReadTheLists() throws Exception {
		logIn("dmitri@example.org", "dmitri123");
		// The follow acts for the user logged in just above and targets user 5.
		assertEquals(Boolean.TRUE, io(() -> model.Users.follow(5)));

		// names() turns both sides into ordered username lists, so List.equals also checks the
		// order the server returns.
		assertEquals(names("alice", "eve"), names(io(() -> model.Users.getFollowingUsers(4, null, null))));
		assertEquals(names("carmen", "dmitri"), names(io(() -> model.Users.getFollowedUsers(5, 20, 0))));
		User eve = io(() -> model.Users.getUser("5"));
		// isFollowing and the follower count are seen from the logged-in user. Two followers after
		// this follow.
		assertTrue(eve.isFollowing());
		assertEquals(2, eve.getCounters().getFollowers());

		assertEquals(Boolean.TRUE, io(() -> model.Users.unfollow(5)));
		// After unfollow, the logged-in user drops out and one follower is left.
		assertEquals(names("carmen"), names(io(() -> model.Users.getFollowedUsers(5, 20, 0))));
		assertFalse(io(() -> model.Users.getUser("5")).isFollowing());
	}

	/** Notifications, a choice's voters and comments send their limit and offset: a later page is that page. */
	@Test
	public void laterPagesOfNotificationsVotersAndComments() throws Exception {
		logIn("alice@example.org", "alice123");
		List<Notification> notifications = io(() -> model.Notifications.getNotifications(null, null));
		// The page of size 1 must equal element 1 of the full list, so the second and later
		// arguments pick a slice, not a different ordering.
		List<Notification> notificationPage = io(() -> model.Notifications.getNotifications(1, 1));
		assertEquals(1, notificationPage.size());
		assertEquals(notifications.get(1).getTimestamp(), notificationPage.get(0).getTimestamp());

		List<User> voters = io(() -> model.Questions.getUsersWhoVoted(1, 1, null, null));
		// The paged voters call must return exactly the voter at index 1 of the full list.
		assertEquals(names(voters.get(1).getUsername()), names(io(() -> model.Questions.getUsersWhoVoted(1, 1, 1, 1))));

		List<Comment> comments = io(() -> model.Questions.getComments(1, null, "date", null));
		// Same rule for comments: the limit and offset arguments are the second and fourth.
		List<Comment> commentPage = io(() -> model.Questions.getComments(1, 1, "date", 1));
		assertEquals(1, commentPage.size());
		assertEquals(comments.get(1).getId(), commentPage.get(0).getId());
	}

	/** getOauth's query values are URL-encoded: a space neither breaks the request nor the value. */
	@Test
	public void aQueryValueWithASpace() throws Exception {
		// getOauth returns the raw body text. The check only looks for the matching username
		// inside it.
		String body = io(() -> Request.getOauth(RuntimeEnvironment.getApplication(), "/search/users", new JSONObject().put("q", "Bob Kask"), false));
		assertTrue(body, body.contains("\"username\":\"bob\""));
	}

	@Test
	public void anErrorReplyIsShownAsGetError() throws Exception {
		// A failed login returns null rather than an id, with the server's message in OAuth's
		// getError.
		assertNull(logIn("alice@example.org", "wrong"));
		assertEquals("Wrong email or password", model.OAuth.getError());

		logIn("alice@example.org", "alice123");
		// A vote on a choice index the question lacks returns null instead of Boolean.FALSE.
		assertNull(io(() -> model.Questions.vote(1, 2f, true)));
		assertEquals("No such choice", model.Questions.getError());
		// A sign-up with an email already in use returns null, and the reason is left in Accounts'
		// getError.
		assertNull(io(() -> model.Accounts.createAccount("bob@example.org", "bobby", "x", "Bob", null, "android")));
		assertEquals("This email is already registered", model.Accounts.getError());
	}

	private String logIn(String email, String password) throws Exception {
		// Returns the user id as a String, or null when login fails. The five trailing nulls are
		// the optional arguments left unset.
		return io(() -> model.OAuth.login("android", email, password, "android_v1.0", null, null, null, null, null));
	}

	/** AndroidHttpClient refuses the main thread: every io call runs on the worker. */
	private <T> T io(Callable<T> call) throws Exception {
		// get throws TimeoutException after 20 seconds, and ExecutionException wrapping whatever
		// the call threw.
		return worker.submit(call).get(20, TimeUnit.SECONDS);
	}

	/**
	 * Builds the expected side of a comparison in the given order.
	 */
	private static List<String> names(String... names) {
		List<String> list = new ArrayList<String>();
		for (String n : names)
			list.add(n);
		return list;
	}

	/**
	 * Keeps the server's order, so comparisons with names(String...) are order-sensitive.
	 */
	private static List<String> names(List<User> users) {
		List<String> list = new ArrayList<String>();
		for (User u : users)
			list.add(u.getUsername());
		return list;
	}
}
