/*
 * Signs a user in with email and password, then loads that user's profile and account before
 * opening the colour selection screen. A click on the login button copies the two fields, fades in
 * the progress view and starts a chain of three background tasks: token, then user, then account.
 * Each task is started from the previous one's onPostExecute. Any step that returns null fades the
 * form back in and toasts the error text held by the matching model section. When the chain
 * finishes, user and account are stored in the ApplicationController and the account is mirrored
 * into the "profile" preferences.
 */
package ee.almefen.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Account;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;

public class LoginActivity extends Activity {
	
	private LoginTask mLoginTask = null;
	private GetMeTask mGetMeTask = null;
	private GetAccountTask mGetAccountTask = null;
	private Model mModel = null;
	/**
	 * Copied from the input fields on the UI thread just before LoginTask starts, so the
	 * background thread reads the values typed at click time.
	 */
	private String mPassword = null;
	private String mEmail = null;
	//Widgets
	private EditText mEtLogin = null;
	private EditText mEtPassword = null;
	private Button mButtonLogin = null;
	/**
	 * Swapped by showProgress, which leaves exactly one of mRlBody and mRlProgress visible after
	 * each fade.
	 */
	private RelativeLayout mRlBody = null;
	private RelativeLayout mRlProgress = null;
	private ImageView mIvPrevious = null;
	private TextView mTvForgottenPassword = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// initModel must run before any task starts, since every task reads mModel; it also
		// replaces the application-wide model each time this screen is created.
		initModel();
		updateReferences();
		
		mEtPassword.setTypeface(Typeface.SANS_SERIF);
		mEtPassword.setTransformationMethod(new PasswordTransformationMethod());
		
		mButtonLogin.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showProgress(true);
				
				mEmail = mEtLogin.getText().toString();
				mPassword = mEtPassword.getText().toString();
				
