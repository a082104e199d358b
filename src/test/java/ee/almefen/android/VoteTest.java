package ee.almefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ee.almefen.android.model.Model;
import ee.almefen.android.model.Question;

/** Jobs 20, 21 and 22: voting on a row, the row's menu, share, repost, author and community strip. */
@RunWith(RobolectricTestRunner.class)
public class VoteTest {

	@Test
	public void votesOnChoicesStarsAndNumberReachTheServerAndShowResults() throws Exception {
		Screen.backend();
		final Model m = Screen.signIn("alice@example.org", "alice123");
		final MainActivity a = Screen.hotFeed();
		assertEquals("10", a.mTvCoins.getText().toString());
		assertEquals("60", a.mTvCredits.getText().toString());

		// A stored number vote shows the server's average as it is.
		assertTrue(text(Screen.feedRow(a, "How many hours do you sleep per night? #health")).contains("7.1666665 average"));

		// Two choices on a question holding coins: bars, percentages and one coin.
		answer(Screen.feedRow(a, "Pineapple on pizza? #food"), 0).performClick();
		Screen.waitFor(() -> voted(m, 7) != null);
		assertEquals(0f, voted(m, 7).getVoted().getVote(), 0f);
		List<String> shown = text(Screen.feedRow(a, "Pineapple on pizza? #food"));
		assertTrue(shown.containsAll(java.util.Arrays.asList("Yes please", "100%", "Never", "0%")));
		assertEquals("11", a.mTvCoins.getText().toString());
		assertEquals(11, Screen.io(() -> m.Accounts.getAccount()).getCoins());

		// Stars: the fourth star is the vote 4; one credit.
		answer(Screen.feedRow(a, "How was your weekend? #life"), 3).performClick();
		Screen.waitFor(() -> voted(m, 9) != null);
		assertEquals(4f, voted(m, 9).getVoted().getVote(), 0f);
		assertEquals("100%", ((TextView) answer(Screen.feedRow(a, "How was your weekend? #life"), 3).findViewById(R.id.tv_answer_rate)).getText().toString());
		assertEquals("61", a.mTvCredits.getText().toString());

		// A number on the seek bar (0 to 30 EUR): 21 after one vote of 9.5 gives the average 15.25.
		View lunch = Screen.feedRow(a, "How much do you spend on lunch? #food");
		SeekBar bar = (SeekBar) lunch.findViewById(R.id.seekBar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(70);
		drag.onStopTrackingTouch(bar);
		assertEquals("15.25 average", ((TextView) lunch.findViewById(R.id.tv_question_number_bottom)).getText().toString());
		Screen.waitFor(() -> voted(m, 10) != null);
		assertEquals(21f, voted(m, 10).getVoted().getVote(), 0f);
		shown = text(Screen.feedRow(a, "How much do you spend on lunch? #food"));
		assertTrue(shown.toString(), shown.contains("You: 21 EUR") && shown.contains("15.25 average"));
		assertEquals("62", a.mTvCredits.getText().toString());
		assertEquals(62, Screen.io(() -> m.Accounts.getAccount()).getCredits());
	}

	@Test
	@Config(qualifiers = "fr")
	public void rowMenuDeletesFollowsTranslatesHidesChangesAndReports() throws Exception {
		Screen.backend();
		final Model m = Screen.signIn("alice@example.org", "alice123");
		final MainActivity a = Screen.hotFeed();

		// Delete my own question.
		menu(Screen.feedRow(a, "Cats or dogs? #pets"), "Delete my question");
		Screen.waitFor(() -> !contains(a, "Cats or dogs? #pets"));
		assertNull(Screen.io(() -> m.Questions.getQuestion(1)));

		// Follow the author (dmitri, id 4), translate to the device language and back.
		String lunch = "How much do you spend on lunch? #food";
		menu(Screen.feedRow(a, lunch), "Follow");
		Screen.waitFor(() -> Screen.io(() -> m.Users.getUser("4")).isFollowing());
		menu(Screen.feedRow(a, lunch), "Translate");
		Screen.waitFor(() -> menuTitles(Screen.feedRow(a, lunch)).contains("Show original"));
		menu(Screen.feedRow(a, lunch), "Show original");
		Screen.waitFor(() -> menuTitles(Screen.feedRow(a, lunch)).contains("Translate"));

		// Hide my vote: the vote is sent again as private.
		menu(Screen.feedRow(a, "How many hours do you sleep per night? #health"), "Hide my vote");
		Screen.waitFor(() -> !voted(m, 4).getVoted().getIsPublic());
		assertEquals(7f, voted(m, 4).getVoted().getVote(), 0f);
		assertTrue(menuTitles(Screen.feedRow(a, "How many hours do you sleep per night? #health")).contains("Your vote is private: show it"));

		// Change my vote: Summer to Winter.
		String trip = "Best season for a trip? #travel";
		menu(Screen.feedRow(a, trip), "Change my vote");
		shadowOf(Looper.getMainLooper()).idle();
		answer(Screen.feedRow(a, trip), 3).performClick();
		Screen.waitFor(() -> voted(m, 2).getVoted().getVote() == 3f);

		// Report, after the confirm dialog: the question leaves alice's feed.
		menu(Screen.feedRow(a, "Should #football matches use video referees?"), "Report this question");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you really want to report this?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screen.waitFor(() -> "Thank you".equals(ShadowToast.getTextOfLatestToast()));
		for (Question q : Screen.io(() -> m.Channels.getQuestionsByChannel(2, 20, 0)))
			assertFalse(q.getId() == 5);

		// Reopened, the hidden vote offers to show it again.
		final MainActivity again = Screen.hotFeed();
		menu(Screen.feedRow(again, "How many hours do you sleep per night? #health"), "Your vote is private: show it");
		Screen.waitFor(() -> voted(m, 4).getVoted().getIsPublic());
		assertTrue(menuTitles(Screen.feedRow(again, "How many hours do you sleep per night? #health")).contains("Hide my vote"));
	}

	@Test
	public void shareAuthorCommunityStripAndRepost() throws Exception {
		Screen.backend();
		final Model m = Screen.signIn("alice@example.org", "alice123");
		final MainActivity a = Screen.hotFeed();

		// A card voted in an earlier session shows its strip filled, and switching tabs while the
		// strips load crashes nothing.
		for (int i = 0; i < 4; i++) {
			((TextView) a.mLlSubTabs.getChildAt(1)).performClick();
			Screen.waitFor(() -> Screen.feed(a) != null);
			((TextView) a.mLlSubTabs.getChildAt(0)).performClick();
			Screen.waitFor(() -> Screen.feed(a) != null);
		}
		final View sleep = Screen.feedRow(a, "How many hours do you sleep per night? #health");
		Screen.waitFor(() -> strip(sleep).getChildCount() == 4);
		assertEquals(View.VISIBLE, strip(sleep).getVisibility());

		// Its buttons lie below the strip: a tap on the menu icon opens the menu, and one on the
		// author's name the profile.
		assertTrue(actions(sleep).getTop() >= strip(sleep).getBottom());
		tap(sleep, sleep.findViewById(R.id.iv_action_overflow));
		assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
		tap(sleep, sleep.findViewById(R.id.tv_name));
		assertTrue(Screen.tabTop(a) instanceof ProfileFragment);
		a.onBackPressed();
		Screen.waitFor(() -> Screen.feed(a) != null);

		// Share: a send intent with the question's link.
		actions(Screen.feedRow(a, "How many hours do you sleep per night? #health")).getChildAt(2).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.sample-survey.example/question/4"));

		// The author's row opens the author's profile.
		Screen.feedRow(a, "How much do you spend on lunch? #food").findViewById(R.id.rl_top).performClick();
		assertTrue(Screen.tabTop(a) instanceof ProfileFragment);
		assertEquals(4, Screen.tabTop(a).getArguments().getInt("account_id"));
		a.onBackPressed();
		Screen.waitFor(() -> Screen.feed(a) != null);

		// After a vote the card's community strip shows the voters and a "+" tile, in that card
		// (here the second on screen).
		Screen.feedRow(a, "How was your weekend? #life");
		answer(Screen.shownRow(a, "Pineapple on pizza? #food"), 1).performClick();
		final ViewPager strip = strip(Screen.shownRow(a, "Pineapple on pizza? #food"));
		Screen.waitFor(() -> strip.getChildCount() == 2);
		assertEquals(View.VISIBLE, strip.getVisibility());
		View plus = strip.getChildAt(0).findViewById(R.id.add).getVisibility() == View.VISIBLE ? strip.getChildAt(0) : strip.getChildAt(1);
		assertEquals(View.VISIBLE, plus.findViewById(R.id.add).getVisibility());
		((View) plus.findViewById(R.id.add).getParent()).performClick();
		assertTrue(Screen.tabTop(a) instanceof CommunityFragment);

		// Repost, on the similar-questions screen that asking a like question opens.
		a.mBottomTabs.getChildAt(2).performClick();
		Screen.waitFor(() -> Screen.tabTop(a) instanceof ComposeFragment && Screen.tabTop(a).getView() != null);
		Screen.tabTop(a).getView().findViewById(R.id.rl_binary).performClick();
		Screen.waitFor(() -> Screen.tabTop(a) instanceof ComposeQuestionFragment && Screen.tabTop(a).getView() != null);
		View compose = Screen.tabTop(a).getView();
		((EditText) compose.findViewById(R.id.et_question)).setText("Pineapple pizza tonight?");
		LinearLayout answers = (LinearLayout) compose.findViewById(R.id.ll_answer);
		((EditText) ((ViewGroup) answers.getChildAt(0)).getChildAt(0)).setText("Yes");
		((EditText) ((ViewGroup) answers.getChildAt(1)).getChildAt(0)).setText("No");
		compose.findViewById(R.id.button_ask).performClick();
		Screen.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SimilarQuestionFragment
				&& a.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null);
		View similar = a.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		final ListView list = (ListView) similar.findViewById(R.id.listView);
		Screen.waitFor(() -> list.getChildCount() > 0);
		View repost = null;
		for (int i = 0; repost == null && i < list.getChildCount(); i++)
			repost = list.getChildAt(i).findViewById(R.id.button_repost);
		assertEquals("Pineapple on pizza? #food", ((TextView) ((View) repost.getParent()).findViewById(R.id.tv_question)).getText().toString());
		assertEquals(View.VISIBLE, repost.getVisibility());
		repost.performClick();
		Screen.waitFor(() -> Screen.tabTop(a) instanceof ProfileFragment);
		assertTrue(Screen.io(() -> m.Questions.getQuestion(7)).isReposted());
	}

