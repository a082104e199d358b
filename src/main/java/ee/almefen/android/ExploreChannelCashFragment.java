/*
 * Lists the current channel's questions in a ListView, loading them with a background task and
 * showing a progress bar in place of the list during the load. onCreateView first checks that the
 * application controller and MainActivity hold the state it needs, and restarts the app if they do
 * not. Otherwise it sets up MainActivity's action bar and sub bar, shows the cash popup if asked,
 * and starts GetQuestionsTask, whose result goes to setOnResultGetQuestionsTask to build the
 * adapter and set mNbItemCash. The "is_cash" argument chooses between cash mode and normal mode,
 * and both reload methods switch it to false before loading again. Touches on the list slide
 * MainActivity's bars in or out depending on the drag direction.
 */
package ee.almefen.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ee.almefen.android.adapter.QuestionAdapter;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Account;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.Question;

import java.util.ArrayList;
import java.util.List;

public class ExploreChannelCashFragment extends Fragment implements View.OnTouchListener{
	
	private Model					mModel = null;
	private QuestionAdapter			mAdapter = null;
	/**
	 * Set only when the host is a MainActivity; the many casts to MainActivity below depend on
	 * that.
	 */
	private Context					mContext = null;
	private GetQuestionsTask		mGetQuestionsTask = null;
	private List<Question> 			mGetQuestionsValue = null;
	private Account 				mMyAccount = null;
	
	/**
	 * Cash questions left to use: -1 until the first load finishes, then the size of the loaded
	 * list, and checkBeforeReloadCashChannel lowers it by one on each call.
	 */
	public int 						mNbItemCash = -1;
	
	//UI References
	private ListView				mListView = null;
	private	ProgressBar				mProgressBar = null;
	private RelativeLayout			mRlNoQuestion = null;
	
	private RelativeLayout			mRlPopupCash = null;
	private Button					mButtonGotIt = null; 
	
	/**
	 * The flag lives in the arguments bundle and is read again on every load, so the reload
	 * methods can turn it off with putBoolean.
	 */
	public static ExploreChannelCashFragment newInstance(boolean is_cash) {
		ExploreChannelCashFragment f = new ExploreChannelCashFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_cash", is_cash);
        f.setArguments(bundle);
        return f;
    }

	@Override
	public void onAttach(Activity activity) {
		if(activity instanceof MainActivity){
			mContext = activity;
		}
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cash, container, false);
		
        updateReferences(rootView);
        
        initModel();
        
