/*
 * Shows the question held in ApplicationController as a one-row list, and lets the user edit its
 * tags, open the embed-code screen or open the boost dialog. onCreateView wires the views, reads
 * the shared Model and sets up the activity's action bars. The tags dialog is created on the first
 * tap and reused after that. Every change to its tag rows rebuilds the full tag list and sends it
 * through UpdateTagsTask on a background thread. A failure is shown as a toast with the Model's
 * error.
 */
package ee.almefen.android;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ee.almefen.android.adapter.QuestionAdapter;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.Question;
import ee.almefen.android.view.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shown after a question is asked. It shows the new question, held by the ApplicationController,
 * and offers to edit its tags, to send its embed code by e-mail and to boost it with coins.
 */
public class ShareQuestionFragment extends Fragment implements BaseFragment {

	/**
	 * Set by initModel in onCreateView. UpdateTagsTask reads it on its background thread.
	 */
	private Model mModel = null;
	private QuestionAdapter mAdapter = null;
	/**
	 * Stays null unless the host is a MainActivity, and the code casts it to MainActivity and
	 * FragmentActivity, so the fragment must be attached to MainActivity.
	 */
	private Context mContext = null;
	/**
	 * Kept so later taps on the edit-tags button show the same dialog again instead of building a
	 * new one.
	 */
	private EditTagsDialogFragment mEditTagsDialogFragment = null;
	/**
	 * Only the most recently started task is referenced. Earlier tasks still run to completion.
	 */
	private UpdateTagsTask mUpdateTagsTask = null;

	//Widgets
	private ListView mListView = null;
	private Button mButtonEditTags = null;
	private Button mButtonEmbedCode = null;
	private Button mButtonBoost = null;