	@Test
	public void aStarVoteJustSentAgreesInTheCommunityWithTheSameStars() throws Exception {
		Screen.backend();
		Screen.signIn("dmitri@example.org", "dmitri123");
		final MainActivity a = Screen.hotFeed();
		String library = "Rate the new city library #books";

		// Four stars; alice gave four and bob five. From the card's "+" and from the strip's "+" tile.
		answer(Screen.feedRow(a, library), 3).performClick();
		for (int i = 0; i < 2; i++) {
			final ViewPager strip = strip(Screen.feedRow(a, library));
			Screen.waitFor(() -> strip.getChildCount() == 4);
			if (i == 0) {
				Screen.click(Screen.shownRow(a, library).findViewById(R.id.iv_add_community));
			} else {
				for (int c = 0; c < strip.getChildCount(); c++)
					if (strip.getChildAt(c).findViewById(R.id.add).getVisibility() == View.VISIBLE)
						Screen.click((View) strip.getChildAt(c).findViewById(R.id.add).getParent());
			}
			Screen.waitFor(() -> Screen.top(a) instanceof CommunityFragment && Screen.rows(a) == 3);
			assertNotNull(Screen.find(Screen.row(a, "alice"), "Agreed with you"));
			assertNotNull(Screen.find(Screen.row(a, "bob"), "Voted 5"));
			Screen.back(a);
			Screen.waitFor(() -> Screen.feed(a) != null);
		}
	}

