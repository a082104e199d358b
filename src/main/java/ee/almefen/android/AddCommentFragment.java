/*
 * Lets the user write a reply to a comment or a comment on a question inside MainActivity,
 * borrowing the host's action bar for the title, a menu button and a send button. onCreateView
 * binds views, fetches the shared Model from the application, reshapes the host bars, opens the
 * keyboard and wires send. Send copies the text into mComment and starts AddReplyTask when
 * question_id is -1, otherwise AddCommentTask. Both tasks make the model call off the UI thread;
 * on success they ask MainActivity to pop back, otherwise they show the model's error text.
 * showProgress swaps the form for a spinner while a task runs.
 */
package ee.almefen.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Comment;
import ee.almefen.android.model.Model;

/**
 * Use the {@link AddCommentFragment#newInstance} factory
 * method to create an instance of this fragment.
 */
public class AddCommentFragment extends Fragment {
	/**
	 * Bundle key for the optional name to mention; the two ids use the literal keys "comment_id"
	 * and "question_id", which the tasks read back.
	 */
	private static final String USERNAME = "username";
	
	private Model mModel = null;
	/**
	 * Set only in onAttach, and only when the host is MainActivity; almost every method casts it
	 * to MainActivity, so this fragment works only inside that activity.
	 */
	private Context mContext = null;
	
	/**
	 * Text captured on the UI thread when send is pressed, so the background tasks read a fixed
	 * string rather than the EditText.
	 */
	private String mComment = null;
	
	//Tasks for adding a reply or a comment
	private AddReplyTask mAddReplyTask = null;
	private AddCommentTask mAddCommentTask = null;
	
	private ScrollView mScrollView = null;
	private RelativeLayout mRlBody = null;
	private Button mButtonAsk = null;
	private ProgressBar mProgressBar = null;
	
