/*
 * Collects an email and password, adds the username and full name passed in as intent extras, and
 * creates an account through a chain of three background tasks. Clicking validate fades in the
 * progress view and runs CreateAccountTask. A non-null string result starts GetMeTask, whose user
 * is stored on the application controller. GetAccountTask then fetches the account, stores it on
 * the controller and in preferences, and opens ChooseColorActivity. A null result at any step
 * restores the form and shows the model's error text in a toast.
 */
package ee.almefen.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Account;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;

public class SignUpConfirmActivity extends Activity{

	// Constants
	
	private static final String USERNAME = "username";
	/**
	 * Extra keys read once in onCreate; the starting intent must carry extras, or reading the
	 * bundle fails.
	 */
	private static final String FULL_NAME = "full_name";
	
	// Tasks
	
	private CreateAccountTask mCreateAccountTask = null;
	private GetMeTask mGetMeTask = null;
	private GetAccountTask mGetAccountTask = null;
	
	// Attributes

	private String mUsername = null;
	private String mFullName = null;
	private Model mModel = null;
	
	// From user inputs
	
	private String mPassword = null;
	/**
	 * Copied from the text fields on the UI thread when validate is clicked, so
	 * CreateAccountTask's background work reads plain strings and never touches views.
	 */
	private String mEmail = null;
	
	// UI references
	
	private EditText mEtPhone = null;
	private EditText mEtPassword = null;
	private EditText mEtEmail = null;
	private Button mButtonValidate = null;
	private RelativeLayout mRlBody = null;
	private RelativeLayout mRlProgress = null;
	private ImageView mIvPrevious = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before updateReferences, because findViewById only finds views in the layout
		// inflated here.
		setContentView(R.layout.activity_sign_up_confirm);
		
		// Init model
		this.initModel();
		
		// Update references
		this.updateReferences();
		
		// Get informations
		Bundle bundle = getIntent().getExtras();
		mUsername = bundle.getString(USERNAME);
		mFullName = bundle.getString(FULL_NAME);
		
		// Format password
		mEtPassword.setTypeface(Typeface.SANS_SERIF);
        // The typeface is set explicitly next to the masking transformation so the masked field
        // keeps a sans-serif look.
        mEtPassword.setTransformationMethod(new PasswordTransformationMethod());
		
		// Click on validate button
        mButtonValidate.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				// Show progress
				showProgress(true);
				
				// Get informations
				mEmail = mEtEmail.getText().toString();
				mPassword = mEtPassword.getText().toString();
				
