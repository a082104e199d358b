/*
 * Hosts a stack of media-picking fragments, starting with ChooseMediaMainFragment, and returns the
 * chosen item to the activity that started it. mStacks mirrors the fragments shown in
 * R.id.container: pushFragments adds one and popFragments goes back one. Back, or the action bar's
 * back button, finishes the activity when only the first fragment is left. onActivityResult
 * handles two cases. A Twitter sign-in result is exchanged for an access token on a worker thread
 * and handed to ChooseMediaSearchFragment. Any other successful result is forwarded to the caller,
 * with the request code as its action.
 */
package ee.almefen.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;

import java.util.Stack;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Activity for choosing a media
 */
public class ChooseMediaActivity extends FragmentActivity {
	//Twitter parameter
	final static String TWITTER_CALLBACK_URL = "oauth://t4jsample";
	/**
	 * Static, so the request token from the sign-in step is still here when onActivityResult
	 * exchanges it; both must be set before a TWITTER_AUTH result arrives.
	 */
	public static Twitter mTwitter;
	public static RequestToken mRequestToken;
	public static String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	
	//Twitter auth
	public static int TWITTER_AUTH = 5000;
	
	private Model mModel = null;
	private FragmentManager mFragmentManager = null;
	/**
	 * Public so fragments can reach it; its top is the fragment on screen, which onActivityResult
	 * relies on.
	 */
	public Stack<Fragment> mStacks = null;
	/**
	 * Returned in onActivityResult when a successful result intent carries no Uri of its own.
	 */
	public Uri mImageUri = null;
	
	//Action bar
	public RelativeLayout mRlActionBar = null;
	public LinearLayout mLlSubTabsQuestion = null;
	
