/*
 * Shows the media source options of the chooser. Each option pushes a search fragment onto the
 * activity, built with a different source key string. onAttach stores the host, and onCreateView
 * binds the views and loads the shared model. Listeners are set only when the model, the account
 * and the action bar are all present; otherwise the activity restarts the app. The action bar is
 * set to standard height with the add-media title.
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

public class ChooseMediaMediaFragment extends Fragment {
    /**
     * These request codes have the same values as the image options fragment's, 3000 and 3001.
     */
    public static final int SELECT_PICTURE_COMPOSE = 3000;
    public static final int IMAGE_CAPTURE_COMPOSE = 3001;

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
    private RelativeLayout mRlGiphy;

    public static ChooseMediaMediaFragment newInstance() {
        return new ChooseMediaMediaFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        // Other hosts leave mContext null, which onCreateView dereferences immediately.
        if (activity instanceof ChooseMediaActivity) {
            mContext = activity;
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_choose_media_media, container, false);

        updateReferences(rootView);
        initModel();

        ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
        // The guard runs after initModel, so mModel is already set when it is tested; on failure
        // no option is wired.
        if (mModel == null || ((ChooseMediaActivity)mContext) == null || AC.getMyAccount() == null || ((ChooseMediaActivity)mContext).mRlActionBar == null) {
            ((ChooseMediaActivity)mContext).restartApp();
        } else {
            displayActionBar();
            // The four listeners differ only in the key passed to
            // ChooseMediaSearchFragment.newInstance; the search fragment uses that key to pick its
            // source.
            mRlBinary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChooseMediaActivity)mContext).pushFragments("ChooseMediaSearchFragment", ChooseMediaSearchFragment.newInstance("youtube"));
                }
            });
            mRlMultiple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChooseMediaActivity) mContext).pushFragments("ChooseMediaSearchFragment", ChooseMediaSearchFragment.newInstance("soundcloud"));
                }
            });
            mRlStars.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChooseMediaActivity)mContext).pushFragments("ChooseMediaSearchFragment", ChooseMediaSearchFragment.newInstance("twitter"));
                }
            });
            // mRlGiphy is bound in updateReferences together with the other rows, so it is set
            // before this line runs.
            mRlGiphy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChooseMediaActivity) mContext).pushFragments("ChooseMediaSearchFragment", ChooseMediaSearchFragment.newInstance("giphy"));
                }
            });
        }

        return rootView;
    }

    public void displayActionBar() {
        // The height comes from the action_bar_height dimension resource in pixels; the cast
        // requires the bar to sit inside a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)((ChooseMediaActivity)mContext).mRlActionBar.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height);

        TextView title = (TextView)((ChooseMediaActivity)mContext).findViewById(R.id.tv_title);
        // The title string is read through the activity context, which is the same context used
        // for the casts.
        title.setText(mContext.getString(R.string.addMedia));

        ((ChooseMediaActivity)mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);
    }

    private void initModel() {
        ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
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

        // mRlGiphy is the only row outside the shared rl_ set; a layout without rl_giphy gives
        // null here, and setting its listener would then throw.
        mRlGiphy = (RelativeLayout)rootView.findViewById(R.id.rl_giphy);
    }
}
