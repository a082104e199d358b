/*
 * Shows one question in a list and reshapes the host activity's bars for this screen. When the
 * view is created it binds the list and progress bar, takes the shared model and the current
 * question from the application object, and configures the host's action bar and sub-tab strip. It
 * then wraps the question in a one-item list for the adapter. Every step reaches the host through
 * mContext, so onAttach must already have run with a MainActivity host; showProgress cross-fades
 * the list and the progress bar.
 */
package ee.almefen.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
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

import ee.almefen.android.adapter.QuestionAdapter;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.Question;

import java.util.ArrayList;
import java.util.List;

public class SeeQuestionFragment extends Fragment
{
    private Model mModel = null;
    private QuestionAdapter mAdapter = null;
    /**
     * Set only when the host is a MainActivity; every cast to MainActivity, FragmentActivity and
     * PopupMenu.OnMenuItemClickListener in this class goes through this reference.
     */
    private Context mContext = null;
    private ListView mListView = null;
    private ProgressBar mProgressBar = null;


    public static SeeQuestionFragment newInstance()
    {
        return new SeeQuestionFragment();
    }


    @Override
    public void onAttach(Activity activity)
    {
        // Any other host leaves mContext null, and the rest of the fragment depends on it.
        if (activity instanceof MainActivity)
            mContext = activity;
        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_see_question, container, false);
        // The views must be bound first, because the adapter is set on mListView further down.
        updateReferences(rootView);

        initModel();
        displayActionBar();
        displaySubActionBar();

        /*
         * Initialize the list of questions and adapter
         */
        ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
        // The adapter takes a list, so the application's single current question is wrapped in a
        // one-element list.
        List<Question> questions = new ArrayList<>();
        questions.add(AC.getQuestion());
        mAdapter = new QuestionAdapter(mContext, R.layout.adapter_question, ((FragmentActivity)mContext).getSupportFragmentManager(), questions, this, null);
        mListView.setAdapter(mAdapter);

        return rootView;
    }

    /**
     * Reaches the host's action bar children by position, so it depends on that layout's child
     * order: index 1 is shown, index 2 is a container whose first child opens the profile menu and
     * whose second is hidden, and index 3 is the home image, which is hidden.
     */
    public void displayActionBar()
    {
        /*
         * Set the height of the top background
         */
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)((MainActivity)mContext).mActionBar.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height);

        /*
         * Display various tab names and icons
         */
        TextView title = (TextView)((MainActivity)mContext).findViewById(R.id.tv_title);
        title.setText(mContext.getString(R.string.question));

        ((MainActivity)mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);

        RelativeLayout right = (RelativeLayout) ((MainActivity)mContext).mRlActionBar.getChildAt(2);
        right.getChildAt(0).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PopupMenu menu = new PopupMenu(mContext, v);
                // Menu item clicks go to the host activity, so the host must implement
                // PopupMenu.OnMenuItemClickListener or this cast throws ClassCastException.
                menu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener)mContext);
                menu.inflate(R.menu.profile);
                menu.show();
            }
        });

        right.getChildAt(0).setVisibility(View.VISIBLE);
        right.getChildAt(1).setVisibility(View.GONE);
        right.setVisibility(View.VISIBLE);

        ImageView home = (ImageView) ((MainActivity)mContext).mRlActionBar.getChildAt(3);
        home.setVisibility(View.GONE);
    }


    /**
     * Leaves the host's sub-tab strip empty while this screen is shown.
     */
    public void displaySubActionBar()
    {
        ((MainActivity)mContext).mLlSubTabs.removeAllViews();
    }


    private void initModel()
    {
        ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
        mModel = AC.getModel();
    }


    public void updateReferences(View rootView)
    {
        mListView = (ListView)rootView.findViewById(R.id.listView);
        mProgressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
    }


    public void showProgress(final boolean show)
    {
        // The incoming view fades in while the outgoing one fades out, both over the platform's
        // short animation time; visibilities are switched only in the end callback, so the
        // outgoing view stays in place during the fade.
        int short_animation_duration = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);

        if (show)
        {
            mProgressBar.setAlpha(0f);
            mProgressBar.animate().alpha(1f).setDuration(short_animation_duration).setListener(null);
            mListView.animate().alpha(0f).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation)
                {
                    mListView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });
        }
        else
        {
            // The list is made visible at alpha 0 before its fade so it can animate from 0 to 1;
            // the end callback sets VISIBLE again.
            mListView.setVisibility(View.VISIBLE);
            mListView.setAlpha(0f);
            mListView.animate().alpha(1f).setDuration(short_animation_duration).setListener(null);
            mProgressBar.animate().alpha(0f).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation)
                {
                    mListView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }
}
