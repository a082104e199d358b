/*
 * Robolectric tests that drive the Settings screen as a user would, after openSettings signs alice
 * in on a freshly reset backend and opens the screen through the main screen's overflow menu. Each
 * check reads back what the screen left behind: started intents, shared preferences, dialogs, or
 * the account fetched again from the backend on a worker thread through Screen.io. The private
 * helpers fake intent resolution for the picture pickers, drive the avatar popup, fetch a legal
 * page's title over HTTP and unwrap chooser intents.
 */
package ee.almefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import ee.almefen.android.model.Account;
import ee.almefen.android.net.Request;

/** Job 32: Settings, reached from the main screen's overflow menu, signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** The fields come from the stored profile; a new picture, name, bio, birthday and gender are saved by back, which opens the Profile tab. */
	@Test
	public void editProfileAndLeaveWithBackSaves() throws Exception {
		// openSettings resets the backend, so these values come from its seed data for alice as
		// stored by the sign-in.
		SettingsActivity settings = openSettings();
		assertEquals("alice", Screen.text(settings, R.id.et_username));
		assertEquals("Alice Tamm", Screen.text(settings, R.id.et_full_name));
		assertEquals("Curious about everything", Screen.text(settings, R.id.et_bio));
		assertEquals("1990-05-17", Screen.text(settings, R.id.tv_birthday));
		Switch gender = (Switch) settings.findViewById(R.id.switch_gender);
		// The switch starts unchecked; the single click below flips it, and after saving the
		// account's gender reads "male".
		assertTrue(!gender.isChecked());

		((EditText) settings.findViewById(R.id.et_full_name)).setText("Alice T.");
		((EditText) settings.findViewById(R.id.et_bio)).setText("Polls every day");
		// Tapping the birthday opens a DatePickerDialog, which ShadowDialog reports as the latest
		// dialog.
		settings.findViewById(R.id.tv_birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 1 is February and (1991, 1, 3) shows as
		// 1991-02-03.
		picker.updateDate(1991, 1, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.waitFor(() -> true);
		assertEquals("1991-02-03", Screen.text(settings, R.id.tv_birthday));
		gender.performClick();

		// Picture from the library: a chooser for ACTION_PICK, answered to the activity as request 3002.
		canHandle(new Intent(Intent.ACTION_PICK).setType("image/*"));
		// Without the resolve info registered just above, Robolectric's package manager finds no
		// activity for the pick intent.
		avatarMenu(settings, R.id.library);
		// Each getNextStartedActivityForResult call takes the oldest pending started intent, so
		// pick and camera are read in the order they were started.
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(SettingsFragment.SELECT_PICTURE_SETTINGS, pick.requestCode);
		// The started intent is a chooser, so the pick intent is read from its EXTRA_INTENT.
		assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// Picture from the camera: its thumbnail comes back as request 3003 and is uploaded on save.
		canHandle(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		// A second resolve info is needed because the camera uses a different action from the
		// library pick.
		avatarMenu(settings, R.id.camera);
		ShadowActivity.IntentForResult camera = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(SettingsFragment.IMAGE_CAPTURE_SETTINGS, camera.requestCode);
		// The result carries the picture as a 64 by 64 bitmap under the "data" extra.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		shadowOf(settings).receiveResult(camera.intent, Activity.RESULT_OK, photo);

		// Clearing the queue means the wait below can only be ended by what back starts.
		shadowOf(settings).clearNextStartedActivities();
		// Back saves the form; the save runs in the background, so MainActivity is started only
		// later and the test polls for it.
		settings.onBackPressed();
		Screen.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent back = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// The "SetFragment" extra tells MainActivity which fragment to show first.
		assertEquals("ProfileFragment", back.getStringExtra("SetFragment"));

		// The account is read again from the backend, so these checks see what was saved rather
		// than what the form holds.
		Account saved = Screen.io(() -> Screen.model().Accounts.getAccount());
		assertEquals("Alice T.", saved.getName());
		assertEquals("Polls every day", saved.getBio());
		assertEquals("1991-02-03", saved.getDemographic().getBirthday());
		assertEquals("male", saved.getDemographic().getGender());
		assertNotNull(saved.getImage());
		// The image saved to the account must match the one kept in the "profile" preferences.
		assertEquals(saved.getImage(), settings.getSharedPreferences("profile", 0).getString("image", null));

		// MainActivity is built from the intent that back started, so it gets the same
		// "SetFragment" extra.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
		// The name is loaded in the background, so the test waits until the screen's text shows
		// it.
		Screen.waitFor(() -> Screen.text(main).contains("Alice T."));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);
		assertEquals("tab_profile", main.mCurrentTab);
	}

	/** Theme colour and flat colours, the terms, privacy and credits pages, feedback and invitations, and log out. */
	@Test
	public void themePagesInvitationsAndLogOut() throws Exception {
		// This test uses one Settings screen for all of its checks, so each step runs on the state
		// the one before it left.
		SettingsActivity settings = openSettings();
		SharedPreferences profile = settings.getSharedPreferences("profile", 0);
		// The two arrays are parallel: picking colour k saves colors[k] as startColor and dark[k]
		// as darkColor.
		String[] colors = settings.getResources().getStringArray(R.array.colors_answer_array);
		String[] dark = settings.getResources().getStringArray(R.array.colors_dark_array);

		((ViewGroup) settings.findViewById(R.id.rl_color)).getChildAt(0).performClick();
		// Tapping the colour row opens an AlertDialog whose custom view is the row of colour
		// circles.
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout circles = (LinearLayout) shadowOf(pick).getView();
		// Child 2 * 4 + 1 = 9 must be the circle for colour index 4, which the asserts below check
		// against both arrays.
		circles.getChildAt(2 * 4 + 1).performClick(); // the fifth colour: red
		assertEquals(colors[4], profile.getString("startColor", null));
		assertEquals(dark[4], profile.getString("darkColor", null));
		// The flat-colour switch writes its state to "flatColor" straight away, with no save step.
		settings.findViewById(R.id.switch_color_flat).performClick();
		assertTrue(profile.getBoolean("flatColor", false));

		// Each call opens the page's dialog, checks the URL it loaded and returns the title the
		// backend serves for that path.
		assertEquals("Terms of use", pageTitle(settings, R.id.tv_terms, "/mobile/terms"));
		assertEquals("Privacy", pageTitle(settings, R.id.tv_privacy, "/mobile/privacy"));
		assertEquals("Credits", pageTitle(settings, R.id.tv_credits, "/mobile/credits"));

		settings.findViewById(R.id.tv_feedback).performClick();
		// Feedback goes through a chooser around an ACTION_SEND intent, which chosen unwraps.
		Intent feedback = chosen(settings);
		assertEquals("feedback@mail.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		settings.findViewById(R.id.tv_invite_mail).performClick();
		assertEquals("Invitation", chosen(settings).getStringExtra(Intent.EXTRA_SUBJECT));
		settings.findViewById(R.id.tv_invite_text).performClick();
		// The text invitation starts its intent directly rather than through a chooser, so it is
		// read with getNextStartedActivity.
		Intent sms = shadowOf(settings).getNextStartedActivity();
		assertEquals("sms", sms.getData().getScheme());
		// The SMS body is built from the signed-in account's full name.
		assertEquals("Hi It’s Alice Tamm.", sms.getStringExtra("sms_body"));

		settings.findViewById(R.id.button_logout).performClick();
		// Logging out starts IntroActivity with FLAG_ACTIVITY_CLEAR_TOP set.
		Intent intro = shadowOf(settings).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
		assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// After logout the stored token must be gone.
		assertNull(Request.getPreferences(settings, "token"));
	}

	/** Slip: on recreation (a rotation) a second form was added over the restored one. */
	@Test
	public void recreatedSettingsKeepOneForm() throws Exception {
		// The main screen is opened only to sign alice in and store her profile preferences; only
		// its sign-in side effects are used.
		Screen.mainScreen("alice@example.org", "alice123");
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		// recreate destroys the activity and builds it again with its saved state, as a rotation
		// does.
		settings.recreate();
		// Settings is held by the framework FragmentManager, not the support one, so that
		// manager's fragment count is checked.
		assertEquals(1, settings.get().getFragmentManager().getFragments().size());
	}

	// ---------------------------------------------------------------- helpers

	/** Logs alice in as LoginActivity does, opens the main screen and picks Settings in its overflow menu. */
	private static SettingsActivity openSettings() throws Exception {
		// mainScreen resets the backend, signs in and stores the profile preferences as
		// LoginActivity does, then builds MainActivity.
		MainActivity main = Screen.mainScreen("alice@example.org", "alice123");
		((ViewGroup) main.mRlActionBar.getChildAt(2)).getChildAt(0).performClick();
		// performIdentifierAction returns true only when the menu handled the item, so a missing
		// Settings entry fails here.
		assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.settings, 0));
		Intent intent = shadowOf(main).getNextStartedActivity();
		// SettingsActivity is built from the intent the menu started, so it gets whatever extras
		// MainActivity put on it.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		Screen.waitFor(() -> true);
		return settings;
	}

	/**
	 * Registers one matching activity for the intent with Robolectric's package manager, so the
	 * screen finds something that can handle it.
	 */
	private static void canHandle(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.media";
		info.activityInfo.name = "com.example.media.Pick";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/**
	 * Tapping the avatar opens a popup menu; item picks the library or camera entry by its id.
	 */
	private static void avatarMenu(SettingsActivity settings, int item) {
		settings.findViewById(R.id.iv_avatar).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(menu.getMenu().performIdentifierAction(item, 0));
	}

	/** Opens a page link: a dialog whose WebView loads url_web + path; returns the title the stand-in serves there. */
	private static String pageTitle(SettingsActivity settings, int link, String path) throws Exception {
		// The link opens an AlertDialog whose custom view is the WebView; under Robolectric it
		// records the URL rather than fetching it.
		settings.findViewById(link).performClick();
		WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		String url = shadowOf(page).getLastLoadedUrl();
		// The loaded URL must be the local test server address followed by the path.
		assertEquals("http://localhost:18089" + path, url);
		// The page is fetched on Screen.io's worker thread, off the main thread.
		String html = Screen.io(() -> {
			try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
				// The "\\A" delimiter matches only at the start of input, so next() returns the
				// whole stream as one token.
				return s.useDelimiter("\\A").next();
			}
		});
		// Adding 7, the length of "<title>", skips the opening tag, so for
		// "<title>Privacy</title>" the result is "Privacy".
		return html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
	}

	/** The intent inside the chooser the screen started. */
	private static Intent chosen(SettingsActivity settings) {
		// The chooser is the next activity the screen started, so each call takes intents in the
		// order the clicks started them.
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, inner.getAction());
		return inner;
	}
}
