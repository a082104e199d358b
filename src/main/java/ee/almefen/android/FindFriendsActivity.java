/*
 * Hosts the friend-finding screen, whose four sub-tabs swap featured, Facebook, Twitter and
 * contact fragments into one container by tag. On creation it loads the shared model, leaving for
 * the intro screen if there is none, and fetches in the background the users the current account
 * follows into mMyFollowingUsers, which the fragments read when building their lists; the action
 * bar shows progress until that fetch ends. Activity results are routed here: a successful Twitter
 * sign-in is exchanged for an access token and handed to the Twitter fragment, and other results
 * go to the Facebook callback manager when one is set. It also offers a helper that gathers every
 * email address stored in the device contacts.
 */
package ee.almefen.android;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

@SuppressLint("NewApi")
public class FindFriendsActivity extends FragmentActivity {

	static String PREFERENCE_NAME = "twitter_oauth";
	static final String TWITTER_CALLBACK_URL = "oauth://t4jsample";
	static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	static final String PREF_KEY_TWITTER_LOGIN = "isTwitterLogedIn";
	/**
	 * Request code that onActivityResult compares against to recognise the Twitter sign-in result.
	 */
	private int TWITTER_AUTH = 5000;
	
	private Model mModel = null;
	private FragmentManager mFragmentManager = null;

	/**
	 * Filled on a background thread by GetMyFollowingUsersTask; it stays null until that task
	 * finishes and also when the fetch fails.
	 */
	public List<User> mMyFollowingUsers = null;
	
	private GetMyFollowingUsersTask mGetMyFollowingUsersTask = null;
	
	public RelativeLayout mRlActionBar = null;
	public LinearLayout mLlSubTabs = null;
	public ProgressBar mProgressBar = null;
	public LinearLayout mActionBar = null;

	/**
	 * Maps positions 0 to 3 to the featured, Facebook, Twitter and contact fragments, in the same
	 * order the sub-tab click handler uses.
	 */
	public static class FindFriendsPagerAdapter extends FragmentPagerAdapter {

		
		public FindFriendsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Fragment getItem(int position) {

			return (position == 0) ? FindFeaturedFriendsFragment.newInstance() :
				   (position == 1) ? FindFacebookFriendsFragment.newInstance() :
				   (position == 2) ? FindTwitterFriendsFragment.newInstance() :
				   FindContactFriendsFragment.newInstance();
		}
	}

