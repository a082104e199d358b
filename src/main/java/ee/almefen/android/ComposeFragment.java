/*
 * Lets the user pick the kind of question to compose. Four tiles each push a
 * ComposeQuestionFragment for "binary", "multiple", "stars" or "number" onto the current tab of
 * the host MainActivity. onCreateView restarts the app when the model, host, fragment stacks,
 * account or action bar is missing, and otherwise sets up the bars and wires the tiles.
 * GetAccountTask, when run, fetches the account, stores it in the application and wires the same
 * four tiles again. The host is reached through mContext, set in onAttach.
 */
package ee.almefen.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Account;
import ee.almefen.android.model.Model;

public class ComposeFragment extends Fragment {
	
	//Model
	private Model			mModel		 		= null;
	private Context 		mContext 			= null;
	/**
	 * Refreshed from the application on every tile tap and after GetAccountTask stores an account.
	 */
	private Account			mMyAccount			= null;
	
	//AsyncTasks
	private GetAccountTask	mGetAccountTask		= null;
	
	//Question type UI Elements
	private RelativeLayout	mRlBinary			= null;
	private RelativeLayout	mRlMultiple			= null;
	private RelativeLayout	mRlStars			= null;
	private RelativeLayout	mRlNumber			= null;
	private ImageView		mIvBinary			= null;
	private ImageView		mIvMultiple			= null;
	private ImageView		mIvStars			= null;
	private ImageView		mIvNumber			= null;
	
	/**
	 * Needs no arguments; all state comes from the application and the host.
	 */
	public static ComposeFragment newInstance() {
		return new ComposeFragment();
	}

	@Override
    public void onAttach(Activity activity) {
        // Only a MainActivity host is kept. Any other host leaves mContext null, and the casts
        // below require a MainActivity.
        if(activity instanceof MainActivity) 
        	mContext = activity;
        
        super.onAttach(activity);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_compose, container, false);
		
		// Views are looked up first because the tile listeners below are attached to these fields.
		updateReferences(rootView);
		
		initModel();
		
		final ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
		// Missing state sends the host through restartApp and returns the view with no tiles
		// wired.
		if(mModel == null || (MainActivity) mContext == null || ((MainActivity) mContext).mStacks == null 
				|| AC.getMyAccount() == null || ((MainActivity) mContext).mActionBar == null)
			((MainActivity) mContext).restartApp();
		else {
			displayActionBar();
			displaySubActionBar();
			
			// Each tile reads the latest account from the application before pushing its composer.
			// The type string passed is what ComposeQuestionFragment receives as its argument.
			mRlBinary.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mMyAccount = AC.getMyAccount();
			        
			        Fragment fragment = ComposeQuestionFragment.newInstance("binary");				
					((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
				}

			});
			
			mRlMultiple.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mMyAccount = AC.getMyAccount();
			        
