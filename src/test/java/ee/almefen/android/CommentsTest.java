package ee.almefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ee.almefen.android.model.Comment;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;

/** Comments and the community of a question, signed in as alice against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

	/** Job 24: a row's Reply, the comment list, like and unlike, a reply with a mention, replies, add, delete, report. */
	@Test
	public void commentsOfAQuestion() throws Exception {
		MainActivity main = catsOrDogsComments();
		Model model = Screen.model();
		// Trending: the most liked first.
		assertNotNull(Screen.find(Screen.list(main).getChildAt(0), "Dogs, obviously"));

		TextView likes = Screen.button(Screen.row(main, "Dogs, obviously"), "2 Likes");
		Screen.click(likes);
		Screen.waitFor(() -> likes.getText().toString().equals("3 Likes"));
		assertEquals(3, comment(model, 1, 1).getLikes());
		Screen.click(likes);
		Screen.waitFor(() -> likes.getText().toString().equals("2 Likes"));
		assertFalse(comment(model, 1, 1).isLiked());
		// Only that button turns light: the one of the comment I like stays dark.
		TextView liked = Screen.button(Screen.row(main, "@bob cats are quieter"), "1 Like");
		assertEquals(Color.parseColor(main.getSharedPreferences("profile", 0).getString("darkColor", null)), ((GradientDrawable) liked.getBackground()).getColor().getDefaultColor());

		// No replies yet: Reply writes one, starting with the author's @username.
		Screen.click(Screen.button(Screen.row(main, "Dogs, obviously"), "Reply"));
		EditText text = (EditText) Screen.top(main).getView().findViewById(R.id.et_reply);
		assertEquals("@bob ", text.getText().toString());
		text.append("agreed");
		send(main);
		assertEquals("@bob agreed", Screen.io(() -> model.Comments.getReplies(1)).get(0).getMessage());

		Screen.click(Screen.button(Screen.row(main, "@bob cats are quieter"), "1 Reply"));
		Screen.waitFor(() -> Screen.top(main) instanceof ReplyFragment && Screen.rows(main) == 1);
		assertNotNull(Screen.row(main, "@carmen fair point"));
		Screen.back(main);

		Screen.click(Screen.top(main).getView().findViewById(R.id.button_comment));
		((EditText) Screen.top(main).getView().findViewById(R.id.et_reply)).setText("Hamsters!");
		send(main);
		Screen.click(Screen.find(main.mLlSubTabs, "New"));
		Screen.waitFor(() -> Screen.top(main) instanceof CommentFragment && Screen.rows(main) == 3);
		// Date: the newest first.
		assertNotNull(Screen.find(Screen.list(main).getChildAt(0), "Hamsters!"));

		Screen.click(Screen.row(main, "Hamsters!").findViewById(R.id.iv_action_overflow));
		Screen.menu("Delete my comment");
		Screen.waitFor(() -> Screen.find(Screen.list(main), "Hamsters!") == null);
		assertEquals(2, Screen.io(() -> model.Questions.getComments(1, null, "date", null)).size());

		Screen.click(Screen.row(main, "Dogs, obviously").findViewById(R.id.iv_action_overflow));
		Screen.menu("Report this comment");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screen.waitFor(() -> "Thank you".equals(ShadowToast.getTextOfLatestToast()));
		// A reported comment is no longer shown to the reporter.
		assertEquals(1, Screen.io(() -> model.Questions.getComments(1, null, "date", null)).size());

		// A question without comments: Reply goes straight to writing one.
		Screen.back(main);
		Screen.back(main);
		Screen.click(Screen.button(Screen.row(main, "Rate the new city library"), "Reply"));
		assertTrue(Screen.top(main) instanceof AddCommentFragment);
	}

	/** Back from the replies before they come: their late answer (the only reply was deleted meanwhile) opens no reply form. */
	@Test
	public void backFromRepliesStillLoading() throws Exception {
		MainActivity main = catsOrDogsComments();
		TextView replies = Screen.button(Screen.row(main, "@bob cats are quieter"), "1 Reply");
		Model bob = Screen.signIn("bob@example.org", "bob123");
		Screen.io(() -> bob.Comments.deleteComment(3));
		Screen.signIn("alice@example.org", "alice123");
		// Background work waits until the screen is left.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Screen.click(replies);
		assertTrue(Screen.top(main) instanceof ReplyFragment);
		Screen.back(main);
		Screen.io(background::runAll);
		Screen.waitFor(() -> true);
		assertTrue(Screen.top(main) instanceof CommentFragment);
	}

	/** Job 25: who voted what on a question, coloured by the vote; follow, unfollow, a name's profile, the bars on scroll. */
	@Test
	public void communityOfAQuestion() throws Exception {
		Screen.backend();
		Model bob = Screen.signIn("bob@example.org", "bob123");
		Screen.io(() -> bob.Questions.vote(2, 1, true));
		Model model = Screen.signIn("alice@example.org", "alice123");
		MainActivity main = Screen.main();
		Screen.click(Screen.row(main, "Best season for a trip?").findViewById(R.id.iv_add_community));
		Screen.waitFor(() -> Screen.top(main) instanceof CommunityFragment && Screen.rows(main) == 4);

		String[] colors = main.getResources().getStringArray(R.array.colors_answer_array);
		assertNotNull(Screen.find(Screen.row(main, "bob"), "Agreed with you"));
		TextView carmen = Screen.find(Screen.row(main, "carmen"), "carmen");
		assertEquals(Color.parseColor(colors[2]), carmen.getCurrentTextColor());
		assertNotNull(Screen.find(Screen.row(main, "carmen"), "Voted Autumn"));
		assertNotNull(Screen.find(Screen.row(main, "eve"), "Voted Spring"));

		TextView follow = Screen.button(Screen.row(main, "eve"), "Follow");
		Screen.click(follow);
		Screen.waitFor(() -> follow.getText().toString().equals("Unfollow"));
		TextView unfollow = Screen.button(Screen.row(main, "carmen"), "Unfollow");
		Screen.click(unfollow);
		Screen.waitFor(() -> unfollow.getText().toString().equals("Follow"));
		List<Integer> following = new ArrayList<>();
		for (User u : Screen.io(() -> model.Users.getFollowingUsers(1, null, null))) following.add(u.getId());
		assertEquals(Arrays.asList(2, 5), following);

		// An upward swipe hides the bars.
		ListView list = Screen.list(main);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 200, 0));
		assertSame(main.animTopBarUp, main.mActionBar.getAnimation());

		Screen.click(Screen.row(main, "eve").findViewById(R.id.rl_left));
		Screen.waitFor(() -> Screen.top(main) instanceof ProfileFragment && Screen.rows(main) > 0);
		assertEquals("eve", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
	}

	/** Signs alice in, votes on "Cats or dogs?" and opens its comments from the row's Reply. */
	private static MainActivity catsOrDogsComments() throws Exception {
		Screen.backend();
		Model model = Screen.signIn("alice@example.org", "alice123");
		Screen.io(() -> model.Questions.vote(1, 0, true));
		MainActivity main = Screen.main();
		Screen.click(Screen.button(Screen.row(main, "Cats or dogs?"), "Reply"));
		Screen.waitFor(() -> Screen.top(main) instanceof CommentFragment && Screen.rows(main) == 2);
		return main;
	}

	private static Comment comment(Model model, int question, int id) throws Exception {
		for (Comment c : Screen.io(() -> model.Questions.getComments(question, null, "date", null)))
			if (c.getId() == id) return c;
		return null;
	}

	/** The action bar's Send of the add-comment screen; waits until the screen is gone. */
	private static void send(MainActivity main) {
		Screen.click(((ViewGroup) main.mRlActionBar.getChildAt(2)).getChildAt(1));
		Screen.waitFor(() -> !(Screen.top(main) instanceof AddCommentFragment));
	}
}
