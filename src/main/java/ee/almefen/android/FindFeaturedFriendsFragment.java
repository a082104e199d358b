/*
 * Shows a list of users, first the featured users and then search results as the user types in the
 * search field. Creating the view starts GetFeaturedUsersTask, and only its successful
 * onPostExecute installs the query listener, so searching works only after a featured list has
 * loaded. Each text change cancels any running search and starts either a new search or, for empty
 * text, a fresh featured load; every result replaces the list adapter. The fragment also starts an
 * image picker or camera through its host activity and shows a returned picture in the avatar
 * view.
 */
package ee.almefen.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ee.almefen.android.adapter.FriendAdapter;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;

import java.util.List;

public class FindFeaturedFriendsFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {

	/**
	 * Request codes go to the host activity's startActivityForResult, so the picked or captured
	 * image comes back to that activity rather than to this fragment.
	 */
	public static final int SELECT_PICTURE_SETTINGS = 3002;
	public static final int IMAGE_CAPTURE_SETTINGS = 3003;

	private Model mModel = null;
	private Context mContext = null;
	
	/**
	 * Kept as fields so the query listener can cancel the search still running before it starts
	 * the next one.
	 */
	public GetFeaturedUsersTask mGetFeaturedUsersTask = null;
	public GetUsersFromSearchTask mGetUsersFromSearchTask = null;
	
	private FriendAdapter mFriendAdapter = null;

	private RelativeLayout mRlBody = null;
	private ListView mListView = null;
	private ProgressBar mProgressBar = null;
	private ImageView mIvAvatar = null;

	public EditText mEtUsername = null;
	public EditText mEtFullName = null;
	public EditText mEtBio = null;

	public Switch mSwitchGender = null;

	public TextView mTvBirthday = null;
	public TextView mTvTerms = null;
	public TextView mTvFeedback = null;
	public TextView mTvPolicy = null;
	public TextView mTvCredits = null;

	public Button mButtonLogout = null;
	private SearchView mSvSearch = null;
	
	public static FindFeaturedFriendsFragment newInstance() {

		return new FindFeaturedFriendsFragment();
	}

	@Override
	public void onAttach(Activity activity) {

		// mContext stays null unless the host is FindFriendsActivity, and the model lookup, tasks
		// and menu all dereference or cast it to that type, so this fragment must be hosted there.
		if (activity instanceof FindFriendsActivity)
			mContext = activity;
		
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_find_featured_friends, container, false);

		// References must be bound and the model loaded before the task starts, since
		// doInBackground reads mModel and onPostExecute uses mListView and mSvSearch.
		updateReferences(rootView);
		initModel();

		mSvSearch.requestFocus();
		
		mGetFeaturedUsersTask = new GetFeaturedUsersTask();
		mGetFeaturedUsersTask.execute();
		