			        Fragment fragment = ComposeQuestionFragment.newInstance("multiple");				
					((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
				}

			});
			
			mRlStars.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mMyAccount = AC.getMyAccount();
			        
			        Fragment fragment = ComposeQuestionFragment.newInstance("stars");				
					((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
				}

			});
			
			mRlNumber.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mMyAccount = AC.getMyAccount();
			        
			        Fragment fragment = ComposeQuestionFragment.newInstance("number");				
					((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
				}

			});
		}
		
		return rootView;
	}
	
	public void displayActionBar() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((MainActivity) mContext).mActionBar.getLayoutParams();
		params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height_double);
		
		TextView title = (TextView) ((MainActivity)mContext).findViewById(R.id.tv_title);
		title.setText(mContext.getString(R.string.askTabTitle));
		
		// The bar's child at index 1 is shown only when the current tab's stack holds more than
		// one fragment, so it is hidden on a tab's first screen.
		if(((MainActivity) mContext).mStacks.get(((MainActivity) mContext).mCurrentTab).size() > 1)
			((MainActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);
		else
			((MainActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(View.GONE);
		
		RelativeLayout right = (RelativeLayout) ((MainActivity) mContext).mRlActionBar.getChildAt(2);
		// Unlike the community screen, the right-hand group stays visible here. Its first child
		// opens the profile popup menu, whose clicks go to the host as
		// PopupMenu.OnMenuItemClickListener.
		right.getChildAt(0).setVisibility(View.VISIBLE);
		right.getChildAt(0).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupMenu menu = new PopupMenu(mContext, v);
				menu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) mContext);
				menu.inflate(R.menu.profile);
				menu.show();
			}

		});
		// The group's second child is hidden, and the bar's child at index 3 is made invisible,
		// keeping its space.
		right.getChildAt(1).setVisibility(View.GONE);
		right.setVisibility(View.VISIBLE);
		((ImageView) ((MainActivity) mContext).mRlActionBar.getChildAt(3)).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Replaces the host's sub-tab strip with a single centred white label of action-bar height.
	 */
	public void displaySubActionBar(){
		TextView tv = new TextView(mContext);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				getResources().getDimensionPixelSize(R.dimen.action_bar_height));
		
		tv.setLayoutParams(params);
		
		tv.setText(mContext.getString(R.string.askSubtitle));
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		
		((MainActivity) mContext).mLlSubTabs.removeAllViews();
		((MainActivity) mContext).mLlSubTabs.addView(tv);
	}

	//Initialization methods
	private void initModel() {
		// The model is shared through the application; a null here sends onCreateView to
		// restartApp.
		ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
		mModel = AC.getModel();
	}
	
	private void updateReferences(View rootView) {
		mRlBinary = (RelativeLayout) rootView.findViewById(R.id.rl_binary);
		mRlMultiple = (RelativeLayout) rootView.findViewById(R.id.rl_multiple);
		mRlStars = (RelativeLayout) rootView.findViewById(R.id.rl_stars);
		mRlNumber = (RelativeLayout) rootView.findViewById(R.id.rl_number);
		
		mIvBinary = (ImageView) rootView.findViewById(R.id.iv_binary);
		mIvMultiple = (ImageView) rootView.findViewById(R.id.iv_multiple);
		mIvStars = (ImageView) rootView.findViewById(R.id.iv_stars);
		mIvNumber = (ImageView) rootView.findViewById(R.id.iv_number);
	}
	
	/**
	 * Represents an asynchronous get account detail task used to get all the account information
	 */
	private class GetAccountTask extends AsyncTask<Void, Void, Account> {
		
		/**
		 * Runs off the UI thread; a null account signals failure, with the reason left in
		 * mModel.Accounts.getError().
		 */
		@Override
		protected Account doInBackground(Void... params) {
			return mModel.Accounts.getAccount();
		}
		
		@Override
        protected void onPostExecute(final Account result) {
			// On failure only a toast is shown, and the tile listeners set in onCreateView stay as
			// they were.
			if(result == null) 
				Toast.makeText(mContext, mModel.Accounts.getError(), Toast.LENGTH_SHORT).show();
			else {
				//Store My Account
				final ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
				// Storing the account in the application first lets every tile handler read it
				// back with getMyAccount.
				AC.setMyAccount(result);
				mMyAccount = AC.getMyAccount();
				
				// These listeners replace the ones set in onCreateView and push the same composer
				// types.
				mRlBinary.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						mMyAccount = AC.getMyAccount();
				        
				        Fragment fragment = ComposeQuestionFragment.newInstance("binary");				
						((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
					}

				});
				
				mRlMultiple.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						mMyAccount = AC.getMyAccount();
				        
				        Fragment fragment = ComposeQuestionFragment.newInstance("multiple");				
						((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
					}

				});
				
				mRlStars.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						mMyAccount = AC.getMyAccount();
				        
				        Fragment fragment = ComposeQuestionFragment.newInstance("stars");				
						((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
					}

				});
				
				mRlNumber.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						mMyAccount = AC.getMyAccount();
				        
				        Fragment fragment = ComposeQuestionFragment.newInstance("number");				
						((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
					}

				});
			}
		}
	}

}
