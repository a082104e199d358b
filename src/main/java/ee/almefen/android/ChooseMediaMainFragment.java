/*
 * Shows the top level of the media chooser. Each option hands a new fragment to the activity's
 * pushFragments: the image options, the media options, or a search fragment created with a
 * "location" or "hyperlink" key. Setup follows the same order as the other chooser fragments.
 * onAttach stores the host, and onCreateView binds the views, loads the shared model and wires the
 * taps only when the model, the account and the action bar exist.
 */
package ee.almefen.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Account;
import ee.almefen.android.model.Model;

public class ChooseMediaMainFragment extends Fragment {
    private Model mModel = null;
    private Context mContext = null;
    private Account mMyAccount = null;
    private RelativeLayout mRlBinary = null;
    private RelativeLayout mRlMultiple = null;
    private RelativeLayout mRlStars = null;
    private RelativeLayout mRlNumber = null;
    private ImageView mIvBinary = null;
    private ImageView mIvMultiple = null;
    private ImageView mIvStars = null;
    private ImageView mIvNumber = null;

    private TextView mTvHyperlink = null;

    public static ChooseMediaMainFragment newInstance() {
        return new ChooseMediaMainFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        // mContext is set only for a ChooseMediaActivity host; the casts throughout this class
        // depend on it.
        if (activity instanceof ChooseMediaActivity) {
            mContext = activity;
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_choose_media_main, container, false);

        updateReferences(rootView);
        initModel();

        ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
        // A missing model, account or action bar restarts the app, and the options then get no
        // listeners.
        if (mModel == null || ((ChooseMediaActivity)mContext) == null || AC.getMyAccount() == null || ((ChooseMediaActivity)mContext).mRlActionBar == null) {
            ((ChooseMediaActivity)mContext).restartApp();
        } else {
            displayActionBar();
            // Opens the image options fragment, which offers search, the gallery picker and the
            // camera.
            mRlBinary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChooseMediaActivity)mContext).pushFragments("ChooseMediaImageFragment", ChooseMediaImageFragment.newInstance());
                }
            });
            // The first argument is only the tag string given to pushFragments; the fragment
            // pushed is the media options fragment.
            mRlMultiple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChooseMediaActivity)mContext).pushFragments("ChooseMediaSearchFragment", ChooseMediaMediaFragment.newInstance());
                }
            });
            // The string passed to newInstance selects which kind of search the search fragment
            // runs.
            mRlStars.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChooseMediaActivity)mContext).pushFragments("ChooseMediaSearchFragment", ChooseMediaSearchFragment.newInstance("location"));
                }
            });
            mTvHyperlink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChooseMediaActivity) mContext).pushFragments("ChooseMediaSearchFragment", ChooseMediaSearchFragment.newInstance("hyperlink"));
                }
            });
        }

        return rootView;
    }

    public void displayActionBar() {
        // Requires the action bar's parent to be a LinearLayout, or the cast throws
        // ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)((ChooseMediaActivity)mContext).mRlActionBar.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height);

        TextView title = (TextView)((ChooseMediaActivity)mContext).findViewById(R.id.tv_title);
        title.setText(mContext.getString(R.string.addMedia));

        ((ChooseMediaActivity)mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);
    }

    private void initModel() {
        ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
        // No model is created here; a null model makes onCreateView take the restart branch.
        mModel = AC.getModel();
    }

    private void updateReferences(View rootView) {
        mRlBinary = (RelativeLayout)rootView.findViewById(R.id.rl_binary);
        mRlMultiple = (RelativeLayout)rootView.findViewById(R.id.rl_multiple);
        mRlStars = (RelativeLayout)rootView.findViewById(R.id.rl_stars);
        mRlNumber = (RelativeLayout)rootView.findViewById(R.id.rl_number);

        mIvBinary = (ImageView)rootView.findViewById(R.id.iv_binary);
        mIvMultiple = (ImageView)rootView.findViewById(R.id.iv_multiple);
        mIvStars = (ImageView)rootView.findViewById(R.id.iv_stars);
        mIvNumber = (ImageView)rootView.findViewById(R.id.iv_number);

        // The hyperlink option is a TextView, not a RelativeLayout, so it is looked up separately
        // from the row layouts.
        mTvHyperlink = (TextView)rootView.findViewById(R.id.tv_hyperlink);
    }
}
