/*
 * Binds users to list rows showing an avatar, username, name and a follow toggle button, and sends
 * follow or unfollow requests from that button. getView reuses rows through ViewHolder and decides
 * each button's state by looking up the user's id in mFollowingUsers. A click hides the button,
 * shows a spinner and starts FollowTask, which calls the model off the UI thread. On completion
 * FollowTask restores the button, updates mFollowingUsers, rebinds the click with the opposite
 * action and calls notifyDataSetChanged so rows are redrawn from the updated list.
 */
package ee.almefen.android.adapter;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import ee.almefen.android.R;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;

import java.util.ArrayList;
import java.util.List;

public final class FriendAdapter extends ArrayAdapter<User> {
	/**
	 * Caches the row's child views once at inflation; it is stored as the row's tag so recycled
	 * rows skip the findViewById lookups.
	 */
	public class ViewHolder {
		private RelativeLayout rl_left;
		private ImageView iv_avatar;
		private TextView tv_name;
		private TextView tv_count;
		private Button button_follow;
		private ProgressBar progress_bar_follow;
	}
	// VARIABLES
	private List<User> mUsers = null;
	private Context mContext = null;
	private Model mModel = null;
	private FragmentManager mFragmentManager = null;
	/**
	 * Users currently followed, matched only by id. isFollowing reads it on every bind and
	 * FollowTask changes it after a successful request; when the caller passes a list, that same
	 * list object is modified.
	 */
	private List<User> mFollowingUsers = null;
	private AQuery mAq = null;
	/**
	 * Holds the most recently started task; each click replaces it.
	 */
	private FollowTask mFollowTask = null;
	private int mLayoutId;

	/**
	 * Constructor - Creates a new FriendAdapter object
	 * 
	 * @param context
	 * @param layout_id
	 */
	public FriendAdapter(Context context, int layout_id, FragmentManager fm,
			List<User> users, List<User> followingUsers) {
		// The superclass gets the caller's list as passed, while getCount and getView read mUsers,
		// which falls back to an empty list when users is null.
		super(context, layout_id, users);
		mContext = context;
		ApplicationController AC = (ApplicationController) mContext
				.getApplicationContext();
		mModel = AC.getModel();
		mLayoutId = layout_id;
		if (users != null) {
			mUsers = users;
		} else {
			mUsers = new ArrayList<User>();
		}
		if (followingUsers != null) {
			mFollowingUsers = followingUsers;
		} else {
			mFollowingUsers = new ArrayList<User>();
		}
		mFragmentManager = fm;
		mAq = new AQuery(mContext);
	}

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id is not stable once the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// A row is inflated only when no recycled view is offered; otherwise the holder set with
		// setTag below is reused.
		if (convertView == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mLayoutId, parent, false);

			holder.iv_avatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_count = (TextView) convertView
					.findViewById(R.id.tv_count);
			holder.rl_left = (RelativeLayout) convertView
					.findViewById(R.id.rl_left);
			holder.button_follow = (Button) convertView
					.findViewById(R.id.button_follow);
			holder.progress_bar_follow = (ProgressBar) convertView
					.findViewById(R.id.progressBar_follow);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		User user = mUsers.get(position);

		// The username colour is entry 4 of colors_answer_array, re-read from resources on every
		// bind, so the array needs at least five entries.
		String colorString[] = mContext.getResources().getStringArray(
				R.array.colors_answer_array);
		
		holder.tv_name.setText(user.getUsername());
		holder.tv_name.setTextColor(Color.parseColor(colorString[4]));
		holder.tv_count.setText(user.getName());

