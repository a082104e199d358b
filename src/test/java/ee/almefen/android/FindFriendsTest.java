package ee.almefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.URLDecoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;

/** Job 33: find friends on the Featured, Facebook, Twitter and Contacts tabs; follow and unfollow. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendsTest {

	@Test
	public void findFriendsOnEveryTabAndFollowThem() throws Exception {
		FindFriendsActivity ff = openFindFriends();

		// Featured: alice already follows carmen; a search by name finds dmitri, whom she follows
		ListView list = list(ff, FindFeaturedFriendsFragment.class, "carmen");
		assertEquals("Unfollow", button(list, "carmen").getText().toString());
		search(ff).setQuery("dmitri", false);
		list = list(ff, FindFeaturedFriendsFragment.class, "dmitri");
		button(list, "dmitri").performClick();
		ListView featured = list;
		Screen.waitFor(() -> "Unfollow".equals(button(featured, "dmitri").getText().toString()));
		assertTrue(following(4));

		// Facebook: linked through the sign-in, dmitri (a Facebook user) is listed; unfollow him
		ff.mLlSubTabs.getChildAt(1).performClick();
		ListView facebook = list(ff, FindFacebookFriendsFragment.class, "dmitri");
		assertEquals("Unfollow", button(facebook, "dmitri").getText().toString());
		button(facebook, "dmitri").performClick();
		Screen.waitFor(() -> "Follow".equals(button(facebook, "dmitri").getText().toString()));
		assertFalse(following(4));

		// Twitter: signing in on the Twitter page lists eve, whom the Twitter account follows
		twitter4j.Twitter.addFriend(twitter4j.Twitter.LOCAL_USER_ID, 500005);
		ff.mLlSubTabs.getChildAt(2).performClick();
		signInToTwitter(ff);
		ListView twitter = list(ff, FindTwitterFriendsFragment.class, "eve");
		assertEquals("Follow", button(twitter, "eve").getText().toString());

		// Contacts: the phone's e-mail addresses find bob (followed) and eve, and no one else
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ff.mLlSubTabs.getChildAt(3).performClick();
		ListView contacts = list(ff, FindContactFriendsFragment.class, "eve");
		assertEquals(2, contacts.getAdapter().getCount());
		assertEquals("Unfollow", button(contacts, "bob").getText().toString());
		assertEquals("Follow", button(contacts, "eve").getText().toString());
	}

	@Test
	public void submittedSearchOnTheFacebookAndContactsTabsAsksTheServer() throws Exception {
		FindFriendsActivity ff = openFindFriends();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

		ff.mLlSubTabs.getChildAt(1).performClick();
		list(ff, FindFacebookFriendsFragment.class, "dmitri");
		search(ff).setQuery("carmen", true);
		assertEquals("Unfollow", button(list(ff, FindFacebookFriendsFragment.class, "carmen"), "carmen").getText().toString());

		ff.mLlSubTabs.getChildAt(3).performClick();
		list(ff, FindContactFriendsFragment.class, "bob");
		search(ff).setQuery("dmitri", true);
		assertEquals("Follow", button(list(ff, FindContactFriendsFragment.class, "dmitri"), "dmitri").getText().toString());
	}

	/** Slip: with no model (the process was restarted), the screen stayed open behind the intro screen. */
	@Test
	public void withoutAModelTheIntroReplacesTheTask() {
		FindFriendsActivity ff = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
		Screen.waitFor(() -> true);
		assertTrue(ff.isFinishing());
		Intent intro = shadowOf(ff).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
		assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	/** Nobody found on the Facebook tab (dmitri is its only user) or on Contacts: the tab shows, not a lasting spinner. */
	@Test
	public void aTabWithNobodyFoundStopsLoading() throws Exception {
		FindFriendsActivity ff = openFindFriends("dmitri@example.org", "dmitri123");
		Robolectric.setupContentProvider(Strangers.class, ContactsContract.AUTHORITY);
		ff.mLlSubTabs.getChildAt(1).performClick();
		loaded(ff, FindFacebookFriendsFragment.class);
		ff.mLlSubTabs.getChildAt(3).performClick();
		loaded(ff, FindContactFriendsFragment.class);
	}

	private static FindFriendsActivity openFindFriends() throws Exception {
		return openFindFriends("alice@example.org", "alice123");
	}

	/** Signs in, then opens Find friends from the main screen's overflow menu. */
	private static FindFriendsActivity openFindFriends(String email, String password) throws Exception {
		MainActivity main = Screen.mainScreen(email, password);
		((android.view.ViewGroup) main.mRlActionBar.getChildAt(2)).getChildAt(0).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.find_friends));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FindFriendsActivity.class.getName(), intent.getComponent().getClassName());
		FindFriendsActivity ff = Robolectric.buildActivity(FindFriendsActivity.class, intent).setup().get();
		assertEquals("Find friends", ((TextView) ff.findViewById(R.id.tv_title)).getText().toString());
		// title and back arrow in white, readable on the theme's colour as on the main screen
		assertEquals(Color.WHITE, ((TextView) ff.findViewById(R.id.tv_title)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((ImageView) ff.mRlActionBar.getChildAt(1)).getImageTintList().getDefaultColor());
		return ff;
	}

	/** Follows the Twitter page to its "Sign in" link; its result goes back to Find friends. */
	private static void signInToTwitter(FindFriendsActivity ff) throws Exception {
		ShadowActivity shadow = shadowOf(ff);
		Screen.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		TwitterWebViewActivity web = Robolectric.buildActivity(TwitterWebViewActivity.class, started.intent).setup().get();
		String page = URLDecoder.decode(started.intent.getStringExtra("URL").substring("data:text/html,".length()), "UTF-8");
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(page, link.find());
		assertTrue(web.checkCallbackUrl(link.group(1).replace("&amp;", "&")));
		shadow.receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
	}

	/** Waits until the tab shown is the given one and its list holds the user. */
	private static ListView list(FindFriendsActivity ff, Class<?> tab, String username) {
		Screen.waitFor(() -> tab.isInstance(Screen.top(ff)) && Screen.top(ff).getView() != null
				&& row(listOf(ff), username) != null);
		return listOf(ff);
	}

	/** Waits until the tab shown is the given one and its loading view is gone; its body then shows. */
	private static void loaded(FindFriendsActivity ff, Class<?> tab) {
		Screen.waitFor(() -> tab.isInstance(Screen.top(ff)) && Screen.top(ff).getView() != null
				&& Screen.top(ff).getView().findViewById(R.id.ll_loading).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, Screen.top(ff).getView().findViewById(R.id.rl_body).getVisibility());
	}

	private static ListView listOf(FindFriendsActivity ff) {
		return (ListView) Screen.top(ff).getView().findViewById(R.id.listView);
	}

	private static SearchView search(FindFriendsActivity ff) {
		return (SearchView) Screen.top(ff).getView().findViewById(R.id.sv_search);
	}

	private static View row(ListView list, String username) {
		ListAdapter adapter = list.getAdapter();
		if (adapter == null)
			return null;
		for (int i = 0; i < adapter.getCount(); i++)
			if (username.equals(((User) adapter.getItem(i)).getUsername()))
				return adapter.getView(i, null, list);
		return null;
	}

	private static Button button(ListView list, String username) {
		return (Button) row(list, username).findViewById(R.id.button_follow);
	}

	/** Whether alice follows the user, as the server says. */
	private static boolean following(int userId) throws Exception {
		Model model = Screen.model();
		List<User> users = Screen.io(() -> model.Users.getFollowingUsers(1, null, null));
		for (User u : users)
			if (u.getId() == userId)
				return true;
		return false;
	}

	/** Contacts of whom none uses the app. */
	public static class Strangers extends Contacts {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.getPath().startsWith("/contacts"))
				return super.query(uri, projection, selection, args, sort);
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.DATA });
			c.addRow(new Object[] { "stranger" + args[0] + "@example.net" });
			return c;
		}
	}

	/** The phone's contacts: three people, each with one e-mail address. */
	public static class Contacts extends ContentProvider {
		private static final String[] EMAILS = { "bob@example.org", "eve@example.org", "nobody@example.net" };

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.getPath().startsWith("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
				for (int i = 0; i < EMAILS.length; i++)
					c.addRow(new Object[] { i });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.DATA });
			c.addRow(new Object[] { EMAILS[Integer.parseInt(args[0])] });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
