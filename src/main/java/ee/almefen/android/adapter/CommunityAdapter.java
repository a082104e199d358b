/*
 * Shows a list of users, each row with an avatar, a name coloured by that user's vote, a vote line
 * and a follow or unfollow button. getView picks the text and colour from the type string, the
 * viewer's own choice and the labels for each choice, and it takes the button state from a
 * separate list of users the viewer follows. A button tap hides the button behind a spinner and
 * starts FollowTask, which calls the user model off the main thread. On success the task updates
 * that following list and calls notifyDataSetChanged, so later binds show the new state. Tapping a
 * row's left area opens that user's profile in the current tab of the MainActivity.
 */
package ee.almefen.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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

import ee.almefen.android.MainActivity;
import ee.almefen.android.ProfileFragment;
import ee.almefen.android.R;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;

import java.util.ArrayList;
import java.util.List;

public final class CommunityAdapter extends ArrayAdapter<User> {
	private List<User> mUsers = null;
	private Context mContext = null;
	private int mLayoutId;
	private AQuery mAq = null;
	private	Model mModel = null;
	private FragmentManager mFragmentManager = null;
	/**
	 * Users the viewer follows, matched by id in isFollowing; FollowTask adds to it and removes
	 * from it after each successful request.
	 */
	private List<User> mFollowingUsers = null;
	private FollowTask mFollowTask = null;
	/**
	 * The viewer's own choice, where -1 means none; in star and default modes the vote line is
	 * then left unset.
	 */
	private int mChoice = -1;
	private String[] mChoices = null;
	/**
	 * Must not be null: getView picks its mode by checking whether this string contains "number"
	 * or "star".
	 */
	private String mType = null;

	public class ViewHolder {
		private ImageView iv_avatar;
		private TextView tv_name;
		private TextView tv_count;
		private Button button_follow;
		private ProgressBar progress_bar_follow;
		private RelativeLayout rl_left;
	}