				// Execute createAccount
				mCreateAccountTask = new CreateAccountTask();
				// A new task is built on every click because an AsyncTask instance can only be
				// executed once.
				mCreateAccountTask.execute();	
			}
        	
        });	
        
        // Click previous button
        mIvPrevious.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				// Then finish the activity
				finish();
				// Same exit as onBackPressed: finish, then apply the closing animation pair.
				overridePendingTransition(R.anim.activity_close_translate_2, R.anim.activity_close_translate);	
			}
        	
        });
	}
	
	
	// Init the model
	
	private void initModel() 
	{
		// A new Model is created for this screen and registered on the application controller,
		// where the task chain's results are also stored.
		mModel = new Model(this);
		ApplicationController AC = (ApplicationController)getApplicationContext();
		AC.setModel(mModel);
	}
	
	private void updateReferences() 
	{
		mEtPassword = (EditText) findViewById(R.id.et_password);
		mEtEmail = (EditText) findViewById(R.id.et_email);
		mButtonValidate = (Button) findViewById(R.id.button_validate);
		mRlBody = (RelativeLayout) findViewById(R.id.rl_body);
		mRlProgress = (RelativeLayout) findViewById(R.id.rl_progress);
		mIvPrevious = (ImageView) findViewById(R.id.iv_actionBar_left);
	}
	
	private void showProgress(boolean show) 
	{
		// Both fades use the platform's short animation duration.
		int short_animation_duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
		
		if (show) 
		{
			// The progress view starts fully transparent and fades in while the body fades out;
			// the body becomes GONE and the progress VISIBLE only when the body's fade ends.
			mRlProgress.setAlpha(0f);
			mRlProgress.animate()
					.alpha(1f)
					.setDuration(short_animation_duration)
					.setListener(null);

			mRlBody.animate()
					.alpha(0f)
					.setDuration(short_animation_duration)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mRlBody.setVisibility(View.GONE);
							mRlProgress.setVisibility(View.VISIBLE);
						}
					});
		} 
		else {
			// The body is made visible before fading in from zero so the fade can be seen; the
			// progress view is removed only once its fade-out ends.
			mRlBody.setVisibility(View.VISIBLE);
			mRlBody.setAlpha(0f);
			mRlBody.animate()
					.alpha(1f)
					.setDuration(short_animation_duration)
					.setListener(null);
			
			mRlProgress.animate()
					.alpha(0f)
					.setDuration(short_animation_duration)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mRlBody.setVisibility(View.VISIBLE);
							mRlProgress.setVisibility(View.GONE);
						}
					});
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Then finish the activity
		finish();
		// Back behaves exactly like the previous icon in the action bar.
		overridePendingTransition(R.anim.activity_close_translate_2, R.anim.activity_close_translate);	
	}
	
	// API calls
	
	private class CreateAccountTask extends AsyncTask<Void,Void,String>
	{
		@Override
		protected String doInBackground(Void... arg0) 
		{
			// A null result means failure; any other string is passed on as the key for getUser.
			// The trailing "android" is a fixed argument.
			return mModel.Accounts.createAccount(mEmail, mUsername, mPassword, mFullName, null, "android");
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			if(result == null)
			{
				// Restoring the form before the toast lets the user edit the fields and press
				// validate again.
				showProgress(false);
				
				// Display a toast to say there is an error
				Toast.makeText(SignUpConfirmActivity.this, mModel.Accounts.getError(), Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Get the application controller
				ApplicationController AC = (ApplicationController)getApplicationContext();
				
				// Track an account creation
				if(AC.getMixPanel() != null) AC.getMixPanel().track("Account Creation", null);
				
				// Get the user
				mGetMeTask = new GetMeTask();
				// The id is passed as the single varargs element, which GetMeTask reads as
				// arg0[0].
				mGetMeTask.execute(new String[]{result});
			
			}
		}
	}
	
	private class GetMeTask extends AsyncTask<String,Void,User>
	{
		@Override
		protected User doInBackground(String... arg0) 
		{
			return mModel.Users.getUser(arg0[0]);
		}
		
		@Override
		protected void onPostExecute(User result)
		{
			if(result == null)
			{
				showProgress(false);
				
				// Display a toast to say there is an error
				Toast.makeText(SignUpConfirmActivity.this, mModel.Users.getError(), Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Get the application controller
				ApplicationController AC = (ApplicationController)getApplicationContext();
				
				// Store it in the application
				AC.setMyUser(result);
				
				// Get the user's account
				mGetAccountTask = new GetAccountTask();
				// Runs only after the user is stored; the account request takes no arguments.
				mGetAccountTask.execute();
			}
		}
	}
	
	private class GetAccountTask extends AsyncTask<Void,Void,Account>
	{
		@Override
		protected Account doInBackground(Void... arg0) 
		{
			return mModel.Accounts.getAccount();
		}
		
		@Override
		protected void onPostExecute(Account result)
		{
			if(result == null)
			{
				showProgress(false);
				
				// Display a toast to say there is an error
				Toast.makeText(SignUpConfirmActivity.this, mModel.Accounts.getError(), Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Get the application controller
				ApplicationController AC = (ApplicationController)getApplicationContext();
				
				// Store it in application
				AC.setMyAccount(result);
				
				// Store it in shared preferences
				LoginActivity.storeProfilePreferences(SignUpConfirmActivity.this, result);
				
				// Then open the choose color activity
				Intent intent = new Intent(SignUpConfirmActivity.this, ChooseColorActivity.class);
				startActivity(intent);
				// Opens the next screen with the opening animation pair.
				overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_open_translate_2);
				
				// The form is restored after the next screen starts, so it is usable if the user
				// comes back.
				showProgress(false);
			}
		}
	}
}