        ApplicationController AC = ((ApplicationController)mContext.getApplicationContext());
        // All five must be non-null before any UI is built; if any one is missing, the user is
        // sent through MainActivity.restartApp instead.
        if(mModel != null
        		&& AC.getChannel() != null
        		&& ((MainActivity)mContext).mStacks != null
        		&& AC.getMyAccount() != null
				&& ((MainActivity)mContext).mActionBar != null){
        	
        	displayActionBar();
        	displaySubActionBar();
			
			// Show/Hide Popup Cash
			if(getArguments().getBoolean("is_cash")){
				mRlPopupCash.setVisibility(View.VISIBLE);
			
				// Button
				GradientDrawable shapeDrawable = (GradientDrawable) mButtonGotIt.getBackground();
				// Tints the got-it button with the same "startColor" profile preference the other
				// screens use.
				shapeDrawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Activity.MODE_PRIVATE).getString("startColor", null)));
				
				mButtonGotIt.setOnClickListener(new View.OnClickListener(){
					
					public void onClick(View v) {
						mRlPopupCash.setVisibility(View.INVISIBLE);
					}
				});
			}else{
				mRlPopupCash.setVisibility(View.INVISIBLE);
			}
			
	        // Fades the list out before the load starts; onPostExecute fades it back in.
	        showProgress(true);
	        
	        mMyAccount = AC.getMyAccount();
	        
	        //Execute GetQuestions AsynTask
	        mGetQuestionsTask = new GetQuestionsTask(this);
	        // An AsyncTask instance can run only once, so every reload below creates a new
	        // GetQuestionsTask.
	        mGetQuestionsTask.execute();
	        
	        mListView.setOnTouchListener(this);
	        
	        LinearLayout header = new LinearLayout(mContext);
			// The header spacer takes the same height that displayActionBar gives the action bar,
			// and the footer below takes one action_bar_height.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.action_bar_height_double));
			header.setLayoutParams(params);
			
			if(mListView.getHeaderViewsCount() == 0){
				mListView.addHeaderView(header);
			}
			
			LinearLayout footer = new LinearLayout(mContext);
			AbsListView.LayoutParams bottom_params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.action_bar_height));
			footer.setLayoutParams(bottom_params);
			mListView.addFooterView(footer);
        }else{
        	((MainActivity)mContext).restartApp();
        }
        
        return rootView;
    }
	
	/**
	 * Makes MainActivity's action bar double height and sets up its children by index: child 1 is
	 * shown, child 2 is a container whose first child opens the profile menu and whose second
	 * child is hidden, and child 3 is a home icon, left invisible, that scrolls the list to the
	 * top.
	 */
	public void displayActionBar(){
		// Correct the layout with the action bar on top
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((MainActivity)mContext).mActionBar.getLayoutParams();
		params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height_double);
		
		ApplicationController AC = ((ApplicationController)mContext.getApplicationContext());
		TextView title = (TextView) ((MainActivity)mContext).findViewById(R.id.tv_title);
		if(AC.getMyAccount() == null){
			((MainActivity)mContext).restartApp();
		}else{
			title.setText(AC.getChannel().getName());
		
			((MainActivity)mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);
		
			RelativeLayout right = ((RelativeLayout)((MainActivity)mContext).mRlActionBar.getChildAt(2));
			right.getChildAt(0).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PopupMenu menu = new PopupMenu(mContext, v);
					// MainActivity has to implement PopupMenu.OnMenuItemClickListener, or this
					// cast throws a ClassCastException.
					menu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) mContext);
			        menu.inflate(R.menu.profile);
			        menu.show();
				}
			});
			right.getChildAt(0).setVisibility(View.VISIBLE);
			right.getChildAt(1).setVisibility(View.GONE);
			right.setVisibility(View.VISIBLE);
			
			ImageView home = ((ImageView)((MainActivity)mContext).mRlActionBar.getChildAt(3));
			home.setVisibility(View.INVISIBLE);
			home.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListView.smoothScrollToPosition(0);
				}
			});
		}
	}
	
	/**
	 * Replaces whatever MainActivity's sub tab row held with one centered white line,
	 * action_bar_height tall, showing the channel description.
	 */
	public void displaySubActionBar(){
		// Add a textview of the description of the channel
        ApplicationController AC = ((ApplicationController)mContext.getApplicationContext());
        TextView tv = new TextView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.action_bar_height));
		tv.setLayoutParams(params);
		tv.setText(AC.getChannel().getDescription());
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		((MainActivity)mContext).mLlSubTabs.removeAllViews();
		((MainActivity)mContext).mLlSubTabs.addView(tv);
	}
	
	private void initModel(){
		ApplicationController AC = ((ApplicationController)mContext.getApplicationContext());
        mModel = AC.getModel();
	}
	
	public void updateReferences(View rootView){
		mListView = (ListView) rootView.findViewById(R.id.listView);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		mRlNoQuestion = (RelativeLayout) rootView.findViewById(R.id.rl_no_question);
		
		mRlPopupCash = (RelativeLayout) rootView.findViewById(R.id.rl_popup_cash);
		mButtonGotIt = (Button) rootView.findViewById(R.id.button_popup_got_it_cash);
	}
	
	/**
	 * With show true, the bar fades in and the list fades out, and when the fade ends the list is
	 * set GONE and the no-question view hidden. With show false, the list is made visible at once
	 * and fades in while the bar fades out and is then set GONE. Both use the platform's short
	 * animation time.
	 */
	public void showProgress(final boolean show){
		
		int short_animation_duration = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);
		if(show){
			//Loading Bar
			mProgressBar.setAlpha(0.0f);
			mProgressBar.animate().alpha(1.0f).setDuration(short_animation_duration).setListener(null);
			
			// List View
			mListView.animate().alpha(0.0f).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter(){
				@Override
				public void onAnimationEnd(Animator animation) {
					mListView.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
					mRlNoQuestion.setVisibility(View.INVISIBLE);
				}
			});
		}else{
			// List View
			mListView.setVisibility(View.VISIBLE);
			mListView.setAlpha(0.0f);
			mListView.animate().alpha(1.0f).setDuration(short_animation_duration).setListener(null);
			
			//Loading Bar
			mProgressBar.animate().alpha(0.0f).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter(){
				@Override
				public void onAnimationEnd(Animator animation) {
					mListView.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Loads the channel's questions off the main thread and hands them back to the fragment on the
	 * main thread.
	 */
	private class GetQuestionsTask extends AsyncTask<Void, Void, List<Question>> {
		
		private int mIsCash;
		private Fragment mFragment = null;

		public GetQuestionsTask(Fragment fragment){
			mFragment = fragment;
		}
		
		@Override
		protected List<Question> doInBackground(Void... params) {
			// Update the account of the application controller			
			ApplicationController AC = (ApplicationController)mContext.getApplicationContext();				
			// Runs on the background thread: refreshes the account from mModel and stores it in
			// the controller before the questions are requested.
			mMyAccount = mModel.Accounts.getAccount();	
			AC.setMyAccount(mMyAccount);		
			// A null return is treated as a failure by onPostExecute.
			return mModel.Channels.getQuestionsByChannel(AC.getChannel().getId(), null, null);
		}
		
		@Override
		protected void onPostExecute(List<Question> result) {
			// The progress bar is hidden whether the load succeeded or failed. A null result only
			// shows the error text from mModel.Channels.
			showProgress(false);
			if(result == null)
				Toast.makeText(mContext, mModel.Channels.getError(), Toast.LENGTH_SHORT).show();
			else{
				mGetQuestionsValue = result;
				setOnResultGetQuestionsTask();
			}
		}
	}
	
	/**
	 * Builds a QuestionAdapter over the loaded list, passing this fragment and the current is_cash
	 * flag, then sets the counter. In cash mode the no-question view stays hidden even for an
	 * empty list; in normal mode it shows only when the list is empty, and tapping it starts a new
	 * load.
	 */
	private void setOnResultGetQuestionsTask(){
		ApplicationController AC = ((ApplicationController)mContext.getApplicationContext());
		
		List<Question> questions = new ArrayList<Question>();
		questions.add(AC.getQuestion());
		mAdapter = new QuestionAdapter(mContext, R.layout.adapter_question, ((FragmentActivity) mContext).getSupportFragmentManager(), mGetQuestionsValue, ExploreChannelCashFragment.this, null, getArguments().getBoolean("is_cash"));
		mListView.setAdapter(mAdapter);
		
		if(getArguments().getBoolean("is_cash")){
			// For example, 3 cash questions set the counter to 3, and the third call to
			// checkBeforeReloadCashChannel then triggers the reload.
			mNbItemCash = mGetQuestionsValue.size();
				//Hide Le layout qui indique qu'il n'y a pas de questions
			mRlNoQuestion.setVisibility(View.INVISIBLE);
	    	}else{
			mNbItemCash = mGetQuestionsValue.size();
		//Show le layout qui indique qu'il n'y a pas de questions
			if(mGetQuestionsValue.size() == 0){
				mRlNoQuestion.setVisibility(View.VISIBLE);
			}else{
				mRlNoQuestion.setVisibility(View.INVISIBLE);
			}
			
			// The retry shows the progress bar again and uses a fresh task, since the finished one
			// cannot run twice.
			View.OnClickListener ok = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showProgress(true);
					mGetQuestionsTask = new GetQuestionsTask(ExploreChannelCashFragment.this);
					mGetQuestionsTask.execute();
				}
			};
			
			mRlNoQuestion.setOnClickListener(ok);
		}
	}
	
	/**
	 * Counts down one cash question; only when the counter reaches exactly 0 does it mark the
	 * account as able to earn coins, leave cash mode and reload. Called before any load, the
	 * counter goes from -1 to -2 and nothing is reloaded.
	 */
	public void checkBeforeReloadCashChannel()
	{
		mNbItemCash--;
		if(mNbItemCash == 0){
			showProgress(true);
			
			// Writing false into the arguments makes the next setOnResultGetQuestionsTask build
			// the adapter in normal mode.
			getArguments().putBoolean("is_cash", false);
			ApplicationController AC = ((ApplicationController)mContext.getApplicationContext());
			AC.getMyAccount().setCan_earn_coins(1);
			
			mGetQuestionsTask = new GetQuestionsTask(this);
			mGetQuestionsTask.execute();
		}		
	}
	/**
	 * Makes the same switch out of cash mode as checkBeforeReloadCashChannel, but at once, without
	 * waiting for the counter.
	 */
	public void reloadCashChannel()
	{
		showProgress(true);
		ApplicationController AC = ((ApplicationController)mContext.getApplicationContext());
		AC.getMyAccount().setCan_earn_coins(1);
		getArguments().putBoolean("is_cash", false);
		mGetQuestionsTask = new GetQuestionsTask(this);
		mGetQuestionsTask.execute();
	}
	
	/**
	 * Stores the touch-down Y in MainActivity. On release, a downward or zero drag (endY >=
	 * startY) slides the bars back in if they are hidden, and an upward drag slides them out if
	 * they are shown. Returning false leaves the event to the ListView, so it still scrolls.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN: ((MainActivity)mContext).startY = event.getY(); break;
			case MotionEvent.ACTION_UP:
				float endY = event.getY();
				View c = mListView.getChildAt(0);
				// Acts only when the list has at least one child view on screen.
				if(c != null){
					int scrolly = -c.getTop() + mListView.getFirstVisiblePosition() * c.getHeight();
					if(endY >= ((MainActivity)mContext).startY){
						if(((MainActivity)mContext).mTopBarState == MainActivity.BarState.HIDDEN){
							((MainActivity)mContext).mActionBar.startAnimation(((MainActivity)mContext).animTopBarDown);
							((MainActivity)mContext).mBottomTabs.startAnimation(((MainActivity)mContext).animBottomBarUp);
							((MainActivity)mContext).mCashBar.startAnimation(((MainActivity)mContext).animCashBarUp);
						}
					}else {
						if(((MainActivity)mContext).mTopBarState == MainActivity.BarState.SHOWN){
							((MainActivity)mContext).mActionBar.startAnimation(((MainActivity)mContext).animTopBarUp);
							((MainActivity)mContext).mBottomTabs.startAnimation(((MainActivity)mContext).animBottomBarDown);
							((MainActivity)mContext).mCashBar.startAnimation(((MainActivity)mContext).animCashBarDown);
						}
					}
				}
		}
		
		return false;
	}
}