				// A new task object is made per click because an AsyncTask instance can be
				// executed only once.
				mLoginTask = new LoginTask();
				mLoginTask.execute();
			}
		});
		
		mIvPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();
				// Uses the same exit animation pair as onBackPressed, so both ways out of the
				// screen look alike.
				LoginActivity.this.overridePendingTransition(R.anim.activity_close_translate_2, R.anim.activity_close_translate);
			}
		});
		
		mTvForgottenPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, ForgottenPasswordActivity.class);
				LoginActivity.this.startActivity(intent);
			}
		});
	}
	
	/**
	 * Writes the account's profile fields into the private "profile" preferences file; a null
	 * account writes nothing. Gender is stored only when both the demographic block and its gender
	 * are present, and birthday whenever the demographic block is present. The other keys are
	 * written unconditionally. commit() writes synchronously on the calling thread, which here is
	 * the UI thread from GetAccountTask.
	 */
	public static void storeProfilePreferences(Context context, Account user){
		if(user != null) {
			SharedPreferences preferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("username", user.getUsername());
			editor.putString("full_name", user.getName());
			editor.putString("bio", user.getBio());
		
			if (user.getDemographic() != null && user.getDemographic().getGender() != null)
				editor.putString("gender", user.getDemographic().getGender());
		
			if (user.getDemographic() != null)
				editor.putString("birthday", user.getDemographic().getBirthday());
			editor.putString("image", user.getImage());
			editor.commit();
		}
	}
	
	private void initModel(){
		mModel = new Model(LoginActivity.this);
    	// Publishing the model through the application object lets the fragments reach the same
    	// instance with getModel().
    	ApplicationController AC = (ApplicationController)getApplicationContext();
    	AC.setModel(mModel);
	}
	
	private void updateReferences() {
		mEtLogin = (EditText) findViewById(R.id.et_email);
		mEtPassword = (EditText) findViewById(R.id.et_password);
		mButtonLogin = (Button) findViewById(R.id.button_login);
		mRlBody = (RelativeLayout) findViewById(R.id.rl_body);
		mRlProgress = (RelativeLayout) findViewById(R.id.rl_progress);
		mIvPrevious = (ImageView) findViewById(R.id.iv_actionBar_left);
		mTvForgottenPassword = (TextView) findViewById(R.id.tv_forgotten_password); 
	}
	
	private void showProgress(final boolean show) {
    	// The fade length comes from the platform's short animation time, so both directions of
    	// the cross-fade take the same time.
    	int short_animation_duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        if (show) {
            // Show: the spinner starts transparent and fades in while the form fades out; only
            // when the form's fade ends does the form become GONE and the spinner VISIBLE.
            mRlProgress.setAlpha(0);
            
            mRlProgress.animate().alpha(1).setDuration(short_animation_duration).setListener(null);
            
            mRlBody.animate().alpha(0).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mRlBody.setVisibility(View.GONE);
					mRlProgress.setVisibility(View.VISIBLE);
				}
			});
        } else {
        	// Hide: the form is made visible at alpha 0 first so its fade-in is seen, and the
        	// spinner is set GONE once its own fade-out ends.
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
	
	@Override
	public void onBackPressed() {
		LoginActivity.this.finish();
		overridePendingTransition(R.anim.activity_close_translate_2, R.anim.activity_close_translate);
	}
	
	private class LoginTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			PackageInfo pInfo;
			String result = null;
			try {
				// The installed version name feeds the client string: a versionName of "2.1" gives
				// "android_v2.1".
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        	result = mModel.OAuth.login("android", mEmail, mPassword, "android_v"+pInfo.versionName, null, null, null, null, null);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}             
        	return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A null result means no token came back; the form is restored and the model's error
			// text is shown.
			if (result == null){
				showProgress(false);
				Toast.makeText(LoginActivity.this, mModel.OAuth.getError(), Toast.LENGTH_SHORT).show();
			} else {
            	ApplicationController AC = (ApplicationController)getApplicationContext();
				// The event is tracked only after a non-null token; the token is then handed to
				// GetMeTask as its sole parameter.
				AC.getMixPanel().track("email login", null);
            	mGetMeTask = new GetMeTask();
            	mGetMeTask.execute(result);
			}
		}
	}
	
	private class GetMeTask extends AsyncTask<String, Void, User> {
		@Override
        protected User doInBackground(String... params) {
			
			// params[0] is the token string passed on from LoginTask.
			return mModel.Users.getUser(params[0]);
		}
        
        @Override
        protected void onPostExecute(User result) {
        	if(result == null){
        		showProgress(false);
        		Toast.makeText(LoginActivity.this, mModel.Users.getError(), Toast.LENGTH_SHORT).show();
        	} else {
        		ApplicationController AC = (ApplicationController)getApplicationContext();
				// The user is stored before the account is fetched, so it is already in the
				// ApplicationController when GetAccountTask runs.
				AC.setMyUser(result);
				mGetAccountTask = new GetAccountTask();
				mGetAccountTask.execute();
        	}
        }
	}
	
	private class GetAccountTask extends AsyncTask<Void, Void, Account> {
		@Override
        protected Account doInBackground(Void... params) {
			
			// Unlike getUser, getAccount is called with no token argument.
			return mModel.Accounts.getAccount();
		}
        
        @Override
        protected void onPostExecute(Account result) {
        	if(result == null){
        		showProgress(false);
        		Toast.makeText(LoginActivity.this, mModel.Accounts.getError(), Toast.LENGTH_SHORT).show();
        	} else {
        		ApplicationController AC = (ApplicationController)getApplicationContext();
				AC.setMyAccount(result);
				// Preferences are committed before the next activity is started.
				LoginActivity.storeProfilePreferences(LoginActivity.this, result);
				
				Intent intent = new Intent(LoginActivity.this, ChooseColorActivity.class);
				startActivity(intent);
				
				overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_open_translate_2);
				
				// Progress is hidden after startActivity, so the form is back in place if the user
				// returns to this screen.
				showProgress(false);
        	}
        }
	}
}