	/**
	 * Results that are not a successful Twitter sign-in are passed to it only while it is
	 * non-null.
	 */
	public CallbackManager mCallbackManager = null;

	
	/**
	 * Both must be set before the Twitter sign-in result arrives, because the token exchange reads
	 * the request token and calls this client.
	 */
	public static Twitter mTwitter;
	public static RequestToken mRequestToken;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Applied before super.onCreate and setContentView so the theme is in effect when the
		// layout inflates.
		ConnectActivity.setTheme(this);
		
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_find_friends);

		updateReferences();
		initModel();
		// Without a model the screen is finishing: the tasks and tabs below would read it.
		if (mModel == null)
			return;

		displayActionBar();
		displaySubActionBar();
		// Highlights the first tab to match the featured fragment committed at the end of this
		// method.
		colorTab(0);

		handleActionBarEvent();
		handleSubTabsEvent();

		mFragmentManager = getSupportFragmentManager();
		
		// The progress stays up until GetMyFollowingUsersTask's onPostExecute hides it, whatever
		// the result.
		showProgress(true);
		mGetMyFollowingUsersTask = new GetMyFollowingUsersTask();
		mGetMyFollowingUsersTask.execute();
		
		// The tag strings matter: the Twitter sign-in result finds its fragment by the tag
		// "FindTwitterFriendsFragment".
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.container, FindFeaturedFriendsFragment.newInstance(), "FindFeaturedFriendsFragment")
		.commit();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only an OK result with TWITTER_AUTH takes this branch; for example, code 5000 with
		// RESULT_CANCELED falls through to the Facebook callback manager.
		if (requestCode == TWITTER_AUTH && resultCode == RESULT_OK) {
			
			new AsyncTask<Void, Void, AccessToken>() {
				
				@Override
				protected void onPostExecute(AccessToken result) {
					// Null when no token was had: the user is told the account was not linked.
					if (result == null)
						Toast.makeText(FindFriendsActivity.this, getString(R.string.error_twitter), Toast.LENGTH_SHORT).show();
				}

				@Override
				protected AccessToken doInBackground(Void... params) {
					
					try{

						// A missing verifier skips the exchange and reaches the final return null,
						// so the user sees the error toast.
						String oauthverifier = (String) data.getExtras().get("oauth_verifier");
						
						if (oauthverifier != null) {

							// Let’s get the access token
							AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, oauthverifier);

							long userID = accessToken.getUserId();
							twitter4j.User user = mTwitter.showUser(userID);

							// If the Twitter tab is not the current fragment the credentials go
							// nowhere, yet the token is still returned, so no error is shown.
							Fragment fragment = getSupportFragmentManager().findFragmentByTag("FindTwitterFriendsFragment");
							
							if (fragment instanceof FindTwitterFriendsFragment) {
								
								FindTwitterFriendsFragment f = (FindTwitterFriendsFragment) fragment;
								
								f.mTwitterUserId = String.valueOf(user.getId());
								f.mTwitterOauthToken = accessToken.getToken();
								f.mTwitterOauthTokenSecret = accessToken.getTokenSecret();
								
								// PutAccountTask is an inner class of the fragment, so it is
								// created through that fragment instance.
								f.mPutAccountTask = f.new PutAccountTask();
								f.mPutAccountTask.execute();
							}
							return accessToken;
						}
					}
					catch(TwitterException e) {
						
						// A failed exchange gives null, which onPostExecute reports.
						e.printStackTrace();
					}
					
					return null;
				}
			}.execute();
		} else if (mCallbackManager != null)
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Child 1 of the action bar is assumed to be the back control; it is shown here and wired to
	 * onBackPressed in handleActionBarEvent.
	 */
	private void displayActionBar() {

		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(getString(R.string.findFriends));

		mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);
	}

	private void displaySubActionBar() {
	}

	private void handleActionBarEvent() {

		mRlActionBar.getChildAt(1).setOnClickListener

		(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		});
	}

	/**
	 * Each tab child gets a listener capturing its own index j: 0 featured, 1 Facebook, 2 Twitter,
	 * 3 contacts; a higher index would only recolor tabs.
	 */
	private void handleSubTabsEvent() {

		for (int i = 0; i < mLlSubTabs.getChildCount(); i++) {

			final int j = i;
			mLlSubTabs.getChildAt(i).setOnClickListener

			(new View.OnClickListener() {

				@Override
				public void onClick(View v) 
				{

					if (j == 0)
					{
						getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.container, FindFeaturedFriendsFragment.newInstance(), "FindFeaturedFriendsFragment")
						.commit();
					} 
					else if (j == 1)
					{
						getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.container, FindFacebookFriendsFragment.newInstance(), "FindFacebookFriendsFragment")
						.commit();
					} 
					else if (j == 2)
					{
						getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.container, FindTwitterFriendsFragment.newInstance(), "FindTwitterFriendsFragment")
						.commit();
					} 
					else if (j == 3)
					{
						getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.container, FindContactFriendsFragment.newInstance(), "FindContactFriendsFragment")
						.commit();
					}

					colorTab(j);
				}
			});
		}
	}

	/**
	 * Dims every tab to the translucent black color, then whitens the chosen one; every child must
	 * be a TextView and index must be in range.
	 */
	private void colorTab(int index) {

		for (int i = 0; i < mLlSubTabs.getChildCount(); i++) {

			TextView tv = (TextView) mLlSubTabs.getChildAt(i);
			tv.setTextColor(getResources().getColor(R.color.black_transparent_30));
		}

		TextView tv = (TextView) mLlSubTabs.getChildAt(index);
		tv.setTextColor(Color.WHITE);
	}

	/**
	 * For each contact row it queries the email table by that contact's id and collects every
	 * address, so the list holds emails only, keeps duplicates and is empty when there are no
	 * contacts.
	 */
	public ArrayList<String> getNameEmailDetails() {

	    ArrayList<String> names = new ArrayList<String>();
		
	    ContentResolver cr = getContentResolver();
	    
	    Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
	    
	    if (cur.getCount() > 0) {
	     
	        while (cur.moveToNext()) {
	            
	        	String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
	
	            Cursor cur1 = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
	            
	            while (cur1.moveToNext()) {
	                
	            	String email = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
	                names.add(email);
	            }
	            
	            cur1.close();
	        }
	    }
	    
	    cur.close();
	    
		return names;
	}
	
	private void updateReferences() {
		
		mLlSubTabs = (LinearLayout) findViewById(R.id.ll_subTabs);
		mRlActionBar = (RelativeLayout) findViewById(R.id.rl_actionBar);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mActionBar = (LinearLayout) findViewById(R.id.actionBar);
	}

	/**
	 * A null model sends the user to the intro screen on a fresh task and finishes this activity,
	 * which onCreate then detects and stops.
	 */
	private void initModel() {

		ApplicationController AC = (ApplicationController) getApplicationContext();
		mModel = AC.getModel();

		if (mModel == null) {

			Intent intent_leave = new Intent(this, IntroActivity.class);
			intent_leave.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent_leave.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent_leave.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent_leave);
			finish();

			overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		}
	}

	@Override
	public void onBackPressed() {

		// Hides the keyboard from the focused view before finishing so it does not stay open over
		// the previous screen.
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		if (getCurrentFocus() != null) {

			InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}

		finish();
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}
	
	/**
	 * The progress bar takes the action bar's place rather than overlaying it.
	 */
	public void showProgress(final boolean show) {

		if (show) {

			mProgressBar.setVisibility(View.VISIBLE);
			mActionBar.setVisibility(View.GONE);
		} else {

			mProgressBar.setVisibility(View.GONE);
			mActionBar.setVisibility(View.VISIBLE);
		}
	}

	
	private class GetMyFollowingUsersTask extends AsyncTask<Void, Void, List<User>>
	{		
		@Override
		protected List<User> doInBackground(Void... params) 
		{
			ApplicationController AC = (ApplicationController) getApplicationContext();
			// Stores the list in mMyFollowingUsers as well as returning it, for the current
			// account's id with the two extra arguments left null.
			return mMyFollowingUsers = mModel.Users.getFollowingUsers(AC.getMyAccount().getId(), null, null);
		}
		
		@Override
		protected void onPostExecute(final List<User> result) 
		{
			showProgress(false);

			if (result == null)
				Toast.makeText(FindFriendsActivity.this, mModel.Users.getError(), Toast.LENGTH_SHORT).show();
		}
	}
}
