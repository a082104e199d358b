/*
 * Shows one user's profile as a header (name, bio, avatar, level, four counters and a follow
 * button) above an endless list that switches between four tabs: the user's questions, their votes
 * ("opinions"), the accounts they follow and their followers. Background AsyncTasks fetch pages of
 * 20 from the shared Model. Their onPostExecute callbacks run on the main thread, bind or append
 * adapter rows and move a per-tab offset forward. The first question load or GetMeTask resolves
 * mUser and then builds the header, which wires the tab clicks. mActualTab tells loadData which
 * task to start when the list wants more rows, and mStopLoading ends paging after a short or
 * failed page. The fragment also drives the host MainActivity's action bar, bottom tabs and cash
 * bar through casts of mContext.
 */
package ee.almefen.android;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import ee.almefen.android.adapter.QuestionAdapter;
import ee.almefen.android.adapter.UserAdapter;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.Question;
import ee.almefen.android.model.User;
import ee.almefen.android.view.EndlessListView;
import ee.almefen.android.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements EndlessListener so the list calls loadData when it needs its next page, and
 * OnTouchListener so swipes on the list show or hide the host activity's bars.
 */
public class ProfileFragment extends Fragment implements EndlessListView.EndlessListener, View.OnTouchListener {
    /**
     * Argument key written by newInstance and read by getAccountId.
     */
    private static final String ACCOUNT_ID = "account_id";
    private static final String ACCOUNT_NAME = "account_name";
    public int mQuestionsCount;
    private Model mModel = null;
    private Context mContext = null;
    /**
     * The profile being shown. It stays null until a GetQuestionsTask or GetMeTask finds the user;
     * GetQuestionsTask assigns it on its background thread. The tab listeners check it for null,
     * while loadData calls getId on it for every tab except questions.
     */
    private User mUser = null;
    private EndlessListView mListView = null;
    private QuestionAdapter mQuestionAdapter = null;
    private UserAdapter mUserAdapter = null;
    private GetQuestionsTask mQuestionsTask = null;
    /**
     * Holds every question page fetched so far. As a field of the fragment instance it outlives a
     * recreated view, so onCreateView and the questions tab can show these rows before a new fetch
     * returns.
     */
    private List<Question> mQuestionsValue = new ArrayList<Question>();
    private GetOpinionsTask mOpinionsTask = null;
    /**
     * Replaced by each opinions result, so it holds only the latest page; the opinions tab uses
     * its size to choose between a fresh load and a refresh.
     */
    private List<Question> mOpinionsValue = new ArrayList<Question>();
    private GetFollowingTask mFollowingTask = null;
    private List<User> mFollowingValue = new ArrayList<User>();
    private GetFollowersTask mFollowersTask = null;
    private List<User> mFollowersValue = new ArrayList<User>();
    private FollowTask mFollowTask = null;
    private GetMeTask mGetMeTask = null;
    /**
     * Set to this fragment in onCreateView so GetMeTask, which takes no fragment argument, can
     * pass it to loadHeader.
     */
    private Fragment mFragment = null;
    private AQuery mAq = null;
    private ProgressBar mProgressBar = null;
    private View mHeader = null;

    /**
     * Header TextViews, looked up again by each loadHeader call and passed into the adapters.
     */
    public TextView mTvQuestionsCount = null;
    public TextView mTvOpinionsCount = null;
    public TextView mTvFollowingCount = null;
    public TextView mTvFollowersCount = null;

    private String mLinkMore = null;
    /**
     * Index of the next row to request for each tab. Each non-empty page adds 20, and a value of 0
     * means the next result replaces the list's adapter instead of appending to it.
     */
    private int mOffsetQuestions = 0;
    private int mOffsetOpinions = 0;
    private int mOffsetFollowing = 0;
    private int mOffsetFollowers = 0;
    /**
     * One of "Questions", "Opinions", "Following" or "Followers". loadData compares it with
     * contentEquals, so any other value makes it load nothing.
     */
    private String mActualTab = null;
    /**
     * Set by stopLoading after a short or failed page and cleared by every tab click. While it is
     * true, loadData starts no task.
     */
    private boolean mStopLoading = false;
    private RelativeLayout mRootView = null;
    private RelativeLayout mActionBarFake = null;
    /**
     * Active tab index: 0 questions, 1 opinions, 2 following, 3 followers. clickTabsEvent leaves
     * the tab with this index without a listener.
     */
    private int mTabNumber = 0;
    /**
     * Cleared for each new view so that the first successful GetQuestionsTask or GetMeTask builds
     * the header exactly once for that view.
     */
    private boolean mHeaderLoaded = false;

    /**
     * The id is the account whose profile is shown. With no argument, getAccountId returns -1 and
     * the signed-in account is shown instead.
     */
    public static ProfileFragment newInstance(int id) {
        ProfileFragment f = new ProfileFragment();
        // Supply the account id as an argument.
        Bundle args = new Bundle();
        args.putInt(ACCOUNT_ID, id);
        f.setArguments(args);
        return f;
    }

    public ProfileFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        // mContext is kept only when the host is a MainActivity; the rest of the class casts it to
        // MainActivity.
        if (activity instanceof MainActivity) {
            mContext = activity;
        }