	/**
	 * The context must be a MainActivity with an ApplicationController application, because the
	 * constructor, FollowTask and the row clicks cast it to both.
	 */
	public CommunityAdapter(Context context, int layout_id, FragmentManager fm, List<User> users, List<User> followingUsers,
			int choice, String[] choices, String type) {
		super(context, layout_id, users);
		mContext = context;
		ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
		mModel = AC.getModel();
		this.mLayoutId = layout_id;
		if (users != null)
			this.mUsers = users;
		else
			this.mUsers = new ArrayList<User>();
		// A null following list becomes empty, so every row then offers the follow button.
		if (followingUsers != null)
			this.mFollowingUsers = followingUsers;
		else
			this.mFollowingUsers = new ArrayList<User>();
		this.mFragmentManager = fm;
		mAq = new AQuery(mContext);
		this.mChoice = choice;
		this.mChoices = choices;
		this.mType = type;

	}

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mLayoutId, parent, false);
			holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
			holder.rl_left = (RelativeLayout) convertView.findViewById(R.id.rl_left);
			holder.button_follow = (Button) convertView.findViewById(R.id.button_follow);
			holder.progress_bar_follow = (ProgressBar)convertView.findViewById(R.id.progressBar_follow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final User user = mUsers.get(position);

		// Number mode always uses the fifth colour entry and shows the raw vote in the votedX
		// text.
		if (mType.contains("number")) {
			String[] colors = mContext.getResources().getStringArray(R.array.colors_answer_array);
	
			holder.tv_name.setText(user.getUsername());
			holder.tv_name.setTextColor(Color.parseColor(colors[4]));
			holder.tv_count.setText(String.format(mContext.getString(R.string.votedX), user.getVote()));
		} else if (mType.contains("star")) {
			String[] colors = mContext.getResources().getStringArray(R.array.colors_answer_array);

			holder.tv_name.setText(user.getUsername());
			// Star mode maps vote n to index n - 1 in both the colour array and mChoices. For
			// example, vote 3 gives colors[2] and the label mChoices[2].
			holder.tv_name.setTextColor(Color.parseColor(colors[(int) user.getVote() - 1]));
			if (mChoice != -1) {
				if (mChoice == user.getVote())
					holder.tv_count.setText(mContext.getString(R.string.agreedWithYou));
				else
					holder.tv_count.setText(mContext.getString(R.string.votedX, mChoices[(int) user.getVote() - 1]));
			}
		} else {
			String[] colors = mContext.getResources().getStringArray(R.array.colors_answer_array);

			holder.tv_name.setText(user.getUsername());
			// The vote is clamped to an index: -1 becomes 0, 7 becomes 5 and 3 stays 3. The check
			// against mChoice below still uses the unclamped vote, while the label uses the
			// clamped index.
			int user_vote = (int) user.getVote();
			if (user_vote == -1)
				user_vote = 0;
			else if (user_vote >= 5)
				user_vote = 5;
			holder.tv_name.setTextColor(Color.parseColor(colors[user_vote]));
			if (mChoice != -1) {
				if (mChoice == user.getVote())
					holder.tv_count.setText(mContext.getString(R.string.agreedWithYou));
				else
					holder.tv_count.setText(mContext.getString(R.string.votedX, mChoices[user_vote]));
			}
		}

		// Set on every bind, because a recycled row may have shown a different user.
		holder.rl_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = ProfileFragment.newInstance(user.getId());
				((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
			}
		});

		// Downloading picture.
		mAq.id(holder.iv_avatar).image(user.getImage());

		// The button state is worked out on each bind from mFollowingUsers, so it reflects the
		// last successful FollowTask.
		if (isFollowing(mUsers.get(position).getId()) == true) {
			holder.button_follow.setBackgroundResource(R.drawable.shape_button_follow_selected);
			holder.button_follow.setText(mContext.getString(R.string.unFollow));
			holder.button_follow.setTextColor(mContext.getResources().getColor(R.color.gray_question_tag_text));
			holder.button_follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showProgress(holder, true);
					// The user is read from mUsers at tap time, by the position captured when the
					// row was bound.
					mFollowTask = new FollowTask(holder, mUsers.get(position), false, (Button)arg0);
					mFollowTask.execute();
				}
			});
		} else {
			holder.button_follow.setBackgroundResource(R.drawable.shape_button_follow_unselected);
			// The unselected shape is tinted with startColor from the profile preferences.
			GradientDrawable shapeDrawable = (GradientDrawable)holder.button_follow.getBackground();
			shapeDrawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("startColor", null)));
			holder.button_follow.setText(mContext.getString(R.string.followButton));
			holder.button_follow.setTextColor(mContext.getResources().getColor(android.R.color.white));
			holder.button_follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showProgress(holder, true);
					mFollowTask = new FollowTask(holder, mUsers.get(position), true, (Button)arg0);
					mFollowTask.execute();
				}
			});
		}
		return convertView;
	}

	/**
	 * INVISIBLE keeps each view's space in the layout, so swapping the button and the spinner does
	 * not move the rest of the row.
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

	/**
	 * Sends one follow or unfollow request. On success it restyles the tapped button, updates
	 * mFollowingUsers and fits a listener that sends the opposite request next time.
	 */
	private class FollowTask extends AsyncTask<Void, Void, Boolean> {
		private ViewHolder mHolder = null;
		private User mUser = null;
		private boolean mWillFollow;
		private Button mButton = null;

		private FollowTask(ViewHolder holder, User user, boolean willFollow, Button button) {
			mHolder = holder;
			mUser = user;
			mWillFollow = willFollow;
			mButton = button;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			ApplicationController AC = (ApplicationController)mContext.getApplicationContext();

			return mWillFollow ? AC.getModel().Users.follow(mUser.getId()) : AC.getModel().Users.unfollow(mUser.getId());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ApplicationController AC = (ApplicationController)mContext.getApplicationContext();

			// The spinner is hidden before the result is checked, so after a failure the button
			// comes back unchanged next to the error toast.
			showProgress(mHolder, false);
			if (result == null)
				Toast.makeText(mContext, AC.getModel().Users.getError(), Toast.LENGTH_SHORT).show();
			else {
				if (!mWillFollow) {
					mButton.setBackgroundResource(R.drawable.shape_button_follow_unselected);
					GradientDrawable shapeDrawable = (GradientDrawable)mButton.getBackground();
					shapeDrawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("startColor", null)));
					mButton.setText(mContext.getString(R.string.followButton));
					mButton.setTextColor(mContext.getResources().getColor(android.R.color.white));
					// Removes the entries whose id matches the unfollowed user, so isFollowing
					// returns false for them on the next bind.
					for (int i = 0; i < mFollowingUsers.size(); i++) {
						if (mFollowingUsers.get(i).getId() == mUser.getId())
							mFollowingUsers.remove(i);
					}
				} else {
					mButton.setBackgroundResource(R.drawable.shape_button_follow_selected);
					mButton.setText(mContext.getString(R.string.unFollow));
					mButton.setTextColor(mContext.getResources().getColor(R.color.gray_question_tag_text));
					// The followed user is added so the next bind shows the unfollow state.
					mFollowingUsers.add(mUser);
				}
				// The new listener flips mWillFollow, so after a follow the next tap unfollows,
				// and the other way round.
				mButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showProgress(mHolder, true);
						mFollowTask = new FollowTask(mHolder, mUser, !mWillFollow, (Button)arg0);
						mFollowTask.execute();
					}
				});
				// Rebinds the visible rows, and getView rebuilds each button from mFollowingUsers.
				notifyDataSetChanged();
			}
		}

	}

	/**
	 * Checks mFollowingUsers in order by id, stopping at the first match; it returns false for an
	 * empty list.
	 */
	private boolean isFollowing(int id) {
		boolean ret = false;

		for (int i = 0 ; i < mFollowingUsers.size() ; i++) {
			if (mFollowingUsers.get(i).getId() == id) {
				ret = true;
				break;
			}
		}
		return (ret);
	}
}
