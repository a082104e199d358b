package ee.almefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import backend.BackendServer;
import com.pusher.client.Pusher;
import ee.almefen.android.model.Account;
import ee.almefen.android.model.Expressed;
import ee.almefen.android.net.Request;
import ee.almefen.android.util.billing.IabHelper;
import ee.almefen.android.util.billing.Purchase;
import net.hockeyapp.android.CrashManager;

/** The main screen signed in as alice (id 1, 10 coins, 60 credits): jobs 10 to 17. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** Job 10: each bottom tab keeps its own stack, tapping the current tab pops to its root, back pops and then leaves. */
	@Test
	public void bottomTabsKeepTheirOwnStacks() throws Exception {
		// Tab 0 is the start tab; its root is the question feed.
		MainActivity main = signIn(new Intent());
		assertTrue(Screen.top(main) instanceof QuestionFragment);

		tab(main, 1);
		ExploreFragment explore = (ExploreFragment) Screen.top(main);
		// Opening a channel pushes a new fragment onto the Explore tab's own stack; the tab visits
		// below must leave that stack untouched.
		openChannel(main, "Sport");
		Fragment sport = Screen.top(main);
		assertTrue(sport instanceof ExploreChannelCashFragment);

		tab(main, 3);
		assertTrue(Screen.top(main) instanceof ProfileFragment);
		tab(main, 2);
		assertTrue(Screen.top(main) instanceof ComposeFragment);
		tab(main, 4);
		assertTrue(Screen.top(main) instanceof NotificationFragment);
		tab(main, 1);
		// The same fragment instance comes back, not a rebuilt one, which proves the tab's stack
		// was kept while the other tabs were shown.
		assertSame(sport, Screen.top(main));
		// A second tap on the tab already shown pops its stack to the root.
		tab(main, 1);
		assertSame(explore, Screen.top(main));

		openChannel(main, "Tech");
		// Back pops the Tech channel, leaving the Explore root on top.
		main.onBackPressed();
		Screen.waitFor(() -> true);
		assertSame(explore, Screen.top(main));
		// Cleared so that the next started activity read below can only come from the second back
		// press.
		shadowOf(main).clearNextStartedActivities();
		// With only the root left, back starts the home screen instead of popping, and the tab's
		// root stays in place.
		main.onBackPressed();
		Screen.waitFor(() -> true);
		Intent home = shadowOf(main).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertSame(explore, Screen.top(main));
		tab(main, 0);
		assertTrue(Screen.top(main) instanceof QuestionFragment);
	}

	/** Job 11: the level, credits and coins pop-ups with their "Got it", and the redeem page. */
	@Test
	public void cashBarPopupsAndRedeemPage() throws Exception {
		// The fixture account holds 10 coins and 60 credits, and the cash bar shows them as plain
		// text.
		MainActivity main = signIn(new Intent());
		Account account = Screen.app().getMyAccount();
		assertEquals("10", main.mTvCoins.getText().toString());
		assertEquals("60", main.mTvCredits.getText().toString());
		assertEquals(account.getLevel().getTotal() + "", main.mTvLevel.getText().toString());

		main.findViewById(R.id.rl_level).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_popup).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_popup_content_level).getVisibility());
		// Each level line must show its part's current value floored and a bar at current/next in
		// percent, rounded up; see checkLevel for a worked case.
		checkLevel(main, R.id.tv_level_1, R.id.progress_bar_level_1, account.getLevel().getFollowers());
		checkLevel(main, R.id.tv_level_2, R.id.progress_bar_level_2, account.getLevel().getExpressed());
		checkLevel(main, R.id.tv_level_3, R.id.progress_bar_level_3, account.getLevel().getCollected());
		gotIt(main, "Got it");

		main.findViewById(R.id.rl_credits).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_popup_content_credits).getVisibility());
		gotIt(main, "Got it");

		main.findViewById(R.id.rl_coins).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_popup_content_coins).getVisibility());
		// The coins pop-up reuses the same button with a different label, so it is not closed with
		// gotIt.
		assertEquals("Buy coins", Screen.text(main, R.id.button_got_it));
		// Redeem opens a dialog whose web view loads the redeem page, with the stored token
		// URL-encoded as access_token.
		main.findViewById(R.id.tv_redeem_coins).performClick();
		AlertDialog redeem = ShadowAlertDialog.getLatestAlertDialog();
		String url = shadowOf((WebView) shadowOf(redeem).getView()).getLastLoadedUrl();
		assertEquals("http://localhost:18089/redeem?access_token=" + URLEncoder.encode(Request.getPreferences(main, "token"), "UTF-8"), url);
		// The page is fetched through Screen.io and must report the account's 10 coins.
		assertTrue(Screen.io(() -> get(url)).contains("you have <b>10</b> coins"));
	}

	/** Job 12: the billing stand-in answers unpaid; a paid store (here only) credits the pack; boost spends coins. */
	@Test
	public void buyCoinsThenBoostAQuestion() throws Exception {
		MainActivity main = signIn(new Intent());
		main.findViewById(R.id.rl_coins).performClick();
		// The pop-up's button opens the purchase dialog fragment, which is then found by its tag.
		main.findViewById(R.id.button_got_it).performClick();
		Screen.waitFor(() -> true);
		IapDialogFragment iap = (IapDialogFragment) main.getFragmentManager().findFragmentByTag("IapDialogFragment");
		LinearLayout packs = (LinearLayout) iap.getView().findViewById(R.id.ll_line_iap);
		// Reads the coin amount of each pack row in list order; six packs are expected.
		List<String> coins = new ArrayList<String>();
		for (int i = 0; i < packs.getChildCount(); i++)
			coins.add(((TextView) packs.getChildAt(i).findViewById(R.id.tv_coins_iap)).getText().toString());
		assertEquals("[25, 50, 110, 250, 620, 1300]", coins.toString());

		// With the default store no payment happens, so both the server balance and the screen
		// stay at 10.
		packs.getChildAt(0).performClick();
		Screen.waitFor(() -> true);
		assertEquals(10, (int) Screen.io(() -> Screen.model().Accounts.getAccount().getCoins()));
		assertEquals("10", main.mTvCoins.getText().toString());

		// Saved because sStore is static and shared by every test in the process.
		IabHelper.Store unpaid = IabHelper.sStore;
		IabHelper.sStore = new IabHelper.Store() {
			@Override
			public Purchase pay(final Activity activity, String sku, final int requestCode, String payload) {
				// Plays Google Play: the purchase result comes back to the activity.
				String json = "{\"orderId\":\"test-order-1\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-1\"}";
				final Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
						.putExtra("INAPP_DATA_SIGNATURE", "signature");
				// Posted to the main looper rather than called directly, so pay returns first and
				// the result arrives afterwards, like an answer from another screen.
				new Handler(Looper.getMainLooper()).post(() -> ((MainActivity) activity).onActivityResult(requestCode, Activity.RESULT_OK, data));
				return new Purchase(sku, json, "signature");
			}
		};
		try {
			packs.getChildAt(0).performClick();
			// The first pack adds 25 coins, so the balance goes from 10 to 35; waiting on the text
			// avoids racing the server round trip.
			Screen.waitFor(() -> "35".equals(main.mTvCoins.getText().toString()));
		} finally {
			// Restored in finally, so a failed wait cannot leave the paying store in place for
			// other tests.
			IabHelper.sStore = unpaid;
		}
		assertEquals(35, (int) Screen.io(() -> Screen.model().Accounts.getAccount().getCoins()));
		iap.dismiss();

		main.findViewById(R.id.iv_close).performClick();

		// Boost the daily poll (question 8, voted by alice) from its row in the Hot feed.
		boostButton(main).performClick();
		Screen.waitFor(() -> true);
		IapDialogFragment boost = (IapDialogFragment) main.getFragmentManager().findFragmentByTag("IapDialogFragment");
		// The boost dialog works on the question the app holds as current, which tapping that
		// row's button sets.
		assertEquals(8, Screen.app().getQuestion().getId());
		assertEquals(View.VISIBLE, boost.getView().findViewById(R.id.ll_coin_balance).getVisibility());
		// After the purchase above, both numbers are 35, the full balance.
		assertEquals("35/35", ((TextView) boost.getView().findViewById(R.id.tv_use_coins_iap)).getText().toString());
		boost.getView().findViewById(R.id.button_price_iap).performClick();
		// Boosting moves all 35 coins from the account to question 8: the account goes from 35 to
		// 0 and the question ends at 35, and both sides are checked.
		Screen.waitFor(() -> "0".equals(main.mTvCoins.getText().toString()));
		assertEquals(0, (int) Screen.io(() -> Screen.model().Accounts.getAccount().getCoins()));
		assertEquals(35, Screen.io(() -> Screen.model().Questions.getQuestion(8)).getCoins());
	}

	/** Job 13: the overflow menu's five entries. */
	@Test
	public void overflowMenu() throws Exception {
		MainActivity main = signIn(new Intent());
		menu(main, R.id.rate_voice_polls);
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rate entry opens this package's store page through a market: URI.
		assertEquals("market://details?id=ee.almefen.android", rate.getDataString());

		menu(main, R.id.find_friends);
		assertEquals(FindFriendsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		menu(main, R.id.invite_friends);
		// Invite goes through a chooser, so the real send intent is the chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Join me on Voice Polls"));

		// The credits entry shows the cash bar and opens the credits pop-up; closing the pop-up
		// must bring the action bar back.
		menu(main, R.id.credits);
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_cashBar).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_popup_content_credits).getVisibility());
		gotIt(main, "Got it");
		assertEquals(View.VISIBLE, main.findViewById(R.id.actionBar).getVisibility());

		menu(main, R.id.settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 14: the offline overlay follows the connectivity broadcast. */
	@Test
	public void offlineOverlay() throws Exception {
		MainActivity main = signIn(new Intent());
		View ghost = main.findViewById(R.id.rl_ghost);
		// network sets wifi and mobile to the same state before broadcasting, so the overlay
		// follows whatever the receiver reads from the manager.
		network(main, false);
		assertEquals(View.VISIBLE, ghost.getVisibility());
		network(main, true);
		assertEquals(View.GONE, ghost.getVisibility());
	}

	/** Job 15: the GCM id reaches the server; a pushed message posts a notification that opens the Activity tab. */
	@Test
	public void pushRegistersAndOpensTheActivityTab() throws Exception {
		MainActivity main = signIn(new Intent());
		// Registration and upload run in the background, so the test waits until both the local id
		// and user 1's server copy exist before comparing them.
		Screen.waitFor(() -> !MainActivity.getRegistrationId(main).isEmpty() && server(1, "gcmToken") != null);
		assertEquals(MainActivity.getRegistrationId(main), server(1, "gcmToken"));

		// Built as a GCM message arrives: the receive action, addressed by the app's package as
		// its category.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("ee.almefen.android")
				.putExtra("title", "New vote").putExtra("message", "bob voted on your question");
		main.sendBroadcast(push);
		Screen.waitFor(() -> true);
		// The receiver only starts GcmIntentService; Robolectric records that start without
		// running it, so the test takes the intent from the application shadow and handles it
		// directly.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, service).create().get().onHandleIntent(service);
		// The wake lock taken for the service must be released once handling ends.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_VOICE);
		assertEquals("New vote", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("bob voted on your question", notification.extras.getString(Notification.EXTRA_TEXT));
		// The pending intent may hold several intents; the last one is the activity it finally
		// opens.
		Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
		Intent open = opens[opens.length - 1];
		assertEquals(IntroActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("NotificationFragment", open.getStringExtra("SetFragment"));

		// IntroActivity's autologin (issue #4) forwards SetFragment to MainActivity, which opens the Activity tab.
		MainActivity fromPush = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("SetFragment", open.getStringExtra("SetFragment"))).setup().get();
		Screen.waitFor(() -> true);
		assertTrue(Screen.top(fromPush) instanceof NotificationFragment);
		assertEquals("tab_activity", fromPush.mCurrentTab);
	}

	/** Slip: the GCM id was kept before its upload, so an upload that failed once was never sent again. */
	@Test
	public void pushTokenUploadThatFailedIsSentOnTheNextStart() throws Exception {
		Screen.backend();
		Screen.signIn("alice@example.org", "alice123");
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = manager.getActiveNetworkInfo();
		// With no active network, the first start's token upload cannot reach the server.
		shadowOf(manager).setActiveNetworkInfo(null);
		MainActivity offline = Screen.main();
		// mPushTokenTask is private, so reflection reads it; the test waits for the task to
		// finish, whether or not it succeeded, before restoring the network.
		Field task = MainActivity.class.getDeclaredField("mPushTokenTask");
		task.setAccessible(true);
		Screen.waitFor(() -> ((android.os.AsyncTask<?, ?, ?>) task.get(offline)).getStatus() == android.os.AsyncTask.Status.FINISHED);
		shadowOf(manager).setActiveNetworkInfo(online);
		// A second start with the network back must upload the id that the app holds.
		MainActivity next = Screen.main();
		Screen.waitFor(() -> server(1, "gcmToken") != null);
		assertEquals(MainActivity.getRegistrationId(next), server(1, "gcmToken"));
	}

	/** Slip: extras without a SetFragment key crashed the main screen; it opens on the hot feed. */
	@Test
	public void extrasWithoutSetFragmentOpenTheHotFeed() throws Exception {
		// The extras carry only question_id, with no SetFragment key, and the screen must still
		// open on the default hot-feed tab.
		MainActivity main = signIn(new Intent().putExtra("question_id", 7));
		assertEquals("tab_question_hot", main.mCurrentTab);
		assertTrue(Screen.top(main) instanceof QuestionFragment);
	}

	/** Job 16: a "refresh" or "level" event on private-<account id> reloads the account and the cash bar. */
	@Test
	public void liveRefreshReloadsTheCashBar() throws Exception {
		MainActivity main = signIn(new Intent());
		assertEquals("10", main.mTvCoins.getText().toString());
		// Question 7 (bob's) holds coins: alice's first vote on it pays her one coin.
		assertTrue(Screen.io(() -> Screen.model().Questions.vote(7, 0, true)));
		Pusher.deliver("private-1", "event", "{\"type\":\"refresh\"}");
		Screen.waitFor(() -> "11".equals(main.mTvCoins.getText().toString()));

		// Question 9 (eve's) holds none: the vote pays a credit.
		assertTrue(Screen.io(() -> Screen.model().Questions.vote(9, 4, true)));
		// A level event also reloads the account: credits go from 60 to 61.
		Pusher.deliver("private-1", "event", "{\"type\":\"level\"}");
		Screen.waitFor(() -> "61".equals(main.mTvCredits.getText().toString()));
	}

	/** Job 17: pings on start, resume, pause and stop; the launcher's analytics event reaches the server; HockeyApp registered on resume. */
	@Test
	public void lifecyclePingsAnalyticsAndCrashReporting() throws Exception {
		// The intro screen stays alive through the main screen's lifecycle and is torn down only
		// at the end, after which its landing event must reach the store.
		ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
		ActivityController<MainActivity> controller = Screen.mainScreen("alice@example.org", "alice123", new Intent());
		// CrashManager keeps its registered context in a private static weak reference; reading it
		// by reflection shows that the main activity registered itself during setup.
		Field registered = CrashManager.class.getDeclaredField("weakContext");
		registered.setAccessible(true);
		assertSame(controller.get(), ((java.lang.ref.WeakReference<?>) registered.get(null)).get());
		// User 1's last recorded ping follows each lifecycle step in turn: resume after setup,
		// then pause, then stop.
		Screen.waitFor(() -> "resume".equals(server(1, "lastPing")));
		controller.pause();
		Screen.waitFor(() -> "pause".equals(server(1, "lastPing")));
		controller.stop();
		Screen.waitFor(() -> "stop".equals(server(1, "lastPing")));

		intro.pause().stop().destroy();
		// User id 0 selects the store itself, where the event names are kept.
		Screen.waitFor(() -> ((List<?>) server(0, "mEvents")).contains("landing"));
	}

	// ---------------------------------------------------------------- helpers

	/** Logs alice in as LoginActivity does (token, user, account, profile), then opens the main screen. */
	private static MainActivity signIn(Intent intent) throws Exception {
		return Screen.mainScreen("alice@example.org", "alice123", intent).get();
	}

	/**
	 * The index picks the bottom bar child: 0 questions, 1 explore, 2 compose, 3 profile, 4
	 * activity, as the first test checks.
	 */
	private static void tab(MainActivity main, int index) {
		main.mBottomTabs.getChildAt(index).performClick();
		Screen.waitFor(() -> true);
	}

	private static void openChannel(MainActivity main, String name) {
		// Waits until the channel list has rows, then clicks the first row whose name matches; no
		// view is passed, so the click carries only position and id.
		ListView channels = (ListView) Screen.top(main).getView().findViewById(R.id.listView);
		Screen.waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getCount() > 0);
		for (int i = 0; i < channels.getAdapter().getCount(); i++) {
			if (name.equals(((ee.almefen.android.model.Channel) channels.getAdapter().getItem(i)).getName())) {
				channels.performItemClick(null, i, i);
				Screen.waitFor(() -> true);
				return;
			}
		}
		// Reached only when no row has the name.
		throw new AssertionError("no channel " + name);
	}

	/** The Boost button of the first question row that shows its actions. */
	private static Button boostButton(MainActivity main) {
		// Only rows laid out as children are searched, so the wanted row must be on screen; Boost
		// is taken as the second child of the actions bar.
		ListView rows = (ListView) Screen.top(main).getView().findViewById(R.id.listView);
		Screen.waitFor(() -> rows.getAdapter() != null && rows.getChildCount() > 0);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View actions = rows.getChildAt(i).findViewById(R.id.ll_actions);
			if (actions != null && actions.getVisibility() == View.VISIBLE)
				return (Button) ((LinearLayout) actions).getChildAt(1);
		}
		throw new AssertionError("no question row with actions");
	}

	/**
	 * For current 2.5 of next 5, the label must read Level 2 and the bar 50; for 3 of 4, Level 3
	 * and 75.
	 */
	private static void checkLevel(MainActivity main, int label, int bar, Expressed part) {
		assertEquals("Level " + (int) Math.floor(part.getCurrent()), Screen.text(main, label));
		assertEquals((int) Math.ceil(part.getCurrent() / part.getNext() * 100), ((ProgressBar) main.findViewById(bar)).getProgress());
	}

	/**
	 * The label is checked before the click, so a wrong pop-up fails here; afterwards the
	 * container must be INVISIBLE rather than GONE.
	 */
	private static void gotIt(MainActivity main, String label) {
		assertEquals(label, Screen.text(main, R.id.button_got_it));
		main.findViewById(R.id.button_got_it).performClick();
		Screen.waitFor(() -> true);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.rl_popup).getVisibility());
	}

	/** Opens the overflow menu from the action bar and picks an entry. */
	private static void menu(MainActivity main, int item) {
		((android.view.ViewGroup) main.mRlActionBar.getChildAt(2)).getChildAt(0).performClick();
		// Robolectric records the last popup menu shown; null means the tap opened none.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertNotNull(popup);
		// performIdentifierAction returns false when no item has that id, so a missing entry fails
		// here.
		assertTrue(popup.getMenu().performIdentifierAction(item, 0));
		Screen.waitFor(() -> true);
	}

	private static void network(MainActivity main, boolean up) {
		ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detailed = up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		// Both network types get the same state, so the result does not depend on which one the
		// app checks.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, up, state));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_MOBILE, 0, up, state));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screen.waitFor(() -> true);
	}

	/** A field of a user (or with user 0, of the store) as the backend stand-in holds it: what the app sends but never reads back. */
	private static Object server(int userId, String field) throws Exception {
		// BackendServer.start() yields the running server; its private mStore is read by
		// reflection.
		Field storeField = BackendServer.class.getDeclaredField("mStore");
		storeField.setAccessible(true);
		Object store = storeField.get(BackendServer.start());
		// Holds the store's monitor during the read, so any server code that also synchronizes on
		// it cannot change the field mid-read.
		synchronized (store) {
			Object holder = store;
			if (userId != 0) {
				Field users = store.getClass().getDeclaredField("mUsers");
				users.setAccessible(true);
				// The user is looked up by id in the private mUsers map.
				holder = ((Map<?, ?>) users.get(store)).get(userId);
			}
			Field f = holder.getClass().getDeclaredField(field);
			f.setAccessible(true);
			Object value = f.get(holder);
			// Lists are copied inside the lock, so the caller can inspect them after the lock is
			// released.
			return value instanceof List ? new ArrayList<Object>((List<?>) value) : value;
		}
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// response body as one string.
			return s.useDelimiter("\\A").next();
		}
	}
}

