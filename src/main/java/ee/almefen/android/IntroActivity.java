/*
 * Runs the intro screen: a five-page ViewPager with a row of indicator dots, plus sign-in through
 * Facebook or Twitter. Either sign-in ends in a login call on the shared Model that yields a
 * string, which GetMeTask uses to load the user; GetAccountTask then loads the account and opens
 * the next activity. When the "token" and "user_id" preferences both exist, onCreate starts the
 * same GetMeTask and GetAccountTask chain in autologin mode, which opens MainActivity instead of
 * ChooseColorActivity. Each task in the chain treats a null result as failure, hiding the login
 * page's progress and showing a toast.
 */
package ee.almefen.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Account;
import ee.almefen.android.model.Model;
import ee.almefen.android.net.Request;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class IntroActivity extends FragmentActivity {

	
	public static final String MIXPANEL_TOKEN ="YOUR_MIXPANEL_TOKEN";

	/** Twitter Section */

	// Constants
	private static String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	static String PREFERENCE_NAME = "twitter_oauth";
	static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	static final String PREF_KEY_TWITTER_LOGIN = "isTwitterLogedIn";

	static final String TWITTER_CALLBACK_URL = "oauth://t4jsample";

	// Twitter oauth urls
	static final String URL_TWITTER_AUTH = "auth_url";
	static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
	static final String URL_TWITTER_OAUTH_TOKEN = "oauth_token";

	/**
	 * Request code for TwitterWebViewActivity; onActivityResult compares against it to pick the
	 * Twitter branch over the Facebook forwarding.
	 */
	private int TWITTER_AUTH = 5000;
	
	/**
	 * Static, so these survive across instances of this activity in the process; loginToTwitter
	 * sets mTwitter and mRequestToken, and the token exchange in onActivityResult reads both, so
	 * that order must hold.
	 */
	private static Twitter mTwitter = null;
	private static RequestToken mRequestToken = null;
	private static SharedPreferences mSharedPreferences = null;

	/**
	 * These three are filled on the background thread in onActivityResult just before
	 * LoginTwitterTask starts, because that task passes them to the login call.
	 */
	public String mTwitterOauthToken = null;
	public String mTwitterOauthTokenSecret = null;
	

	/** Facebook Section */
	private int FACEBOOK_AUTH = 50001;

	private MixpanelAPI mMixPanel = null;
	
	private Model mModel = null;
	private LoginFacebookTask mLoginFacebookTask = null;
	private LoginTwitterTask mLoginTwitterTask = null;
	public GetMeTask mGetMeTask = null;
	public GetAccountTask mGetAccountTask = null;

	/**
	 * Set in the Graph "me" callback just before LoginFacebookTask starts, which sends both to the
	 * login call.
	 */
	private String mFacebookToken = null;
	private String mFacebookId = null;

	/**
	 * Created only in loginToFacebook(); until then onActivityResult has nothing to forward
	 * non-Twitter results to and skips the forwarding.
	 */
	public CallbackManager mCallbackManager = null;
	
	public String mTwitterUserId = null;

	private String mToken = null;

	/** Widgets and references */
	private RelativeLayout mRlBody = null;
	public RelativeLayout mRlProgress = null;
	private Button mButtonTwitterLogin = null;
	private Button mButtonFacebookLogin = null;
	private RelativeLayout mRlSignUp = null;
	private RelativeLayout mRlLogin = null;
	private ImageView mIvVoice = null;
	private RelativeLayout mRlSplashScreen = null;

	private ImageView mRes = null;
	private ViewPager mViewPager = null;
	private MyAdapter mAdapter;
	
	public RelativeLayout mRlBg = null;
	public LinearLayout mRlCircle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_intro);

		initModel();
		
		// The Mixpanel instance is stored on the application controller here; the login tasks and
		// onDestroy read it back from there rather than holding their own.
		ApplicationController AC = (ApplicationController) getApplicationContext();
		
		AC.setMixPanel(MixpanelAPI.getInstance(this, MIXPANEL_TOKEN));
		AC.getMixPanel().track("landing", null);

		updateReferences();
		FacebookSdk.sdkInitialize(getApplicationContext());
		


		// The "MyPref" file is where onActivityResult stores the Twitter token, secret and login
		// flag, and where isTwitterLoggedInAlready reads the flag.
		mSharedPreferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
		
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mRlBg = (RelativeLayout)findViewById(R.id.intro_bg);
		mRlCircle = (LinearLayout)findViewById(R.id.rl_circle);
		mRlProgress = (RelativeLayout)findViewById(R.id.rl_progress);
		mRes = (ImageView) findViewById(R.id.resi);
		
		mAdapter = new MyAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Cross-fades the image and the background. Swiping from page 0 at offset 0.25
				// gives the image alpha -(0.25-1) = 0.75 and the background 0.25; from page 3 the
				// roles swap, so the image shows on pages 0 and 4. Positions 1 and 2 leave both
				// alphas as last set.
				if (position == 0){
					mRes.setAlpha(-1 * (positionOffset-1));
					mRlBg.setAlpha(positionOffset);
				}
				else if (position == 3){
					mRlBg.setAlpha(-1* (positionOffset-1));
					mRes.setAlpha(positionOffset);
				}
			}

			@Override
			public void onPageSelected(int position) {
				// Indexes the dots by page number, so the dot row must hold at least as many
				// children as the adapter has pages; every dot is reset before the selected one is
				// filled, leaving exactly one full.
				RelativeLayout circle = (RelativeLayout)mRlCircle.getChildAt(position);
				emptyAllCircles();
				circle.setBackgroundResource(R.drawable.circle_full);
			}

			private void emptyAllCircles() {
				for(int i=0;i<mRlCircle.getChildCount();i++){
					((RelativeLayout)mRlCircle.getChildAt(i)).setBackgroundResource(R.drawable.circle);
				}
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				System.out.println("onPageScrollStateChanged "+state);	
			}
		});
		
		mSharedPreferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
		
		// Five dots, one per page of MyAdapter.getCount(); dot 0 starts full because page 0 is
		// shown first and no page change has fired yet.
		for (int i=0 ;i<5 ;i++){
			RelativeLayout.LayoutParams rl_params = new RelativeLayout.LayoutParams(this.getResources().getDimensionPixelSize(R.dimen.circle_radius), this.getResources().getDimensionPixelSize(R.dimen.circle_radius));
			RelativeLayout rl = new RelativeLayout(this);
			rl.setLayoutParams(rl_params);
			
			if (i==0)
				rl.setBackgroundResource(R.drawable.circle_full);
			else
				rl.setBackgroundResource(R.drawable.circle);

			
			mRlCircle.addView(rl);
			
		}
		
		// Signed in before: the autologin chain opens MainActivity.
		if (Request.getPreferences(this, "token") != null && Request.getPreferences(this, "user_id") != null) {
			// true marks autologin, so GetAccountTask opens MainActivity; the saved user_id is the
			// string GetMeTask hands to getUser.
			mGetMeTask = new GetMeTask(true);
			mGetMeTask.execute(Request.getPreferences(this, "user_id"));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		ApplicationController AC = (ApplicationController) getApplicationContext();
		// Sends queued analytics events before the activity is torn down.
		if (AC.getMixPanel() != null) AC.getMixPanel().flush();
		super.onDestroy();
	}

	/** Twitter */
	/**
	 * Function to login twitter
	 * */
	public void loginToTwitter() {
		// Stage one of Twitter sign-in: the background step builds a client from the consumer key
		// and secret and asks for a request token bound to the callback URL; on failure the token
		// is null and only the progress is hidden. Otherwise the token's authentication URL opens
		// in TwitterWebViewActivity, and onActivityResult carries on.
		new AsyncTask<Void, Void, RequestToken>() {
			@Override
			protected RequestToken doInBackground(Void... params) {
				RequestToken oAuthRequestToken = null;
				try {
					ConfigurationBuilder builder = new ConfigurationBuilder();
					builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
					builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);

					// Create the twitter instance
					Configuration configuration = builder.build();
					TwitterFactory factory = new TwitterFactory(configuration);

					mTwitter = factory.getInstance();

					oAuthRequestToken = mTwitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
				} catch (TwitterException e) {
					e.printStackTrace();
				}
				return oAuthRequestToken;
			}

			@Override
			protected void onPostExecute(RequestToken result) {
				if (result == null) {
					showProgress(false);
					return;
				}
				mRequestToken = result;

				Intent i = new Intent(IntroActivity.this, TwitterWebViewActivity.class);
				i.putExtra("URL", mRequestToken.getAuthenticationURL());
				startActivityForResult(i, TWITTER_AUTH);
			}
		}.execute((Void) null);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		// Only a confirmed result from the Twitter web view enters here; the verifier it returns
		// is exchanged for an access token using the request token saved in loginToTwitter.
		if ((requestCode == TWITTER_AUTH) && (resultCode == RESULT_OK)) {

			showProgress(true);

			new AsyncTask<Void, Void, AccessToken>() {
				@Override
				protected AccessToken doInBackground(Void... params) {
					try {
						String oauthverifier = (String)data.getExtras().get(URL_TWITTER_OAUTH_VERIFIER);
						// With no verifier the method falls through to null, which onPostExecute
						// reports as a Twitter error.
						if (oauthverifier != null){
							// Exchange the verification key from the webview for an access token
							AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, oauthverifier);

							// Shared Preferences
							SharedPreferences.Editor e = mSharedPreferences.edit();

							// After getting the access token store it in shared preferences
							e.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
							e.putString(PREF_KEY_OAUTH_SECRET, accessToken.getTokenSecret());
							e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
							e.commit();
								
							// Getting user details from twitter
	
							long userID = accessToken.getUserId();
							// The user lookup supplies the id sent to the login call; a
							// TwitterException here or in the exchange also ends in null and the
							// error toast.
							final User user = mTwitter.showUser(userID);
	
							mTwitterUserId = String.valueOf(user.getId());
							mTwitterOauthToken = accessToken.getToken();
							mTwitterOauthTokenSecret = accessToken.getTokenSecret();
							mLoginTwitterTask = new LoginTwitterTask();
							mLoginTwitterTask.execute((Void) null);
							return accessToken;
						}
					} catch (TwitterException e) {
						e.printStackTrace();
					} 
					return null;
				}

				@Override
				protected void onPostExecute(AccessToken result) {
					// Null when no verifier came back or the exchange failed: the progress is
					// hidden and the failure shown. Otherwise LoginTwitterTask goes on.
					if (result == null) {
						showProgress(false);
						Toast.makeText(IntroActivity.this, getString(R.string.error_twitter), Toast.LENGTH_SHORT).show();
					}
				}
			}.execute((Void) null);
	
		}else{
			// Facebook login results, cancels and errors too, reach the callback registered in
			// loginToFacebook() only through this call.
			if (mCallbackManager != null) {
				mCallbackManager.onActivityResult(requestCode, resultCode, data);
			}
		}
		
		// Runs after either branch. A cancelled web view or Facebook dialog returns
		// RESULT_CANCELED, so the progress spinner is hidden here whatever the request code.
		if ((resultCode == RESULT_CANCELED) || (requestCode == 0 && resultCode == RESULT_OK)) {
			showProgress(false);
		}

	}

	/**
	 * Check user already logged in your application using twitter Login flag is fetched from Shared Preferences
	 * */
	private boolean isTwitterLoggedInAlready() {
		// return twitter login status from Shared Preferences
		return mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false);
	}

	/** Facebook */
	public void loginToFacebook() {
		// A fresh CallbackManager is made each call and the callback registered on it before the
		// login starts, so onActivityResult can route the result back here.
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager,
				new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(final LoginResult loginResult) {
				System.out.println("onSuccess");
				
				// After a successful login a Graph "me" request fetches id, name and link; its
				// callback records the token and id and then starts LoginFacebookTask. If reading
				// "id" throws, the task still starts, with mFacebookId keeping its earlier value.
				GraphRequest request = GraphRequest.newMeRequest(
						loginResult.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(
									JSONObject object,
									GraphResponse response) {
								   try {
									mFacebookToken = loginResult.getAccessToken().getToken();
									mFacebookId = object.getString("id");
					        		} catch (JSONException e) {
					           			 e.printStackTrace();
					        		}
								showProgress(true);
								mLoginFacebookTask = new LoginFacebookTask();
								mLoginFacebookTask.execute((Void) null);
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
			}

			@Override
			public void onError(FacebookException exception) {
				System.out.println("onError");
			}
		});
		// The login UI returns through onActivityResult, which forwards to mCallbackManager.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends", "email"));
	}

	/** Alert, Progress and Dialog */
	private void showProgress(final boolean show) {
		// Looks up the current page's fragment by a tag built from a fixed prefix and the page
		// index; only page 0 is cast to IntroFragment and told to show or hide, so on any other
		// page this does nothing.
		Fragment page = getSupportFragmentManager().findFragmentByTag("android:switcher:2131689602:" + mViewPager.getCurrentItem());
		//si esta en la pagina 1 ejectuo el progress bar de la pantalla del login
		if (mViewPager.getCurrentItem() == 0){
			if (page != null) {
				((IntroFragment) page).showProgress(show);
			}
		}
	}

	/**
	 * Model is built and registered on the application controller before any task runs, since
	 * every task reads mModel.
	 */
	private void initModel() {
		mModel = new Model(this);
		ApplicationController AC = (ApplicationController) getApplicationContext();
		AC.setModel(mModel);

	}

	private void updateReferences() {
		mRlBody = (RelativeLayout) findViewById(R.id.rl_body);
		mRlProgress = (RelativeLayout) findViewById(R.id.rl_progress);

		mRlLogin = (RelativeLayout) findViewById(R.id.rl_login);

		mRlSignUp = (RelativeLayout) findViewById(R.id.rl_sign_up);
		mButtonFacebookLogin = (Button) findViewById(R.id.button_login_facebook);
		mButtonTwitterLogin = (Button) findViewById(R.id.button_login_twitter);

		mIvVoice = (ImageView) findViewById(R.id.iv_voice);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** AsyncTasks */
	public class LoginFacebookTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {
				// Sends the client name and "android_v" plus the version name (version "1.2" gives
				// "android_v1.2"), with the Facebook id and token in the Facebook slots and the
				// Twitter slots null. A missing package info leaves the result null, handled as a
				// login failure.
				result = mModel.OAuth.login("android", null, null, 
											"android_v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName, mFacebookId, mFacebookToken, null, null, null);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final String result) {//recibo el token
			
			// Null means the login failed; the toast shows the Model's own error text.
			if (result == null) {
				showProgress(false);
				Toast.makeText(IntroActivity.this, mModel.OAuth.getError(), Toast.LENGTH_SHORT).show();
				return;
			}

			ApplicationController AC = (ApplicationController) getApplicationContext();

			AC.getMixPanel().track("facebook login", null);

			// false: a fresh sign-in, so the chain ends in ChooseColorActivity; the login result
			// string becomes GetMeTask's argument.
			mGetMeTask = new GetMeTask(false);
			mGetMeTask.execute(result);
		}
	}
	
	public class LoginTwitterTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {
				// Same call as the Facebook task with the other slots used: Facebook fields null,
				// Twitter token, secret and user id filled.
				result = mModel.OAuth.login("android", null, null, 
											"android_v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName, null, null, mTwitterOauthToken, mTwitterOauthTokenSecret, mTwitterUserId);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final String result) {
			
			if (result == null) {
				showProgress(false);
				Toast.makeText(IntroActivity.this, mModel.OAuth.getError(), Toast.LENGTH_SHORT).show();
				return;
			}

			ApplicationController AC = (ApplicationController) getApplicationContext();

			AC.getMixPanel().track("twitter login", null);

			mGetMeTask = new GetMeTask(false);
			mGetMeTask.execute(result);
		}
	}

	public class GetMeTask extends AsyncTask<String, Void, ee.almefen.android.model.User> {
		private boolean mAutologin;

		public GetMeTask(boolean autologin) {
			mAutologin = autologin;
		}

		@Override
		protected ee.almefen.android.model.User doInBackground(String... params) {
			// params[0] is the saved user_id on autologin or the login result string otherwise.
			return mModel.Users.getUser(params[0]);
		}

		@Override
		protected void onPostExecute(final ee.almefen.android.model.User result) {
			// Removing the saved token breaks the token-and-user_id check in onCreate, so the next
			// launch does not retry autologin.
			if (result == null) {
				showProgress(false);
				Toast.makeText(IntroActivity.this, getString(R.string.error_connectivity), Toast.LENGTH_SHORT).show();

				Request.removePreferences(IntroActivity.this, "token");
				if (mRlSplashScreen != null) {
					mRlSplashScreen.setVisibility(View.GONE);
				}

				return;
			}

			ApplicationController AC = (ApplicationController) getApplicationContext();
			
			// The user is stored on the application controller before the account is fetched, so
			// later screens find both.
			AC.setMyUser(result);

			// The autologin flag passes on unchanged, since only GetAccountTask decides which
			// activity opens.
			mGetAccountTask = new GetAccountTask(mAutologin);
			mGetAccountTask.execute((Void) null);
		}
	}

	public class GetAccountTask extends AsyncTask<Void, Void, Account> {
		private boolean mAutologin;

		public GetAccountTask(boolean autologin) {
			mAutologin = autologin;
		}

		@Override
		protected Account doInBackground(Void... params) {
			return mModel.Accounts.getAccount();
		}

		@Override
		protected void onPostExecute(final Account result) {
			if (result == null) {

				showProgress(false);
				Toast.makeText(IntroActivity.this, mModel.Accounts.getError(), Toast.LENGTH_SHORT).show();
				return;
			}

			ApplicationController AC = (ApplicationController) getApplicationContext();
			AC.setMyAccount(result);

			// Copies account data into preferences through LoginActivity's helper before leaving
			// this screen.
			LoginActivity.storeProfilePreferences(IntroActivity.this, result);


			// Fresh sign-ins go to ChooseColorActivity; autologin goes to MainActivity and carries
			// over any "SetFragment" extra from the intent that launched this activity.
			if (!mAutologin) {
				Intent intent = new Intent(IntroActivity.this, ChooseColorActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

				showProgress(false);
			} else {
				Intent intent = new Intent(IntroActivity.this, MainActivity.class);
				if(IntroActivity.this.getIntent().getExtras() != null && IntroActivity.this.getIntent().getExtras().getString("SetFragment") != null){
					intent.putExtra("SetFragment", IntroActivity.this.getIntent().getExtras().getString("SetFragment"));
				}
					
				startActivity(intent);
				overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

				showProgress(false);
			}
		}
	}
	
	/**
	 * Five pages, matching the five dots built in onCreate: pages 0 and 4 are IntroFragment with
	 * null arguments, pages 1 to 3 are Intro1Fragment with an image and caption. Changing the
	 * count means changing the dot loop too.
	 */
	public static class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}
 
	@Override
	public int getCount() {
		return 5;
		}
 
	@Override
	public Fragment getItem(int position) {

		return position == 0 ? IntroFragment.newInstance(null, null) : (position == 1 ? Intro1Fragment.newInstance(R.drawable.intro_1, "Ask the community") : 
			(position == 2 ? Intro1Fragment.newInstance(R.drawable.intro_2, "Answer questions and get rewards") : (position == 3 ? Intro1Fragment.newInstance(R.drawable.intro_3,"Discover a world of opinions") : IntroFragment.newInstance(null, null))));
	}
 
}

}
