/*
 * Shows a list of comments, one row each with the author's avatar and name, the message, a reply
 * button and a like button, plus an overflow menu to delete or report the comment. getView binds
 * each row through a cached ViewHolder and fits click listeners that either push a new fragment
 * onto the current tab of the hosting MainActivity or start an AsyncTask. Each of the three tasks
 * calls the shared comment model off the main thread, then updates the views or the list on the
 * main thread. A null result from the model means failure, and the model's error text is then
 * shown as a toast.
 */
package ee.almefen.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import ee.almefen.android.AddCommentFragment;
import ee.almefen.android.MainActivity;
import ee.almefen.android.ProfileFragment;
import ee.almefen.android.R;
import ee.almefen.android.ReplyFragment;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Comment;
import ee.almefen.android.model.Model;

import java.util.ArrayList;
import java.util.List;

public final class CommentAdapter extends ArrayAdapter<Comment> {
	/**
	 * The list that getCount and getView read; when the caller passes a non-null list it is the
	 * same one given to super, so ArrayAdapter.remove in DeleteCommentTask shrinks it too.
	 */
	private List<Comment> mComments = null;
	private Context mContext = null;
	private int mLayoutId;
	private AQuery mAq = null;
	/**
	 * Taken from the ApplicationController; all three tasks call it and read getError from it
	 * after a null result.
	 */
	private	Model mModel = null;
	private FragmentManager mFragmentManager = null;
	/**
	 * Each of these task fields holds only the latest task of its kind; a new click replaces the
	 * reference without cancelling a task still running.
	 */
	private ReportCommentTask mReportCommentTask = null;
	private ToggleLikeTask mToggleLikeTask = null;
	private DeleteCommentTask mDeleteCommentTask = null;

	/**
	 * Holds a row's child views, looked up once when the row is inflated, so rebinding a recycled
	 * row skips findViewById.
	 */
	public class ViewHolder {
		private ImageView iv_avatar;
		private TextView tv_name;
		private TextView tv_comment;
		private ImageView iv_action_overflow;
		private Button button_replies;
		private Button button_likes;
		private RelativeLayout rl_name;
	}

	/**
	 * The context must be a MainActivity whose application is an ApplicationController, because
	 * the constructor and the click handlers cast it to both.
	 */
	public CommentAdapter(Context context, int layout_id, FragmentManager fm, List<Comment> comments,
			Fragment fragment) {
		super(context, layout_id, comments);
		mContext = context;
		ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
		mModel = AC.getModel();
		this.mLayoutId = layout_id;
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		if (comments != null)
			this.mComments = comments;
		else
			this.mComments = new ArrayList<Comment>();
		this.mFragmentManager = fm;
		mAq = new AQuery(mContext);
	}