		return rootView;
	}

	/**
	 * Turns a picked image's content URI into a file path through the MediaStore DATA column,
	 * reading only the first row, then decodes that file into the avatar view.
	 */
	public void addPicture(Intent data) {
		
		Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		
		Cursor cursor = mContext.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		cursor.moveToFirst();
		
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex);
		cursor.close();

		mIvAvatar.setImageBitmap(BitmapFactory.decodeFile(picturePath));
	}
	
	/**
	 * Takes an already decoded bitmap, such as a camera thumbnail, and shows it as is.
	 */
	public void addPicture(Bitmap data) {
		mIvAvatar.setImageBitmap(data);
	}

	private void initModel() {

		ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
		mModel = AC.getModel();
	}

	private void updateReferences(View rootView) {
		
		mRlBody = (RelativeLayout) rootView.findViewById(R.id.rl_body);
		mListView = (ListView) rootView.findViewById(R.id.listView);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		mIvAvatar = (ImageView) rootView.findViewById(R.id.iv_avatar);
		mEtUsername = (EditText) rootView.findViewById(R.id.et_username);
		mEtFullName = (EditText) rootView.findViewById(R.id.et_full_name);
		mEtBio = (EditText) rootView.findViewById(R.id.et_bio);
		mSwitchGender = (Switch) rootView.findViewById(R.id.switch_gender);
		mTvBirthday = (TextView) rootView.findViewById(R.id.tv_birthday);
		mTvTerms = (TextView) rootView.findViewById(R.id.tv_terms);
		mTvPolicy = (TextView) rootView.findViewById(R.id.tv_privacy);
		mTvCredits = (TextView) rootView.findViewById(R.id.tv_credits);
		mTvFeedback = (TextView) rootView.findViewById(R.id.tv_feedback);
		mButtonLogout = (Button) rootView.findViewById(R.id.button_logout);
		mSvSearch = (SearchView) rootView.findViewById(R.id.sv_search);
		
		// The search field's inner text view is only reachable through the framework id
		int id = mSvSearch.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView tv = (TextView) mSvSearch.findViewById(id);
		tv.setTextColor(Color.WHITE);
	}

	private void showProgress(boolean show) {

		// Both branches keep the list and the progress bar mutually exclusive: exactly one is
		// visible.
		int shortAnimTime = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);

		if (show) {
			mListView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true for both known items even when no app can handle the intent, in which case
	 * nothing is started; other items return false so other handlers may take them.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {

		Intent intent = null;

		switch (item.getItemId()) {

			case R.id.library:

				intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");

				// Starting through the activity means the result arrives in
				// FindFriendsActivity.onActivityResult with SELECT_PICTURE_SETTINGS.
				if (intent.resolveActivity(mContext.getPackageManager()) != null)
					((FindFriendsActivity)mContext).startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE_SETTINGS);

				return true;

			case R.id.camera:
				
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				if (intent.resolveActivity(mContext.getPackageManager()) != null)
					((FindFriendsActivity)mContext).startActivityForResult(intent, IMAGE_CAPTURE_SETTINGS);

				return true;

			default:
				return false;
		}
	}

	/**
	 * Holds one query string; a new task is built for every text change because an AsyncTask can
	 * run only once.
	 */
	private class GetUsersFromSearchTask extends AsyncTask<Void, Void, List<User>> {

		private String mQuery = null;
		
		public GetUsersFromSearchTask(String query) {
			
			mQuery = query;
		}
		
		@Override
		protected List<User> doInBackground(Void... params) {

			return mModel.Searchs.getUsersFromSearch(mQuery);
		}

		@Override
		protected void onPostExecute(final List<User> result) {

			// The adapter takes the activity's mMyFollowingUsers as it is at the moment results
			// arrive, alongside the found users.
			mFriendAdapter = new FriendAdapter(mContext, R.layout.adapter_community, ((FragmentActivity) mContext).getFragmentManager(), result, ((FindFriendsActivity) mContext).mMyFollowingUsers);
			mListView.setAdapter(mFriendAdapter);
		}
	}
	
	/**
	 * Loads featured users for the initial list and again whenever the search text is cleared.
	 */
	private class GetFeaturedUsersTask extends AsyncTask<Void, Void, List<User>> {
		
		@Override
		protected List<User> doInBackground(Void... params) {
			
			return mModel.Users.getFeaturedUsers();
		}

		@Override
		protected void onPostExecute(final List<User> result) {

			// A null list means the load failed; the model's last error is shown instead and no
			// listener is installed.
			if (result == null)
				Toast.makeText(mContext, mModel.Users.getError(), Toast.LENGTH_SHORT).show();
			else {

				ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
				
				mFriendAdapter = new FriendAdapter(mContext, R.layout.adapter_community, ((FragmentActivity) mContext).getFragmentManager(), result, ((FindFriendsActivity) mContext).mMyFollowingUsers);
				mListView.setAdapter(mFriendAdapter);

				// Set on every successful featured load, each time replacing the earlier listener
				// with an equivalent one.
				mSvSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
				{
				    @Override
				    public boolean onQueryTextSubmit(String query) 
				    {    	
				        // Submitting does nothing extra, because searches already run on every
				        // text change.
				        return false;
				    }

				    @Override
				    public boolean onQueryTextChange(String newText) 
				    {
				    	// cancel(true) means a cancelled task skips onPostExecute, so an older
				    	// query's results cannot overwrite newer ones.
				    	if(mGetUsersFromSearchTask != null)
				    		mGetUsersFromSearchTask.cancel(true);
				    	
				    	// An empty query reloads the featured list rather than searching for
				    	// nothing.
				    	if (newText.isEmpty()) {
				    		
				    		mGetFeaturedUsersTask = new GetFeaturedUsersTask();
							mGetFeaturedUsersTask.execute();
				    	} else {

				    		mGetUsersFromSearchTask = new GetUsersFromSearchTask(newText);
				    		mGetUsersFromSearchTask.execute();
				    	}

				    	// Returning false leaves the SearchView's default handling in place.
				    	return false;
				    }
				});
			}
		}
	}
}