	private EditText mEtReply = null;
	private LinearLayout mBottomBarFake = null;
	private LinearLayout mBottomBarKeyboard = null;
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param username User to mention in the reply, or null.
	 * @param comment_id Comment to reply to.
	 * @param question_id Question to comment on, or -1 for a reply.
	 * @return A new instance of fragment AddCommentFragment.
	 */
	public static AddCommentFragment newInstance(String username, int comment_id, int question_id) {
		// Arguments go into the Bundle so they are kept when the fragment is recreated;
		// onCreateView and both tasks read them back with the same keys.
		AddCommentFragment f = new AddCommentFragment();
	    Bundle bundle = new Bundle();
	    bundle.putString(USERNAME, username);
	    bundle.putInt("comment_id", comment_id);
	    bundle.putInt("question_id", question_id);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_add_comment, container, false);
		RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) ((MainActivity)mContext).mActionBar.getLayoutParams();
		params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
		// Views must be bound before mEtReply is focused or prefilled, and the model must be
		// loaded before send can start a task.
		updateReferences(rootView);
		initModel();
		displayActionBar();
		displaySubActionBar();
		mEtReply.requestFocus();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the soft keyboard at once, so the user can type without tapping the
		// field first.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
		// With a name, the field starts as "@", the name and a space, so "u" gives "@u "; the
		// cursor is moved after it so typing continues the reply.
		if (getArguments().getString(USERNAME) != null) {
			mEtReply.setText("@" + getArguments().getString(USERNAME) + " ");
			mEtReply.setSelection(mEtReply.getText().length());
		}
		// Child 2 of the host bar is the right-hand group; its child 1 is the text button that
		// displayActionBar labels with the send string.
		RelativeLayout right = ((RelativeLayout)((MainActivity)mContext).mRlActionBar.getChildAt(2));
		right.getChildAt(1).setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before the form fades out, so it does not cover the
				// spinner.
				imm.hideSoftInputFromWindow(mEtReply.getWindowToken(), 0);
				showProgress(true);
				mComment = mEtReply.getText().toString();
				// -1 is the newInstance marker for a reply; any other value is taken as the
				// question to comment on.
				if (getArguments().getInt("question_id") == -1) {
					mAddReplyTask = new AddReplyTask();
					mAddReplyTask.execute();
				} else {
					mAddCommentTask = new AddCommentTask();
					mAddCommentTask.execute();
				}
			  }
			});
		return rootView;
	}
	
	/** 
	 * Display the action bar
	 */
	public void displayActionBar() {
		RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) ((MainActivity)mContext).mActionBar.getLayoutParams();
		params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
		// When the host has slid its bars away, they are animated back in so the send button can
		// be reached.
		if (((MainActivity) mContext).mTopBarState == MainActivity.BarState.HIDDEN) {
			((MainActivity)mContext).mActionBar.startAnimation(((MainActivity)mContext).animTopBarDown);
			((MainActivity)mContext).mBottomTabs.startAnimation(((MainActivity)mContext).animBottomBarUp);
		}
		TextView title = (TextView) ((MainActivity)mContext).findViewById(R.id.tv_title);
		title.setText(mContext.getString(R.string.addAComment));
		((MainActivity)mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);
		RelativeLayout right = ((RelativeLayout)((MainActivity)mContext).mRlActionBar.getChildAt(2));
		// Child 0 opens the profile menu; the host activity is cast to the click listener, so
		// MainActivity must implement PopupMenu.OnMenuItemClickListener or this click throws
		// ClassCastException.
		right.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {	        
					// Creating the instance of PopupMenu  
			        PopupMenu popup = new PopupMenu(mContext, v);  
			        // Setting the menu click listener  
			        popup.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) mContext); 
			        popup.inflate(R.menu.profile);  
			        popup.show();
			   }
			});
		right.getChildAt(0).setVisibility(View.VISIBLE);
		right.getChildAt(1).setVisibility(View.VISIBLE);
		((TextView) right.getChildAt(1)).setText(mContext.getString(R.string.send));
		right.setVisibility(View.VISIBLE);
		((ImageView)((MainActivity)mContext).mRlActionBar.getChildAt(3)).setVisibility(View.GONE);
	}
	
	/**
	 *  Display the sub action bar
	 */
	public void displaySubActionBar() {
		((MainActivity)mContext).mLlSubTabs.removeAllViews();
	}
	
    /**
     * Hide or show the bottom bars
     */
    private void displayBarKeyboard(boolean show) {
    	if (show) {
    		mBottomBarKeyboard.setVisibility(View.VISIBLE);
    		mBottomBarFake.setVisibility(View.GONE);
    		((MainActivity)mContext).mBottomTabs.setVisibility(View.INVISIBLE);
    	} else {
    		mBottomBarKeyboard.setVisibility(View.GONE);
    		mBottomBarFake.setVisibility(View.VISIBLE);
    		((MainActivity)mContext).mBottomTabs.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
	 * Initialize the model
	 */
	private void initModel() {
		// The model is not created here but read from ApplicationController, where
		// ChooseColorActivity stores one.
		ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
		mModel = AC.getModel();
	}
	
	/**
	 * Get id from the views
	 * @param rootView
	 */
	private void updateReferences(View rootView)
	{
		mButtonAsk = (Button) rootView.findViewById(R.id.button_ask);
		mProgressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
		mScrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
		mEtReply = (EditText) rootView.findViewById(R.id.et_reply);
		mBottomBarFake = (LinearLayout) rootView.findViewById(R.id.bottomBarFake);
		mBottomBarKeyboard =(LinearLayout) rootView.findViewById(R.id.bottomBarKeyboard);
		mRlBody = (RelativeLayout) rootView.findViewById(R.id.rl_body);
	}
	
	/**
	 * Shows or hides the progress bar in place of the form.
	 */
	private void showProgress(final boolean show) {
		int short_animation_duration = mContext.getResources().getInteger(
				android.R.integer.config_shortAnimTime);
		RelativeLayout right = ((RelativeLayout)((MainActivity)mContext).mRlActionBar.getChildAt(2));
		if (show) {
			// Hiding the right-hand group removes the send button while a task runs, so a second
			// press cannot start another post.
			right.setVisibility(View.GONE);
			// Both views fade at the same time; visibilities are switched only when the scroll
			// view's fade ends.
			mProgressBar.setAlpha(0);
			mProgressBar.animate().alpha(1).setDuration(short_animation_duration)
			.setListener(null);
			mScrollView.animate().alpha(0)
			.setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mScrollView.setVisibility(View.INVISIBLE);
					mProgressBar.setVisibility(View.VISIBLE);
				}
			});
		} else {
			// Reverse path: the form is made visible at alpha 0 and faded in, while the spinner
			// fades out and is removed from layout when its fade ends.
			right.setVisibility(View.VISIBLE);
			mScrollView.setVisibility(View.VISIBLE);
			mScrollView.setAlpha(0);
			mScrollView.animate().alpha(1).setDuration(short_animation_duration).setListener(null);
			mProgressBar.animate().alpha(0).setDuration(short_animation_duration)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mScrollView.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Reply to a comment
	 */
	private class AddReplyTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a background thread, so the model call may block on the network; its result
			// reaches onPostExecute on the UI thread.
			return mModel.Comments.replyComment(getArguments().getInt("comment_id"), mComment);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Only null counts as failure and shows the Comments error text; any non-null result,
			// whichever Boolean it holds, returns to the previous fragment.
			if (result == null){
				showProgress(false);
				Toast.makeText(mContext, mModel.Comments.getError(), Toast.LENGTH_SHORT).show();
			} else {
				((MainActivity)mContext).popFragments();
				showProgress(false);
			}
		}
	}
	
	/**
	 * Post a comment on a question
	 */
	private class AddCommentTask extends AsyncTask<Void, Void, Comment> {
		@Override
		protected Comment doInBackground(Void... params) {
			// postComment returns the created Comment, or null on failure, which onPostExecute
			// tests.
			return mModel.Questions.postComment(getArguments().getInt("question_id") , mComment);
		}

		@Override
		protected void onPostExecute(final Comment result) {
			// On failure the form comes back, so the same text can be sent again; on success the
			// host pops this fragment before the spinner is reset.
			if (result == null){
				showProgress(false);
				Toast.makeText(mContext, mModel.Questions.getError(), Toast.LENGTH_SHORT).show();
			} else {
				((MainActivity)mContext).popFragments();
				showProgress(false);
			}
		}
	}

	
}
