/*
 * Shows the users who answered one question, fetched in the background and listed through a
 * CommunityAdapter. newInstance packs the question id, the viewer's choice, the choice labels and
 * the question type into the arguments, and the loading task reads them back when it builds the
 * adapter. onCreateView first checks that the model, the host's fragment stacks and the signed-in
 * account exist, and restarts the app if any is missing. Otherwise it sets up the host's bars,
 * fades to the progress bar and starts the load. The host activity is reached through mContext,
 * set in onAttach, and this screen drives the host's bars and animations the same way the other
 * screens do.
 */
package ee.almefen.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ee.almefen.android.MainActivity.BarState;
import ee.almefen.android.adapter.CommunityAdapter;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;

import java.util.List;

public class CommunityFragment extends Fragment implements OnTouchListener {
	
	/**
	 * Taken from the application in initModel; a null model makes onCreateView restart the app
	 * instead of loading.
	 */
	private Model 					mModel 				= null;
	private CommunityAdapter		mAdapter			= null;
	private Context 				mContext			= null;
	/**
	 * Kept so that onDestroyView can cancel a load that outlives the view.
	 */
	private GetMyCommunityTask		mGetMyCommunityTask	= null;
	
	private String					mType				= null;
	
	private boolean 				mStopLoading 		= false;
	
	private ListView 				mListView 			= null;
	private ProgressBar 			mProgressBar 		= null;
	
	/**
	 * The values go into the arguments bundle rather than fields, so getArguments still returns
	 * them when the task finishes. The choice, choices and type are only handed on to the adapter.
	 */
	public static CommunityFragment newInstance(int question_id, int choice, String[] choices, String type) {
		CommunityFragment f = new CommunityFragment();
		
		Bundle bundle = new Bundle();
		bundle.putInt("question_id", question_id);
		bundle.putInt("choice", choice);
		bundle.putStringArray("choices", choices);
		bundle.putString("type", type);
		
		f.setArguments(bundle);
		
		return f;
	}
	
	@Override
    public void onAttach(Activity activity) {
        // Only a MainActivity host is kept. With any other host mContext stays null and every
        // later cast and call on it fails, so this fragment needs a MainActivity.
        if(activity instanceof MainActivity) 
        	mContext = activity;
        
        super.onAttach(activity);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_community, container, false);
		
		updateReferences(rootView);
		
		initModel();
		
		final ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
		// Any missing piece of app state sends the host through restartApp, and the view is
		// returned with no bars set up and no load started.
		if(mModel == null || ((MainActivity) mContext).mStacks == null || AC.getMyAccount() == null)
			((MainActivity) mContext).restartApp();
		else {
			displayActionBar();
			displaySubActionBar();
			// Touches on the list drive the bar show and hide gestures in onTouch.
			mListView.setOnTouchListener(this);
			
			// The fade to the progress bar comes first; the task's onPostExecute fades back to the
			// list once the load ends.
			showProgress(true);
			
            mGetMyCommunityTask = new GetMyCommunityTask();
            mGetMyCommunityTask.execute();
		}
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		// A load still running is dropped with its view; the next view loads the community again.
		if(mGetMyCommunityTask != null)
			mGetMyCommunityTask.cancel(true);
		super.onDestroyView();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			// The press position is stored on the activity and compared with the release position
			// below.
			case MotionEvent.ACTION_DOWN:
				((MainActivity) mContext).startY = event.getY();
				break;
	
			case MotionEvent.ACTION_UP:
				float endY = event.getY();
				
