package ee.almefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import com.android.internal.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Comment;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;

/** Comments and the community of a question, signed in as alice against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
	private static final ExecutorService IO = Executors.newSingleThreadExecutor();

	/** Job 24: a row's Reply, the comment list, like and unlike, a reply with a mention, replies, add, delete, report. */
	@Test
	public void commentsOfAQuestion() throws Exception {
		Screen.backend();
		Model model = signIn("alice@example.org", "alice123");
		io(() -> model.Questions.vote(1, 0, true));
		MainActivity main = main();
		click(button(row(main, "Cats or dogs?"), "Reply"));
		Screen.waitFor(() -> top(main) instanceof CommentFragment && rows(main) == 2);
		// Trending: the most liked first.
		assertNotNull(find(list(main).getChildAt(0), "Dogs, obviously"));

		TextView likes = button(row(main, "Dogs, obviously"), "2 Likes");
		click(likes);
		Screen.waitFor(() -> likes.getText().toString().equals("3 Likes"));
		assertEquals(3, comment(model, 1, 1).getLikes());
		click(likes);
		Screen.waitFor(() -> likes.getText().toString().equals("2 Likes"));
		assertFalse(comment(model, 1, 1).isLiked());

		// No replies yet: Reply writes one, starting with the author's @username.
		click(button(row(main, "Dogs, obviously"), "Reply"));
		EditText text = (EditText) top(main).getView().findViewById(R.id.et_reply);
		assertEquals("@bob ", text.getText().toString());
		text.append("agreed");
		send(main);
		assertEquals("@bob agreed", io(() -> model.Comments.getReplies(1)).get(0).getMessage());

		click(button(row(main, "@bob cats are quieter"), "1 Reply"));
		Screen.waitFor(() -> top(main) instanceof ReplyFragment && rows(main) == 1);
		assertNotNull(row(main, "@carmen fair point"));
		back(main);

		click(top(main).getView().findViewById(R.id.button_comment));
		((EditText) top(main).getView().findViewById(R.id.et_reply)).setText("Hamsters!");
		send(main);
		click(find(main.mLlSubTabs, "New"));
		Screen.waitFor(() -> top(main) instanceof CommentFragment && rows(main) == 3);
		// Date: the newest first.
		assertNotNull(find(list(main).getChildAt(0), "Hamsters!"));

		click(row(main, "Hamsters!").findViewById(R.id.iv_action_overflow));
		menu("Delete my comment");
		Screen.waitFor(() -> find(list(main), "Hamsters!") == null);
		assertEquals(2, io(() -> model.Questions.getComments(1, null, "date", null)).size());

		click(row(main, "Dogs, obviously").findViewById(R.id.iv_action_overflow));
		menu("Report this comment");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screen.waitFor(() -> "Thank you".equals(ShadowToast.getTextOfLatestToast()));
		// A reported comment is no longer shown to the reporter.
		assertEquals(1, io(() -> model.Questions.getComments(1, null, "date", null)).size());

		// A question without comments: Reply goes straight to writing one.
		back(main);
		back(main);
		click(button(row(main, "Rate the new city library"), "Reply"));
		assertTrue(top(main) instanceof AddCommentFragment);
	}

	/** Job 25: who voted what on a question, coloured by the vote; follow, unfollow, a name's profile, the bars on scroll. */
	@Test
	public void communityOfAQuestion() throws Exception {
		Screen.backend();
		Model bob = signIn("bob@example.org", "bob123");
		io(() -> bob.Questions.vote(2, 1, true));
		Model model = signIn("alice@example.org", "alice123");
		MainActivity main = main();
		click(row(main, "Best season for a trip?").findViewById(R.id.iv_add_community));
		Screen.waitFor(() -> top(main) instanceof CommunityFragment && rows(main) == 4);

		String[] colors = main.getResources().getStringArray(R.array.colors_answer_array);
		assertNotNull(find(row(main, "bob"), "Agreed with you"));
		TextView carmen = find(row(main, "carmen"), "carmen");
		assertEquals(Color.parseColor(colors[2]), carmen.getCurrentTextColor());
		assertNotNull(find(row(main, "carmen"), "Voted Autumn"));
		assertNotNull(find(row(main, "eve"), "Voted Spring"));

		TextView follow = button(row(main, "eve"), "Follow");
		click(follow);
		Screen.waitFor(() -> follow.getText().toString().equals("Unfollow"));
		TextView unfollow = button(row(main, "carmen"), "Unfollow");
		click(unfollow);
		Screen.waitFor(() -> unfollow.getText().toString().equals("Follow"));
		List<Integer> following = new ArrayList<>();
		for (User u : io(() -> model.Users.getFollowingUsers(1, null, null))) following.add(u.getId());
		assertEquals(Arrays.asList(2, 5), following);

		// An upward swipe hides the bars.
		ListView list = list(main);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 200, 0));
		assertSame(main.animTopBarUp, main.mActionBar.getAnimation());

		click(row(main, "eve").findViewById(R.id.rl_left));
		Screen.waitFor(() -> top(main) instanceof ProfileFragment && rows(main) > 0);
		assertEquals("eve", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
	}

	private static Comment comment(Model model, int question, int id) throws Exception {
		for (Comment c : io(() -> model.Questions.getComments(question, null, "date", null)))
			if (c.getId() == id) return c;
		return null;
	}

	/** The action bar's Send of the add-comment screen; waits until the screen is gone. */
	private static void send(MainActivity main) {
		click(((ViewGroup) main.mRlActionBar.getChildAt(2)).getChildAt(1));
		Screen.waitFor(() -> !(top(main) instanceof AddCommentFragment));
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
