/*
 * Lists the questions held by the application controller and still lets the user post the draft
 * question described by its arguments, through the action bar's next button. newInstance flattens
 * the draft into a Bundle, storing answers as keys "answer0", "answer1" and so on next to a count.
 * The host must be MainActivity: mContext is set only then, and most methods cast it to reach that
 * activity's action bar, sub-tabs and bar-animation state. On next, min and max are checked and
 * AskQuestionTask runs; success stores the question, deducts the cost and pushes
 * ShareQuestionFragment. Touches on the list hide or show the bars by swipe direction.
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
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import ee.almefen.android.model.Model;
import ee.almefen.android.model.Question;

import java.util.ArrayList;
import java.util.List;

public class SimilarQuestionFragment extends Fragment implements
		View.OnTouchListener {

	/**
	 * Taken from the application controller in initModel, not created here.
	 */
	private Model mModel = null;

	private QuestionAdapter mAdapter = null;

	/**
	 * Stays null for any host other than MainActivity, so every later use of it requires that
	 * host.
	 */
	private Context mContext = null;
	
	// Tasks
	
	private AskQuestionTask mAskQuestionTask = null;
	
	// Question attributes
	
	private String mQuestion = null;
	/**
	 * Filled when next is clicked: mUnit, mMin and mMax only for the "number" type, mAnswer only
	 * for other types.
	 */
	private String[] mAnswer = null;
	private String mUnit = null;
	private String mMin = null;
	private String mMax = null;

	// UI references

	private ListView mListView = null;
	private ProgressBar mProgressBar = null;

	/**
	 * Example: answer_length 2 with answers "Yes", "No" stores answer0=Yes and answer1=No. The
	 * count is stored separately from the varargs, and the click handler reads exactly that many
	 * keys, so a larger count gives null entries for the missing keys.
	 */
	public static SimilarQuestionFragment newInstance(String question, String question_type, String min, String max, String unit, String media_type, String media_link, int answer_length, String... answer)
	{
		SimilarQuestionFragment f = new SimilarQuestionFragment();
		Bundle args = new Bundle();
		args.putString("question", question);
		args.putString("question_type", question_type);
		args.putString("min", min);
		args.putString("max", max);
		args.putString("unit", unit);
		args.putString("media_type", media_type);
		args.putString("media_link", media_link);
		args.putInt("answer_length", answer_length);
		for(int i = 0; i < answer.length; i++) args.putString("answer" + i, answer[i]);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof MainActivity) {
			// Set before super.onAttach so mContext is ready when onCreateView runs.
			mContext = activity;
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_question_no_endless,
				container, false);

		// Get references
		updateReferences(rootView);

		// Init the model
		initModel();

		// Display action bar and sub action bar
		displayActionBar();
		// The sub action bar replaces the activity's sub-tab strip with a single caption.
		displaySubActionBar();

		// Display questions
		ApplicationController AC = (ApplicationController) mContext
				.getApplicationContext();
		// The adapter gets its own list copied from the controller's questions, so changes to the
		// adapter's list do not alter the controller's list object.
		List<Question> questions = new ArrayList<Question>();
		questions.addAll(AC.getQuestions());
		mAdapter = new QuestionAdapter(mContext, R.layout.adapter_question,
				((FragmentActivity) mContext).getSupportFragmentManager(),
				questions, this, null);
		mListView.setAdapter(mAdapter);
		
		// Click on next button
		((RelativeLayout) ((MainActivity) mContext).mRlActionBar.getChildAt(2))
				.getChildAt(1).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// Show Progress
						showProgress(true);
						
						// Get question and infos
						mQuestion = getArguments().getString("question");
						if(getArguments().getString("question_type").contentEquals("number"))
						{
							mUnit = getArguments().getString("unit");
							mMin = getArguments().getString("min");
							// Example: min "10" and max "5" give 10 >= 5, so the ask is blocked
							// with the maxIsTooLow toast; equal values are also rejected, and a
							// null or empty min or max skips the check.
							mMax = getArguments().getString("max");
						}
						else
						{
							mAnswer = new String[getArguments().getInt("answer_length")];
							for(int i = 0; i < getArguments().getInt("answer_length"); i++) mAnswer[i] = getArguments().getString("answer" + i);
						}
						
						// Check if max > min
						if(mMin != null && !mMin.isEmpty() && mMax != null && !mMax.isEmpty() && Integer.valueOf(mMin) >= Integer.valueOf(mMax))
						{
							// Hide progress
							showProgress(false);
							
							// Display validation error toast
							Toast.makeText(mContext, mContext.getString(R.string.maxIsTooLow), Toast.LENGTH_SHORT).show();
						}
						else
						{
							// Ask question
							mAskQuestionTask = new AskQuestionTask();
							// The task reads the fields just set, so it must start after them.
							mAskQuestionTask.execute();
						}
					}	
			
				});
		// This fragment handles raw touches to drive bar hiding; onTouch returns false so the list
		// still scrolls.
		mListView.setOnTouchListener(this);

		// Add a header and a footer to the list view (with the action bar
		// height)
		LinearLayout header = new LinearLayout(mContext);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				mContext.getResources().getDimensionPixelSize(
						R.dimen.action_bar_height_double));
		header.setLayoutParams(params);
		// Blank header and footer rows, of double and single action-bar height, pad the list above
		// its first item and below its last.
		mListView.addHeaderView(header);
		LinearLayout footer = new LinearLayout(mContext);
		AbsListView.LayoutParams bottom_params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				mContext.getResources().getDimensionPixelSize(
						R.dimen.action_bar_height));
		footer.setLayoutParams(bottom_params);
		mListView.addFooterView(footer);

		// Return
		return rootView;
	}

	public void displayActionBar() {
		TextView title = (TextView) ((MainActivity) mContext)
				.findViewById(R.id.tv_title);
		// duplicateTilte is the title string for this screen.
		title.setText(mContext.getString(R.string.duplicateTilte));
		((MainActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(
				View.VISIBLE);
		RelativeLayout right = (RelativeLayout) ((MainActivity) mContext).mRlActionBar
				.getChildAt(2);
		// Child 0 of the right-hand group opens the profile menu; item clicks go to the host,
		// which is cast to PopupMenu.OnMenuItemClickListener.
		right.getChildAt(0).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupMenu menu = new PopupMenu(mContext, v);
				menu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) mContext);
				menu.inflate(R.menu.profile);
				menu.show();
			}

		});
		right.getChildAt(0).setVisibility(View.VISIBLE);
		right.getChildAt(1).setVisibility(View.VISIBLE);
		// The whole right-hand group, with its menu and next buttons, is shown, while child 3 of
		// the action bar is hidden.
		right.setVisibility(View.VISIBLE);
		((ImageView) ((MainActivity) mContext).mRlActionBar.getChildAt(3))
				.setVisibility(View.GONE);
	}

	public void displaySubActionBar() {
		TextView tv = new TextView(mContext);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, getResources()
						.getDimensionPixelSize(R.dimen.action_bar_height));
		params.setMargins(mContext.getResources().getDimensionPixelSize(
				R.dimen.activity_horizontal_margin), 0, mContext
				.getResources().getDimensionPixelSize(
						R.dimen.activity_horizontal_margin), 0);
		tv.setLayoutParams(params);
		tv.setText(mContext.getString(R.string.foundSimilarQuestions));
		tv.setTextColor(Color.WHITE);
		// The strip is then cleared and given this caption as its only view.
		tv.setGravity(Gravity.CENTER);
		((MainActivity) mContext).mLlSubTabs.removeAllViews();
		((MainActivity) mContext).mLlSubTabs.addView(tv);
	}

	private void initModel() {
		ApplicationController AC = (ApplicationController) mContext
				.getApplicationContext();
		mModel = AC.getModel();
	}

	public void updateReferences(View rootView) {
		mListView = (ListView) rootView.findViewById(R.id.listView);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
	}

	public void showProgress(boolean show) {
		int short_animation_duration = mContext.getResources().getInteger(
				android.R.integer.config_shortAnimTime);
		RelativeLayout right = (RelativeLayout) ((MainActivity) mContext).mRlActionBar
				.getChildAt(2);
		if (show) {
			// Hiding the right-hand group also hides the next button, so it cannot be pressed
			// again while a request runs.
			right.setVisibility(View.GONE);
			mProgressBar.setAlpha(0f);
			mProgressBar.animate().alpha(1f)
					.setDuration(short_animation_duration)
					.setListener(null);

			mListView.animate().alpha(0f)
					.setDuration(short_animation_duration)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mListView.setVisibility(View.GONE);
							mProgressBar.setVisibility(View.VISIBLE);
						}
					});
		} else {
			// The group comes back with the list, so next can be pressed again after a failure.
			right.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.VISIBLE);
			mListView.setAlpha(0f);
			mListView.animate().alpha(1f)
					.setDuration(short_animation_duration)
					.setListener(null);

			mProgressBar.animate().alpha(0f)
					.setDuration(short_animation_duration)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mListView.setVisibility(View.VISIBLE);
							mProgressBar.setVisibility(View.GONE);
						}
					});
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			((MainActivity) mContext).startY = event.getY();
			// startY is stored on the activity and compared on ACTION_UP to find the swipe
			// direction.
			break;
		}
		case MotionEvent.ACTION_UP: {

			float endY = event.getY();

			View c = mListView.getChildAt(0);
			if (c != null) {
				// Approximate scroll offset, exact only if all rows share one height. Example:
				// first visible position 3, row height 100, top -40 gives 40 + 300 = 340. It is
				// only printed.
				int scrolly = -c.getTop() + mListView.getFirstVisiblePosition()
						* c.getHeight();
				System.out.println(endY + " " + ((MainActivity) mContext).startY
						+ " " + scrolly + " " + mListView.getBottom());
				// Finger moving up hides the bars when they are shown; any other release,
				// including no movement, shows them when they are hidden.
				if (endY < ((MainActivity) mContext).startY) {
					if (((MainActivity) mContext).mTopBarState == MainActivity.BarState.SHOWN) {
						((MainActivity) mContext).mActionBar
								.startAnimation(((MainActivity) mContext).animTopBarUp);
						((MainActivity) mContext).mBottomTabs
								.startAnimation(((MainActivity) mContext).animBottomBarDown);
						((MainActivity) mContext).mCashBar
								.startAnimation(((MainActivity) mContext).animCashBarDown);
					}
				} else {
					if (((MainActivity) mContext).mTopBarState == MainActivity.BarState.HIDDEN) {
						((MainActivity) mContext).mActionBar
								.startAnimation(((MainActivity) mContext).animTopBarDown);
						((MainActivity) mContext).mBottomTabs
								.startAnimation(((MainActivity) mContext).animBottomBarUp);
						((MainActivity) mContext).mCashBar
								.startAnimation(((MainActivity) mContext).animCashBarUp);
					}
				}
			}
			break;
		}
		}
		// Returning false leaves the event to the ListView.
		return false;
	}
	
	// API Calls
	
	private class AskQuestionTask extends AsyncTask<Void,Void,Question>
	{
		@Override
		protected Question doInBackground(Void... params) 
		{
			// Question type and media come straight from the arguments; min, max and unit are null
			// unless a "number" question set them, and mAnswer is null unless another type did.
			return mModel.Questions.askQuestion(mQuestion, getArguments().getString("question_type"), getArguments().getString("media_type"), getArguments().getString("media_link"), mMin, mMax, mUnit, null, mAnswer);
		}
		
		@Override
		protected void onPostExecute(Question result)
		{
			if(result == null)
			{
				showProgress(false);
				
				// Display a toast to say there is an error
				Toast.makeText(mContext, mModel.Questions.getError(), Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Store it in application
				ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
				// Cost example: with 30 credits, 5 remain and coins are untouched; with 20
				// credits, credits stay and coins drop by 2.
				AC.setQuestion(result);
				// The same cost as ComposeQuestionFragment's own ask: 25 credits, else 2 coins.
				if(AC.getMyAccount().getCredits() >= 25)
					AC.getMyAccount().setCredits(AC.getMyAccount().getCredits()-25);
				else
					AC.getMyAccount().setCoins(AC.getMyAccount().getCoins()-2);
				((MainActivity)mContext).updateCash();
				
				((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, ShareQuestionFragment.newInstance(), true, false);
				
				// Progress is hidden after ShareQuestionFragment is pushed, so the list and
				// action-bar group are restored.
				showProgress(false);
			}
		}
	}
}
