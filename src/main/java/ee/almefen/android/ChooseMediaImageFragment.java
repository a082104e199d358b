/*
 * Shows the image options of the media chooser and turns each tap into one action: pushing a
 * search fragment, opening the system image picker, or launching the camera. onCreateView binds
 * the views and fetches the shared model. If the model, the account and the activity's action bar
 * are all present, it configures the bar and wires the taps. Picker and camera results go back to
 * the activity, which also holds the URI the camera writes to.
 */
package ee.almefen.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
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

public class ChooseMediaImageFragment extends Fragment {
    /**
     * Request codes for the activity's result handling. They are passed to the activity's own
     * startActivityForResult, so onActivityResult receives them unchanged, not re-encoded the way
     * a fragment's request codes are.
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

    public static ChooseMediaImageFragment newInstance() {
        return new ChooseMediaImageFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        // Any other host leaves mContext null, and onCreateView dereferences it at once, so this
        // fragment must be hosted by a ChooseMediaActivity.
        if (activity instanceof ChooseMediaActivity) {
            mContext = activity;
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_choose_media_image, container, false);

        // initModel relies on mContext, which onAttach sets before onCreateView runs.
        updateReferences(rootView);
        initModel();

        ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
        // If the model, the account or the action bar is missing, the activity is restarted and no
        // listener is set, but the inflated view is still returned.
        if (mModel == null || ((ChooseMediaActivity)mContext) == null || AC.getMyAccount() == null || ((ChooseMediaActivity)mContext).mRlActionBar == null) {
            ((ChooseMediaActivity)mContext).restartApp();
        } else {
            displayActionBar();
            mRlBinary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ChooseMediaActivity)mContext).pushFragments("ChooseMediaSearchFragment", ChooseMediaSearchFragment.newInstance("bing"));
                }
            });
            mRlMultiple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picks an existing picture from the external images collection, limited to
                    // image MIME types; the chooser lets the user choose which app serves it.
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");

                    // resolveActivity returns null when no installed app handles the intent, so
                    // the tap then does nothing instead of raising ActivityNotFoundException.
                    if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                        ((ChooseMediaActivity)mContext).startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE_COMPOSE);
                    }
                }
            });
            mRlStars.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A MediaStore row is inserted first so the camera has a content URI to write
                    // the full-size photo to. The activity keeps that URI because the image is
                    // written there rather than returned in the result.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "New Picture");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                    ((ChooseMediaActivity)mContext).mImageUri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    System.out.println(((ChooseMediaActivity)mContext).mImageUri.toString());

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, ((ChooseMediaActivity)mContext).mImageUri);

                    if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
                        ((ChooseMediaActivity)mContext).startActivityForResult(takePictureIntent, IMAGE_CAPTURE_COMPOSE);
                    }
                }
            });
        }

        return rootView;
    }

    public void displayActionBar() {
        // The cast requires the action bar's parent to be a LinearLayout; any other container
        // throws ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)((ChooseMediaActivity)mContext).mRlActionBar.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height);

        // The title view is looked up in the activity, not in this fragment's layout, because it
        // belongs to the shared action bar; the bar's second child is then made visible.
        TextView title = (TextView)((ChooseMediaActivity)mContext).findViewById(R.id.tv_title);
        title.setText(mContext.getString(R.string.addMedia));

        ((ChooseMediaActivity)mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);
    }

    private void initModel() {
        ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
        // Only reads the shared model; a null result is handled by the restart guard in
        // onCreateView.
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
    }
}
