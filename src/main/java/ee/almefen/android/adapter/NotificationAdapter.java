/*
 * Renders notifications as rows whose text, avatar and click behaviour are chosen by the
 * notification's type string: level, comment, follower, mention, like, repost, vote, reply or
 * featured. Clicks either push a fragment onto MainActivity's current tab or open a PopupMenu
 * whose choice arrives at onMenuItemClick. Popup-opening handlers first store the question in
 * ApplicationController and copy the username, comment id and question id into adapter fields,
 * which onMenuItemClick then reads. Those fields therefore describe whichever row opened a popup
 * last. Each row also shows how long ago the notification happened, built from its timestamp in
 * seconds.
 */
package ee.almefen.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import ee.almefen.android.AddCommentFragment;
import ee.almefen.android.CommentFragment;
import ee.almefen.android.MainActivity;
import ee.almefen.android.ProfileFragment;
import ee.almefen.android.R;
import ee.almefen.android.SeeQuestionFragment;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Choice;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.Notification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public final class NotificationAdapter extends ArrayAdapter<Notification>
		implements PopupMenu.OnMenuItemClickListener {
	public class ViewHolder {
		private LinearLayout root;
		private ImageView iv_avatar;
		private RelativeLayout rl_level;
		private TextView tv_level;
		private TextView tv_text;
		private TextView tv_elapsed_time;
	}
	// VARIABLES
	private List<Notification> mNotifications = null;
	private Context mContext = null;
	private Model mModel = null;
	private FragmentManager mFragmentManager = null;
	private AQuery mAq = null;
	/**
	 * mUsername, mCommentId and mQuestionId are written only by popup-opening click handlers and
	 * read only by onMenuItemClick.
	 */
	private String mUsername = null;
	private int mCommentId;
	private int mQuestionId;
	private int mLayoutId;

	/**
	 * Constructor - Creates a new NotificationAdapter object
	 * 
	 * @param context
	 * @param layout_id
	 */
	public NotificationAdapter(Context context, int layout_id,
			FragmentManager fm, List<Notification> notifications,
			Fragment parentFrag) {
		super(context, layout_id, notifications);
		mContext = context;
		ApplicationController AC = (ApplicationController) mContext
				.getApplicationContext();
		mModel = AC.getModel();
		mLayoutId = layout_id;
		if (notifications != null) {
			mNotifications = notifications;
		} else {
			mNotifications = new ArrayList<Notification>();
		}
		mFragmentManager = fm;
		mAq = new AQuery(mContext);
	}

	@Override
	public int getCount() {
		return mNotifications.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// Rows are inflated only when no recycled view is offered; otherwise the cached holder
		// from the tag is reused.
		if (convertView == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mLayoutId, parent, false);

			holder.root = (LinearLayout) convertView.findViewById(R.id.root);
			holder.iv_avatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.tv_level = (TextView) convertView
					.findViewById(R.id.tv_level);
			holder.rl_level = (RelativeLayout) convertView
					.findViewById(R.id.rl_level);
			holder.tv_text = (TextView) convertView.findViewById(R.id.tv_text);
			holder.tv_elapsed_time = (TextView) convertView
					.findViewById(R.id.tv_elapsed_time);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Notification notification = mNotifications.get(position);
		
		// Level rows hide the avatar and show a badge tinted with the saved "startColor", with the
		// level's description and number.
		if(notification.getType().contentEquals("level")) {
			holder.rl_level.setVisibility(View.VISIBLE);
			GradientDrawable shapeDrawable = (GradientDrawable) holder.rl_level.getBackground();
			shapeDrawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile",Context.MODE_PRIVATE).getString("startColor", null)));
			holder.iv_avatar.setVisibility(View.GONE);
			holder.tv_text.setText(notification.getLevel().getDescription());			
			holder.tv_level.setText(String.valueOf(notification.getLevel().getNumber()));
			// The listener is cleared because a recycled row may still carry a listener from a
			// previous notification type.
			holder.root.setOnClickListener(null);
		}
		else {
			holder.rl_level.setVisibility(View.GONE);
			holder.iv_avatar.setVisibility(View.VISIBLE);
			// The avatar is cleared when the user or image is missing, so a recycled row does not
			// keep an earlier picture.
			if(notification.getUser()!=null && notification.getUser().getImage()!=null) {
				mAq.id(holder.iv_avatar)
						.image(notification.getUser().getImage());
			} else {
				holder.iv_avatar.setImageDrawable(null);
			}
	
			if (notification.getType().contentEquals("comment")) {
				holder.tv_text.setText(notification.getUser().getUsername()
						+ " " + mContext.getString(R.string.commented)
						+ notification.getComment().getMessage()
						+ "\nQ: " + notification.getQuestion().getQuestion());
				// Sets the shared state that the popup's menu items depend on, then shows the
				// notification_comment menu anchored to the row.
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
						AC.setQuestion(notification.getQuestion());
						mUsername = notification.getUser().getUsername();
						mCommentId = notification.getComment().getId();
						mQuestionId = notification.getQuestion().getId();
						PopupMenu popup = new PopupMenu(mContext, v);
						popup.setOnMenuItemClickListener(NotificationAdapter.this);
						popup.inflate(R.menu.notification_comment);
						popup.show();
					}
				});
			} else if (notification.getType().contentEquals("follower")) {
				holder.tv_text.setText(notification.getUser().getUsername()
						+ " " + mContext.getString(R.string.isFollowingYou));
				// Opens the profile of the notification's user on the current tab.
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Fragment newFragment = ProfileFragment
								.newInstance(notification.getUser().getId());
						((MainActivity)mContext).pushFragments(((MainActivity) mContext).mCurrentTab, newFragment, true, true);
					}
				});
			} else if (notification.getType().contentEquals("mention")) {
				holder.tv_text.setText(notification.getUser().getUsername()
						+ mContext.getString(R.string.mentionedYou)
						+ notification.getComment().getMessage() + "Q: "
						+ notification.getQuestion().getQuestion());
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
						AC.setQuestion(notification.getQuestion());
						mUsername = notification.getUser().getUsername();
						mCommentId = notification.getComment().getId();
						mQuestionId = notification.getQuestion().getId();
						PopupMenu popup = new PopupMenu(mContext, v);
						popup.setOnMenuItemClickListener(NotificationAdapter.this);
						popup.inflate(R.menu.notification_comment);
						popup.show();
					}
				});
			} else if (notification.getType().contentEquals("like")) {
				// Text is set only when the user, username, comment and message are all non-null;
				// it passes through Html.fromHtml, so markup in these parts is rendered.
				if(notification.getUser()!=null && notification.getUser().getUsername() != null && notification.getComment()!=null && notification.getComment().getMessage()!=null) {
					holder.tv_text.setText(Html
							.fromHtml(notification.getUser().getUsername()
									+ mContext.getString(R.string.liked)
									+ notification.getComment().getMessage()));
				}
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
						AC.setQuestion(notification.getQuestion());
						mUsername = notification.getUser().getUsername();
						mCommentId = notification.getComment().getId();
						mQuestionId = notification.getQuestion().getId();
						PopupMenu popup = new PopupMenu(mContext, v);
						popup.setOnMenuItemClickListener(NotificationAdapter.this);
						// Like notifications use a different menu resource,
						// notification_comment_like.
						popup.inflate(R.menu.notification_comment_like);
						popup.show();
					}
				});
			} else if (notification.getType().contentEquals("repost")) {
				holder.tv_text.setText(String.format(mContext.getString(R.string.repostedQuestion), notification.getUser().getUsername())+"Q: "
						+ notification.getQuestion().getQuestion());
				final ApplicationController AC = (ApplicationController) mContext
						.getApplicationContext();
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AC.setQuestion(notification
								.getQuestion());
						Fragment newFragment = SeeQuestionFragment.newInstance();
						((MainActivity)mContext).pushFragments(((MainActivity) mContext).mCurrentTab, newFragment, true, true);
					}
				});
			} else if (notification.getType().contentEquals("vote")) {
				// The user's vote is used as an index into the question's choices, and -1 maps to
				// 0. For example, a vote of 2 shows choices[2]. Questions of type "number" show
				// the numeric vote from getVote() instead.
				Choice[] choices = notification.getQuestion().getChoices();
				int i = (int)notification.getUser().getVote();
				if(i==-1) {
					i=0;
				}
				String vote_cat;
				if(notification.getQuestion().getType().contentEquals("number")) {
					vote_cat = String.valueOf(notification.getVote().getVote());
				} else {
					vote_cat = choices[i].getChoice();
				}
				holder.tv_text.setText(notification.getUser().getUsername()+" "+String.format(mContext.getString(R.string.voted), vote_cat)+"Q: "
						+ notification.getQuestion().getQuestion());
				final ApplicationController AC = (ApplicationController) mContext
						.getApplicationContext();
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AC.setQuestion(notification
								.getQuestion());
						Fragment newFragment = SeeQuestionFragment.newInstance();
						((MainActivity)mContext).pushFragments(((MainActivity) mContext).mCurrentTab, newFragment, true, true);
					}
				});
			} else if (notification.getType().contentEquals("reply")) {
				// The displayed name comes from the comment's author, while the click handler
				// stores notification.getUser()'s username for the reply menu item.
				holder.tv_text.setText(notification.getComment().getUser().getUsername()
						+ " " + mContext.getString(R.string.replied)
						+ notification.getComment().getMessage()
						+ "\nQ: " + notification.getQuestion().getQuestion());
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
						AC.setQuestion(notification.getQuestion());
						mUsername = notification.getUser().getUsername();
						mCommentId = notification.getComment().getId();
						mQuestionId = notification.getQuestion().getId();
						PopupMenu popup = new PopupMenu(mContext, v);
						popup.setOnMenuItemClickListener(NotificationAdapter.this);
						popup.inflate(R.menu.notification_comment);
						popup.show();
					}
				});
			} else if (notification.getType().contentEquals("featured")) {
				// Featured notifications name no user; a click opens the question directly.
				holder.tv_text.setText(mContext.getString(R.string.featured)+" "
						+ notification.getQuestion().getQuestion());
				final ApplicationController AC = (ApplicationController) mContext
						.getApplicationContext();
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AC.setQuestion(notification
								.getQuestion());
						Fragment newFragment = SeeQuestionFragment.newInstance();
						((MainActivity)mContext).pushFragments(((MainActivity) mContext).mCurrentTab, newFragment, true, true);
					}
				});
			}
		}
		// The fraction is stripped at the first '.' before parsing, but the parsed value is
		// discarded. The displayed text comes from getTimestamp(), and a null date shows an empty
		// string.
		if (notification.getDate() != null) {
			String raw_date = notification.getDate();
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss");
			int decimal = raw_date.indexOf('.');
			// strip fractional seconds when present
			String res = decimal >= 0 ? raw_date.substring(0, decimal) : raw_date;
			try {
				format.parse(res);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String elapsed_time = String.valueOf(getElapsedTime(notification
					.getTimestamp()));
			holder.tv_elapsed_time.setText(elapsed_time);
		} else {
			holder.tv_elapsed_time.setText("");
		}
		return convertView;
	}

	/**
	 * created_at is taken as epoch seconds and subtracted from the current time in seconds, then
	 * bucketed. For example, 7,500 seconds gives 125 minutes, which is not under 60, so 7500/3600
	 * gives "2 hours ago". A timestamp in the future gives a negative value that falls in the
	 * seconds branch.
	 */
	public String getElapsedTime(long created_at) {
		long time = (System.currentTimeMillis() / 1000) - created_at;
		CharSequence ago = DateUtils.getRelativeTimeSpanString(
				System.currentTimeMillis() / 1000, created_at, 0L);
		if ((int) time < 60) {
			return (int) time + " seconds ago";
		} else if ((int) (time / 60) < 60) {
			return (int) (time / 60) + " minutes ago";
		} else if ((int) (time / 60 / 60) < 24) {
			return (int) (time / 60 / 60) + " hours ago";
		} else {
			return (int) (time / 60 / 60 / 24) + " days ago";
		}

	}

	/**
	 * Menu actions rely on the fields and the ApplicationController question set by the row click
	 * that opened the popup.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		// SeeQuestionFragment is built with no arguments; the question was stored with
		// AC.setQuestion before the popup opened.
		case R.id.see_question: {
			Fragment newFragment = SeeQuestionFragment.newInstance();
			((MainActivity)mContext).pushFragments(((MainActivity) mContext).mCurrentTab, newFragment, true, true);
			return true;
		}
		case R.id.reply: {
			// Replies to the stored comment, addressed to the stored username, with -1 as the
			// third argument.
			Fragment newFragment = AddCommentFragment.newInstance(mUsername, mCommentId, -1);
			((MainActivity)mContext).pushFragments(((MainActivity) mContext).mCurrentTab, newFragment, true, true);
			return true;
		}
		case R.id.see_conversation: {
			// Opens the stored question's comments with the "trending" argument.
			Fragment newFragment = CommentFragment.newInstance(mQuestionId, "trending");
			((MainActivity)mContext).pushFragments(((MainActivity) mContext).mCurrentTab, newFragment, true, true);
			return true;
		}
		// Returning false leaves unknown items unhandled here.
		default:
			return false;
		}
	}
}