		// AQuery loads the avatar into the ImageView asynchronously.
		mAq.id(holder.iv_avatar).image(user.getImage());
		// Followed users get the selected shape and unfollow text, and their click sends false
		// (unfollow); all others get the unselected shape and a click that sends true (follow).
		if (isFollowing(mUsers.get(position).getId())) {
			holder.button_follow
					.setBackgroundResource(R.drawable.shape_button_follow_selected);
			holder.button_follow.setText(mContext.getString(R.string.unFollow));
			holder.button_follow.setTextColor(mContext.getResources().getColor(
					R.color.gray_question_tag_text));

			holder.button_follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showProgress(holder, true);
					// The user is read from mUsers at click time through the captured final
					// position.
					mFollowTask = new FollowTask(holder, mUsers.get(position), false, (Button)arg0);
					mFollowTask.execute((Void) null);
				}
			});
		} else {
			holder.button_follow
					.setBackgroundResource(R.drawable.shape_button_follow_unselected);
			// The background is cast to GradientDrawable, so the unselected drawable must be a
			// shape; its fill is replaced with the "startColor" value saved in the "profile"
			// preferences.
			GradientDrawable shapeDrawable = (GradientDrawable) holder.button_follow
					.getBackground();
			shapeDrawable
					.setColor(Color.parseColor(mContext
							.getSharedPreferences(
									"profile", Context.MODE_PRIVATE)
							.getString(
									"startColor",
									null)));
			holder.button_follow
					.setText(mContext.getString(R.string.followButton));
			holder.button_follow.setTextColor(mContext.getResources().getColor(
					android.R.color.white));

			holder.button_follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showProgress(holder, true);
					mFollowTask = new FollowTask(holder, mUsers.get(position), true, (Button)arg0);
					mFollowTask.execute((Void) null);
				}
			});
		}
		return convertView;
	}

	/**
	 * INVISIBLE rather than GONE keeps the button's space, so the row layout does not shift while
	 * the spinner shows.
	 */
	private void showProgress(ViewHolder holder, boolean show) {
		if (show) {
			holder.button_follow.setVisibility(View.INVISIBLE);
			holder.progress_bar_follow.setVisibility(View.VISIBLE);
		} else {
			holder.button_follow.setVisibility(View.VISIBLE);
			holder.progress_bar_follow.setVisibility(View.INVISIBLE);
		}
	}

	private class FollowTask extends AsyncTask<Void, Void, Boolean> {
		private User mUser = null;
		private ViewHolder mHolder = null;
		private Button mButton = null;
		private boolean mWillFollow;

		/**
		 * willFollow is the action to send: true follows, false unfollows.
		 */
		private FollowTask(ViewHolder holder, User user, boolean willFollow, Button button) {
			mHolder = holder;
			mUser = user;
			mWillFollow = willFollow;
			mButton = button;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			ApplicationController AC = (ApplicationController) mContext
					.getApplicationContext();
			if(mWillFollow) {
				// Returns the model's Boolean result; onPostExecute treats only null as a failure.
				return AC.getModel().Users.follow(mUser.getId());
			}
			else {
				return AC.getModel().Users.unfollow(mUser.getId());
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ApplicationController AC = (ApplicationController) mContext
					.getApplicationContext();
			// The spinner is hidden before the result is checked, so on failure the button
			// reappears in its previous state.
			showProgress(mHolder, false);
			// On null, the model's error text is shown as a toast, and neither the button nor
			// mFollowingUsers changes.
			if (result == null) {
				Toast.makeText(mContext, AC.getModel().Users.getError(),
						Toast.LENGTH_SHORT).show();
			} else {
				if (!mWillFollow) {
					mButton.setBackgroundResource(R.drawable.shape_button_follow_unselected);
					GradientDrawable shapeDrawable = (GradientDrawable) mButton
							.getBackground();
					shapeDrawable
							.setColor(Color.parseColor(mContext
									.getSharedPreferences(
											"profile", Context.MODE_PRIVATE)
									.getString(
											"startColor",
											null)));
					mButton.setText(mContext.getString(R.string.followButton));
					mButton.setTextColor(mContext.getResources().getColor(android.R.color.white));
					// After an unfollow, entries with the user's id are removed so isFollowing
					// returns false on the next bind.
					for(int i = 0; i < mFollowingUsers.size(); i++) {
						if(mFollowingUsers.get(i).getId() == mUser.getId()) {
							mFollowingUsers.remove(i);
						}
					}
				}
				else {
					mButton.setBackgroundResource(R.drawable.shape_button_follow_selected);
					mButton.setText(mContext.getString(R.string.unFollow));
					mButton.setTextColor(mContext.getResources().getColor(
							R.color.gray_question_tag_text));
					mFollowingUsers.add(mUser);
				}
				// The listener is rebuilt with the inverted action, so a second click on the same
				// button undoes the first.
				mButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showProgress(mHolder, true);
						mFollowTask = new FollowTask(mHolder, mUser, !mWillFollow, (Button)arg0);
						mFollowTask.execute((Void) null);
					}
				});
				// Redraws visible rows, whose button state is recomputed from the updated
				// mFollowingUsers.
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Linear scan by id; returns false for an empty list.
	 */
	private boolean isFollowing(int id) {
		for (int i = 0; i < mFollowingUsers.size(); i++) {
			if (mFollowingUsers.get(i).getId() == id) {
				return true;
			}
		}
		return false;
	}
}