	/** My stored number vote changed from 7 to 14 hours: the average takes the new vote in place of the old (6.5, 8 and 14 give 9.5). */
	@Test
	public void aChangedNumberVoteReplacesTheOldOneInTheAverage() throws Exception {
		Screen.backend();
		final Model m = Screen.signIn("alice@example.org", "alice123");
		final MainActivity a = Screen.hotFeed();
		String sleep = "How many hours do you sleep per night? #health";
		menu(Screen.feedRow(a, sleep), "Change my vote");
		shadowOf(Looper.getMainLooper()).idle();
		SeekBar bar = (SeekBar) Screen.feedRow(a, sleep).findViewById(R.id.seekBar);
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		bar.setProgress(100);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals("9.5 average", ((TextView) Screen.shownRow(a, sleep).findViewById(R.id.tv_question_number_bottom)).getText().toString());
		Screen.waitFor(() -> voted(m, 4).getVoted().getVote() == 14f);
		assertTrue(text(Screen.feedRow(a, sleep)).contains("9.5 average"));
	}

	// ------------------------------------------------------------------ helpers

	/** The question as the server has it, when the signed-in user has voted on it; else null. */
	private static Question voted(final Model m, final int id) throws Exception {
		Question q = Screen.io(() -> m.Questions.getQuestion(id));
		return q.getVoted() == null ? null : q;
	}

