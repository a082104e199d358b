/*
 * Lists the replies to one comment, whose id travels in the fragment's arguments under
 * "comment_id". onCreateView doubles the host's action bar height, binds the views and makes sure
 * a shared Model exists. It then configures the bar, clears the sub-tabs and starts
 * GetRepliesTask. The comment button and an empty reply list both push an AddCommentFragment for
 * the same id onto the current tab's stack, so a comment with no replies opens straight into that
 * fragment. onDestroyView cancels the running task.
 */
package ee.almefen.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ee.almefen.android.adapter.CommentAdapter;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Comment;
import ee.almefen.android.model.Model;

import java.util.List;

public class ReplyFragment extends Fragment {

	private Model mModel = null;
	private CommentAdapter mAdapter = null;
	private GetRepliesTask mGetRepliesTask = null;
	private Context mContext = null;
	//Widgets
	private ListView mListView = null;
	private ProgressBar mProgressBar = null;
	private Button mButtonComment = null;
	
	public ReplyFragment(){}
	
	/**
	 * The id is stored in the arguments bundle, which the framework keeps across recreation,
	 * rather than in a field; both the button handler and the task read it back from there.
	 */
	public static ReplyFragment newInstance(int comment_id) {
        ReplyFragment f = new ReplyFragment();
        
        Bundle bundle = new Bundle();
        bundle.putInt("comment_id", comment_id);
        f.setArguments(bundle);
        
        return f;
    }
	
    @Override
    public void onAttach(Activity activity) {
    	if (activity instanceof MainActivity)
    		mContext = activity;
    	super.onAttach(activity);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_reply, container, false);
		
		// Height is set to double here, before the bar's other children are configured;
		// NotificationFragment sets it back to single height in onResume.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((MainActivity) mContext).mActionBar.getLayoutParams();		
		params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height_double);
		
		updateReferences(rootView);
		initModel();
		
		displayActionBar();
		displaySubActionBar();
		
		showProgress(true);
		mGetRepliesTask = new GetRepliesTask(this);
		mGetRepliesTask.execute();
		
		//Post comment
		mButtonComment.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The id is read from the arguments at click time and passed as the second
				// argument; the first and third are null and -1.
				Fragment fragment = AddCommentFragment.newInstance(null, getArguments().getInt("comment_id"), -1);
				((MainActivity) mContext).pushFragments(((MainActivity) mContext).mCurrentTab, fragment, true, true);
			}
		});
		
		return rootView;
	}
    
    @Override
    public void onDestroyView() {
    	// A load still running is dropped with its view; the next view loads the replies again.
    	mGetRepliesTask.cancel(true);
    	super.onDestroyView();
    }
    
	public void displayActionBar() {
		TextView title = (TextView) (((MainActivity) mContext).findViewById(R.id.tv_title));
		title.setText(mContext.getString(R.string.replies));
    	
    	((MainActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);
    	
    	RelativeLayout right = (RelativeLayout) ((MainActivity) mContext).mRlActionBar.getChildAt(2);
    	
    	right.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu menu = new PopupMenu(mContext, v);
    			menu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener)mContext);
    			menu.inflate(R.menu.profile);
    			menu.show();
			}
		});
    	right.getChildAt(0).setVisibility(View.VISIBLE);
    	
		right.getChildAt(1).setVisibility(View.GONE);
		right.setVisibility(View.VISIBLE);
    	
    	ImageView home = (ImageView) ((MainActivity) mContext).mRlActionBar.getChildAt(3);
    	// GONE removes child 3 from the layout, whereas NotificationFragment keeps its space with
    	// INVISIBLE.
    	home.setVisibility(View.GONE);
	}
	
	public void displaySubActionBar() {
		((MainActivity) mContext).mLlSubTabs.removeAllViews();
	}
	
	private void initModel(){
		ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
		
    	mModel = AC.getModel();
    	
    	// When the application has no model yet, a new one is built on the host context and
    	// registered, so later screens share it.
    	if(mModel == null) {
    		mModel = new Model(mContext);
    		AC.setModel(mModel);
    	}
	}
	
	public void updateReferences(View rootView){
		mListView = (ListView) rootView.findViewById(R.id.listView);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		mButtonComment = (Button) rootView.findViewById(R.id.button_comment);
	}
	
	public void showProgress(boolean show) {
    	// The cross-fade reads the platform's short animation time from the host's resources.
    	int short_animation_duration = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);
        if (show) {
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
        	// Hide: the list is made visible at alpha 0 before fading in, and the spinner is set
        	// GONE once its own fade ends.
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
	
	private class GetRepliesTask extends AsyncTask<Void, Void, List<Comment>> {
		/**
		 * Kept only to pass to CommentAdapter.
		 */
		private Fragment mFragment = null;
		
		public GetRepliesTask(Fragment fragment) {
			mFragment = fragment;
		}
		
        @Override
        protected List<Comment> doInBackground(Void... params) {
        	// Runs off the UI thread and reads the comment id from the arguments on each run.
        	return mModel.Comments.getReplies(getArguments().getInt("comment_id"));
        }             
        
		@Override
        protected void onPostExecute(List<Comment> result) {
        	// Runs only if the task was not cancelled; after cancel, AsyncTask calls onCancelled
        	// instead.
        	showProgress(false);
        	
        	if(result == null){
	    		Toast.makeText(mContext, mModel.Comments.getError(), Toast.LENGTH_SHORT).show();
        	} else {
        		// An empty list opens AddCommentFragment instead of showing an empty list; a null
        		// result shows the Comments error and leaves the list without an adapter.
        		if(result.size() > 0){
        			mAdapter = new CommentAdapter(mContext, R.layout.adapter_comment, ((FragmentActivity)(mContext)).getSupportFragmentManager(), result, mFragment);
        			ReplyFragment.this.mListView.setAdapter(mAdapter);
        		}
        		else {
        			Fragment fragment = AddCommentFragment.newInstance(null, getArguments().getInt("comment_id"), -1);
    				((MainActivity) mContext).pushFragments(((MainActivity) mContext).mCurrentTab, fragment, true, true);
        		}
        	}
        }
	}
}
