/*
 * Lists the comments on one question in a given sort order and lets the user switch sort or add a
 * comment. newInstance stores the question id and sort in the arguments, and onCreateView reads
 * them back. onCreateView then sets up the double-height action bar and the sub tabs, shows the
 * progress bar, and starts GetCommentsTask. The task fetches comments off the main thread and, on
 * the main thread, swaps the progress bar for the list or shows the model's error. Changing the
 * sort does not re-sort in place: it pushes a fresh instance with the other sort.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class CommentFragment extends Fragment {
    private Model mModel = null;
    private CommentAdapter mAdapter = null;
    private GetCommentsTask mGetCommentsTask = null;
    private Context mContext = null;
    private String mSort = null;

    private ListView mListView = null;
    private ProgressBar mProgressBar = null;
    private Button mButtonComment = null;

    /**
     * The arguments bundle keeps the question id and sort through fragment re-creation; a null
     * sort makes displaySubActionBar throw when it calls contentEquals.
     */
    public static CommentFragment newInstance(int question_id, String sort) {
        CommentFragment f = new CommentFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("question_id", question_id);
        bundle.putString("sort", sort);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        // Only a MainActivity host sets mContext; every method below casts it to MainActivity.
        if (activity instanceof MainActivity) {
            mContext = activity;
        }
        super.onAttach(activity);
    }

    public String getSort() {
        // Returns null when no arguments were set, for example when the fragment is created
        // without newInstance.
        return getArguments() != null ? getArguments().getString("sort", null) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comment, container, false);

        updateReferences(rootView);
        initModel();

        // mSort must be set before displaySubActionBar and the task run, because both read it.
        mSort = getSort();

        displayActionBar();
        displaySubActionBar();

        // The progress bar is shown before the task starts so it covers the list until
        // onPostExecute calls showProgress(false).
        showProgress(true);
        mGetCommentsTask = new GetCommentsTask(this);
        mGetCommentsTask.execute();

        mButtonComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, AddCommentFragment.newInstance(null, -1, getArguments().getInt("question_id")),
                        true, true);
            }
        });

        return rootView;
    }

    public void displayActionBar() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)((MainActivity)mContext).mActionBar.getLayoutParams();
        // Uses the double-height dimension so there is room for the sub tabs; the cast requires
        // the bar's parent to be a RelativeLayout.
        params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height_double);

        // When the bars were hidden, the top bar slides down and the bottom tabs slide up so both
        // are visible again on this screen.
        if (((MainActivity)mContext).mTopBarState == MainActivity.BarState.HIDDEN) {
            ((MainActivity)mContext).mActionBar.startAnimation(((MainActivity) mContext).animTopBarDown);
            ((MainActivity)mContext).mBottomTabs.startAnimation(((MainActivity)mContext).animBottomBarUp);
        }

        TextView title = (TextView)((MainActivity)mContext).findViewById(R.id.tv_title);
        title.setText(mContext.getString(R.string.comments));

        ((MainActivity)mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);

        // Relies on the action bar's child order: index 2 is the right-hand group and index 3 the
        // refresh icon.
        RelativeLayout right = (RelativeLayout)((MainActivity)mContext).mRlActionBar.getChildAt(2);
        right.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menu = new PopupMenu(mContext, v);
                // The host must implement PopupMenu.OnMenuItemClickListener, or this cast throws
                // ClassCastException when the button is tapped.
                menu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener)mContext);
                menu.inflate(R.menu.profile);
                menu.show();
            }
        });
        right.getChildAt(0).setVisibility(View.VISIBLE);
        right.getChildAt(1).setVisibility(View.GONE);
        right.setVisibility(View.VISIBLE);

        ImageView refresh = (ImageView)((MainActivity)mContext).mRlActionBar.getChildAt(3);
        // INVISIBLE hides the refresh icon but keeps its space, so the other items in the bar do
        // not move.
        refresh.setVisibility(View.INVISIBLE);
    }

    public void displaySubActionBar() {
        ((MainActivity)mContext).mLlSubTabs.removeAllViews();
        String[] titles = {"Popular", "New"};
        for (int i = 0; i < titles.length; i++) {
            final TextView tv = new TextView(mContext);
            // A width of 0 with weight 0.5 gives each of the two tabs half of the row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 0.5f;
            tv.setTextColor(mContext.getResources().getColor(R.color.black_transparent_30));
            tv.setGravity(Gravity.CENTER);
            tv.setText(titles[i]);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sort = null;
                    // The label is mapped back to a sort key: "Popular" to "trending" and "New" to
                    // "date"; any other label would leave sort null.
                    if (tv.getText().toString().contentEquals("Popular")) {
                        sort = "trending";
                    } else if (tv.getText().toString().contentEquals("New")) {
                        sort = "date";
                    }
                    // A new instance is pushed for the chosen sort, even when it is the current
                    // one.
                    Fragment fragment = CommentFragment.newInstance(getArguments().getInt("question_id"), sort);
                    ((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
                }
            });
            ((MainActivity)mContext).mLlSubTabs.addView(tv, params);
        }
        // Position defaults to 0, so a sort other than "trending" or "date" highlights the first
        // tab. For example, "date" gives 1, and "New" turns white.
        int position = 0;
        if (mSort.contentEquals("trending"))
            position = 0;
        else if (mSort.contentEquals("date"))
            position = 1;
        colorSubTabs(position);
    }

    private void colorSubTabs(int pos) {
        // Every tab is reset to the faded color first, so only the selected tab ends up white.
        for (int i = 0; i < ((MainActivity) mContext).mLlSubTabs.getChildCount(); i++) {
            TextView tv = ((TextView) ((MainActivity) mContext).mLlSubTabs.getChildAt(i));
            tv.setTextColor(mContext.getResources().getColor(R.color.black_transparent_30));
        }
        ((TextView) ((MainActivity) mContext).mLlSubTabs.getChildAt(pos)).setTextColor(Color.WHITE);
    }

    private void initModel() {
        ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
        mModel = AC.getModel();
        // Unlike the chooser fragments, a missing model is created here and stored back in the
        // application, so later callers get the same instance.
        if (mModel == null) {
            mModel = new Model(mContext);
            AC.setModel(mModel);
        }
    }

    public void updateReferences(View rootView) {
        mListView = (ListView) rootView.findViewById(R.id.listView);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mButtonComment = (Button) rootView.findViewById(R.id.button_comment);
    }

    public void showProgress(final boolean show) {
        // The duration is the platform's short animation time, so the fades match system
        // animations.
        int short_animation_duration = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);
        if (show) {
            mProgressBar.setAlpha(0f); // transparent
            // setListener(null) clears any end listener left by an earlier call, because animate()
            // reuses the same animator for a view.
            mProgressBar.animate().alpha(1f).setDuration(short_animation_duration).setListener(null);
            // The list becomes GONE only when its fade-out ends, so the two views never take up
            // space at the same time.
            mListView.animate().alpha(0f).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mListView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // The list is made visible at alpha 0 before the fade-in so it does not flash at full
            // opacity.
            mListView.setVisibility(View.VISIBLE);
            mListView.setAlpha(0f); // transparent
            mListView.animate().alpha(1f).setDuration(short_animation_duration).setListener(null);

            mProgressBar.animate().alpha(0f).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mListView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    private class GetCommentsTask extends AsyncTask<Void, Void, List<Comment>> {
        /**
         * Holds the fragment that is passed to CommentAdapter when the results arrive.
         */
        private Fragment mFragment = null;

        public GetCommentsTask(Fragment fragment) {
            mFragment = fragment;
        }

        @Override
        protected List<Comment> doInBackground(Void... params) {
            // Runs off the main thread and reads mSort and the arguments, both set in onCreateView
            // before execute.
            return mModel.Questions.getComments(getArguments().getInt("question_id"), null, mSort, null);
        }

        @Override
        protected void onPostExecute(final List<Comment> result) {
            // Runs on the main thread, so it can touch views; the progress bar is hidden whether
            // the load succeeded or not.
            showProgress(false);

            // A null result means the fetch failed, and the model's last error is shown as a
            // toast.
            if (result == null) {
                Toast.makeText(mContext, mModel.Questions.getError(), Toast.LENGTH_SHORT).show();
            } else if (result.size() > 0) {
                mAdapter = new CommentAdapter(mContext, R.layout.adapter_comment, ((FragmentActivity) mContext).getSupportFragmentManager(), result, mFragment);
                mListView.setAdapter(mAdapter);
            }
        }
    }
}
