/*
 * Shows a list of users as rows with an avatar, username, full name and a follow button, and
 * changes follow state in the background. getView reuses each row through a ViewHolder kept in the
 * row's tag, picks the row background from its position and binds the button to the user's current
 * state. A button tap shows a progress bar and starts a FollowTask. The task calls the model's
 * follow or unfollow off the UI thread, then restores the button, moves the optional count label
 * by one, re-binds the listener, flips the user's flag and redraws the list.
 */
package ee.almefen.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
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
import ee.almefen.android.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are bound from mUsers, which is the same list the superclass was given whenever the caller
 * passed a list, so remove() on the adapter and getCount() agree.
 */
public final class UserAdapter extends ArrayAdapter<User> {

	private List<User> mUsers = null;
	private int mLayoutId;
	private Context mContext = null;
	
	private AQuery mAq = null;
	/**
	 * Holds only the task started last; each tap replaces it.
	 */
	private FollowTask mFollowTask = null;
	private FragmentManager mFragmentManager = null;
	/**
	 * Optional label whose text is a whole number, moved by one after each successful follow or
	 * unfollow.
	 */
	private TextView mTvCount = null;
	/**
	 * Compared with "following" after a successful unfollow to decide whether the row leaves the
	 * list, so it must be non-null by then.
	 */
	private String mType = null;
	