	public static ShareQuestionFragment newInstance() {
		return new ShareQuestionFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof MainActivity)
			mContext = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_share_question, container, false);
		// Must run before the listeners below are set, because it fills the button fields they
		// use.
		updateReferences(rootView);
		// Loads mModel before any tag save can start a task that needs it.
		initModel();

		displayActionBar();
		displaySubActionBar();

		ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
		List<Question> questions = new ArrayList<Question>();
		// The list always holds exactly one item, the current question from the application
		// object.
		questions.add(AC.getQuestion());
		mAdapter = new QuestionAdapter(mContext, R.layout.adapter_question, ((FragmentActivity) mContext).getSupportFragmentManager(), questions, this, null);
		mListView.setAdapter(mAdapter);

		mButtonEditTags.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditTags();
			}
		});

		mButtonEmbedCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
				Intent intent = new Intent(mContext, ShareActivity.class);
				// ShareActivity receives the question id under the "question_id" key. The id is
				// read at tap time, not when the view is created.
				intent.putExtra("question_id", AC.getQuestion().getId());
				startActivity(intent);
				((MainActivity) mContext).overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
			}
		});

		mButtonBoost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog boosts AC.getQuestion(), which is the question shown here.
				((MainActivity) mContext).mIapDialogFragment = IapDialogFragment.newInstance(true);
				((MainActivity) mContext).mIapDialogFragment.show(((MainActivity) mContext).getFragmentManager(), "IapDialogFragment");
			}
		});

		return rootView;
	}

	/**
	 * The tags dialog only hides itself when closed, so the same instance is shown again on later
	 * taps. Each row added to or removed from its tag list saves the whole list to the question.
	 */
	private void showEditTags() {
		// The dialog counts as reusable only while its Dialog object still exists. Otherwise a new
		// instance is built below.
		if (mEditTagsDialogFragment != null && mEditTagsDialogFragment.getDialog() != null) {
			mEditTagsDialogFragment.getDialog().show();
			return;
		}

		mEditTagsDialogFragment = EditTagsDialogFragment.newInstance();
		mEditTagsDialogFragment.show(((MainActivity) mContext).getFragmentManager(), "EditTagsDialogFragment");
		// Runs the dialog's onCreateView now, so its tag rows exist below.
		((MainActivity) mContext).getFragmentManager().executePendingTransactions();

		// getView is non-null here only because the pending transaction was just executed.
		final LinearLayout llTags = (LinearLayout) mEditTagsDialogFragment.getView().findViewById(R.id.ll_tags);
		// The listener is set once per dialog instance. Re-showing that dialog keeps it, so adds
		// and removes keep saving.
		llTags.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				// Adding and removing a row each send the full list, so every change makes one
				// request with the current tags.
				saveTags(llTags);
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				saveTags(llTags);
			}
		});
	}

	/**
	 * Each row of the dialog's list is a RelativeLayout whose first child is the "#tag" text.
	 */
	private void saveTags(LinearLayout llTags) {
		// Only a single leading '#' is removed, and trim runs after that. For example, "#food "
		// becomes "food", while " #food" keeps its '#' because the space comes first and gives
		// "#food".
		String[] tags = new String[llTags.getChildCount()];
		for (int i = 0; i < llTags.getChildCount(); i++) {
			// Relies on each row being a RelativeLayout whose child 0 is a TextView. A different
			// row layout fails this cast.
			TextView tv = (TextView) ((RelativeLayout) llTags.getChildAt(i)).getChildAt(0);
			tags[i] = tv.getText().toString().replaceFirst("^#", "").trim();
		}

		ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
		// The question id is read from the application object when the save happens.
		mUpdateTagsTask = new UpdateTagsTask(AC.getQuestion().getId(), tags);
		mUpdateTagsTask.execute();
	}

	@Override
	public void displayActionBar() {
		// Changes the bar's existing layout params in place, setting the height to the
		// action_bar_height dimension in pixels.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((MainActivity) mContext).mActionBar.getLayoutParams();
		params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height);

		TextView title = (TextView) ((MainActivity) mContext).findViewById(R.id.tv_title);
		title.setText(mContext.getString(R.string.share));

		((MainActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);

		// Children of the action bar layout are addressed by index: 1 is shown, 2 and 3 are
		// hidden. Reordering that layout changes which views these lines touch.
		RelativeLayout right = (RelativeLayout) ((MainActivity) mContext).mRlActionBar.getChildAt(2);
		right.setVisibility(View.GONE);

		ImageView home = (ImageView) ((MainActivity) mContext).mRlActionBar.getChildAt(3);
		home.setVisibility(View.GONE);
	}

	/**
	 * Removes every sub-tab so this screen shows none.
	 */
	@Override
	public void displaySubActionBar() {
		((MainActivity) mContext).mLlSubTabs.removeAllViews();
	}

	private void initModel() {
		ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
		mModel = AC.getModel();
	}

	/**
	 * Looks up the list view and the three buttons in the inflated fragment_share_question layout.
	 */
	public void updateReferences(View rootView) {
		mListView = (ListView) rootView.findViewById(R.id.listView);
		mButtonEditTags = (Button) rootView.findViewById(R.id.button_edit_tags);
		mButtonEmbedCode = (Button) rootView.findViewById(R.id.button_embed_code);
		mButtonBoost = (Button) rootView.findViewById(R.id.button_boost);
	}

	/**
	 * Sends one tag update for one question id. The id and the tags are copied in when the task is
	 * built, not read again later.
	 */
	private class UpdateTagsTask extends AsyncTask<Void, Void, Boolean> {
		private int mQuestionId;
		private String[] mTags = null;

		public UpdateTagsTask(int question_id, String[] tags) {
			mQuestionId = question_id;
			mTags = tags;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Passes null for the three middle arguments and sends only the tags array.
			return mModel.Questions.updateQuestion(mQuestionId, null, null, null, mTags);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only a null result counts as failure. Boolean.FALSE shows no toast.
			if (result == null) {
				Toast.makeText(mContext, mModel.Questions.getError(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
