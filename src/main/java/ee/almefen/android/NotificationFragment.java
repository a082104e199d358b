/*
 * Shows the signed-in user's notifications as a list inside a MainActivity tab. onCreateView binds
 * the views and takes the shared Model from the ApplicationController. If the model or the host's
 * action bar is missing, it sends the user to IntroActivity instead of loading. Otherwise it
 * clears the sub-tabs, fades in the spinner and starts GetNotificationsTask, whose onPostExecute
 * hides the spinner and then shows an error toast, the empty text or a filled adapter. onResume
 * reconfigures the host's shared action bar each time the fragment becomes visible.
 */
package ee.almefen.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ee.almefen.android.adapter.NotificationAdapter;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.Notification;

import java.util.List;

public class NotificationFragment extends Fragment {

	private Model mModel = null;
	private NotificationAdapter mAdapter = null;
	private Context mContext = null;
	private GetNotificationsTask mGetNotificationsTask = null;
	//Widgets
	private ListView mListView = null;
	private ProgressBar mProgressBar = null;
	private TextView mTvNoData = null;
	
	/**
	 * The empty public constructor lets the framework recreate the fragment; newInstance adds no
	 * arguments.
	 */
	public NotificationFragment(){}
	
	public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }
	
    @Override
    public void onAttach(Activity activity) {
    	// mContext stays null for any other host, yet most methods here cast it to MainActivity.
    	if (activity instanceof MainActivity)
    		mContext = activity;
    	super.onAttach(activity);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_notification, container, false);
		updateReferences(rootView);
		initModel();
		
		// A missing model or action bar sends the user to IntroActivity with CLEAR_TOP and
		// NEW_TASK; the view is still inflated and returned, but no load starts.
		if (mModel == null || ((MainActivity) mContext).mActionBar == null) {
			Intent intent_leave = new Intent(mContext, IntroActivity.class);
			intent_leave.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent_leave.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent_leave);
			((MainActivity) mContext).overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		}
		else {
			displaySubActionBar();
			
			showProgress(true);
			mGetNotificationsTask = new GetNotificationsTask(this);
			mGetNotificationsTask.execute();
		}
		
		return rootView;
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	displayActionBar();
    }
    
	public void displayActionBar() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((MainActivity) mContext).mActionBar.getLayoutParams();		
		// Resets the bar to single height; ReplyFragment sets it to double height, so this runs on
		// every resume to restore it.
		params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
		
		TextView title = (TextView) (((MainActivity) mContext).findViewById(R.id.tv_title));
		title.setText(mContext.getString(R.string.activityTabTitle));
    	
		// A null mStacks makes the host restart the app and leaves the bar's children as they
		// were.
		if(((MainActivity) mContext).mStacks == null)
			((MainActivity) mContext).restartApp();
		else {
	    	// Child 1 of the bar is shown only when the current tab's stack holds more than one
	    	// entry: a stack of 2 shows it, a stack of 1 hides it.
	    	if (((MainActivity) mContext).mStacks.get(((MainActivity) mContext).mCurrentTab).size() > 1)
	        	((MainActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);
	    	else
	    		((MainActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(View.GONE);
	    	
	    	RelativeLayout right = (RelativeLayout) ((MainActivity) mContext).mRlActionBar.getChildAt(2);
	    	
	    	right.getChildAt(0).setVisibility(View.VISIBLE);
	    	right.getChildAt(0).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupMenu menu = new PopupMenu(mContext, v);
	    			// Menu clicks go to the host activity itself, so it must implement
	    			// PopupMenu.OnMenuItemClickListener or this cast throws ClassCastException.
	    			menu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener)mContext);
	    			menu.inflate(R.menu.profile);
	    			menu.show();
				}
			});
	    	
			right.getChildAt(1).setVisibility(View.GONE);
			right.setVisibility(View.VISIBLE);
	    	
	    	ImageView home = (ImageView) ((MainActivity) mContext).mRlActionBar.getChildAt(3);
	    	// INVISIBLE keeps child 3's space in the layout, whereas ReplyFragment uses GONE.
	    	home.setVisibility(View.INVISIBLE);
		}
	}
	
	public void displaySubActionBar() {
		((MainActivity) mContext).mLlSubTabs.removeAllViews();
	}
	
	private void initModel(){
    	// Unlike ReplyFragment, no model is created here when the shared one is missing;
    	// onCreateView then leaves for IntroActivity.
    	ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
    	mModel = AC.getModel();
	}
	
	public void updateReferences(View rootView){
		mListView = (ListView) rootView.findViewById(R.id.listView);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		mTvNoData = (TextView) rootView.findViewById(R.id.tv_no_data);
	}
	
	public void showProgress(boolean show) {
    	int short_animation_duration = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);
        if (show) {
            mProgressBar.setAlpha(0);
            mProgressBar.animate().alpha(1).setDuration(short_animation_duration).setListener(null);
            
            // The list becomes GONE and the spinner VISIBLE only when the list's fade-out ends, as
            // on the login screen.
            mListView.animate().alpha(0).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mListView.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
				}
			});
        } else {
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
	
	private class GetNotificationsTask extends AsyncTask<Void, Void, List<Notification>> {
		/**
		 * The fragment reference is handed to the adapter and not used by the task itself.
		 */
		private Fragment mFragment = null;
		
		public GetNotificationsTask(Fragment fragment) {
			mFragment = fragment;
		}
		
        @Override
        protected List<Notification> doInBackground(Void... params) {
        	// Both arguments to getNotifications are passed as null here.
        	return mModel.Notifications.getNotifications(null, null);
        }             
        
        @Override
        protected void onPostExecute(List<Notification> result) {
        	// The spinner is hidden before the result is examined, so it goes away on failure, on
        	// an empty result and on a filled one alike.
        	showProgress(false);
        	
        	if(result == null){
        		Toast.makeText(mContext, mModel.Notifications.getError(), Toast.LENGTH_SHORT).show();
        	} else {
        		// The adapter is set only for a non-empty list; an empty one leaves the list
        		// without an adapter and shows mTvNoData.
        		if(result.size() > 0){
        			mTvNoData.setVisibility(View.GONE);
        			mAdapter = new NotificationAdapter(mContext, R.layout.adapter_notification, ((FragmentActivity)(mContext)).getSupportFragmentManager(), result, mFragment);
        			mListView.setAdapter(mAdapter);
        		}
        		else {
        			mTvNoData.setVisibility(View.VISIBLE);
        		}
        	}
        }
	}
}
