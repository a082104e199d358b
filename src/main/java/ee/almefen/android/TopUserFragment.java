/*
 * Shows a ranked list of users of one kind, chosen by whether the "name" argument contains
 * "Askers", "Voicers" or "Chatters". onAttach keeps the host only when it is a MainActivity, and
 * later steps cast mContext to MainActivity, so the fragment must be hosted there. onCreateView
 * binds the views, fetches the shared Model, rebuilds the action bars, starts a GetTopUsersTask
 * and registers itself as the EndlessListView listener, whose loadData starts further tasks. Each
 * task fetches users in the background, then on the main thread either builds a new TopUserAdapter
 * when the activity's mOffset is zero or appends the users to the list.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ee.almefen.android.adapter.TopUserAdapter;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;
import ee.almefen.android.view.EndlessListView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TopUserFragment extends Fragment
	implements EndlessListView.EndlessListener
{
	private Model						mModel = null;
	private TopUserAdapter				mAdapter = null;
	private Context						mContext = null;
	private GetTopUsersTask				mGetTopUsersTask = null;
	
    private EndlessListView 		    mListView = null;
    private ProgressBar 				mProgressBar = null;
    
    //**********************************************************************************************
    // Static methods
    //**********************************************************************************************
	
    public static TopUserFragment newInstance(String name)
    {
    	// Stores the label in the arguments bundle under "name", where displaySubActionBar and
    	// GetTopUsersTask read it back; fragment arguments are also kept when the fragment is
    	// recreated.
    	TopUserFragment 	fragment = new TopUserFragment();
    	Bundle		 		bundle = new Bundle();
    	bundle.putString("name", name);
    	fragment.setArguments(bundle);
    	
		return fragment;
    }

	//**********************************************************************************************
	// Inherited methods
	//**********************************************************************************************
	
	@Override
	public void onAttach(Activity activity) 
	{
		// mContext is set only for a MainActivity host, and onCreateView uses it right away, so
		// this fragment needs that host.
		if (activity instanceof MainActivity)
			mContext = activity;

		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// updateReferences must run before anything touches mListView or mProgressBar, and
		// initModel must run before the task reads mModel; the task's result can only arrive after
		// this method returns, because onPostExecute runs on the main thread.
		View rootView = inflater.inflate(R.layout.fragment_question, container, false);
        
		updateReferences(rootView);
		initModel();
		displayActionBar();
		displaySubActionBar();
		
		// Get top users
		mGetTopUsersTask = new GetTopUsersTask(this);
		mGetTopUsersTask.execute();
		
		// Adding header to listView
		LinearLayout header = new LinearLayout(mContext);
		// An empty header with the height of action_bar_height_double, the same dimension
		// displayActionBar gives the bar, pushes the first row down by that amount.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,mContext.getResources().getDimensionPixelSize(R.dimen.action_bar_height_double));
		header.setLayoutParams(params);
		mListView.addHeaderView(header);
		
		// Adding footer to listView
		LinearLayout footer = new LinearLayout(mContext);
		// Likewise, an empty footer one action_bar_height tall adds that much space after the last
		// row.
		AbsListView.LayoutParams bottom_params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,mContext.getResources().getDimensionPixelSize(R.dimen.action_bar_height));
		footer.setLayoutParams(bottom_params);
		mListView.addFooterView(footer);
		
		// Call the function to diplay the actionBar and TabBar when changing fragment
		MainActivity.setBackgroundBars(mContext, null, ((MainActivity)mContext).mActionBar, ((MainActivity)mContext).mBottomTabs);
		
		// Loading loading_layout at the bottom when loadData is called
		mListView.setLoadingView(R.layout.loading_layout);
		// The fragment receives loadData callbacks from the list. mOffset is zeroed after the
		// first task has started, and this is still in time because onPostExecute cannot run until
		// this method returns; with mOffset at zero, the first result builds the adapter.
		mListView.setListener(this);
		
		((MainActivity) mContext).mOffset = 0;
		
		return rootView;
	}
		
    /**
     * Makes the activity's action bar double height and redraws the bar backgrounds. It shows the
     * second child of mRlActionBar with today's date as the title, and turns the first child of
     * the third child into a profile menu button while hiding its sibling, so it depends on
     * MainActivity's child order in mRlActionBar.
     */
    public void displayActionBar()
	{
    	// Resizing the actionBar
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)((MainActivity) mContext).mActionBar.getLayoutParams();
		params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height_double);
		
		MainActivity.setBackgroundBars(mContext, null, ((MainActivity)mContext).mActionBar, ((MainActivity)mContext).mBottomTabs);
		
		// Showing date in actionBar
		((MainActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);
		TextView title = (TextView) ((MainActivity) mContext).findViewById(R.id.tv_title);
		Calendar today = Calendar.getInstance();
		// The title is the day of the month, the long month name in the device's default locale,
		// and the year, separated by spaces.
		title.setText(today.get(Calendar.DAY_OF_MONTH) + " " + today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + today.get(Calendar.YEAR));
		
		// Showing profile menu in actionBar
		RelativeLayout right = (RelativeLayout) ((MainActivity) mContext).mRlActionBar.getChildAt(2);
		// Each tap builds a fresh PopupMenu from R.menu.profile, anchored to the tapped view; item
		// clicks go to the activity, so MainActivity must implement
		// PopupMenu.OnMenuItemClickListener or the cast throws.
		right.getChildAt(0).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				PopupMenu menu = new PopupMenu(mContext, v);
				menu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) mContext);
				menu.inflate(R.menu.profile);
				menu.show();
			}
		});
		
		right.getChildAt(0).setVisibility(View.VISIBLE);
		right.getChildAt(1).setVisibility(View.GONE);
		right.setVisibility(View.VISIBLE);
	}
	
    /**
     * Replaces the contents of the activity's sub-tab strip with a single centered white label
     * chosen from the "name" argument, and hides the fourth child of mRlActionBar.
     */
    public void displaySubActionBar()
    {
		TextView tv = new TextView(mContext);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,getResources().getDimensionPixelSize(R.dimen.action_bar_height));
		tv.setLayoutParams(params);
		
		// The checks run in order, so a name with more than one keyword takes the first match, and
		// a name with none leaves the label's text unset.
		if(getArguments().getString("name").contains("Askers"))
			tv.setText("");
		else if(getArguments().getString("name").contains("Voicers"))
			tv.setText("");
		else if(getArguments().getString("name").contains("Chatters"))
			tv.setText("");
			
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		
		((MainActivity)mContext).mLlSubTabs.removeAllViews();
		((MainActivity)mContext).mLlSubTabs.addView(tv);
		
		((ImageView)((MainActivity) mContext).mRlActionBar.getChildAt(3)).setVisibility(View.GONE);
    }
	
	//**********************************************************************************************
	// Private methods
	//**********************************************************************************************
    
    private void initModel()
	{
		// The Model comes from the application object, so it is shared through
		// ApplicationController rather than owned by this fragment.
		ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
		mModel = AC.getModel();
	}
    
    public void updateReferences(View rootView)
	{
		// Expects the inflated layout to hold an EndlessListView with id listView and a
		// ProgressBar with id progressBar.
		mListView = (EndlessListView) rootView.findViewById(R.id.listView);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
	}
	
	//**********************************************************************************************
	// Public methods
	//**********************************************************************************************
	
	public void showProgress(final boolean show) 
	{
		// Cross-fades between the list and the progress bar over the platform's short animation
		// time.
		int short_animation_duration = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);

		if (show) 
		{
			// When showing, the bar fades in from transparent while the list fades out, and the
			// two visibilities are swapped only once the list's fade ends.
			mProgressBar.setAlpha(0f);
			
			mProgressBar.animate().alpha(1f).setDuration(short_animation_duration).setListener(null);
			
			mListView.animate().alpha(0f).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() 
			{
						@Override
						public void onAnimationEnd(Animator animation) 
						{
							mListView.setVisibility(View.GONE);
							mProgressBar.setVisibility(View.VISIBLE);
						}
					});
		}
		else 
		{
			// When hiding, the list is made visible at zero alpha first so its fade-in can be
			// seen, and the bar is set GONE only after its own fade-out ends.
			mListView.setVisibility(View.VISIBLE);
			mListView.setAlpha(0f);
			mListView.animate().alpha(1f).setDuration(short_animation_duration).setListener(null);
			
			mProgressBar.animate().alpha(0f).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() 
			{
						@Override
						public void onAnimationEnd(Animator animation) 
						{
							mListView.setVisibility(View.VISIBLE);
							mProgressBar.setVisibility(View.GONE);
						}
					});
		}
	}
	
	//**********************************************************************************************
	// Listener methods
	//**********************************************************************************************
	
	@Override
	public void loadData()
	{
		// Called by EndlessListView when it wants more rows. An AsyncTask instance can execute
		// only once, so each call creates a new task and replaces the reference held in
		// mGetTopUsersTask.
		mGetTopUsersTask = new GetTopUsersTask(this);
		mGetTopUsersTask.execute();
	}
	
    //**********************************************************************************************
    // Classes
    //**********************************************************************************************

	private class GetTopUsersTask
		extends AsyncTask<Void, Void, List<User>>
	{
		/**
		 * Passed through to TopUserAdapter as its fragment.
		 */
		private Fragment					mFragment = null;
		/**
		 * Set in doInBackground to the type label that goes with the fetched list, then handed to
		 * TopUserAdapter; it stays null when no keyword matched.
		 */
		private String						mType = null;
		
		public GetTopUsersTask(Fragment fragment)
		{
			mFragment = fragment;
		}
		
		@Override
		protected List<User> doInBackground(Void... params)
		{
			List<User> users = null;
			
			// Uses the same keyword order as displaySubActionBar, so the label and the list agree;
			// with no match, users stays null and onPostExecute takes the error path.
			if(getArguments().getString("name").contains("Askers"))
			{
				users = mModel.Users.getTopAskers();
				mType = "Askers";
			}
			else if(getArguments().getString("name").contains("Voicers"))
			{
				users = mModel.Users.getTopVoters();
				mType = "Voters";
			}
			else if(getArguments().getString("name").contains("Chatters"))
			{
				users = mModel.Users.getTopCommenters();
				mType = "Commenters";
			}
			
			return users;
		}
		
		@Override
		protected void onPostExecute(List<User> users)
		{
			// A null list stops further paging, clears the loading state, scrolls to the top and
			// shows the model's last error message as a toast.
			if (users == null)
			{
				mListView.setNoMoreData(true);
        		mListView.setLoading(false);
        		mListView.scrollTo(0,0);
				
				Toast.makeText(mContext, mModel.Users.getError(), Toast.LENGTH_SHORT).show();
			}
			else
			{
				// A zero mOffset gives the list a new adapter and item click handler; any other
				// value means a later page, whose users are appended to the existing list.
				if (((MainActivity)mContext).mOffset == 0)
				{
					mAdapter = new TopUserAdapter(mContext, R.layout.adapter_top_user, ((FragmentActivity)mContext).getSupportFragmentManager(), users, mFragment, mType);
					mListView.setAdapter(mAdapter);
					
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							// The header and footer shift row positions, so the user comes from
							// getItemAtPosition instead of an adapter index; the user's id opens a
							// ProfileFragment pushed onto the current tab.
							Fragment fragment = ProfileFragment.newInstance(((User)parent.getItemAtPosition(position)).getId());
							
							((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
						}
					});
				}
				else
				{
					mListView.addNewUsers(users);
				}
			}
		}
	}
}
