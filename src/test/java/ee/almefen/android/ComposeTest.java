/*
 * Robolectric tests drive the ask-a-question flow: MainActivity's Ask tab and form, the media
 * chooser activity, and the share screen and activity, each backed by the local backend that
 * Screen resets and signs into. Each test signs in, opens the form through a tile, fills it
 * through view lookups on the top fragment, asks, and then reads the stored question back through
 * the signed-in model. Activities that the app starts are built by hand from the started intent,
 * and their results are fed back with receiveResult, so each step has to run in the order the app
 * would see it. installGalleryAndCamera must run before a picture intent is fired, and takePhoto
 * before a camera result is delivered.
 */
package ee.almefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ee.almefen.android.model.Account;
import ee.almefen.android.model.Question;
import twitter4j.Twitter;

/** Asking a question from the Ask tab (jobs 28 to 30): the form, its media and the share screen. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
	/**
	 * A fresh folder for each test. png() always asks it for the same file name, and newFile
	 * throws if that file already exists, so png() can be called only once per test.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/** Job 28: the four tiles, the min/max rule, asking with no similar question and with some. */
	@Test
	public void job28_tilesBuildTheFormAndAskPostsOrListsSimilarQuestions() throws Exception {
		MainActivity main = signIn("carmen@example.org", "carmen123");

		// The binary tile gives two answer lines and the stars tile gives none; compose returns
		// the form's answer container.
		assertEquals(2, compose(main, R.id.rl_binary).getChildCount());
		assertEquals(0, compose(main, R.id.rl_stars).getChildCount());
		compose(main, R.id.rl_number);
		assertEquals(View.VISIBLE, view(main, R.id.ll_number).getVisibility());
		type(main, R.id.et_question, "Best room warmth?");
		type(main, R.id.et_min, "30");
		// A minimum of 30 above a maximum of 20 is refused with a toast before anything is posted.
		type(main, R.id.et_max, "20");
		view(main, R.id.button_ask).performClick();
		Screen.waitFor(() -> "The maximum must be greater than the minimum".equals(ShadowToast.getTextOfLatestToast()));

		// The multiple-choice form starts with three lines, and filling the third adds a fourth.
		// The test expects five lines after the fifth is filled and then retyped, so editing a
		// filled line adds no further line.
		LinearLayout answers = compose(main, R.id.rl_multiple);
		assertEquals(3, answers.getChildCount());
		answer(answers, 0, "Red");
		answer(answers, 1, "Yellow");
		answer(answers, 2, "White");
		assertEquals(4, answers.getChildCount());
		answer(answers, 3, "Purple");
		answer(answers, 4, "Orange");
		answer(answers, 4, "Orange tulips");
		assertEquals(5, answers.getChildCount());
		Question asked = ask(main, "Favourite tulip colour?");
		assertEquals("multiple", asked.getType());
		assertEquals(5, asked.getChoices().length);
		// Credits are checked both in the bar and on the server. Each ask costs 25 of them: this
		// one leaves 55, and the next ask leaves 30.
		assertEquals("55", main.mTvCredits.getText().toString());
		assertEquals(55, Screen.io(() -> Screen.model().Accounts.getAccount()).getCredits());
		assertTrue(text(Screen.top(main).getView()).contains("Favourite tulip colour?"));

		answers = compose(main, R.id.rl_binary);
		type(main, R.id.et_question, "Best season for a trip abroad?");
		answer(answers, 0, "Spring");
		answer(answers, 1, "Autumn");
		File png = png();
		installGalleryAndCamera();
		// The form's own picture menu sends the picker through MainActivity, so its result is
		// delivered straight to main.
		pictureMenu(main, R.id.library);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		view(main, R.id.button_ask).performClick();
		// The backend already holds a similar question, so Ask opens the similar-questions screen
		// instead of posting.
		Screen.waitFor(() -> Screen.top(main) instanceof SimilarQuestionFragment);
		String similar = text(Screen.top(main).getView());
		assertTrue(similar, similar.contains("Best season for a trip? #travel") && similar.contains("Repost"));
		((RelativeLayout) main.mRlActionBar.getChildAt(2)).getChildAt(1).performClick();
		// The action bar's third group, second child, tapped just above, goes ahead and posts
		// despite the similar question.
		Screen.waitFor(() -> Screen.top(main) instanceof ShareQuestionFragment);
		// The app keeps the question just posted. Rereading it from the server shows what was
		// actually stored, media included.
		asked = serverQuestion(Screen.app().getQuestion().getId());
		assertEquals("Best season for a trip abroad?", asked.getQuestion());
		assertEquals("Autumn", asked.getChoices()[1].getChoice());
		assertMediaUploaded(asked);
		// 55 - 25 = 30 credits after the second ask.
		assertEquals("30", main.mTvCredits.getText().toString());
	}

	/** Job 29: every kind of media is attached, shown in the form, then sent or removed. */
	@Test
	public void job29_mediaAreAttachedShownSentAndRemoved() throws Exception {
		MainActivity main = signIn("alice@example.org", "alice123");
		File png = png();
		installGalleryAndCamera();

		compose(main, R.id.rl_binary);
		view(main, R.id.iv_link).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("http://example.org/pets");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A condition that is already true is used throughout as one waiting pass, so queued work
		// runs before the next check.
		Screen.waitFor(() -> true);
		assertEquals("http://example.org/pets", ((TextView) view(main, R.id.tv_media_link)).getText().toString());
		assertMedia(askBinary(main, "link ok?"), "link", "http://example.org/pets");

		// The media chooser's image menu: library, then camera.
		compose(main, R.id.rl_binary);
		// In the chooser, the first tile opens its image menu and the second picks library; with
		// the stars tile, camera is picked instead.
		ChooseMediaActivity chooser = openChooser(main, R.id.rl_binary, R.id.rl_multiple);
		Intent picker = shadowOf(chooser).getNextStartedActivity();
		shadowOf(chooser).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		handBack(main, chooser);
		assertNotNull(((ImageView) view(main, R.id.iv_media_link)).getDrawable());
		String uploaded = askBinary(main, "gallery ok?").getMedia().getLink();
		// The local file was uploaded, so the stored link points to the backend's uploads rather
		// than a file Uri.
		assertTrue(uploaded, uploaded.startsWith("http://localhost:18089/uploads/"));

		compose(main, R.id.rl_binary);
		chooser = openChooser(main, R.id.rl_binary, R.id.rl_stars);
		Intent camera = shadowOf(chooser).getNextStartedActivity();
		// The photo is registered under EXTRA_OUTPUT before the result arrives. A null result
		// intent then makes the chooser read it from there.
		takePhoto(camera, png);
		shadowOf(chooser).receiveResult(camera, Activity.RESULT_OK, null);
		handBack(main, chooser);
		assertNotNull(((ImageView) view(main, R.id.iv_media_link)).getDrawable());
		assertTrue(askBinary(main, "camera ok?").getMedia().getLink().startsWith("http://localhost:18089/uploads/"));

		// The chooser's searches.
		compose(main, R.id.rl_binary);
		// The search input is the picture uploaded above, so the backend can serve it. The
		// drawable is awaited because the searched image loads in the background.
		search(main, "bing", uploaded, R.id.rl_binary, R.id.rl_binary);
		Screen.waitFor(() -> ((ImageView) view(main, R.id.iv_media_link)).getDrawable() != null);
		assertTrue(askBinary(main, "bing ok?").getMedia().getLink().startsWith("http://localhost:18089/uploads/"));

		compose(main, R.id.rl_binary);
		search(main, "youtube", "https://youtu.be/aqz-KE-bpKQ", R.id.rl_multiple, R.id.rl_binary);
		assertTrue(preview(main).contains("youtube.com/embed/aqz-KE-bpKQ?"));
		// The preview embeds the video, while the stored media is of type video and keeps only the
		// identifier.
		assertMedia(askBinary(main, "youtube ok?"), "video", "aqz-KE-bpKQ");

		compose(main, R.id.rl_binary);
		search(main, "location", "Tallinn Old Town", R.id.rl_stars);
		String map = "https://maps.google.com/maps?q=Tallinn+Old+Town&output=embed";
		// The preview is HTML, so its ampersand appears escaped; the stored link on the next lines
		// is unescaped.
		assertTrue(preview(main).contains(map.replace("&", "&amp;")));
		assertMedia(askBinary(main, "location ok?"), "link", map);

		compose(main, R.id.rl_binary);
		// Puts a status on the local user's timeline, which the chooser lists after sign-in.
		Twitter.addStatus(Twitter.LOCAL_USER_ID, "Tulips are out in Kadriorg");
		chooser = openChooser(main, R.id.rl_multiple, R.id.rl_stars);
		signInToTwitter(chooser);
		ListView tweets = (ListView) view(chooser, R.id.listView);
		assertEquals("Tulips are out in Kadriorg", tweets.getAdapter().getItem(0));
		// Tapping the first row, whose adapter item is the status text, attaches that status.
		tweets.performItemClick(tweets.getAdapter().getView(0, null, tweets), 0, 0);
		handBack(main, chooser);
		assertTrue(preview(main).contains("platform.twitter.com/embed/Tweet.html?id="));
		// Only the media type is checked here, since the stored link holds an identifier not known
		// to the test.
		assertEquals("link", askBinary(main, "twitter ok?").getMedia().getType());

		// Shown, then removed: no credits or coins are left to send them.
		compose(main, R.id.rl_binary);
		search(main, "youtube", "https://www.youtube.com/watch?v=M7lc1UVf-VE", R.id.rl_multiple, R.id.rl_binary);
		assertTrue(preview(main).contains("youtube.com/embed/M7lc1UVf-VE?"));
		// The remove button clears the attached video. The next search then starts from an empty
		// preview, and after the second removal the web view is gone.
		view(main, R.id.iv_removeMedia).performClick();
		search(main, "soundcloud", "https://soundcloud.com/forss/flickermood", R.id.rl_multiple, R.id.rl_multiple);
		assertTrue(preview(main).contains("w.soundcloud.com/player/?url=https://soundcloud.com/forss/flickermood"));
		view(main, R.id.iv_removeMedia).performClick();
		assertEquals(View.GONE, view(main, R.id.wv_media_link).getVisibility());
		search(main, "giphy", "https://giphy.com/gifs/cat-funny-JIX9t2j0ZTN9S", R.id.rl_multiple, R.id.rl_giphy);
		assertTrue(preview(main).contains("https://giphy.com/embed/JIX9t2j0ZTN9S"));
		view(main, R.id.iv_removeMedia).performClick();
		// A hyperlink is shown as the text of the Add media button; tapping that text drops the
		// link and restores the label.
		search(main, "hyperlink", "http://example.org/tulips", R.id.tv_hyperlink);
		TextView addMedia = (TextView) view(main, R.id.tv_addMedia);
		assertEquals("http://example.org/tulips", addMedia.getText().toString());
		addMedia.performClick();
		assertEquals("Add media", addMedia.getText().toString());
		assertEquals("", ((TextView) view(main, R.id.tv_media_link)).getText().toString());
	}

	/** Job 30: the share screen shows the new question, saves its tags, mails the embed code, boosts. */
	@Test
	public void job30_shareScreenEditsTagsSendsEmbedCodeAndBoosts() throws Exception {
		MainActivity main = signIn("carmen@example.org", "carmen123");
		compose(main, R.id.rl_binary);
		final Question asked = askBinary(main, "Tulips or roses? #garden");
		View share = Screen.top(main).getView();
		assertTrue(text(share).contains("Tulips or roses? #garden"));

		share.findViewById(R.id.button_edit_tags).performClick();
		View tags = main.getFragmentManager().findFragmentByTag("EditTagsDialogFragment").getView();
		((EditText) tags.findViewById(R.id.et_add_tag)).setText("spring");
		tags.findViewById(R.id.button_validate).performClick();
		// The hashtag in the question text already made one tag, so adding "spring" gives two.
		// Deleting the first tag row then leaves only "spring".
		Screen.waitFor(() -> serverQuestion(asked.getId()).getTags().length == 2);
		((ViewGroup) ((ViewGroup) tags.findViewById(R.id.ll_tags)).getChildAt(0)).getChildAt(1).performClick();
		Screen.waitFor(() -> serverQuestion(asked.getId()).getTags().length == 1);
		assertEquals("spring", serverQuestion(asked.getId()).getTags()[0].getName());

		share.findViewById(R.id.button_embed_code).performClick();
		// The embed-code button starts ShareActivity with the question id as an extra. The test
		// builds that activity itself from the same intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(asked.getId(), intent.getIntExtra("question_id", -1));
		ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		shareActivity.findViewById(R.id.tv_embed_code).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("carmen@example.org");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The mail address typed in the dialog is sent through the backend, and the toast confirms
		// it.
		Screen.waitFor(() -> "The message is sent".equals(ShadowToast.getTextOfLatestToast()));

		share.findViewById(R.id.button_boost).performClick();
		// Fragment transactions are committed asynchronously, so they are run before the lookup by
		// tag.
		main.getFragmentManager().executePendingTransactions();
		assertTrue(main.getFragmentManager().findFragmentByTag("IapDialogFragment") instanceof IapDialogFragment);
	}

	/** Slips: a number question carried no answers array, so similar questions crashed the form; blank bounds crashed Next. */
	@Test
	public void numberQuestionWithSimilarQuestionsOpensTheSimilarScreen() throws Exception {
		// This first number question has bounds of 0 and 16 and posts through the similar screen;
		// the stored single choice carries the maximum.
		MainActivity main = signIn("carmen@example.org", "carmen123");
		compose(main, R.id.rl_number);
		type(main, R.id.et_question, "How many hours do you sleep at weekends?");
		type(main, R.id.et_unit, "hours");
		type(main, R.id.et_min, "0");
		type(main, R.id.et_max, "16");
		view(main, R.id.button_ask).performClick();
		Screen.waitFor(() -> Screen.top(main) instanceof SimilarQuestionFragment);
		((RelativeLayout) main.mRlActionBar.getChildAt(2)).getChildAt(1).performClick();
		Screen.waitFor(() -> Screen.top(main) instanceof ShareQuestionFragment);
		Question asked = serverQuestion(Screen.app().getQuestion().getId());
		assertEquals("number", asked.getType());
		// The maximum is compared as a double with a zero delta.
		assertEquals(16, asked.getChoices()[0].getMax(), 0);

		// The same text again now matches the question just posted, but the bounds are left blank.
		// The similar screen still opens, and going ahead is refused with a toast instead of
		// posting.
		compose(main, R.id.rl_number);
		type(main, R.id.et_question, "How many hours do you sleep at weekends?");
		view(main, R.id.button_ask).performClick();
		Screen.waitFor(() -> Screen.top(main) instanceof SimilarQuestionFragment);
		((RelativeLayout) main.mRlActionBar.getChildAt(2)).getChildAt(1).performClick();
		Screen.waitFor(() -> "Bad min".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Slip: the form's picture menu sent library results nowhere and cast its host for the camera. */
	@Test
	public void formPictureMenuAttachesFromLibraryAndCamera() throws Exception {
		MainActivity main = signIn("bob@example.org", "bob123");
		File png = png();
		installGalleryAndCamera();

		compose(main, R.id.rl_binary);
		pictureMenu(main, R.id.library);
		// The picker intent is taken from main, not from a chooser, because this menu lives on the
		// form.
		Intent picker = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertEquals(View.VISIBLE, view(main, R.id.iv_media_link).getVisibility());
		assertMediaUploaded(askBinary(main, "gallery ok?"));

		compose(main, R.id.rl_binary);
		// For the camera, main itself fires the capture intent that takePhoto answers.
		pictureMenu(main, R.id.camera);
		Intent camera = shadowOf(main).getNextStartedActivity();
		takePhoto(camera, png);
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		assertNotNull(((ImageView) view(main, R.id.iv_media_link)).getDrawable());
		assertMediaUploaded(askBinary(main, "camera ok?"));
	}

	/** Slip: a camera that answers with an empty intent after writing the photo lost the picture. */
	@Test
	public void chooserCameraWithAnEmptyReplyAttachesThePhoto() throws Exception {
		MainActivity main = signIn("alice@example.org", "alice123");
		File png = png();
		installGalleryAndCamera();
		compose(main, R.id.rl_binary);
		ChooseMediaActivity chooser = openChooser(main, R.id.rl_binary, R.id.rl_stars);
		Intent camera = shadowOf(chooser).getNextStartedActivity();
		takePhoto(camera, png);
		// An empty intent rather than null: the photo still has to be read from EXTRA_OUTPUT.
		shadowOf(chooser).receiveResult(camera, Activity.RESULT_OK, new Intent());
		handBack(main, chooser);
		assertNotNull(((ImageView) view(main, R.id.iv_media_link)).getDrawable());
	}

	/** Slip: with no model (the process was restarted) the share screen stayed open, and sending crashed. */
	@Test
	public void shareScreenWithoutAModelGivesWayToLogin() {
		// Nothing is signed in here, so the activity has no model. It finishes at once and starts
		// LoginActivity.
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("question_id", 7)).setup().get();
		assertTrue(share.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
	}

	/** A searched picture that could not be loaded is not uploaded: the question is not sent without it, and the user is told. */
	@Test
	public void aPictureThatCannotBeUploadedStopsTheAsk() throws Exception {
		MainActivity main = signIn("bob@example.org", "bob123");
		LinearLayout answers = compose(main, R.id.rl_binary);
		// This upload path is not served by the backend, so loading the searched picture fails.
		search(main, "bing", "http://localhost:18089/uploads/missing.jpg", R.id.rl_binary, R.id.rl_binary);
		answer(answers, 0, "Yes");
		answer(answers, 1, "No");
		type(main, R.id.et_question, "picture ok?");
		view(main, R.id.button_ask).performClick();
		Screen.waitFor(() -> "Could not upload your picture. Please try again later".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Screen.top(main) instanceof ComposeQuestionFragment);
		// The question count for user id 2 stays at two, so nothing was posted.
		assertEquals(2, Screen.io(() -> Screen.model().Users.getUserQuestions(2, null, null)).size());
	}

	/** The rule: 25 credits, else 2 coins; with neither the no-funds pop-up shows and nothing is posted. */
	@Test
	public void withoutCreditsTwoCoinsArePaidThenTheNoFundsPopupShows() throws Exception {
		// This account starts with 12 credits, fewer than 25, so the first ask is paid with 2
		// coins. Coins drop to 0 and credits stay at 12.
		MainActivity main = signIn("dmitri@example.org", "dmitri123");
		compose(main, R.id.rl_binary);
		askBinary(main, "Tulips or roses?");
		assertEquals("0", main.mTvCoins.getText().toString());
		assertEquals("12", main.mTvCredits.getText().toString());

		compose(main, R.id.rl_binary);
		type(main, R.id.et_question, "Daisies or lilies?");
		view(main, R.id.button_ask).performClick();
		// With 12 credits and 0 coins, neither price can be paid, so the no-funds pop-up shows.
		Screen.waitFor(() -> view(main, R.id.rl_popup_ask).getVisibility() == View.VISIBLE);
		Account account = Screen.io(() -> Screen.model().Accounts.getAccount());
		assertEquals(0, account.getCoins());
		// Three questions for user id 4, the same as after the first ask, so the second was not
		// posted.
		assertEquals(3, Screen.io(() -> Screen.model().Users.getUserQuestions(4, null, null)).size());

		// "Add coins" opens the coins dialog with its packs (the billing stand-in sells none).
		view(main, R.id.button_popup_ask_coins).performClick();
		Screen.waitFor(() -> true);
		IapDialogFragment iap = (IapDialogFragment) main.getFragmentManager().findFragmentByTag("IapDialogFragment");
		assertSame(main.mIapDialogFragment, iap);
		// The coins dialog lays out six children in its pack line.
		assertEquals(6, ((LinearLayout) iap.getView().findViewById(R.id.ll_line_iap)).getChildCount());
	}

	// ------------------------------------------------------------------ helpers

	/** Signs in through the app's io like LoginActivity, then opens MainActivity. */
	private static MainActivity signIn(final String email, final String password) throws Exception {
		// The backend is reset before each sign-in, so every test starts from the same data.
		Screen.backend();
		Screen.signIn(email, password);
		// setup() takes the activity through create, start and resume.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.waitFor(() -> true);
		return main;
	}

	/** Taps the Ask tab, then a tile; returns the form's answer lines. */
	private static LinearLayout compose(MainActivity main, int tile) {
		// The third bottom tab opens the Ask tiles.
		main.mBottomTabs.getChildAt(2).performClick();
		Screen.waitFor(() -> Screen.top(main) instanceof ComposeFragment);
		view(main, tile).performClick();
		Screen.waitFor(() -> Screen.top(main) instanceof ComposeQuestionFragment);
		return (LinearLayout) view(main, R.id.ll_answer);
	}

	/**
	 * Fills the two lines of a binary form; it is used right after compose with the binary tile.
	 */
	private static Question askBinary(MainActivity main, String question) throws Exception {
		LinearLayout answers = (LinearLayout) view(main, R.id.ll_answer);
		answer(answers, 0, "Yes");
		answer(answers, 1, "No");
		return ask(main, question);
	}

	/** Types the question, taps Ask and waits for the share screen; returns the question as stored. */
	private static Question ask(MainActivity main, String question) throws Exception {
		type(main, R.id.et_question, question);
		view(main, R.id.button_ask).performClick();
		Screen.waitFor(() -> Screen.top(main) instanceof ShareQuestionFragment);
		return serverQuestion(Screen.app().getQuestion().getId());
	}

	/** Opens the media chooser from the form and taps the given tiles in it. */
	private static ChooseMediaActivity openChooser(MainActivity main, int... tiles) {
		// Add media starts ChooseMediaActivity. Robolectric does not launch it, so the chooser is
		// built from the started intent.
		view(main, R.id.tv_addMedia).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		ChooseMediaActivity chooser = Robolectric.buildActivity(ChooseMediaActivity.class, intent).setup().get();
		for (int tile : tiles) {
			view(chooser, tile).performClick();
			// Each tile swaps in a new chooser fragment, which must settle before the next tile is
			// looked up.
			Screen.waitFor(() -> true);
		}
		return chooser;
	}

	/** Attaches what the user types into one of the chooser's searches. */
	private static void search(MainActivity main, String source, String input, int... tiles) {
		ChooseMediaActivity chooser = openChooser(main, tiles);
		// The fragment reached is checked by its "source" argument, so a wrong tile sequence fails
		// here rather than later.
		assertEquals(source, Screen.top(chooser).getArguments().getString("source"));
		((EditText) view(chooser, R.id.et_search)).setText(input);
		view(chooser, R.id.button_search).performClick();
		handBack(main, chooser);
	}

	/** The chooser's result goes back to MainActivity for the request the form made. */
	private static void handBack(MainActivity main, ChooseMediaActivity chooser) {
		Screen.waitFor(chooser::isFinishing);
		// receiveResult looks the request code up by the intent passed in, so the chooser's own
		// intent is used to answer the request the form made.
		shadowOf(main).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		Screen.waitFor(() -> true);
	}

	/** The Twitter sign-in page: the user taps its "Sign in" link; the chooser then lists the tweets. */
	private static void signInToTwitter(ChooseMediaActivity chooser) throws Exception {
		// Search on the Twitter tile starts the sign-in page, which is awaited by the class name
		// of the next started activity.
		view(chooser, R.id.button_search).performClick();
		Screen.waitFor(() -> shadowOf(chooser).peekNextStartedActivity() != null
				&& shadowOf(chooser).peekNextStartedActivity().getComponent().getClassName().equals(TwitterWebViewActivity.class.getName()));
		Intent intent = shadowOf(chooser).getNextStartedActivity();
		TwitterWebViewActivity page = Robolectric.buildActivity(TwitterWebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) page.findViewById(R.id.webView);
		// The page's loaded URL holds encoded HTML. After decoding, its first href is the sign-in
		// link.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(URLDecoder.decode(shadowOf(webView).getLastLoadedUrl(), "UTF-8"));
		assertTrue(link.find());
		// Calling the web view client with that link, with ampersands unescaped, stands for the
		// user's tap.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1).replace("&amp;", "&"));
		// The page's result is relayed to the chooser, which then shows the tweet list.
		shadowOf(chooser).receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		Screen.waitFor(() -> view(chooser, R.id.listView).getVisibility() == View.VISIBLE);
	}

	private static void pictureMenu(MainActivity main, int item) {
		view(main, R.id.iv_image).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the chosen item.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
	}

	/** A gallery and a camera app on the device, so the picture intents resolve. */
	private static void installGalleryAndCamera() {
		// Registering these handlers lets the gallery and camera intents resolve to an activity.
		shadowOf(Screen.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), installed("gallery"));
		shadowOf(Screen.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), installed("camera"));
	}

	private static ResolveInfo installed(String name) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		// Package and class names only have to be non-empty so the resolve info can be returned.
		info.activityInfo.packageName = "org.example." + name;
		info.activityInfo.name = "org.example." + name + ".Main";
		return info;
	}

	/** The camera writes its photo to the content Uri given as EXTRA_OUTPUT. */
	private static void takePhoto(Intent camera, final File png) {
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(output);
		// Each read of the output Uri opens a new stream on the PNG file.
		shadowOf(Screen.app().getContentResolver()).registerInputStreamSupplier(output, () -> {
			try {
				return new FileInputStream(png);
			} catch (FileNotFoundException e) {
				// The supplier cannot throw checked exceptions, so a missing file is wrapped.
				throw new UncheckedIOException(e);
			}
		});
	}

	private File png() throws Exception {
		File file = mTemp.newFile("photo.png");
		// A blank 16 by 12 RGB image, which is enough for the app to decode and upload.
		ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	private static void assertMedia(Question question, String type, String link) {
		assertEquals(type, question.getMedia().getType());
		assertEquals(link, question.getMedia().getLink());
	}

	private static void assertMediaUploaded(Question question) {
		assertEquals("image", question.getMedia().getType());
		assertTrue(question.getMedia().getLink(), question.getMedia().getLink().startsWith("http://localhost:18089/uploads/"));
	}

	private static String preview(MainActivity main) {
		WebView webView = (WebView) view(main, R.id.wv_media_link);
		assertEquals(View.VISIBLE, webView.getVisibility());
		// The preview is checked through the HTML last loaded into the web view as data.
		return shadowOf(webView).getLastLoadData().data;
	}

	private static void type(MainActivity main, int id, String text) {
		((EditText) view(main, id)).setText(text);
	}

	/**
	 * Each answer line is a RelativeLayout whose first child is the EditText.
	 */
	private static void answer(LinearLayout answers, int line, String text) {
		((EditText) ((RelativeLayout) answers.getChildAt(line)).getChildAt(0)).setText(text);
	}

	/** A view of the fragment on top (old fragments may still be leaving the container). */
	private static View view(FragmentActivity activity, int id) {
		return Screen.top(activity).getView().findViewById(id);
	}

	/** The texts shown under a view, one a line. */
	private static String text(View view) {
		// Hidden views and everything under them add nothing, so the text reflects only what is on
		// screen.
		if (view.getVisibility() != View.VISIBLE) return "";
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}

	private static Question serverQuestion(final int id) throws Exception {
		// Rereads the question through the signed-in model on the io path.
		return Screen.io(() -> Screen.model().Questions.getQuestion(id));
	}
}