	public UserAdapter(Context context, int layout_id, FragmentManager fm, List<User> users, TextView tv_count, String type) {
		super(context, layout_id, users);
		
		mLayoutId = layout_id;
		
		// A null list becomes empty so getCount() returns 0 instead of failing.
		if(users != null)
			mUsers = users;
		else
			mUsers = new ArrayList<User>();
		
		mFragmentManager = fm;
		mContext = context;
		mAq = new AQuery(mContext);
		mTvCount = tv_count;
		mType = type;
	}
	
	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it shifts whenever an earlier row is removed.
		return position;
	}
	
	/**
	 * Caches a row's child views so findViewById runs once per inflated row, not on every bind.
	 */
	public class ViewHolder {
		private ImageView iv_avatar;
    	private TextView tv_name;
    	private TextView tv_full_name;
    	private RelativeLayout rl_left;
    	private Button button_follow;
    	private ProgressBar progress_bar_follow;
    	private RelativeLayout rl_container;
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
	    	
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing false lets the ListView attach the row itself while the parent still
			// supplies layout params.
			convertView = inflater.inflate(mLayoutId, parent, false);
	    	
			holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
		    holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		    holder.tv_full_name = (TextView) convertView.findViewById(R.id.tv_full_name);
		    holder.button_follow = (Button) convertView.findViewById(R.id.button_follow);
		    holder.progress_bar_follow = (ProgressBar) convertView.findViewById(R.id.progressBar_follow);
		    holder.rl_left = (RelativeLayout) convertView.findViewById(R.id.rl_left);
		    holder.rl_container = (RelativeLayout) convertView.findViewById(R.id.rl_container);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// With two or more users, the first row gets a top background, the last a bottom
		// background and the rest a plain color; a lone row gets a whole-card background. For
		// three users: row 0 top, row 1 gray, row 2 bottom.
		if(mUsers.size() > 1) {
			if(position == 0) {
				int padding = mContext.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
				convertView.setPadding(padding, 0, padding, 0);
			    holder.rl_container.setBackgroundResource(R.drawable.adapter_rl_user_bg_top);
			} else if(position == mUsers.size() - 1) {
				int padding = mContext.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
				convertView.setPadding(padding, 0, padding, 0);
			    holder.rl_container.setBackgroundResource(R.drawable.adapter_rl_user_bg_bottom);
			} else {
				holder.rl_container.setBackgroundColor(mContext.getResources().getColor(R.color.gray_question_bg));
			}
		} else {
			holder.rl_container.setBackgroundResource(R.drawable.adapter_rl_question_bg);
		}
		
		// Captured as final so the profile listener opens the user bound in this pass.
		final User user = this.mUsers.get(position);
		mAq.id(holder.iv_avatar).image(user.getImage());
		holder.tv_name.setText(user.getUsername());
		holder.tv_full_name.setText(user.getName());
		
		// The context must be a MainActivity; the profile is pushed onto its current tab.
		holder.rl_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = ProfileFragment.newInstance(user.getId());
				((MainActivity) mContext).pushFragments(((MainActivity) mContext).mCurrentTab, fragment, true, true);
			}
		});
		
		// State, text, colors and listener are set on every bind so a recycled row never keeps the
		// previous user's button.
		if(user.isFollowing()) {
			holder.button_follow.setBackgroundResource(R.drawable.shape_button_follow_selected);
			holder.button_follow.setText(mContext.getString(R.string.unFollow));
			holder.button_follow.setTextColor(mContext.getResources().getColor(R.color.gray_question_tag_text));
			holder.button_follow.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					showProgress(holder, true);
					// The user is looked up again by position when the tap happens, not at bind
					// time.
					mFollowTask = new FollowTask(holder, mUsers.get(position), false, (Button) v);
					mFollowTask.execute();
				}
			});
		} else {
			holder.button_follow.setBackgroundResource(R.drawable.shape_button_follow_unselected);
			// The unselected shape is a GradientDrawable; its fill comes from the "startColor"
			// value stored in the "profile" preferences.
			GradientDrawable shapeDrawable = (GradientDrawable) holder.button_follow.getBackground();
			SharedPreferences settings = mContext.getSharedPreferences("profile", Context.MODE_PRIVATE);
			shapeDrawable.setColor(Color.parseColor(settings.getString("startColor", null)));
			holder.button_follow.setText(mContext.getString(R.string.followButton));
			holder.button_follow.setTextColor(mContext.getResources().getColor(android.R.color.white));
			holder.button_follow.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					showProgress(holder, true);
					mFollowTask = new FollowTask(holder, mUsers.get(position), true, (Button) v);
					mFollowTask.execute();
				}
			});
		}
		
		return convertView;
	}
	
	/**
	 * Follows when mWillFollow is true and unfollows otherwise, then updates the tapped button and
	 * the holder's progress bar on the UI thread.
	 */
	private class FollowTask extends AsyncTask<Void, Void, Boolean> {
		
		private User mUser = null;
        private ViewHolder mHolder = null;
        private boolean mWillFollow;
        private Button mButton = null;
        
        private FollowTask(ViewHolder holder, User user, boolean willFollow, Button button) {
        	mHolder = holder;
        	mUser = user;
        	mWillFollow = willFollow;
        	mButton = button;
        }
        
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a worker thread; the model's follow or unfollow returns null on failure.
			ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
			Boolean result;
			if(mWillFollow)
				result = AC.getModel().Users.follow(mUser.getId());
			else
				result = AC.getModel().Users.unfollow(mUser.getId());
			return result;
		}
		
        @Override
        protected void onPostExecute(final Boolean result) {
        	
        	ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
    		
        	// The progress bar is hidden first, on both failure and success.
        	showProgress(mHolder, false);
        	
    		// On failure a Toast shows the model's error and the button keeps its old look and
    		// listener.
    		if(result == null) {
    			Toast.makeText(mContext, AC.getModel().Users.getError(), Toast.LENGTH_SHORT).show();
    		} else {
    			
    			// After an unfollow the count drops by one, "12" becoming "11", and the button is
    			// drawn unselected again.
    			if(mWillFollow == false) {
    				
    				// update count
                    if(mTvCount != null) {
                        Integer count = Integer.valueOf(mTvCount.getText().toString());
                        count = count - 1;
                        mTvCount.setText(String.valueOf(count));
                    }
                            
                    // update user
                    mButton.setBackgroundResource(R.drawable.shape_button_follow_unselected);
                    GradientDrawable shapeDrawable = (GradientDrawable) mButton.getBackground();
                    SharedPreferences settings = mContext.getSharedPreferences("profile", Context.MODE_PRIVATE);
                    shapeDrawable.setColor(Color.parseColor(settings.getString("startColor", null)));
                    mButton.setText(mContext.getString(R.string.followButton));
                    mButton.setTextColor(mContext.getResources().getColor(android.R.color.white));
                            
                    // update listview
                    if(mType.contentEquals("following")) {
                        UserAdapter.this.remove(mUser);
                        UserAdapter.this.notifyDataSetChanged();
                    }
                } else {
                            
                    // update count
                	if(mTvCount != null) {
                        Integer count = Integer.valueOf(mTvCount.getText().toString());
                        count = count + 1;
                        mTvCount.setText(String.valueOf(count));
                    }
                            
                    // update user
                    mButton.setBackgroundResource(R.drawable.shape_button_follow_selected);
                    mButton.setText(mContext.getString(R.string.unFollow));
                    mButton.setTextColor(mContext.getResources().getColor(R.color.gray_question_tag_text));
                }
    			
    			// update listener
    			mButton.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						showProgress(mHolder, true);
						mFollowTask = new FollowTask(mHolder, mUser, !mWillFollow, (Button) v);
						mFollowTask.execute();
					}
				});
    			
    			// update user object
				mUser.setFollowing(mWillFollow);
				// The row may show another user by now: every shown row is drawn again from its user.
				UserAdapter.this.notifyDataSetChanged();
    			
    		}
    		
        }
        
	}
	
	/**
	 * INVISIBLE, not GONE, keeps the button's space so the row does not change layout while a
	 * request runs.
	 */
	private void showProgress(ViewHolder holder, boolean show) {
		if(show) {
			holder.button_follow.setVisibility(View.INVISIBLE);
			holder.progress_bar_follow.setVisibility(View.VISIBLE);
		} else {
			holder.button_follow.setVisibility(View.VISIBLE);
			holder.progress_bar_follow.setVisibility(View.INVISIBLE);
		}
	}

}