	@Override
	public int getCount() {
		return mComments.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is the row index, so after a deletion every later row gets a new id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A row is inflated only when the list offers no recycled view; otherwise the holder
		// stored in its tag is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mLayoutId, parent, false);

			holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
			holder.iv_action_overflow = (ImageView) convertView.findViewById(R.id.iv_action_overflow);
			holder.button_replies = (Button) convertView.findViewById(R.id.button_replies);
			holder.button_likes = (Button) convertView.findViewById(R.id.button_likes);
			holder.rl_name = (RelativeLayout) convertView.findViewById(R.id.rl_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// convertView may have shown another comment, so every listener below is set again on each
		// bind, each closing over this row's final comment.
		final Comment comment = mComments.get(position);
		if(comment != null) {
			// downloading picture.
			mAq.id(holder.iv_avatar).image(comment.getUser().getImage());
			holder.tv_name.setText(comment.getUser().getUsername());
			holder.tv_comment.setText(comment.getMessage());
			holder.iv_action_overflow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ApplicationController AC = (ApplicationController)mContext.getApplicationContext();

			    	// The menu is built anew on each tap, so its items always match the comment
			    	// bound to the row at that moment.
			    	PopupMenu menu = new PopupMenu(mContext, v);
                // The delete item appears only when the comment's author id equals the logged-in
                // account's id; the report item is added for every comment.
                if (comment.getUser().getId() == AC.getMyAccount().getId())
						menu.getMenu().add(mContext.getString(R.string.deleteMyComment)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
                           mDeleteCommentTask = new DeleteCommentTask(comment);
							mDeleteCommentTask.execute();
							return false;
						}
					});

					menu.getMenu().add(mContext.getString(R.string.reportThisComment)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// The report is sent only when OK is pressed; Cancel just closes the
							// dialog.
							AlertDialog dialog = new AlertDialog.Builder(mContext).create();
							dialog.setTitle(mContext.getString(R.string.report));
							dialog.setMessage(mContext.getString(R.string.reportConfirm));
							dialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									mReportCommentTask = new ReportCommentTask(comment.getId());
									mReportCommentTask.execute();
								}
							});
							dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
							});
							dialog.show();
							return false;
						}
					});
					menu.show();
				}
			});

			String nb_replies;
			// The label depends on the count: 0 gives the plain reply string with no number, 1
			// gives xReply formatted with 1, and 3 gives xReplies formatted with 3.
			if (comment.getReplies() == 0)
				nb_replies = mContext.getString(R.string.reply);
			else if (comment.getReplies() == 1)
				nb_replies = String.format(mContext.getString(R.string.xReply), comment.getReplies());
			else
				nb_replies = String.format(mContext.getString(R.string.xReplies), comment.getReplies());
			holder.button_replies.setText(nb_replies);
			holder.button_replies.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A comment that has replies opens its reply thread; one without replies opens
					// the add-comment screen with the author's username, the comment id and -1.
					if (comment.getReplies() != 0) {
						Fragment fragment = ReplyFragment.newInstance(comment.getId());
						((MainActivity) mContext).pushFragments(((MainActivity) mContext).mCurrentTab, fragment, true, true);
					} else {
						Fragment fragment = AddCommentFragment.newInstance(comment.getUser().getUsername(), comment.getId(), -1);
						((MainActivity) mContext).pushFragments(((MainActivity) mContext).mCurrentTab, fragment, true, true);
					}
				}
			});

			// Zero likes always gets startColor, even if isLiked is set; with likes, darkColor
			// marks a liked comment and startColor marks an unliked one. For example, 4 likes and
			// liked gives the xLikes text with 4 on darkColor.
			if (comment.getLikes() == 0) {
				holder.button_likes.setText(mContext.getString(R.string.like));
   				// mutate() gives this button its own drawable state, so the tint does not spread
   				// to other buttons that share the same background resource.
   				GradientDrawable drawable = (GradientDrawable)holder.button_likes.getBackground().mutate();
   				drawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("startColor", null)));
   			} else {
				if (comment.getLikes() == 1)
					holder.button_likes.setText(String.format(mContext.getString(R.string.xLike), comment.getLikes()));
				else
					holder.button_likes.setText(String.format(mContext.getString(R.string.xLikes), comment.getLikes()));
			   	if (comment.isLiked()) {
	   				GradientDrawable drawable = (GradientDrawable)holder.button_likes.getBackground().mutate();
	   				drawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("darkColor", null)));
	   			} else {
	   				GradientDrawable drawable = (GradientDrawable)holder.button_likes.getBackground().mutate();
	   				drawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("startColor", null)));
				}
			}
			holder.button_likes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
        			// The task records the comment's liked flag now, so that flag decides whether
        			// this click likes or unlikes.
        			mToggleLikeTask = new ToggleLikeTask(v, comment);
					mToggleLikeTask.execute();
				}
			});
			holder.rl_name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment fragment = ProfileFragment.newInstance(comment.getUser().getId());
					((MainActivity) mContext).pushFragments(((MainActivity) mContext).mCurrentTab, fragment, true, true);
					// After the profile is pushed, the activity's action bar height is set back to
					// the action_bar_height dimension by editing its layout params in place.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)((MainActivity)mContext).mActionBar.getLayoutParams();
					params.height = mContext.getResources().getDimensionPixelSize(R.dimen.action_bar_height);
				}
			});
		}
		return convertView;
	}

	/**
	 * Likes or unlikes one comment on the server, then changes the count, label, colour and liked
	 * flag in place on the button that was tapped, without rebinding the list.
	 */
	private class ToggleLikeTask extends AsyncTask<Void, Void, Boolean> {
		private int mCommentId = -1;
		private Comment mComment = null;
		private boolean mIsLiked;
		private View mView;

      public ToggleLikeTask(View view, Comment comment) {
			mView = view;
			mComment = comment;
			mCommentId = comment.getId();
			// This snapshot is read by both doInBackground and onPostExecute, so the request sent
			// and the local update always go in the same direction.
			mIsLiked = mComment.isLiked();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Runs off the main thread; the model returns null when the request fails.
			return mIsLiked ? mModel.Comments.unlikeComment(mCommentId) : mModel.Comments.likeComment(mCommentId);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Only null counts as failure; any non-null result, true or false, takes the update
			// branch.
			if(result == null)	{
				Toast.makeText(mContext, mModel.Comments.getError(), Toast.LENGTH_SHORT).show();
			}
			else {
				// Unliking takes the count down by one. For example, 2 likes gives 1, so the label
				// becomes xLike with 1, the colour becomes startColor and liked is cleared.
				if (mIsLiked) {
					mComment.setLikes(mComment.getLikes() - 1);
					if (mComment.getLikes() == 0)
						((Button)mView).setText(mContext.getString(R.string.like));
					else if (mComment.getLikes() == 1)
						((Button)mView).setText(String.format(mContext.getString(R.string.xLike), 1));
					else
						((Button)mView).setText(String.format(mContext.getString(R.string.xLikes), mComment.getLikes()));
					// Recolours the tapped button's own background, which is the view passed in
					// when the task was created.
					GradientDrawable drawable = (GradientDrawable)((Button)mView).getBackground();
					drawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("startColor", null)));
					mComment.setLiked(false);
				} else {
					// Liking from 0 gives 1 and the singular label; from 4 it gives 5 and the
					// plural label, both on darkColor.
					mComment.setLikes(mComment.getLikes() + 1);
					if (mComment.getLikes() == 1)
						((Button)mView).setText(String.format(mContext.getString(R.string.xLike), 1));
					else
						((Button)mView).setText(String.format(mContext.getString(R.string.xLikes), mComment.getLikes()));
					GradientDrawable drawable = (GradientDrawable)((Button)mView).getBackground();
					drawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("darkColor", null)));
					mComment.setLiked(true);
				}
			}
		}
	}

	/**
	 * Sends a report for one comment id and thanks the user on success; the rows are left
	 * unchanged.
	 */
	private class ReportCommentTask extends AsyncTask<Void, Void, Boolean> {
		private int mCommentId = -1;

      public ReportCommentTask(int comment_id) {
			mCommentId = comment_id;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			return mModel.Comments.reportComment(mCommentId);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if(result == null)	{
				Toast.makeText(mContext, mModel.Comments.getError(), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(mContext, "Thank you", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Deletes a comment on the server, and on success takes it out of the adapter so its row goes
	 * away.
	 */
	private class DeleteCommentTask extends AsyncTask<Void, Void, Boolean> {
      private Comment mComment = null;
	  private int mCommentId = -1;

      public DeleteCommentTask(Comment comment) {
         mComment = comment;
         mCommentId = comment.getId();
	  }

	  @Override
	  protected Boolean doInBackground(Void... arg0) {
		 return mModel.Comments.removeComment(mCommentId);
	  }

	  @Override
	  protected void onPostExecute(final Boolean result) {
		if(result == null) {
           Toast.makeText(mContext, mModel.Comments.getError(), Toast.LENGTH_SHORT).show();
		}
		else {
           // The comment is removed by object identity, then the list is told to redraw with the
           // shorter data.
           CommentAdapter.this.remove(mComment);
		   CommentAdapter.this.notifyDataSetChanged();
		   }
	  }
	}

}
