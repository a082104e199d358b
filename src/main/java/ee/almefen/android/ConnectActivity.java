/*
 * Lets a signed-in user link Facebook, Twitter and phone contacts to their account, then moves on
 * to MainActivity. Tapping an icon shows a check mark at once, drops its listener and starts the
 * matching login or upload. Any failure puts back the unchecked image, the false flag and a retry
 * listener. Twitter gets a request token in the background, opens TwitterWebViewActivity for a
 * result, and onActivityResult trades the returned verifier for an access token. Facebook goes
 * through the SDK login and a Graph "me" request. Both then run PutAccountTask, and once all three
 * flags are true the activity opens MainActivity.
 */
package ee.almefen.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class ConnectActivity extends Activity {

	/**
	 * Created in onCreate and handed to the application; every server call here goes through its
	 * Accounts and OAuth members, whose getError supplies the toast text on failure.
	 */
	private Model mModel = null;
	private User mUser = null;
	private PutAccountTask mPutAccountTask = null;

	// top-level views
	private RelativeLayout mRlBody = null;
	private RelativeLayout mRlProgress = null;

	private ImageView mIvFacebook = null;
	/**
	 * Each of the three flags is true while its icon shows a check: the account was already
	 * linked, a link is under way, or it succeeded. Failure resets it to false, and isAllChecked
	 * reads all three together.
	 */
	private boolean mIsFacebookChecked = false;
	private ImageView mIvTwitter = null;
	private boolean mIsTwitterChecked = false;
	private ImageView mIvContacts = null;
	private boolean mIsContactsChecked = false;

	private Button mButtonNext = null;

	private LoginFacebookTask mLoginFacebookTask = null;
	private LoginTwitterTask mLoginTwitterTask = null;
	private ConnectContactsTask mConnectContactsTask = null;

	// Twitter preference keys and consumer key/secret values
	static String PREFERENCE_NAME = "twitter_oauth";
	static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	static final String PREF_KEY_TWITTER_LOGIN = "isTwitterLogedIn";

	/**
	 * Passed with the request for a Twitter request token, as the callback address for the
	 * authentication step.
	 */
	static final String TWITTER_CALLBACK_URL = "oauth://t4jsample";

	private static String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	/**
	 * Shared by all instances of the activity; loginToTwitter sets both, and onActivityResult
	 * reads them to exchange the verifier, so it only works after a request token was obtained.
	 */
	private static Twitter mTwitter = null;
	private static RequestToken mRequestToken = null;

	/**
	 * Filled in onActivityResult; PutAccountTask treats a non-null mTwitterUserId as a Twitter
	 * update and a null one as a Facebook update.
	 */
	private String mTwitterOauthToken = null;
	private String mTwitterOauthTokenSecret = null;
	private String mTwitterUserId = null;

	/**
	 * Set by the Graph "me" callback in loginToFacebook; onActivityResult nulls both before a
	 * Twitter update.
	 */
	private String mFacebookToken = null;
	private String mFacebookId = null;

	/**
	 * Null until loginToFacebook runs; onActivityResult only forwards results to it when it
	 * exists.
	 */
	private CallbackManager mCallbackManager = null;

	/**
	 * Request code for the Twitter web view; onActivityResult only takes the Twitter path when the
	 * result carries this code.
	 */
	private int TWITTER_AUTH = 5000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView to affect this layout;
		// setTheme also stores the darkColor preference read below for the Next button.
		setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);

		initModel();
		updateReferences();

		// Without a MixPanel instance the activity closes at once with the closing animation and
		// installs no listeners.
		final ApplicationController AC = (ApplicationController) getApplicationContext();
		if (AC.getMixPanel() == null) {
			finish();
			overridePendingTransition(R.anim.activity_close_translate_2, R.anim.activity_close_translate);
		} else {
			/*
		 * MixPanel analytics
		 */
			AC.getMixPanel().track("connect friends", null);

			mUser = AC.getMyUser();
			// With no current user there is no account to link, so the activity finishes before
			// touching any icons.
			if (mUser == null) {
				finish();
				return;
			}

			// A nonzero id means the network is already linked, so the icon starts checked with no
			// listener and can't be linked again here.
			if (mUser.getFacebook_id() != 0) {
				mIvFacebook.setImageResource(R.drawable.ic_check);
				mIsFacebookChecked = true;
				mIvFacebook.setOnClickListener(null);
			}

			if (mUser.getTwitter_id() != 0) {
				mIvTwitter.setImageResource(R.drawable.ic_check);
				mIvTwitter.setOnClickListener(null);
				mIsTwitterChecked = true;
			}

			// On a click the check and the null listener come first, so a second tap can't start a
			// second login while one runs.
			if (mIsFacebookChecked == false) {
				mIvFacebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						mIvFacebook.setImageResource(R.drawable.ic_check);
						mIsFacebookChecked = true;
						mIvFacebook.setOnClickListener(null);
						loginToFacebook();
					}
				});
			}
			if (mIsTwitterChecked == false) {
				mIvTwitter.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mIvTwitter.setImageResource(R.drawable.ic_check);
						mIsTwitterChecked = true;
						mIvTwitter.setOnClickListener(null);
						loginToTwitter();
					}
				});
			}
			// The contacts flag always starts false, so this listener is always installed.
			if (mIsContactsChecked == false) {
				mIvContacts.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mIvContacts.setImageResource(R.drawable.ic_check);
						mIsContactsChecked = true;
						// Next stays disabled while the contacts upload runs; ConnectContactsTask
						// enables it again.
						mButtonNext.setEnabled(false);
						mConnectContactsTask = new ConnectContactsTask();
						mConnectContactsTask.execute();
					}
				});
			}

			// Paints the Next button with the darkColor that setTheme just stored; this cast
			// relies on the button's background being a GradientDrawable.
			GradientDrawable shapeDrawable = (GradientDrawable) mButtonNext.getBackground();
			shapeDrawable.setColor(Color.parseColor(getSharedPreferences("profile", MODE_PRIVATE).getString("darkColor", null)));
			// Next opens MainActivity whatever the three flags hold.
			mButtonNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ConnectActivity.this, MainActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_open_translate_2);
				}
			});
		}
	}

	/**
	 * The success branches of PutAccountTask and ConnectContactsTask call this to go to
	 * MainActivity without a tap on Next.
	 */
	private boolean isAllChecked() {
		return mIsFacebookChecked && mIsTwitterChecked && mIsContactsChecked;
	}

	private void initModel() {
		mModel = new Model(this);
		ApplicationController AC = ((ApplicationController) this.getApplicationContext());
		AC.setModel(mModel);
	}

	private void updateReferences() {
		mRlBody = (RelativeLayout) findViewById(R.id.rl_body);
		mRlProgress = (RelativeLayout) findViewById(R.id.rl_progress);
		mIvFacebook = (ImageView) findViewById(R.id.iv_facebook);
		mIvTwitter = (ImageView) findViewById(R.id.iv_twitter);
		mIvContacts = (ImageView) findViewById(R.id.iv_contacts);
		mButtonNext = (Button) findViewById(R.id.button_next);
	}

	/**
	 * Cross-fades over config_shortAnimTime: showing fades the progress view in and the body out,
	 * and only when the fade ends sets the body GONE and progress VISIBLE; hiding does the
	 * reverse.
	 */
	private void showProgress(final boolean show) {
		int short_animation_duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
		if (show) {
			// Starting from alpha 0 makes the fade-in begin fully transparent even if an earlier
			// fade left it part-way.
			mRlProgress.setAlpha(0.f);
			mRlProgress.animate().alpha(1).setDuration(short_animation_duration).setListener(null);
			mRlBody.animate().alpha(0).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mRlBody.setVisibility(View.GONE);
					mRlProgress.setVisibility(View.VISIBLE);
				}
			});
		} else {
			mRlBody.setVisibility(View.VISIBLE);
			mRlBody.setAlpha(0);
			mRlBody.animate().alpha(1).setDuration(short_animation_duration).setListener(null);
			mRlProgress.animate().alpha(0).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mRlBody.setVisibility(View.VISIBLE);
					mRlProgress.setVisibility(View.GONE);
				}
			});
		}
	}


	/**
	 * Sends the ids and tokens from the latest login to the server; a null result means the update
	 * failed.
	 */
	private class PutAccountTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// The first five arguments are always null; of the Twitter and Facebook pairs, the one
			// from the other network was nulled by the login path that started this task.
			return mModel.Accounts.updateAccount(null, null, null, null, null, mTwitterUserId, mTwitterOauthToken, mFacebookId, mFacebookToken, true);
		}

		@Override
		protected void onPostExecute(String result) {
			// On failure, mTwitterUserId decides which network reverts: non-null reverts Twitter,
			// otherwise Facebook. Next is re-enabled and the Accounts error is shown. The retry
			// listener does not set the check image again.
			if (result == null) {
				mButtonNext.setEnabled(true);
				if (mTwitterUserId != null) {
					mIsTwitterChecked = false;
					mIvTwitter.setImageResource(R.drawable.ic_twitter);
					mIvTwitter.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mIsTwitterChecked = true;
							mIvTwitter.setOnClickListener(null);
							loginToTwitter();
						}
					});
				} else {
					mIsFacebookChecked = false;
					mIvFacebook.setImageResource(R.drawable.ic_facebook);
					mIvFacebook.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							mIsFacebookChecked = true;
							mIvFacebook.setOnClickListener(null);
							loginToFacebook();
						}
					});
				}
				Toast.makeText(ConnectActivity.this, mModel.Accounts.getError(), Toast.LENGTH_SHORT).show();
			} else {
				// Example: the account already has a Facebook id, contacts were tapped, and now a
				// Twitter update succeeds. All three flags are true, so MainActivity opens. The
				// contacts flag is set on tap, so an upload still running already counts here.
				if (mTwitterUserId != null) {
					mIsTwitterChecked = true;
					mIvTwitter.setOnClickListener(null);
					mIvTwitter.setImageResource(R.drawable.ic_check);
				} else {
					mIsFacebookChecked = true;
					mIvFacebook.setOnClickListener(null);
					mIvFacebook.setImageResource(R.drawable.ic_check);
				}

				if (isAllChecked()) {
					Intent intent = new Intent(ConnectActivity.this, MainActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_open_translate_2);
				}
			}
		}
	}

	// connect contacts
	private class ConnectContactsTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// The contact queries in getNameEmailDetails run here on the background thread along
			// with the upload.
			return mModel.Accounts.connectContacts(getNameEmailDetails());
		}

		@Override
		protected void onPostExecute(String result) {
			// A failed upload reverts the icon and re-enables Next. The retry listener re-runs the
			// upload directly, and the check image only returns when an upload succeeds.
			if (result == null) {
				mIsContactsChecked = false;
				mIvContacts.setImageResource(R.drawable.ic_contacts);
				mIvContacts.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mIsContactsChecked = true;
						mConnectContactsTask = new ConnectContactsTask();
						mConnectContactsTask.execute();
					}
				});
				mButtonNext.setEnabled(true);
				Toast.makeText(ConnectActivity.this, mModel.Accounts.getError(), Toast.LENGTH_SHORT).show();
			} else {
				// Success also re-enables Next, which the first click disabled.
				mIsContactsChecked = true;
				mIvContacts.setImageResource(R.drawable.ic_check);
				mIvContacts.setOnClickListener(null);
				mButtonNext.setEnabled(true);

				if (isAllChecked()) {
					Intent intent = new Intent(ConnectActivity.this, MainActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_open_translate_2);
				}
			}
		}
	}

	// login to the app's server with Twitter credentials
	private class LoginTwitterTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String s;
			try {
				// The client string is "android_v" plus the version name, so version "1.2" sends
				// "android_v1.2". The Twitter token, secret and user id go in the last three
				// slots.
				s = mModel.OAuth.login("mobile", null, null,
						"android_v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
						null, null, mTwitterOauthToken, mTwitterOauthTokenSecret, mTwitterUserId);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				s = null;
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			// A failed server login reverts the Twitter icon and shows the OAuth error; success
			// goes on to PutAccountTask.
			if (result == null) {
				mIsTwitterChecked = false;
				mIvTwitter.setImageResource(R.drawable.ic_twitter);
				mIvTwitter.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mIsTwitterChecked = true;
						mIvTwitter.setOnClickListener(null);
						loginToTwitter();
					}
				});
				Toast.makeText(ConnectActivity.this, mModel.OAuth.getError(), Toast.LENGTH_SHORT).show();
			} else {
				mPutAccountTask = new PutAccountTask();
				mPutAccountTask.execute();
			}
		}
	}

	// login to the app's server with Facebook credentials
	private class LoginFacebookTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String s;
			try {
				// Same call as the Twitter variant, but with the Facebook id and token in the
				// middle slots and the Twitter slots null.
				s = mModel.OAuth.login("mobile", null, null,
						"android_v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
						mFacebookId, mFacebookToken, null, null, null);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				s = null;
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			// A failed server login reverts the Facebook icon and shows the OAuth error; success
			// goes on to PutAccountTask.
			if (result == null) {
				mIsFacebookChecked = false;
				mIvFacebook.setImageResource(R.drawable.ic_facebook);
				mIvFacebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						mIsFacebookChecked = true;
						mIvFacebook.setOnClickListener(null);
						loginToFacebook();
					}
				});
				Toast.makeText(ConnectActivity.this, mModel.OAuth.getError(), Toast.LENGTH_SHORT).show();
			} else {
				mPutAccountTask = new PutAccountTask();
				mPutAccountTask.execute();
			}
		}
	}

	// login to Twitter
	private void loginToTwitter() {
		// Builds a twitter4j client from the consumer key and secret and asks for a request token
		// off the UI thread; a TwitterException leaves the result null.
		new AsyncTask<Void, Void, RequestToken>() {
			@Override
			protected RequestToken doInBackground(Void... params) {
				RequestToken oAuthRequestToken = null;
				try {
					ConfigurationBuilder builder = new ConfigurationBuilder();
					builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
					builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
					Configuration configuration = builder.build();
					TwitterFactory factory = new TwitterFactory(configuration);
					mTwitter = factory.getInstance();
					oAuthRequestToken = mTwitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
				} catch (TwitterException te) {
					te.printStackTrace();
				}
				return oAuthRequestToken;
			}

			@Override
			protected void onPostExecute(RequestToken result) {
				// With no request token the icon reverts to a retry listener without a toast.
				if (result == null) {
					mIsTwitterChecked = false;
					mIvTwitter.setImageResource(R.drawable.ic_twitter);
					mIvTwitter.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mIsTwitterChecked = true;
							mIvTwitter.setOnClickListener(null);
							loginToTwitter();
						}
					});
				} else {
					// The token is kept in the static field for onActivityResult, and the web view
					// gets the authentication URL as its "URL" extra.
					mRequestToken = result;
					Intent i = new Intent(ConnectActivity.this, TwitterWebViewActivity.class);
					i.putExtra("URL", mRequestToken.getAuthenticationURL());
					startActivityForResult(i, TWITTER_AUTH);
				}
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// A successful result with TWITTER_AUTH's code carries the Twitter verifier. Any other
		// result, a cancel too, is passed to the Facebook callback manager, which exists only
		// after loginToFacebook has run.
		if (requestCode == TWITTER_AUTH && resultCode == Activity.RESULT_OK) {
			// Getting the access token and looking up the user are network calls, so they run in
			// the background.
			new AsyncTask<Void, Void, AccessToken>() {
				@Override
				protected AccessToken doInBackground(Void... params) {
					try {
						// If the result has no "oauth_verifier" extra, or twitter4j throws,
						// nothing further happens and the icon keeps its check.
						String oauthverifier = (String) data.getExtras().get("oauth_verifier");
						if (oauthverifier != null) {
							AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, oauthverifier);
							// The access token gives the user id, and showUser fetches that user;
							// its id becomes mTwitterUserId.
							long userID = accessToken.getUserId();
							twitter4j.User user = mTwitter.showUser(userID);

							// Nulling the Facebook pair makes PutAccountTask treat this as a
							// Twitter update and send no Facebook data.
							mFacebookId = null;
							mFacebookToken = null;
							mTwitterUserId = String.valueOf(user.getId());
							mTwitterOauthToken = accessToken.getToken();
							mTwitterOauthTokenSecret = accessToken.getTokenSecret();

							mPutAccountTask = new PutAccountTask();
							mPutAccountTask.execute();
						}
					} catch (TwitterException te) {
						te.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(AccessToken accessToken) {

				}
			}.execute();

		} else if (mCallbackManager != null) {
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	// login to Facebook
	private void loginToFacebook() {
		// Each call makes a new callback manager and registers a new callback on the shared
		// LoginManager, and onActivityResult forwards to the newest one.
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(final LoginResult loginResult) {
				System.out.println("onSuccess");
				// After SDK login, a Graph "me" request for id, name and link supplies the
				// Facebook id; the token comes from the login result.
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject object, GraphResponse response) {
								// If the response has no "id", the exception is printed,
								// mFacebookId keeps whatever it held, and the update still runs.
								try {
									mFacebookToken = loginResult.getAccessToken().getToken();
									mFacebookId = object.getString("id");
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// Nulling the Twitter id makes PutAccountTask treat this as a
								// Facebook update.
								mTwitterUserId = null;
								mTwitterOauthToken = null;

								mPutAccountTask = new PutAccountTask();
								mPutAccountTask.execute();
							}
						});
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,name,link");
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onCancel() {
				System.out.println("onCancel");
				System.out.println("close");
				mIsFacebookChecked = false;
				mIvFacebook.setImageResource(R.drawable.ic_facebook);
				mIvFacebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						mIsFacebookChecked = true;
						mIvFacebook.setOnClickListener(null);
						loginToFacebook();
					}
				});
			}

			@Override
			public void onError(FacebookException e) {
				System.out.println("onError");
				System.out.println("close");
				mIsFacebookChecked = false;
				mIvFacebook.setImageResource(R.drawable.ic_facebook);
				mIvFacebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						mIsFacebookChecked = true;
						mIvFacebook.setOnClickListener(null);
						loginToFacebook();
					}
				});
			}
		});

		// Starts the SDK login; its outcome comes back through onActivityResult into
		// mCallbackManager and then to the callback above.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends", "email"));
	}

	/**
	 * Despite its name, returns only email addresses: one query over all contacts, then a query on
	 * the email table for each contact id. A contact with two emails adds two entries, one with
	 * none adds nothing, and duplicates are kept.
	 */
	public ArrayList<String> getNameEmailDetails() {
		ArrayList<String> names = new ArrayList<>();
		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
				null, null, null, null);
		// With no contacts the loop is skipped and an empty list is returned.
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String id = cur.getString(
						cur.getColumnIndex(ContactsContract.Contacts._ID));
				Cursor cur1 = cr.query(
						ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
						new String[]{id}, null);
				while (cur1.moveToNext()) {
					String email = cur1.getString(cur1.getColumnIndex(
							ContactsContract.CommonDataKinds.Email.DATA));
					names.add(email);
				}
				// Each contact's email cursor is closed before moving on, so one contact's email
				// cursor is open at a time.
				cur1.close();
			}
		}
		cur.close();
		return names;
	}


	// on back press, log out and return to the intro screen
	@Override
	public void onBackPressed() {
		// Back logs out of the server session and opens IntroActivity with CLEAR_TOP and NEW_TASK,
		// instead of the default back behaviour.
		mModel.OAuth.logout();
		Intent intent_leave = new Intent(this, IntroActivity.class);
		intent_leave.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent_leave.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent_leave);
		overridePendingTransition(R.anim.activity_close_translate_2, R.anim.activity_close_translate);
	}

	/*
	 * Applies the gradient theme matching the saved start color and stores its dark color
	 */
	public static void setTheme(Context context) {
		// The colour entries are matched by index: 3 gives yellow, 1 blue, 2 green, 0 purple, and
		// anything else red with dark colour 4. The dark array must line up with the answer array
		// and have at least five entries.
		String[] colors = context.getResources().getStringArray(R.array.colors_answer_array);
		String[] dark_colors = context.getResources().getStringArray(R.array.colors_dark_array);
		SharedPreferences preferences = context.getSharedPreferences("profile", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		if (preferences.getString("startColor", null) == null) {
			// This is committed at once so the getString calls below read colors[0] instead of
			// null. A first run therefore gets the purple theme and dark_colors[0].
			editor.putString("startColor", colors[0]).commit();
		}
		if (preferences.getString("startColor", null).contentEquals(colors[3])) {
			context.setTheme(R.style.AppThemeYellowGradient);
			editor.putString("darkColor", dark_colors[3]);
		} else if (preferences.getString("startColor", null).contentEquals(colors[1])) {
			context.setTheme(R.style.AppThemeBlueGradient);
			editor.putString("darkColor", dark_colors[1]);
		} else if (preferences.getString("startColor", null).contentEquals(colors[2])) {
			context.setTheme(R.style.AppThemeGreenGradient);
			editor.putString("darkColor", dark_colors[2]);
		} else if (preferences.getString("startColor", null).contentEquals(colors[0])) {
			context.setTheme(R.style.AppThemePurpleGradient);
			editor.putString("darkColor", dark_colors[0]);
		} else {
			context.setTheme(R.style.AppThemeRedGradient);
			editor.putString("darkColor", dark_colors[4]);
		}
		// commit writes darkColor before returning, and onCreate reads it right after setTheme for
		// the Next button.
		editor.commit();
	}
}