	//Social media auth
	public String mTwitterOauthToken = null;
	/**
	 * Set only in onActivityResult after a successful Twitter sign-in, just before getTweets is
	 * called.
	 */
	public String mTwitterOauthTokenSecret = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ConnectActivity.setTheme(this);
		super.onCreate(savedInstanceState);
		// ADJUST_PAN pans the window over the keyboard instead of resizing the layout;
		// onBackPressed sets it again.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_choose_media);
		// Views are bound before handleActionBarEvent uses mRlActionBar, and mStacks is created
		// before the first push.
		updateReferences();
		initModel();
		handleActionBarEvent();
		mFragmentManager = getSupportFragmentManager();
		mStacks = new Stack<Fragment>();
		pushFragments("ChooseMediaMainFragment", ChooseMediaMainFragment.newInstance());
	}
	
	/**
	 * Add the first fragment to the stack
	 */
	private void addFirstFragment() {
		mFragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.container, ChooseMediaMainFragment.newInstance(), "ChooseMediaMainFragment");
		fragmentTransaction.addToBackStack( "ChooseMediaMainFragment" );
		fragmentTransaction.commit();
	}
	
	/**
	 * Action on the action bar
	 */
	private void handleActionBarEvent() {
		// Child 1 of the bar works as a back button and goes through the same pop-or-finish path
		// as the system back key.
		mRlActionBar.getChildAt(1).setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View arg0) {
				onBackPressed();
			   }
			});
	}
	
	/**
	 * Update the list of views
	 */
	private void updateReferences() {
		mLlSubTabsQuestion = (LinearLayout) findViewById(R.id.ll_subTabsQuestion);
		mRlActionBar = (RelativeLayout) findViewById(R.id.rl_actionBar);
	}
	
		
	/**
	 * Restart the application
	 */
	public void restartApp() {
    	// CLEAR_TOP with NEW_TASK brings IntroActivity forward and closes the activities above it
    	// in its task.
    	Intent intent_leave = new Intent(this, IntroActivity.class);
        intent_leave.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent_leave.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent_leave);
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);	}
	
	/**
	 * Initialize the model
	 */
	private void initModel() {
		ApplicationController AC = (ApplicationController)getApplicationContext();
		mModel = AC.getModel();
		// Without a model, IntroActivity is started and this activity is finished; onCreate
		// goes on.
		if (mModel == null) {
        	Intent intent_leave = new Intent(this, IntroActivity.class);
            intent_leave.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent_leave.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent_leave);
            finish();
    		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);		}
	}
	
	/**
	 * Push a new fragment to the stack
	 */
	public void pushFragments(String tag, Fragment fragment) {
		  // Both the local stack and the manager's back stack grow here; popFragments reads only
		  // mStacks.
		  mStacks.push(fragment);
		  FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		  ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
		  ft.replace(R.id.container, fragment, tag);
		  ft.addToBackStack(tag);
		  ft.commit();
	}
	
	/**
	 * Pop the top fragment from the stack and display the previous one
	 */
	public Fragment popFragments() {
			// Needs at least two entries. Size 1 gives 1 - 2 = -1 and returns null, while size 3
			// picks index 1.
			if  (mStacks == null || mStacks.size() - 2 < 0 ) 
				return null;
			Fragment fragment = mStacks.elementAt(mStacks.size() - 2);
			
			if (fragment == null)
				return null;
			// Pop old fragment
			mStacks.pop();
			
			if (fragment == null)
				return null;
			// Display fragment 
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			// replace puts the earlier fragment back without a back-stack entry, using the reverse
			// slide of pushFragments.
			ft.replace(R.id.container, fragment);
			ft.commit();
			return fragment;
	}
	
	@Override
	public void onBackPressed() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// The keyboard is hidden through the focused view's window token; with nothing focused
		// there is no token to use.
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		// null means only the first fragment is left, so back leaves the activity.
		if (popFragments() == null)
			finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Special case for Twitter auth
		if ( requestCode == TWITTER_AUTH && resultCode == Activity.RESULT_OK){
			new AsyncTask<Void, Void, AccessToken>() {
				@Override
				protected AccessToken doInBackground(Void... params) {
					AccessToken accessToken = null;
					try {
						// A missing verifier ends the exchange with null, which is reported like a
						// failed token.
						String oauthverifier = (String) (data.getExtras().get("oauth_verifier"));
						if (oauthverifier == null)
							return null;
						accessToken = mTwitter.getOAuthAccessToken(mRequestToken,  oauthverifier);
						// Only a TwitterException is caught; it gives a null token, which
						// onPostExecute reports.
						long userID = accessToken.getUserId();
						// Access the user resource.
						mTwitter.showUser(userID);
					} catch (TwitterException e) {
						e.printStackTrace();
						accessToken = null;
					}
					return accessToken;
				}

				@Override
				protected void onPostExecute(AccessToken accessToken) {
					// The token is delivered only if the search fragment is still on top; with
					// another fragment on top, a valid token is dropped without a message.
					Fragment fragment = mStacks.elementAt(mStacks.size() - 1);
					if (accessToken != null && fragment instanceof ChooseMediaSearchFragment) {
						mTwitterOauthToken = accessToken.getToken();
						mTwitterOauthTokenSecret = accessToken.getTokenSecret();
						((ChooseMediaSearchFragment)fragment).getTweets();
					} else if (accessToken == null)
						Toast.makeText(ChooseMediaActivity.this, getString(R.string.error_twitter), Toast.LENGTH_SHORT).show();
				}
			}.execute();
		} else if (resultCode == Activity.RESULT_OK && requestCode != TWITTER_AUTH) {
			// When no intent, or one without a Uri, comes back (a camera that wrote to mImageUri), a
			// new one carries mImageUri; results other than RESULT_OK are ignored.
			Intent resultData = null;
			// A result that carries its own Uri is passed on as it is.
			if (data != null && data.getData() != null) {
				resultData = data;
			} else {
				resultData = new Intent();
				resultData.setData(mImageUri);
			}
			// The action carries the request code as text, so 3 becomes "3", letting the caller
			// tell which request produced the item.
			resultData.setAction(String.valueOf(requestCode));
			setResult(resultCode, resultData);
			finish();
		}
	}

}