	private static boolean contains(MainActivity a, String question) {
		for (int i = 0; i < Screen.feed(a).getCount(); i++)
			if (Screen.feed(a).getItem(i).getQuestion().equals(question))
				return true;
		return false;
	}

	private static View answer(View row, int i) {
		return ((ViewGroup) row.findViewById(R.id.rl_answer)).getChildAt(i);
	}

	/** The row's community strip (each row's strip has an id of its own). */
	private static ViewPager strip(View view) {
		if (view instanceof ViewPager)
			return (ViewPager) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (strip(((ViewGroup) view).getChildAt(i)) != null)
					return strip(((ViewGroup) view).getChildAt(i));
		return null;
	}

	/** Taps the row where the target lies, as a finger would: the topmost view there takes it. */
	private static void tap(View row, View target) {
		int[] r = new int[2], t = new int[2];
		row.getLocationInWindow(r);
		target.getLocationInWindow(t);
		float x = t[0] - r[0] + target.getWidth() / 2f, y = t[1] - r[1] + target.getHeight() / 2f;
		ShadowPopupMenu.setLatestPopupMenu(null);
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		Screen.waitFor(() -> true);
	}

	private static LinearLayout actions(View row) {
		return (LinearLayout) row.findViewById(R.id.ll_actions);
	}

	/** The visible texts of a view. */
	private static List<String> text(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE)
			return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(text(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	private static Menu openMenu(View row) {
		row.findViewById(R.id.iv_action_overflow).performClick();
		return ShadowPopupMenu.getLatestPopupMenu().getMenu();
	}

	private static List<String> menuTitles(View row) {
		Menu menu = openMenu(row);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	/** Opens the row's menu and taps the item with this title. */
	private static void menu(View row, String title) {
		Menu menu = openMenu(row);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				((MenuItemImpl) menu.getItem(i)).invoke();
				return;
			}
		throw new AssertionError("no menu item " + title);
	}
}