        super.onAttach(activity);
    }

    /**
     * Returns -1 when there are no arguments or the key is absent. Callers read -1 as "show the
     * signed-in account".
     */
    public int getAccountId() {
        int id = -1;
        if (getArguments() != null) {
            id = getArguments().getInt(ACCOUNT_ID, -1);
        }
        return id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container only supplies layout parameters.
        mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_profile, container, false);
        updateReferences(mRootView);
        initModel();
        ApplicationController AC = ((ApplicationController) mContext.getApplicationContext());
        // If the shared model, the activity's tab stacks or the signed-in account is missing, the
        // app is restarted instead of building the screen.
        if (mModel == null || ((MainActivity) mContext) == null || ((MainActivity) mContext).mStacks == null || AC.getMyAccount() == null) {
            ((MainActivity) mContext).restartApp();
        } else {
            displayActionBar();
            displaySubActionBar();
            mListView.setOnTouchListener(this);
            mFragment = this;
            // Each new view starts on the questions tab and needs its header built again.
            mActualTab = "Questions";
            mHeaderLoaded = false;
            // With no cached questions, GetQuestionsTask resolves the user, fetches the first page
            // and builds the header. With cached rows, only GetMeTask runs, and its loadHeader
            // rebinds the cached rows.
            if (mQuestionsValue.size() == 0) {
                showProgress(true);
                mQuestionsTask = new GetQuestionsTask(this, -1, false);
                mQuestionsTask.execute();
            } else {
                mTabNumber = 0;
                // Paging goes on after the cached rows.
                mOffsetQuestions = mQuestionsValue.size();
                // A profile id from the arguments takes priority; otherwise the signed-in account
                // is fetched.
                if (getAccountId() != -1) {
                    mGetMeTask = new GetMeTask();
                    mGetMeTask.execute(String.valueOf(getAccountId()));
                } else {
                    mGetMeTask = new GetMeTask();
                    mGetMeTask.execute(String.valueOf(AC.getMyAccount().getId()));
                }
            }

            // The tasks above only enqueue work. Their onPostExecute runs on the main thread after
            // onCreateView returns, so the loading view and listener are already set when a result
            // arrives.
            mListView.setLoadingView(R.layout.loading_layout);
            mListView.setListener(this);
        }
        return mRootView;
    }

    /**
     * Re-applies the host action bar each time the fragment resumes, since other fragments change
     * the same bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        displayActionBar();
    }

    /**
     * At offset 0 a new adapter is built over this page; later pages are appended with addNewData.
     * The offset moves by 20 even for a short page: 0, 20, 40, then a page of 7 still gives 60,
     * and the calling task stops paging after that.
     */
    private void setOnResultQuestionsTask(Fragment fragment, List<Question> result) {
        if (mOffsetQuestions == 0) {
            mQuestionAdapter = new QuestionAdapter(mContext, R.layout.adapter_question,
                    ((FragmentActivity) mContext).getSupportFragmentManager(), result,
                    this, mTvQuestionsCount, mTvOpinionsCount);
            mListView.setAdapter(mQuestionAdapter);
        } else {
            mListView.addNewData(result);
        }
        mOffsetQuestions = mOffsetQuestions + 20;
    }

    /**
     * Same scheme for the votes tab, reading the page GetOpinionsTask has just stored in
     * mOpinionsValue.
     */
    private void setOnResultOpinionsTask() {
        if (mOffsetOpinions == 0) {
            mQuestionAdapter = new QuestionAdapter(mContext, R.layout.adapter_question,
                    ((FragmentActivity) mContext).getSupportFragmentManager(), mOpinionsValue,
                    this, mTvQuestionsCount, mTvOpinionsCount);
            mListView.setAdapter(mQuestionAdapter);
        } else {
            mListView.addNewData(mOpinionsValue);
        }
        mOffsetOpinions = mOffsetOpinions + 20;
    }

    /**
     * Followers counterpart of setOnResultFollowingTask: a new UserAdapter tagged "followers" at
     * offset 0, otherwise addNewUsers, then the offset moves by 20.
     */
    private void setOnResultFollowersTask() {
        if (mOffsetFollowers == 0) {
            mUserAdapter = new UserAdapter(mContext, R.layout.adapter_user,
                    ((FragmentActivity) mContext).getSupportFragmentManager(), mFollowersValue, mTvFollowingCount, "followers");
            mListView.setAdapter(mUserAdapter);
        } else {
            mListView.addNewUsers(mFollowersValue);
        }
        mOffsetFollowers = mOffsetFollowers + 20;
    }

    /**
     * A first page gets a new UserAdapter tagged "following"; later pages go through addNewUsers.
     * The offset then moves by 20.
     */
    private void setOnResultFollowingTask() {
        if (mOffsetFollowing == 0) {
            mUserAdapter = new UserAdapter(mContext, R.layout.adapter_user,
                    ((FragmentActivity) mContext).getSupportFragmentManager(), mFollowingValue, mTvFollowingCount, "following");
            mListView.setAdapter(mUserAdapter);
        } else {
            mListView.addNewUsers(mFollowingValue);
        }
        mOffsetFollowing = mOffsetFollowing + 20;
    }

    /**
     * Every task reads the application's shared Model through mModel, so this must run before any
     * task starts.
     */
    private void initModel() {
        ApplicationController AC = ((ApplicationController) mContext.getApplicationContext());
        mModel = AC.getModel();
    }

    /**
     * Looks up the list, progress bar and fake action bar in the new root view, and creates an
     * AQuery bound to mContext for avatar loading.
     */
    private void updateReferences(View rootView) {
        mListView = (EndlessListView) rootView.findViewById(R.id.listView);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mAq = new AQuery(mContext);

        mActionBarFake = (RelativeLayout) rootView.findViewById(R.id.actionBarFake);
    }

    private void showProgress(final boolean show) {
    }

    /**
     * Called by EndlessListView for the next page. Questions pass -1, so GetQuestionsTask resolves
     * the same user again from the argument or the signed-in account. The other tabs need mUser to
     * be set already. Each task reads its offset in doInBackground, at the moment it runs.
     */
    @Override
    public void loadData() {
        if (!mStopLoading) {
            if (mActualTab.contentEquals("Questions")) {
                mQuestionsTask = new GetQuestionsTask(this, -1, false);
                mQuestionsTask.execute();
            } else if (mActualTab.contentEquals("Opinions")) {
                mOpinionsTask = new GetOpinionsTask(this, mUser.getId(), false);
                mOpinionsTask.execute();
            } else if (mActualTab.contentEquals("Following")) {
                mFollowingTask = new GetFollowingTask(mUser.getId(), false);
                mFollowingTask.execute();
            } else if (mActualTab.contentEquals("Followers")) {
                mFollowersTask = new GetFollowersTask(mUser.getId(), false);
                mFollowersTask.execute();
            }
        }
    }

    /**
     * Marks the header loaded first, then fills it from mUser. For the signed-in user the follow
     * button is hidden and saved profile values take precedence; for anyone else the button label
     * comes from isFollowing. It also wires the tabs and shows the cached questions. The header
     * TextViews are shared with the adapters so those can update the counts.
     */
    private void loadHeader(Fragment fragment) {
        mHeaderLoaded = true;
        final ApplicationController AC = ((ApplicationController) mContext.getApplicationContext());

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated against the list for layout parameters but not attached; addHeaderView below
        // attaches it.
        mHeader = inflater.inflate(R.layout.header_profile, mListView, false);

        RoundedImageView avatar = (RoundedImageView) mHeader.findViewById(R.id.iv_avatar);
        if (mUser.getId() == AC.getMyAccount().getId()) {
            mHeader.findViewById(R.id.button_follow).setVisibility(View.GONE);

            TextView name = (TextView) mHeader.findViewById(R.id.tv_name);
            // For the signed-in account, the "profile" preferences keys full_name, bio and image
            // override the server values. The user's own fields are the fallbacks when a key is
            // absent.
            name.setText(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("full_name", mUser.getName()));

            TextView bio = (TextView) mHeader.findViewById(R.id.tv_bio);
            bio.setText(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("bio", mUser.getBio()));

            // The two false flags turn off AQuery's memory and file caches for this avatar
            // request.
            mAq.id(avatar).image(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("image", mUser.getImage()), false, false, 0, 0);
        } else {
            mHeader.findViewById(R.id.button_follow).setVisibility(View.VISIBLE);
            Button button = (Button) mHeader.findViewById(R.id.button_follow);
            // isFollowing chooses both the label and the action of the first click. After a
            // successful FollowTask, that task swaps in a listener for the opposite action.
            if (mUser.isFollowing()) {
                button.setText(mContext.getString(R.string.unFollow));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mFollowTask = new FollowTask(mUser, false, (Button) view);
                        mFollowTask.execute();
                    }
                });
            } else {
                button.setText(mContext.getString(R.string.followButton));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mFollowTask = new FollowTask(mUser, true, (Button) view);
                        mFollowTask.execute();
                    }
                });
            }

            TextView name = (TextView) mHeader.findViewById(R.id.tv_name);
            name.setText(mUser.getName());

            TextView bio = (TextView) mHeader.findViewById(R.id.tv_bio);
            bio.setText(mUser.getBio());

            mAq.id(avatar).image(mUser.getImage(), false, false, 0, 0);
        }
        // Level and the four counters come straight from the fetched user; the adapters change the
        // counter views later.
        TextView level = (TextView) mHeader.findViewById(R.id.tv_avatar_count);
        level.setText(String.valueOf(mUser.getLevel()));

        mTvQuestionsCount = (TextView) mHeader.findViewById(R.id.tv_questions_count);
        mTvQuestionsCount.setText(String.valueOf(mUser.getCounters().getQuestions()));

        mTvOpinionsCount = (TextView) mHeader.findViewById(R.id.tv_opinions_count);
        mTvOpinionsCount.setText(String.valueOf(mUser.getCounters().getVotes()));

        mTvFollowingCount = (TextView) mHeader.findViewById(R.id.tv_following_count);
        mTvFollowingCount.setText(String.valueOf(mUser.getCounters().getFollowing()));

        mTvFollowersCount = (TextView) mHeader.findViewById(R.id.tv_followers_count);
        mTvFollowersCount.setText(String.valueOf(mUser.getCounters().getFollowers()));

        // Adds the header only once per list, even when the method runs again on the same view.
        if (mListView.getHeaderViewsCount() == 0) {
            mListView.addHeaderView(mHeader);
        }
        // Must run after mHeader is inflated, because it finds the tab views inside the header.
        clickTabsEvent(fragment);
        // Rebinds the cached questions so a recreated view shows its earlier rows right after the
        // header. The adapter gets a copy, since later pages are added to both.
        mQuestionAdapter = new QuestionAdapter(mContext, R.layout.adapter_question,
                ((FragmentActivity) mContext).getSupportFragmentManager(), new ArrayList<Question>(mQuestionsValue),
                this, mTvQuestionsCount, mTvOpinionsCount);
        mListView.setAdapter(mQuestionAdapter);
    }

    /**
     * Gives every tab except the active one a click listener and clears the active tab's listener.
     * Each listener sets mTabNumber and then calls this method again, so the new tab goes inert
     * and the previous one becomes clickable. Each click resets the paging flags, sets mActualTab,
     * recolours the tabs and cancels the running list tasks before starting its own. This keeps a
     * late result from another tab out of the list.
     */
    private void clickTabsEvent(final Fragment fragment) {
        final LinearLayout profile_tabs = (LinearLayout) mHeader.findViewById(R.id.profile_tabs);
        RelativeLayout rl_questions = (RelativeLayout) mHeader.findViewById(R.id.rl_questions);
        RelativeLayout rl_opinions = (RelativeLayout) mHeader.findViewById(R.id.rl_opinions);
        RelativeLayout rl_followers = (RelativeLayout) mHeader.findViewById(R.id.rl_followers);
        RelativeLayout rl_following = (RelativeLayout) mHeader.findViewById(R.id.rl_following);

        if (mTabNumber != 0) {
            rl_questions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mUser == null) {
                        ((MainActivity) mContext).restartApp();
                    } else {
                        mTabNumber = 0;

                        mStopLoading = false;

                        mListView.setNoMoreData(false);
                        mListView.setLoading(false);
                        mActualTab = "Questions";
                        setTabsColor(v, profile_tabs);
                        cancelAllTasks();
                        // With fewer than 20 cached rows the next fetch starts again at the first
                        // page.
                        if (mQuestionsValue.size() < 20) {
                            mOffsetQuestions = 0;
                        }
                        if (mQuestionsValue.size() == 0) {
                            showProgress(true);
                            mQuestionsTask = new GetQuestionsTask(fragment, mUser.getId(), false);
                            mQuestionsTask.execute();
                        } else {
                            //Refresh
                            mOffsetQuestions = 0;

                            // Refresh: the cached rows appear at once, and the task fetches rows 0
                            // to 19 again. For example, with 45 cached rows the list first shows
                            // 45; the result then clears the cache to 20 rows, binds those 20 and
                            // sets the offset to 20.
                            mQuestionsTask = new GetQuestionsTask(fragment, mUser.getId(), true);
                            mQuestionsTask.execute();

                            mQuestionAdapter = new QuestionAdapter(mContext, R.layout.adapter_question,
                                    ((FragmentActivity) mContext).getSupportFragmentManager(), mQuestionsValue,
                                    fragment, mTvQuestionsCount, mTvOpinionsCount);
                            mListView.setAdapter(mQuestionAdapter);
                        }
                        clickTabsEvent(fragment);
                    }
                }
            });
        } else {
            rl_questions.setOnClickListener(null);
        }
        if (mTabNumber != 1) {
            rl_opinions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same scheme as the questions tab, using the votes list and its offset.
                    if (mUser == null || mOpinionsValue == null) {
                        ((MainActivity) mContext).restartApp();
                    } else {
                        mTabNumber = 1;
                        mStopLoading = false;
                        mListView.setNoMoreData(false);
                        mListView.setLoading(false);
                        mActualTab = "Opinions";
                        setTabsColor(v, profile_tabs);
                        cancelAllTasks();
                        if (mOpinionsValue.size() < 20) {
                            mOffsetOpinions = 0;
                        }
                        if (mOpinionsValue.size() == 0) {
                            showProgress(true);
                            mOpinionsTask = new GetOpinionsTask(fragment, mUser.getId(), false);
                            mOpinionsTask.execute();
                        } else {
                            //Refresh
                            mOffsetOpinions = 0;
                            mOpinionsTask = new GetOpinionsTask(fragment, mUser.getId(), true);
                            mOpinionsTask.execute();

                            mQuestionAdapter = new QuestionAdapter(mContext, R.layout.adapter_question,
                                    ((FragmentActivity) mContext).getSupportFragmentManager(), mOpinionsValue,
                                    fragment, mTvQuestionsCount, mTvOpinionsCount);
                            mListView.setAdapter(mQuestionAdapter);
                        }
                        clickTabsEvent(fragment);
                    }
                }
            });
        } else {
            rl_opinions.setOnClickListener(null);
        }
        if (mTabNumber != 2) {
            rl_following.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mUser == null) {
                        ((MainActivity) mContext).restartApp();
                    } else {
                        // Following has no cached view: the list is refilled from a new first page
                        // every time the tab is chosen.
                        mTabNumber = 2;
                        mStopLoading = false;
                        mListView.setNoMoreData(false);
                        mListView.setLoading(false);
                        mActualTab = "Following";
                        setTabsColor(v, profile_tabs);
                        cancelAllTasks();
                        // The tab starts again from its first page, which replaces the list shown.
                        mOffsetFollowing = 0;
                        showProgress(true);
                        mFollowingTask = new GetFollowingTask(mUser.getId(), false);
                        mFollowingTask.execute();
                        clickTabsEvent(fragment);
                    }
                }
            });
        } else {
            rl_following.setOnClickListener(null);
        }
        if (mTabNumber != 3) {
            rl_followers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mUser == null) {
                        ((MainActivity) mContext).restartApp();
                    } else {
                        mTabNumber = 3;
                        mStopLoading = false;
                        mListView.setNoMoreData(false);
                        mListView.setLoading(false);
                        mActualTab = "Followers";
                        setTabsColor(v, profile_tabs);
                        cancelAllTasks();
                        // Like following, the followers tab always starts again from offset 0 and
                        // waits for a new first page.
                        mOffsetFollowers = 0;
                        showProgress(true);
                        mFollowersTask = new GetFollowersTask(mUser.getId(), false);
                        mFollowersTask.execute();
                        clickTabsEvent(fragment);
                    }
                }
            });
        } else {
            rl_followers.setOnClickListener(null);
        }
    }

    /**
     * Sets the action bar height from the dimension resource and slides the top and bottom bars
     * back in if the activity reports them hidden. Tapping the bar scrolls the list to its top. It
     * then sets the right group, title and child visibilities. If the activity has lost its tab
     * stacks, the app restarts.
     */
    public void displayActionBar() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((MainActivity) mContext).mActionBar.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        if (((MainActivity) mContext).mTopBarState == MainActivity.BarState.HIDDEN) {
            ((MainActivity) mContext).mActionBar.startAnimation(((MainActivity) mContext).animTopBarDown);
            ((MainActivity) mContext).mBottomTabs.startAnimation(((MainActivity) mContext).animBottomBarUp);
        }

        // Listener
        ((MainActivity) mContext).mRlActionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListView.smoothScrollToPosition(0);
            }
        });
        if (((MainActivity) mContext).mStacks == null) {
            ((MainActivity) mContext).restartApp();
        } else {
            // Child 1 is shown only when the current tab's back stack holds more than one
            // fragment.
            if (((MainActivity) mContext).mStacks.get(((MainActivity) mContext).mCurrentTab).size() > 1) {
                ((MainActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);
            } else {
                ((MainActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(View.GONE);
            }
            RelativeLayout right = (RelativeLayout) ((MainActivity) mContext).mRlActionBar.getChildAt(2);
            right.getChildAt(0).setVisibility(View.VISIBLE); // Overflow

            TextView title = (TextView) ((MainActivity) mContext).findViewById(R.id.tv_title);
            ApplicationController applicationContext = (ApplicationController) mContext.getApplicationContext();

            // Cleared first so an earlier screen's title does not remain while mUser is still
            // null. GetQuestionsTask sets the username again when its result arrives.
            title.setText("");
            if (mUser != null) {
                title.setText(mUser.getUsername());
            }

            // The right group's first child is shown and opens this screen's popup menu; its
            // second child is hidden.
            handleOverflow((ImageView) right.getChildAt(0));

            right.getChildAt(1).setVisibility(View.GONE);

            right.setVisibility(View.VISIBLE);
            ((ImageView) ((MainActivity) mContext).mRlActionBar.getChildAt(3)).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null view clears and hides the right group's first child. Otherwise the view opens a
     * PopupMenu inflated from R.menu.profile.
     */
    private void handleOverflow(ImageView overflow) {
        if (overflow == null) {
            RelativeLayout right = (RelativeLayout) ((MainActivity) mContext).mRlActionBar.getChildAt(2);
            right.getChildAt(0).setOnClickListener(null);
            right.getChildAt(0).setVisibility(View.GONE);
        } else {
            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu menu = new PopupMenu(mContext, v);
                    // Menu clicks go to the host activity, which must implement
                    // PopupMenu.OnMenuItemClickListener or this cast throws.
                    menu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) mContext);
                    menu.inflate(R.menu.profile);
                    menu.show();
                }
            });
        }
    }


    /**
     * Empties the activity's sub-tab row; this screen puts nothing in it.
     */
    public void displaySubActionBar() {
        ((MainActivity) mContext).mLlSubTabs.removeAllViews();
    }

    /**
     * Dims the first two TextViews of every tab to black_transparent_30, then makes the tapped
     * tab's two white. Each child of profile_tabs must be a RelativeLayout whose first two
     * children are TextViews.
     */
    private void setTabsColor(View v, LinearLayout profile_tabs) {
        for (int i = 0; i < profile_tabs.getChildCount(); i++) {
            RelativeLayout rl = (RelativeLayout) profile_tabs.getChildAt(i);
            ((TextView) rl.getChildAt(0)).setTextColor(mContext.getResources().getColor(R.color.black_transparent_30));
            ((TextView) rl.getChildAt(1)).setTextColor(mContext.getResources().getColor(R.color.black_transparent_30));
        }
        RelativeLayout rl_white = (RelativeLayout) v;
        ((TextView) rl_white.getChildAt(0)).setTextColor(mContext.getResources().getColor(android.R.color.white));
        ((TextView) rl_white.getChildAt(1)).setTextColor(mContext.getResources().getColor(android.R.color.white));
    }

    /**
     * Cancels and forgets the four list tasks. A cancelled AsyncTask calls onCancelled instead of
     * onPostExecute, so its result never reaches the list. GetMeTask and FollowTask are left
     * running.
     */
    private void cancelAllTasks() {
        if (mQuestionsTask != null) {
            mQuestionsTask.cancel(true);
            mQuestionsTask = null;
        }
        if (mOpinionsTask != null) {
            mOpinionsTask.cancel(true);
            mOpinionsTask = null;
        }
        if (mFollowingTask != null) {
            mFollowingTask.cancel(true);
            mFollowingTask = null;
        }
        if (mFollowersTask != null) {
            mFollowersTask.cancel(true);
            mFollowersTask = null;
        }
    }

    /**
     * Ends paging for the current tab. The list stops asking for data and shows no loading row,
     * and mStopLoading blocks loadData until the next tab click.
     */
    private void stopLoading() {
        mLinkMore = null;
        mListView.setNoMoreData(true);
        mListView.setLoading(false);
        // View.scrollTo resets the list view's own pixel offset.
        mListView.scrollTo(0, 0);
        mStopLoading = true;
    }

    /**
     * Fetches the user by an account id passed as a string. On success it stores mUser and builds
     * the header if this view has none yet. On null it shows the model's last error.
     */
    private class GetMeTask extends AsyncTask<String, Void, User> {

        public GetMeTask() {

        }

        @Override
        protected User doInBackground(String... params) {
            return mModel.Users.getUser(params[0]);
        }

        @Override
        protected void onPostExecute(User result) {
            if (result == null) {
                showProgress(false);
                Toast.makeText(mContext, mModel.Users.getError(), Toast.LENGTH_SHORT).show();
            } else {
                ApplicationController AC = ((ApplicationController) mContext.getApplicationContext());
                mUser = result;
                // Keeps the application's copy of the signed-in user in step when the shown
                // profile is that user.
                if (result.getId() == AC.getMyAccount().getId()) AC.setMyUser(result);
                // Guards against building a second header when GetQuestionsTask has already built
                // one for this view.
                if (!mHeaderLoaded) {
                    loadHeader(mFragment);
                }
            }
        }
    }

    /**
     * Follows or unfollows one user and rewires the button it was started from. Its own mUser
     * field hides the fragment's field of the same name.
     */
    private class FollowTask extends AsyncTask<Void, Void, Boolean> {

        private User mUser = null;
        private boolean mWillFollow;
        private Button mButton = null;

        private FollowTask(User user, boolean willFollow, Button button) {
            mUser = user;
            mWillFollow = willFollow;
            mButton = button;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApplicationController AC = ((ApplicationController) mContext.getApplicationContext());
            if (mWillFollow) {
                return AC.getModel().Users.follow(mUser.getId());
            } else {
                return AC.getModel().Users.unfollow(mUser.getId());
            }
        }

        /**
         * A null result shows the model's error and leaves the button unchanged. Any non-null
         * result flips the label and the next action.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            final ApplicationController AC = ((ApplicationController) mContext.getApplicationContext());
            if (result == null) {
                Toast.makeText(mContext, AC.getModel().Users.getError(), Toast.LENGTH_SHORT).show();
            } else {
                if (!mWillFollow) {
                    mButton.setText(mContext.getString(R.string.followButton));
                } else {
                    mButton.setText(mContext.getString(R.string.unFollow));
                }
                mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // For example, after a successful follow (mWillFollow true) the label
                        // reads unFollow and the next click starts a FollowTask with false.
                        mFollowTask = new FollowTask(mUser, !mWillFollow, (Button) view);
                        mFollowTask.execute();
                    }
                });
            }
        }
    }

    /**
     * Fetches 20 followed accounts at mOffsetFollowing. A refresh rebinds the list to the page and
     * advances the offset. Otherwise an empty first page leaves no adapter, a non-empty page is
     * bound or appended, and a page shorter than 20 ends paging. For example, with 45 accounts the
     * pages are 20, 20 and 5, the offset goes 0, 20, 40, 60, and the third page stops loading.
     */
    private class GetFollowingTask extends AsyncTask<Void, Void, List<User>> {
        private int mAccountId;
        private boolean mRefresh;

        public GetFollowingTask(int account_id, boolean refresh) {
            mAccountId = account_id;
            mRefresh = refresh;
        }

        @Override
        protected List<User> doInBackground(Void... params) {
            return mModel.Users.getFollowingUsers(mAccountId, 20, mOffsetFollowing);
        }

        @Override
        protected void onPostExecute(List<User> result) {
            // Progress only matters for a first page, which is the only case that shows the
            // progress bar.
            if (mOffsetFollowing == 0) {
                showProgress(false);
            }

            // A failed fetch also ends paging, so scrolling does not retry until the tab is chosen
            // again.
            if (result == null) {
                stopLoading();
                Toast.makeText(mContext, mModel.Users.getError(), Toast.LENGTH_SHORT).show();
            } else {
                // Only the latest page is kept; setOnResultFollowingTask reads it from this field.
                mFollowingValue = result;

                //Refresh
                if (mRefresh) {
                    System.out.println("entre 1");
                    mUserAdapter = new UserAdapter(mContext, R.layout.adapter_user,
                            ((FragmentActivity) mContext).getSupportFragmentManager(), mFollowingValue, mTvFollowingCount, "following");
                    mListView.setAdapter(mUserAdapter);
                    mOffsetFollowing = mOffsetFollowing + 20;
                } else {

                    // An empty first page leaves the list without an adapter.
                    if (result.size() == 0 && mOffsetFollowing == 0) {
                        System.out.println("entre 2");
                        mUserAdapter = new UserAdapter(mContext, R.layout.adapter_user,
                                ((FragmentActivity) mContext).getSupportFragmentManager(), result, mTvFollowingCount, "following");
                        mListView.setAdapter(null);
                    }
                    // An empty page after the first, for example exactly 40 accounts, adds nothing
                    // and leaves the offset at 40; the check below then stops paging.
                    if (result.size() > 0) {
                        System.out.println("entre 3");
                        setOnResultFollowingTask();
                    }
                    if (result.size() < 20) {
                        System.out.println("entre 4");
                        stopLoading();
                    }
                }
            }
        }
    }

    /**
     * Followers counterpart of GetFollowingTask, fetching through getFollowedUsers with the same
     * page size of 20 at mOffsetFollowers.
     */
    private class GetFollowersTask extends AsyncTask<Void, Void, List<User>> {
        private boolean mRefresh;
        private int mAccountId;

        public GetFollowersTask(int account_id, boolean refresh) {
            mAccountId = account_id;
        }

        @Override
        protected List<User> doInBackground(Void... params) {
            ApplicationController AC = ((ApplicationController) mContext.getApplicationContext());
            return mModel.Users.getFollowedUsers(mAccountId, 20, mOffsetFollowers);
        }

        @Override
        protected void onPostExecute(List<User> result) {
            if (mOffsetFollowers == 0) {
                showProgress(false);
            }

            if (result == null) {
                stopLoading();
                Toast.makeText(mContext, mModel.Users.getError(), Toast.LENGTH_SHORT).show();
            } else {
                // Keeps only this page; setOnResultFollowersTask binds or appends it.
                mFollowersValue = result;

                //Refresh
                if (mRefresh) {
                    mUserAdapter = new UserAdapter(mContext, R.layout.adapter_user,
                            ((FragmentActivity) mContext).getSupportFragmentManager(), mFollowersValue, mTvFollowingCount, "followers");
                    mListView.setAdapter(mUserAdapter);
                    mOffsetFollowers = mOffsetFollowers + 20;
                } else {

                    if (result.size() == 0 && mOffsetFollowers == 0) {
                        mUserAdapter = new UserAdapter(mContext, R.layout.adapter_user,
                                ((FragmentActivity) mContext).getSupportFragmentManager(), result, mTvFollowingCount, "followers");
                        mListView.setAdapter(null);
                    }
                    if (result.size() > 0) {
                        setOnResultFollowersTask();
                    }
                    if (result.size() < 20) {
                        stopLoading();
                    }
                }
            }
        }
    }

    /**
     * Fetches 20 of the user's votes at mOffsetOpinions as Question rows for the opinions tab,
     * with the same refresh, empty-first-page and short-page rules as the other list tasks.
     */
    private class GetOpinionsTask extends AsyncTask<Void, Void, List<Question>> {
        private Fragment mFragment = null;
        private int mAccountId;
        private boolean mRefresh;

        public GetOpinionsTask(Fragment fragment, int account_id, boolean refresh) {
            mFragment = fragment;
            mAccountId = account_id;
            mRefresh = refresh;
        }

        @Override
        protected List<Question> doInBackground(Void... params) {
            return mModel.Users.getUserVotes(mAccountId, 20, mOffsetOpinions);
        }

        @Override
        protected void onPostExecute(List<Question> result) {
            if (mOffsetOpinions == 0) {
                showProgress(false);
            }

            if (result == null) {
                stopLoading();
                Toast.makeText(mContext, mModel.Users.getError(), Toast.LENGTH_SHORT).show();
            } else {
                // Stored before setOnResultOpinionsTask runs, because that method reads the page
                // from this field.
                mOpinionsValue = result;

                //Refresh
                if (mRefresh) {
                    mQuestionAdapter = new QuestionAdapter(mContext, R.layout.adapter_question,
                            ((FragmentActivity) mContext).getSupportFragmentManager(), mOpinionsValue,
                            mFragment, mTvQuestionsCount, mTvOpinionsCount);
                    mListView.setAdapter(mQuestionAdapter);
                    mOffsetOpinions = mOffsetOpinions + 20;
                } else {

                    if (result.size() == 0 && mOffsetOpinions == 0) {
                        mQuestionAdapter = new QuestionAdapter(mContext, R.layout.adapter_question,
                                ((FragmentActivity) mContext).getSupportFragmentManager(), result,
                                mFragment, mTvQuestionsCount, mTvOpinionsCount);
                        mListView.setAdapter(null);
                    }
                    if (result.size() > 0) {
                        setOnResultOpinionsTask();
                    }
                    if (result.size() < 20) {
                        stopLoading();
                    }
                }
            }
        }
    }

    /**
     * Resolves the profile user on every run, then fetches 20 of their questions at
     * mOffsetQuestions. An explicit id is used as given. For -1, the fragment argument or else the
     * signed-in account is used; with no signed-in account it returns null at once. If the user
     * lookup fails, the list stays null and the error path runs.
     */
    private class GetQuestionsTask extends AsyncTask<Void, Void, List<Question>> {
        private Fragment mFragment = null;
        private int mAccountId = -1;
        private boolean mRefresh;

        public GetQuestionsTask(Fragment fragment, int account_id, boolean refresh) {
            mFragment = fragment;
            mAccountId = account_id;
            mRefresh = refresh;
        }

        @Override
        protected List<Question> doInBackground(Void... params) {
            List<Question> list = null;
            if (mAccountId != -1) {
                mUser = mModel.Users.getUser(String.valueOf(mAccountId));
            } else {
                ApplicationController AC = ((ApplicationController) mContext.getApplicationContext());
                if (AC.getMyAccount() == null) {
                    return list;
                }
                if (getAccountId() != -1) {
                    mUser = mModel.Users.getUser(String.valueOf(getAccountId()));
                } else {
                    mUser = mModel.Users.getUser(String.valueOf(AC.getMyAccount().getId()));
                }
            }
            // Setting mUser from the background thread is what later lets loadData and the tab
            // listeners use mUser.getId().
            if (mUser != null) {
                list = mModel.Users.getUserQuestions(mUser.getId(), 20, mOffsetQuestions);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Question> result) {
            if (mOffsetQuestions == 0) {
                showProgress(false);
            }
            if (result == null) {
                stopLoading();
                Toast.makeText(mContext, mModel.Users.getError(), Toast.LENGTH_SHORT).show();
            } else {
                TextView title = (TextView) ((MainActivity) mContext).findViewById(R.id.tv_title);
                // A non-null result means the user lookup succeeded in this run, so mUser is set
                // here.
                title.setText(mUser.getUsername());

                // Question pages are accumulated here, and a first page starts them again.
                // Opinions, following and followers instead keep only the latest page in their
                // fields.
                if (mOffsetQuestions == 0) mQuestionsValue.clear();
                // For example, three pages of 20, 20 and 7 leave 47 cached rows; the next
                // first-page fetch cuts this back to its own page.
                mQuestionsValue.addAll(result);

                // The header needs mUser, so the first successful fetch builds it. On a first
                // load, the adapter loadHeader binds is replaced straight away by the page adapter
                // below.
                if (!mHeaderLoaded) {
                    loadHeader(mFragment);
                }

                //Refresh
                if (mRefresh) {
                    // Refresh: the list is rebound to the new first page and the offset becomes
                    // 20, while the cache was already cut to this page above.
                    mQuestionAdapter = new QuestionAdapter(mContext, R.layout.adapter_question,
                            ((FragmentActivity) mContext).getSupportFragmentManager(), result,
                            mFragment, mTvQuestionsCount, mTvOpinionsCount);
                    mListView.setAdapter(mQuestionAdapter);
                    mOffsetQuestions = mOffsetQuestions + 20;
                } else {

                    if (result.size() == 0 && mOffsetQuestions == 0) {
                        mQuestionAdapter = new QuestionAdapter(mContext, R.layout.adapter_question,
                                ((FragmentActivity) mContext).getSupportFragmentManager(), result,
                                mFragment, mTvQuestionsCount, mTvOpinionsCount);
                        mListView.setAdapter(null);
                    }
                    // At offset 0 this builds a new adapter over the page; later pages are
                    // appended.
                    if (result.size() > 0) {
                        setOnResultQuestionsTask(mFragment, result);
                    }
                    if (result.size() < 20) {
                        stopLoading();
                    }
                }
            }
        }
    }

    /**
     * Remembers the touch-down Y in the activity and compares it with the lift-off Y. A finger
     * that ended lower than or level with where it started brings the top bar, bottom tabs and
     * cash bar back. One that ended higher hides them. Both cases need a visible child in the
     * list, and each animation runs only from the opposite bar state.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View c;
        int scrolly;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((MainActivity) mContext).startY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float endY = event.getY();
                // getChildAt(0) returns the list's first visible child
                c = mListView.getChildAt(0);
                if (c != null) {
                    //calculating the y in the scroll
                    scrolly = (-c.getTop()) + mListView.getFirstVisiblePosition() * c.getHeight();
                    // scrolly assumes all rows share the first child's height. It feeds only this
                    // printed line, not the show or hide decision.
                    System.out.println(mHeader.getMeasuredHeight() + " " + endY + " " + ((MainActivity) mContext).startY + " " + scrolly);
                    // upscroll
                    // checking the TopBarState is if we have to show it (because it is hidden and the user scrolled up):
                    if (endY >= ((MainActivity) mContext).startY) {
                        // For example, a down-touch at 300 and lift at 500 has the finger moving
                        // down, so the bars slide back in if hidden.
                        if (((MainActivity) mContext).mTopBarState == MainActivity.BarState.HIDDEN) {
                            ((MainActivity) mContext).mActionBar.startAnimation(((MainActivity) mContext).animTopBarDown);
                            ((MainActivity) mContext).mBottomTabs.startAnimation(((MainActivity) mContext).animBottomBarUp);
                            ((MainActivity) mContext).mCashBar.startAnimation(((MainActivity) mContext).animCashBarUp);
                        }
                        break;
                        // scrolled down - check if we need to hide the topBar:
                    } else {
                        // Hiding only starts from the shown state, so repeated upward swipes do
                        // not replay the animation.
                        if (((MainActivity) mContext).mTopBarState == MainActivity.BarState.SHOWN) {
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
        //returning false from here will let it do the default stuff and also report for ACTION_DOWN, ACTION_UP, etc.
        return false;
    }

}
