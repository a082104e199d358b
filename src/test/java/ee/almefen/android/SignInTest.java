/*
 * Robolectric tests that walk sign-in and first run through real screens against the test backend.
 * Each test begins at intro(), which resets the backend, and moves from screen to screen with
 * click, type and open. open waits for the activity that the previous screen starts after its
 * background work, checks its class and builds it from that same intent. Results are read from
 * toasts, stored preferences, the application's user and account, and the backend through
 * Screen.io. twitterSignIn stands in for a browser: it reads the sign-in link from the page the
 * WebView was given and hands it to the page's client.
 */
package ee.almefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;
import ee.almefen.android.net.Request;

/** Sign-in and first run (jobs 1 to 9): the intro, the four ways in, reopening, the colour and connecting friends. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * Robolectric's ViewPager does not animate, so a partial fake drag is used to set a page
	 * offset and read the alphas it produces.
	 */
	@Test
	public void job1IntroCrossFadesTheBackgroundAndFillsThePageCircle() {
		IntroActivity intro = intro();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.viewPager);
		View image = intro.findViewById(R.id.resi);
		View background = intro.findViewById(R.id.intro_bg);
		LinearLayout circles = (LinearLayout) intro.findViewById(R.id.rl_circle);

		// A quarter drag from page 0 gives an offset of 0.25, so the image keeps 0.75 alpha and
		// the background gets 0.25.
		swipeQuarter(pager);
		assertEquals(0.75f, image.getAlpha(), 0.01f);
		assertEquals(0.25f, background.getAlpha(), 0.01f);

		// Passing false jumps straight to page 2 without a smooth scroll.
		pager.setCurrentItem(2, false);
		Screen.waitFor(() -> true);
		assertTrue(Screen.text(intro).contains("Answer questions and get rewards"));
		// Only the current page's circle uses circle_full; the others, such as circle 0, keep
		// circle.
		assertEquals(R.drawable.circle_full, ((ShadowDrawable) shadowOf(circles.getChildAt(2).getBackground())).getCreatedFromResId());
		assertEquals(R.drawable.circle, ((ShadowDrawable) shadowOf(circles.getChildAt(0).getBackground())).getCreatedFromResId());

		pager.setCurrentItem(3, false);
		// From page 3 the same quarter drag gives the reverse fade: 0.25 for the image and 0.75
		// for the background.
		swipeQuarter(pager);
		assertEquals(0.25f, image.getAlpha(), 0.01f);
		assertEquals(0.75f, background.getAlpha(), 0.01f);
		pager.setCurrentItem(4, false);
		Screen.waitFor(() -> true);
		assertTrue(Screen.text(intro).contains("Log in with Facebook"));
	}

	@Test
	public void job2EmailLoginShowsTheServersErrorThenGoesToChooseColor() {
		IntroActivity intro = intro();
		// click returns the activity it clicked in, so open can wait for the next screen that
		// activity starts.
		LoginActivity login = open(LoginActivity.class, click(intro, R.id.rl_login));
		type(login, R.id.et_email, "alice@example.org");
		type(login, R.id.et_password, "wrong");
		click(login, R.id.button_login);
		// The toast text is the error message the server returned for the wrong password.
		assertEquals("Wrong email or password", toast());

		type(login, R.id.et_password, "alice123");
		open(ChooseColorActivity.class, click(login, R.id.button_login));
		// A successful login stores the token in the preferences that Request reads.
		assertTrue(Request.getPreferences(login, "token") != null);
		assertEquals("alice", Screen.app().getMyUser().getUsername());
		assertEquals("alice", Screen.app().getMyAccount().getUsername());
	}

	@Test
	public void job3SignUpRefusesATakenNameThenCreatesTheAccount() {
		IntroActivity intro = intro();
		// The seed data already holds "bob", which the server refuses.
		SignUpActivity signUp = open(SignUpActivity.class, click(intro, R.id.rl_sign_up));
		type(signUp, R.id.et_username, "bob");
		type(signUp, R.id.et_full_name, "Nina New");
		click(signUp, R.id.button_next);
		assertEquals(signUp.getString(R.string.usernameAlreadyTaken), toast());

		type(signUp, R.id.et_username, "nina");
		// The confirm step only opens once a name that is still free has passed the check.
		SignUpConfirmActivity confirm = open(SignUpConfirmActivity.class, click(signUp, R.id.button_next));
		type(confirm, R.id.et_email, "nina@example.org");
		type(confirm, R.id.et_password, "nina123");
		open(ChooseColorActivity.class, click(confirm, R.id.button_validate));
		assertEquals("nina", Screen.app().getMyAccount().getUsername());
		assertEquals("Nina New", Screen.app().getMyAccount().getName());
		// The new account is signed in: reopening goes straight to the main screen.
		assertEquals(MainActivity.class.getName(), next(Robolectric.buildActivity(IntroActivity.class).setup().get()).getComponent().getClassName());
	}

	@Test
	public void job4ForgottenPasswordShowsTheRecoverReply() {
		IntroActivity intro = intro();
		LoginActivity login = open(LoginActivity.class, click(intro, R.id.rl_login));
		ForgottenPasswordActivity forgotten = open(ForgottenPasswordActivity.class, click(login, R.id.tv_forgotten_password));
		type(forgotten, R.id.et_email, "alice@example.org");
		click(forgotten, R.id.button_send);
		// Only the start of the reply is checked.
		assertTrue(toast().startsWith("Password recovery recorded for alice@example.org"));
	}

	@Test
	public void job5FacebookLoginFindsTheLinkedAccount() {
		IntroActivity intro = intro();
		// The Facebook stand-in signs in the identity kept in its preferences: dmitri's Facebook id.
		intro.getSharedPreferences("facebook_stub", 0).edit().putString("user_id", "100004").commit();
		// Facebook login asks the server for the account linked to that id and goes on to choose a
		// colour.
		open(ChooseColorActivity.class, click(intro, R.id.button_login_facebook));
		assertEquals("dmitri", Screen.app().getMyUser().getUsername());
		assertTrue(Request.getPreferences(intro, "token") != null);
	}

	@Test
	public void job6TwitterLoginGoesThroughTheWebViewToChooseColor() throws Exception {
		IntroActivity intro = intro();
		click(intro, R.id.button_login_twitter);
		twitterSignIn(intro);
		open(ChooseColorActivity.class, intro);
		// The signed-in user's Twitter id must equal twitter4j.Twitter.LOCAL_USER_ID after the web
		// flow.
		assertEquals(twitter4j.Twitter.LOCAL_USER_ID, Screen.app().getMyUser().getTwitter_id());
	}

	/** Slip: Twitter sent the user back without a verifier, and the login progress stayed up with no word. */
	@Test
	public void job6TwitterSignInWithoutVerifierEndsTheProgress() throws Exception {
		IntroActivity intro = intro();
		click(intro, R.id.button_login_twitter);
		Intent request = next(intro);
		// The sign-in page is built from the intent the intro started for a result, so its result
		// can be returned to that request.
		TwitterWebViewActivity web = Robolectric.buildActivity(TwitterWebViewActivity.class, request).setup().get();
		// checkCallbackUrl must accept this callback URL, which carries "denied" and no verifier,
		// as its own.
		assertTrue(web.checkCallbackUrl("oauth://t4jsample?denied=declined"));
		// The page's result code and intent are handed back to the intro as the answer to its
		// request.
		shadowOf(intro).receiveResult(request, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		assertEquals("Twitter sign-in failed. Please try again.", toast());
		// The Twitter button is shown again once the attempt has ended.
		assertTrue(intro.findViewById(R.id.button_login_twitter).isShown());
	}

	@Test
	public void job7ReopenWhileSignedInGoesToMainWithThePushedFragment() {
		// signedIn leaves alice's token stored, so a fresh IntroActivity skips the intro and
		// starts MainActivity.
		signedIn();
		Intent push = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class).putExtra("SetFragment", "NotificationFragment");
		// The "SetFragment" extra from the push intent is expected to pass through to the
		// MainActivity intent.
		Intent main = next(Robolectric.buildActivity(IntroActivity.class, push).setup().get());
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("NotificationFragment", main.getStringExtra("SetFragment"));
		assertEquals("alice", Screen.app().getMyUser().getUsername());
	}

	@Test
	public void job8ChosenColourThemesConnectAndBackLogsOut() {
		// Each tap on a colour circle saves that colour and opens ConnectActivity.
		ChooseColorActivity choose = signedIn();
		// Circles and spacers alternate: child 2 is the second colour.
		ConnectActivity connect = open(ConnectActivity.class, click(((LinearLayout) choose.findViewById(R.id.ll_color_pick)).getChildAt(2)));
		String[] colors = choose.getResources().getStringArray(R.array.colors_answer_array);
		String[] dark = choose.getResources().getStringArray(R.array.colors_dark_array);
		// Child 2 is the second colour, so index 1 of both parallel arrays must be stored.
		assertEquals(colors[1], connect.getSharedPreferences("profile", 0).getString("startColor", null));
		assertEquals(dark[1], connect.getSharedPreferences("profile", 0).getString("darkColor", null));

		// Back on the colour screen logs out: it starts IntroActivity and clears the token.
		choose.onBackPressed();
		assertEquals(IntroActivity.class.getName(), next(choose).getComponent().getClassName());
		assertNull(Request.getPreferences(choose, "token"));
	}

	@Test
	public void job9ConnectSendsContactsFacebookAndTwitterAndNextGoesToMain() throws Exception {
		ChooseColorActivity choose = signedIn();
		ConnectActivity connect = open(ConnectActivity.class, click(((LinearLayout) choose.findViewById(R.id.ll_color_pick)).getChildAt(0)));
		// A model of its own is used only to read the backend on worker threads through Screen.io.
		final Model model = new Model(connect);
		final String me = String.valueOf(Screen.app().getMyUser().getId());

		// The two cursors give one contact with id 7 whose e-mail is bob's, so the upload finds
		// bob as a friend.
		shadowOf(connect.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, cursor(ContactsContract.Contacts._ID, "7"));
		shadowOf(connect.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI, cursor(ContactsContract.CommonDataKinds.Email.DATA, "bob@example.org"));
		click(connect, R.id.iv_contacts);
		// Next stays disabled while the contacts upload is running and is enabled once it
		// finishes.
		assertFalse(connect.findViewById(R.id.button_next).isEnabled());
		Screen.waitFor(() -> connect.findViewById(R.id.button_next).isEnabled());
		// getContacts with "phone" returns the friends matched from the uploaded contacts, with
		// bob first.
		assertEquals("bob", Screen.io(() -> model.Accounts.getContacts("phone", null)).get(0).getUsername());
		assertEquals(MainActivity.class.getName(), next(click(connect, R.id.button_next)).getComponent().getClassName());

		click(connect, R.id.iv_facebook);
		// Each poll reads the user again on a worker thread until the Facebook id is no longer 0.
		Screen.waitFor(() -> Screen.io(() -> model.Users.getUser(me)).getFacebook_id() != 0);
		click(connect, R.id.iv_twitter);
		twitterSignIn(connect);
		Screen.waitFor(() -> Screen.io(() -> model.Users.getUser(me)).getTwitter_id() == twitter4j.Twitter.LOCAL_USER_ID);
		// All three linked: it moves on to the main screen by itself.
		assertEquals(MainActivity.class.getName(), next(connect).getComponent().getClassName());
	}

	/** The launcher screen, with the backend stand-in reset. */
	private static IntroActivity intro() {
		// Every test runs on a freshly reset backend, so accounts created or linked by one test
		// are not there for the next.
		Screen.backend();
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		Screen.waitFor(() -> true);
		return intro;
	}

	/** Alice logged in with e-mail from the intro: the ChooseColorActivity that follows. */
	private static ChooseColorActivity signedIn() {
		// The same e-mail path as job 2, but with only the right password.
		LoginActivity login = open(LoginActivity.class, click(intro(), R.id.rl_login));
		type(login, R.id.et_email, "alice@example.org");
		type(login, R.id.et_password, "alice123");
		return open(ChooseColorActivity.class, click(login, R.id.button_login));
	}

	/** Follows the Twitter sign-in page that {@code from} started for a result, and hands the result back. */
	private static void twitterSignIn(Activity from) throws Exception {
		// The Twitter button starts the sign-in page for a result; that request is kept so the
		// result can be returned against it.
		Intent request = next(from);
		TwitterWebViewActivity web = Robolectric.buildActivity(TwitterWebViewActivity.class, request).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webView);
		// The page is a data: URL whose "Sign in" link goes to the callback URL; a WebView under Robolectric does not navigate.
		String page = URLDecoder.decode(shadowOf(view).getLastLoadedUrl().substring("data:text/html,".length()), "UTF-8");
		// The first href in the page is taken as the sign-in link.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(link.find());
		// The link is HTML-escaped, so "&amp;" becomes "&" before the client sees it; true means
		// the client handled the callback itself.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1).replace("&amp;", "&")));
		// Handling the callback must finish the page with RESULT_OK before the result is passed
		// back.
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		shadowOf(from).receiveResult(request, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
	}

	private static void swipeQuarter(ViewPager pager) {
		// A width of 0 would make the drag distance 0 and leave the page offset unchanged, so
		// layout must have run first.
		assertTrue(pager.getWidth() > 0);
		pager.beginFakeDrag();
		// A negative drag moves toward the next page: a 480 px pager is dragged by -120 px, an
		// offset of 0.25.
		pager.fakeDragBy(-pager.getWidth() / 4f);
	}

	private static Activity click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return activity;
	}

	/**
	 * The view's context must be the activity that holds it, or the cast fails.
	 */
	private static Activity click(View view) {
		view.performClick();
		return (Activity) view.getContext();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The next activity {@code from} starts, once its background work has started it. */
	private static Intent next(Activity from) {
		// The next activity is often started after background work, so the test polls until one is
		// queued before taking it.
		Screen.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> type, Activity from) {
		Intent intent = next(from);
		// A start of the wrong screen fails here, before any activity is built.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String toast() {
		// Waits until a toast has been shown, then returns the text of the latest one.
		Screen.waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Builds a one-row, one-column cursor for the content resolver to return for a URI.
	 */
	private static RoboCursor cursor(String column, String value) {
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Collections.singletonList(column));
		cursor.setResults(new Object[][] { { value } });
		return cursor;
	}
}