				// With no rows laid out there is nothing to scroll, so the gesture is ignored.
				View c = mListView.getChildAt(0);
				if(c != null) {
			        int top = -c.getTop() + mListView.getFirstVisiblePosition() * c.getHeight();
					
					// A release at or below the press point counts as a downward drag, and a plain
					// tap with no movement lands here too, bringing hidden bars back. Pressing at
					// 400 and releasing at 300 is an upward drag and goes to the else branch.
					if(endY >= ((MainActivity) mContext).startY) {
						if(((MainActivity) mContext).mTopBarState == BarState.HIDDEN) {
							((MainActivity) mContext).mActionBar.startAnimation(((MainActivity) mContext).animTopBarDown);
							((MainActivity) mContext).mBottomTabs.startAnimation(((MainActivity) mContext).animBottomBarUp);
							((MainActivity) mContext).mCashBar.startAnimation(((MainActivity) mContext).animCashBarUp);
						}
					} else {
						// Bars are hidden only when they are shown and the release point lies
						// beyond the double action-bar height, so a drag that ends inside the bar
						// area leaves them in place.
						if (((MainActivity) mContext).mTopBarState == BarState.SHOWN && endY > mContext.getResources().getDimensionPixelOffset(R.dimen.action_bar_height_double)) {
							((MainActivity) mContext).mActionBar.startAnimation(((MainActivity) mContext).animTopBarUp);
							((MainActivity) mContext).mBottomTabs.startAnimation(((MainActivity) mContext).animBottomBarDown);
							((MainActivity) mContext).mCashBar.startAnimation(((MainActivity) mContext).animCashBarDown);
						}
					}
				}
				break;
			default:
				break;
		}
	
		// Returning false leaves the event unconsumed, so the ListView still scrolls and handles
		// its own clicks.
		return false;
	}
	
	public void displayActionBar() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((MainActivity) mContext).mActionBar.getLayoutParams();
		// The host's action bar is given the double height this screen uses.
		params.height = mContext.getResources().getDimensionPixelSize(R.dimen.action_bar_height_double);
		
		// If another screen left the bars hidden they slide back in; the cash bar is not animated
		// here, unlike in onTouch.
		if(((MainActivity) mContext).mTopBarState == BarState.HIDDEN) {
			((MainActivity) mContext).mActionBar.startAnimation(((MainActivity) mContext).animTopBarDown);
			((MainActivity) mContext).mBottomTabs.startAnimation(((MainActivity) mContext).animBottomBarUp);
		}
		
		TextView title = (TextView) ((MainActivity)mContext).findViewById(R.id.tv_title);
		title.setText(mContext.getString(R.string.communityTitle));
		
		((MainActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);
		
		RelativeLayout right = (RelativeLayout) ((MainActivity) mContext).mRlActionBar.getChildAt(2);
		// The first child of the right-hand group opens the profile popup menu. Its item clicks go
		// to the host, which must implement PopupMenu.OnMenuItemClickListener or the cast throws.
		right.getChildAt(0).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupMenu menu = new PopupMenu(mContext, v);
				menu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) mContext);
				menu.inflate(R.menu.profile);
				menu.show();
			}

		});
		right.getChildAt(0).setVisibility(View.VISIBLE);
		right.getChildAt(1).setVisibility(View.GONE);
		// The right-hand group as a whole is left hidden on this screen, and the bar's child at
		// index 3 is made invisible, keeping its space.
		right.setVisibility(View.GONE);
		((ImageView) ((MainActivity) mContext).mRlActionBar.getChildAt(3)).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Replaces whatever the previous screen put in the host's sub-tab strip with one centred white
	 * label of single action-bar height.
	 */
	public void displaySubActionBar(){
		TextView tv = new TextView(mContext);
		System.out.println("ENTRE");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				mContext.getResources().getDimensionPixelSize(R.dimen.action_bar_height));
		
		tv.setLayoutParams(params);
		
		tv.setText(mContext.getString(R.string.publicRespondents));
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		
		((MainActivity) mContext).mLlSubTabs.removeAllViews();
		((MainActivity) mContext).mLlSubTabs.addView(tv);
	}
	
	private void initModel() {
		ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
		mModel = AC.getModel();
	}
	
	public void updateReferences(View rootView) {
		mListView = (ListView) rootView.findViewById(R.id.listView);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
	}
	
	/**
	 * Cross-fades between the list and the progress bar over the system's short animation time.
	 * The visibility swap waits for the fade to end, so the outgoing view stays on screen while it
	 * fades.
	 */
	public void showProgress(boolean show) {
        int short_animation_duration = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);
        
        if(show) {
        	// When showing, the progress bar starts fully transparent and fades in while the list
        	// fades out. Only when the list's fade ends is the list removed and the progress bar
        	// made visible.
        	mProgressBar.setAlpha(0);
        	mProgressBar.animate().alpha(1).setDuration(short_animation_duration).setListener(null);

        	mListView.animate().alpha(0).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
        		  @Override
				public void onAnimationEnd(Animator animation) {
        			mListView.setVisibility(View.GONE);
        			mProgressBar.setVisibility(View.VISIBLE);
        		  }
        		});
        } else {
        	// When hiding, the list is made visible at alpha 0 and fades in, while the progress
        	// bar fades out and is then removed.
        	mListView.setVisibility(View.VISIBLE);
        	mListView.setAlpha(0);
        	mListView.animate().alpha(1).setDuration(short_animation_duration).setListener(null);
        	
        	mProgressBar.animate().alpha(0).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
        		  @Override
				public void onAnimationEnd(Animator animation) {
        			mListView.setVisibility(View.VISIBLE);
        			mProgressBar.setVisibility(View.GONE);
        		  }
        		});
        }
    }
	
	/**
	 * Loads both the users the account follows and the question's community off the UI thread,
	 * then builds the list adapter on the UI thread.
	 */
	private class GetMyCommunityTask extends AsyncTask<Void, Void, List<User>> {

		/**
		 * Filled in doInBackground and read in onPostExecute, because the task returns only the
		 * community list.
		 */
		private List<User> mMyFollowingUsers = null;
		
		@Override
		protected List<User> doInBackground(Void... params) {
			ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
			mMyFollowingUsers = mModel.Users.getFollowingUsers(AC.getMyAccount().getId(), null, null);
			// The question id comes from the arguments set in newInstance.
			return mModel.Questions.getCommunity(getArguments().getInt("question_id"));
		}
		
		@Override
        protected void onPostExecute(final List<User> result) {
			showProgress(false);
			
			// A null community means the request failed. The model's question error is shown as a
			// toast and the list stays without an adapter.
			if(result == null) 
				Toast.makeText(mContext, mModel.Questions.getError(), Toast.LENGTH_SHORT).show();
			else {
				// The adapter gets the community and the followed users, together with the choice,
				// choices and type passed to newInstance.
				mAdapter = new CommunityAdapter(mContext, R.layout.adapter_community, 
						((FragmentActivity) mContext).getSupportFragmentManager(), result, mMyFollowingUsers, 
						getArguments().getInt("choice"), getArguments().getStringArray("choices"),
						getArguments().getString("type"));
				mListView.setAdapter(mAdapter);
			}
		}
		
	}

}
