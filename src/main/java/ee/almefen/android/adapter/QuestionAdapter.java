/*
 * Binds a list of poll questions to list rows and sends what the user does on them to the server
 * through background tasks. getView inflates or recycles a row and tags its containers with the
 * row position. It then fills the header, tags and media, and either a seek bar for number
 * questions or up to five answer lines for choice and star questions. Results show once a
 * question's answer state is 1 or a stored vote exists. Listeners read the position back from
 * those tags, change the shared mQuestions list, start AsyncTasks that call mModel, and call
 * notifyDataSetChanged so getView redraws the rows. A vote chains into GetCommunityTask, which
 * fills the row's community pager with CommunityPagerAdapter pages on the shared FragmentManager.
 */
package ee.almefen.android.adapter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import ee.almefen.android.AddCommentFragment;
import ee.almefen.android.CommentFragment;
import ee.almefen.android.CommunityFragment;
import ee.almefen.android.CommunityItemFragment;
import ee.almefen.android.ExploreChannelCashFragment;
import ee.almefen.android.IapDialogFragment;
import ee.almefen.android.MainActivity;
import ee.almefen.android.ProfileFragment;
import ee.almefen.android.QuestionFragment;
import ee.almefen.android.R;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Comment;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.Question;
import ee.almefen.android.model.User;
import ee.almefen.android.view.VoiceClickableSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class QuestionAdapter extends ArrayAdapter<Question> {

    /**
     * When a non-null list is passed in, this is the same list object that ArrayAdapter holds. So
     * ArrayAdapter.remove in DeleteQuestionTask and the getCount/getItem overrides below see the
     * same entries. Tasks replace or remove entries here and then call notifyDataSetChanged.
     */
    private List<Question> mQuestions = null;
    private int mLayoutId;
    private Context mContext = null;
    private AQuery mAq = null;
    /**
     * Each task field holds only the most recently started task of its kind. Starting another one
     * just replaces the reference, and nothing in this class cancels the earlier task.
     */
    private VoteTask mVoteTask = null;
    private RepostTask mRepostTask = null;
    private ToggleRepostTask mToggleRepostTask = null;
    private DeleteQuestionTask mDeleteQuestionTask = null;
    private GetCommunityTask mGetCommunityTask = null;
    private FollowTask mFollowTask = null;
	private ReportQuestionTask mReportQuestionTask = null;
	private TrackUnvotedQuestionTask mTrackUnvotedQuestionTask = null;
	private TranslateQuestionTask mTranslateQuestionTask = null;
	private Model mModel = null;
    private FragmentManager mFragmentManager = null;
    /**
     * Optional profile counters, null when the caller passes none. Their text is parsed as an
     * integer and moved by one after a successful delete or vote.
     */
    private TextView mTvQuestionsCount = null;
    private TextView mTvOpinionsCount = null;
    /**
     * Set only through the third constructor. In cash mode VoteTask skips the local wallet bump
     * and instead counts down the cash fragment's remaining items once the server accepts the
     * vote.
     */
    private boolean mIsCash = false;
    /**
     * Host fragment. VoteTask checks it against ExploreChannelCashFragment to refresh the cash
     * channel after a vote.
     */
    private Fragment mFragment = null;
    /**
     * Static and only ever incremented, so each inflated row in every adapter instance gets its
     * own pager id: the first row gets 0x00FF0001, the next 0x00FF0002, and so on.
     */
    private static int sStripId = 0x00FF0000; // above the small ids set in code

    /**
     * Variant with only a questions counter: mTvOpinionsCount stays null and mIsCash stays false.
     */
    public QuestionAdapter(Context context, int layout_id, FragmentManager fm, List<Question> questions, Fragment fragment, TextView tv_questions_count) {
        super(context, layout_id, questions);

        mContext = context;

        // The shared Model comes from the application object, so the context's application must be
        // an ApplicationController or this cast throws.
        ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
        mModel = AC.getModel();

        mLayoutId = layout_id;
        if (questions != null) {
            mQuestions = questions;
        } else {
            mQuestions = new ArrayList<>();
        }
        mFragmentManager = fm;
        mAq = new AQuery(mContext);

        mTvQuestionsCount = tv_questions_count;

        mFragment = fragment;
    }

    /**
     * Variant that also takes an opinions counter, which VoteTask raises by one after each
     * successful vote.
     */
    public QuestionAdapter(Context context, int layout_id, FragmentManager fm, List<Question> questions, Fragment fragment, TextView tv_questions_count, TextView tv_opinions_count) {
        super(context, layout_id, questions);

        mContext = context;

        ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
        mModel = AC.getModel();

        mLayoutId = layout_id;
        if (questions != null) {
            mQuestions = questions;
        } else {
            mQuestions = new ArrayList<>();
        }
        mFragmentManager = fm;
        mAq = new AQuery(mContext);

        mTvQuestionsCount = tv_questions_count;

        mTvOpinionsCount = tv_opinions_count;

        mFragment = fragment;
    }

    /**
     * Variant for cash channels: with is_cash true, votes leave the local coin and credit counts
     * alone and count down the cash fragment instead.
     */
    public QuestionAdapter(Context context, int layout_id, FragmentManager fm, List<Question> questions, Fragment fragment, TextView tv_questions_count, boolean is_cash) {
        super(context, layout_id, questions);

        mContext = context;

        ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
        mModel = AC.getModel();

        mLayoutId = layout_id;
        if (questions != null) {
            mQuestions = questions;
        } else {
            mQuestions = new ArrayList<>();
        }
        mFragmentManager = fm;
        mAq = new AQuery(mContext);

        mTvQuestionsCount = tv_questions_count;

        mIsCash = is_cash;

        mFragment = fragment;
    }

    @Override
    public int getCount() {
        // Counts from mQuestions rather than from ArrayAdapter's own storage. This matches only
        // while both refer to the same list.
        return mQuestions.size();
    }

    @Override
    public Question getItem(int position) {
        return mQuestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when a question is removed above a row.
        return position;
    }

    /**
     * Holds a row's child views, found once when the row is inflated and stored as the row's tag,
     * so recycled rows skip the findViewById lookups.
     */
    public class ViewHolder
    {
        private TextView tv_question;
        private RelativeLayout rl_answer;
        private RelativeLayout rl_media;
        private ImageView iv_media;
        private TextView tv_tags;
        private ImageView iv_avatar;
        private TextView tv_name;
        private TextView tv_vote_count;
        private RelativeLayout rl_comments;
        private RelativeLayout rl_comments_text;
        private RelativeLayout rl_top;
        private Button button_repost;

        private ImageView iv_action_overflow;
        private LinearLayout ll_actions;
        private SeekBar seekBar;
        private RelativeLayout rl_question_number;
        private TextView tv_question_number_top;
        private TextView tv_question_number_bottom;
        private RatingBar ratingBar;
        private RelativeLayout rl_question_star;
        private TextView tv_question_star_top;
        private TextView tv_question_star_bottom;

        private ViewPager vp_community;
        private ImageView iv_add_community;

        private WebView wv_media;
        private TextView tv_media;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is built only when the list has no recycled view for it. The unique pager id
        // and the five answer lines are set up once here and then reused for whatever question the
        // row shows later.
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mLayoutId, parent, false);

            holder.tv_question = (TextView)convertView.findViewById(R.id.tv_question);
            holder.rl_answer = (RelativeLayout)convertView.findViewById(R.id.rl_answer);
            holder.rl_media = (RelativeLayout)convertView.findViewById(R.id.rl_media);
            holder.iv_media = (ImageView)convertView.findViewById(R.id.iv_media);
            holder.tv_tags = (TextView)convertView.findViewById(R.id.tv_tags);
            holder.iv_avatar = (ImageView)convertView.findViewById(R.id.iv_avatar);
            holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
            holder.tv_vote_count = (TextView)convertView.findViewById(R.id.tv_vote_count);
            holder.rl_comments = (RelativeLayout)convertView.findViewById(R.id.rl_comments);
            holder.rl_comments_text = (RelativeLayout)convertView.findViewById(R.id.rl_comments_text);
            holder.rl_top = (RelativeLayout)convertView.findViewById(R.id.rl_top);
            holder.button_repost = (Button)convertView.findViewById(R.id.button_repost);

            holder.iv_action_overflow = (ImageView)convertView.findViewById(R.id.iv_action_overflow);
            holder.ll_actions = (LinearLayout)convertView.findViewById(R.id.ll_actions);
            holder.seekBar = (SeekBar)convertView.findViewById(R.id.seekBar);
            holder.rl_question_number = (RelativeLayout)convertView.findViewById(R.id.rl_question_number);
            holder.tv_question_number_top = (TextView)convertView.findViewById(R.id.tv_question_number_top);
            holder.tv_question_number_bottom = (TextView)convertView.findViewById(R.id.tv_question_number_bottom);
            holder.ratingBar = (RatingBar)convertView.findViewById(R.id.ratingBar);
            holder.rl_question_star = (RelativeLayout)convertView.findViewById(R.id.rl_question_star);
            holder.tv_question_star_top = (TextView)convertView.findViewById(R.id.tv_question_star_top);
            holder.tv_question_star_bottom = (TextView)convertView.findViewById(R.id.tv_question_star_bottom);

            holder.vp_community = (ViewPager)convertView.findViewById(R.id.vp_community);
            // own id per row: the strip's fragments are added to the container found by this id;
            // the buttons row stays below the strip under its new id
            holder.vp_community.setId(++sStripId);
            ((RelativeLayout.LayoutParams) holder.ll_actions.getLayoutParams()).addRule(RelativeLayout.BELOW, sStripId);
            holder.iv_add_community = (ImageView)convertView.findViewById(R.id.iv_add_community);

            holder.wv_media = (WebView)convertView.findViewById(R.id.wv_media);
            holder.tv_media = (TextView)convertView.findViewById(R.id.tv_media);

            // Builds five answer lines with ids 1 to 5, each placed below the line with the
            // previous id. The click handler turns a line's id back into its choice index as id
            // minus 1, so the third line, id 3, is choice 2.
            for (int i=0; i<5; i++)
            {
                View answer_line = LayoutInflater.from(mContext).inflate(R.layout.adapter_question_answer_line, null);
                answer_line.setId(i + 1);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (i >= 1) {
                    params.addRule(RelativeLayout.BELOW, i);
                }
                // Adds the margin to the WRAP_CONTENT params created just above, so every line
                // gets the same bottom gap.
                params.bottomMargin+=mContext.getResources().getDimensionPixelSize(R.dimen.adapter_question_rl_answer_margin_bottom);
                answer_line.setLayoutParams(params);
                holder.rl_answer.addView(answer_line);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The current position is written on every bind. A recycled row's listeners read the
        // position from these tags at tap time, not the position the row was first built for.
        holder.ll_actions.setTag(position);
        holder.rl_answer.setTag(position);
        holder.rl_question_number.setTag(position);
        holder.rl_question_star.setTag(position);
        holder.vp_community.setTag(position);

        if (!(mQuestions.get(position) instanceof Question)) {
            return null;
        } else {

            final Question question = mQuestions.get(position);

            if (question == null)
                return convertView;

            if (question.getQuestion() == null)
                return convertView;


			// Track unvoted question
			if (question.getVoted() == null)
            {
                // Runs on every bind of a question that has no Voted record, so scrolling the same
                // row back into view sends the tracking call again. The task's result is not used.
                mTrackUnvotedQuestionTask = new TrackUnvotedQuestionTask(String.valueOf(question.getId()));
                mTrackUnvotedQuestionTask.execute();
            }

			// Configure answer 
			if (question.getAnswer() == 2) // 2 = changing vote
				question.setAnswer(2);
			else if (question.getVoted() != null && question.getVoted().getVote() != -1) // voted
				question.setAnswer(1);

            // The menu is rebuilt on each tap from the question at the tapped row's current
            // position. Which items appear depends on ownership, translation state, vote
            // visibility and whether a vote exists.
            holder.iv_action_overflow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Takes the position from the sibling answer container's tag, which getView
                    // rewrites on every bind.
                    final View view = ((RelativeLayout)v.getParent()).findViewById(R.id.rl_answer);
                    Integer pos = (Integer) view.getTag();
                    final Question question = mQuestions.get(pos);

                    ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
                    PopupMenu menu = new PopupMenu(mContext, v);

                    if (AC.getMyAccount()!=null) {
                        // Account ids are compared as numbers: the author of the question gets a
                        // delete item, anyone else gets a follow item for the author.
                        if (question.getUser().getId()==AC.getMyAccount().getId()) {
                            // Delete question
                            menu.getMenu().add(mContext.getString(R.string.deleteMyQuestion)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    mDeleteQuestionTask = new DeleteQuestionTask(question);
                                    mDeleteQuestionTask.execute();
                                    return false;
                                }
                            });
                        } else {
                            // Follow
                            menu.getMenu().add(mContext.getString(R.string.followButton)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    mFollowTask = new FollowTask(question.getUser());
                                    mFollowTask.execute();
                                    return false;
                                }
                            });
                        }

						// Translate
						if (!question.isTranslated())
						{
							// Asks for the device language. On success the task puts the server's
							// translated copy into the list at this position and marks it
							// translated.
							menu.getMenu().add(mContext.getString(R.string.translate)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									mTranslateQuestionTask = new TranslateQuestionTask(Locale.getDefault().getLanguage(), question, pos, true);
									mTranslateQuestionTask.execute();
									return false;
								}
							});
						}
						else
						{
							menu.getMenu().add(mContext.getString(R.string.translateBack)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									// Asks for the question's original language only when it
									// differs from the device language. Otherwise the item does
									// nothing and the question stays marked translated.
									if (!Locale.getDefault().getLanguage().contentEquals(question.getLang()))
									{
										mTranslateQuestionTask = new TranslateQuestionTask(question.getLang(), question, pos, false);
										mTranslateQuestionTask.execute();
									}
									return false;
								}
							});
						}

                        // Hide my vote
                        if (question.getVoted()==null && question.isPublic()) {
                            menu.getMenu().add(mContext.getString(R.string.hideMyVote)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    question.setPublic(false);
                                    return false;
                                }
                            });
                        } else if (question.getVoted()==null && !question.isPublic()) {
                            // Unhide my vote
                            menu.getMenu().add(mContext.getString(R.string.yourVoteIsPrivate)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    question.setPublic(true);
                                    return false;
                                }
                            });
                        } else if (question.getVoted()!=null && question.getVoted().getIsPublic()) {
                            // Hide my vote
                            menu.getMenu().add(mContext.getString(R.string.hideMyVote)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    question.setPublic(false);
                                    question.getVoted().setIsPublic(false);
                                    // A stored vote of -1 means no vote, so only a real vote is
                                    // sent again. The list redraws with the new flag before the
                                    // request starts.
                                    if (question.getVoted()!=null && question.getVoted().getVote()!=-1) {
                                        notifyDataSetChanged();
                                        // Sending again goes through VoteTask, whose constructor
                                        // also runs its local wallet update for this call.
                                        mVoteTask = new VoteTask(question.getId(), question.getVoted().getVote(), false, holder.vp_community, question, String.valueOf(position));
                                        mVoteTask.execute();
                                    }

                                    return false;
                                }
                            });
                        } else {
                            // Unhide my vote
                            menu.getMenu().add(mContext.getString(R.string.yourVoteIsPrivate)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    question.setPublic(true);
                                    question.getVoted().setIsPublic(true);
                                    if (question.getVoted()!=null && question.getVoted().getVote()!=-1) {
                                        notifyDataSetChanged();
                                        mVoteTask = new VoteTask(question.getId(), question.getVoted().getVote(), true, holder.vp_community, question, String.valueOf(position));
                                        mVoteTask.execute();
                                    }
                                    return false;
                                }
                            });
                        }

                        // Change my vote (isn't show on questions that I haven't voted)
                        if (question.getChoiceIndex() != -1 || (question.getVoted()!=null && question.getVoted().getVote()!= -1)) {
                            menu.getMenu().add(mContext.getString(R.string.changeMyVote)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // State 2 makes the next getView draw the unvoted controls
                                    // again. The old stored vote stays in the Voted record for the
                                    // average and bar maths.
                                    question.setAnswer(2);
                                    notifyDataSetChanged();
                                    return false;
                                }
                            });
                        }
                        
                        // Report this question
                        menu.getMenu().add(mContext.getString(R.string.reportThisQuestion)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Asks for confirmation first: the report request starts only from
                                // the OK button, and Cancel just closes the dialog.
                                AlertDialog d = new AlertDialog.Builder(mContext).create();
								d.setTitle(mContext.getString(R.string.reportThisQuestion));
								d.setMessage(mContext.getString(R.string.reportConfirm));

                                d.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
										mReportQuestionTask = new ReportQuestionTask(question.getId());
										mReportQuestionTask.execute();
                                    }
                                });

                                d.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                d.show();
                                return false;
                            }
                        });
                        


                        // Shown only inside the account check, so without a signed-in account a
                        // tap on the overflow icon opens nothing.
                        menu.show();

                    }

                }
            });

            // Avatar
            if (question.getUser()!=null && question.getUser().getImage()!=null)
                mAq.id(holder.iv_avatar).image(question.getUser().getImage());

            // User name
            if (question.getUser()!=null && question.getUser().getUsername()!=null)
                holder.tv_name.setText(question.getUser().getUsername());
            // The vote count is the server total at the time of loading and is not raised by a
            // local vote.
            holder.tv_vote_count.setText(String.valueOf(question.getVotes()));
            // Opens the author's profile on the current tab, then sets the activity's action bar
            // height param back to the standard dimension.
            holder.rl_top.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Fragment fragment = ProfileFragment.newInstance(question.getUser().getId());
                    ((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);

                    // Action bar height
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((MainActivity)mContext).mActionBar.getLayoutParams();
                    params.height = mContext.getResources().getDimensionPixelSize(R.dimen.action_bar_height);
                }
            });

            
            holder.tv_question.setText(question.getQuestion());
            // Joins the tags as "#name " with a trailing space each. The tag view is made visible
            // inside the loop, so it only happens when there is at least one tag.
            String tags = "";

            for (int i = 0; i < question.getTags().length; i++) {
                holder.tv_tags.setVisibility(View.VISIBLE);
                tags += "#" + question.getTags()[i].getName() + " ";
            }

            SpannableString text = new SpannableString(tags);

            // Span ranges follow that joined text. For tags "a" and "bc" the text is "#a #bc ":
            // the first span runs from 0 to 0+1+1=2 and covers "#a", the second starts at 2+1=3
            // and ends at 2+3+1=6, covering "#bc".
            int start = 0;
            int end = 0;
            for (int i = 0; i < question.getTags().length; i++) {

                final String tag_name = question.getTags()[i].getName();

                if (i == 0)
                    start=0;
                else
                    start=end + 1; // +1 for spaces between tags

                end=tag_name.length() + start + 1; // +1 for #

                // Tapping a tag opens a QuestionFragment for that tag name, with -1 and
                // "trending", on the current tab.
                text.setSpan(new VoiceClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Fragment fragment = QuestionFragment.newInstance(-1, tag_name, "trending");
                        ((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);

                    }
                }, start, end, 0);

                text.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.gray_question_tag_text)), start, end, 0);
            }

            // LinkMovementMethod is what passes taps on to the clickable spans.
            holder.tv_tags.setMovementMethod(LinkMovementMethod.getInstance());
            holder.tv_tags.setText(text, TextView.BufferType.SPANNABLE);

            // The media type shows exactly one of the image, the web view or the link text inside
            // rl_media. Any other type hides the whole media area.
            if (question.getMedia().getType().contentEquals("image")) {
                // Show image
                int width = 0;
                int height = 0;
                holder.rl_media.setVisibility(View.VISIBLE);
                holder.iv_media.setVisibility(View.VISIBLE);
                holder.wv_media.setVisibility(View.GONE);
                holder.tv_media.setVisibility(View.GONE);
                // A width of -1 means unknown and falls back to 640 px. A known height is replaced
                // by WRAP_CONTENT, so only an unknown height forces 640 px.
                if (question.getMedia().getWidth() == -1)
                    width = 640;
                else
                    width = question.getMedia().getWidth();
                if (question.getMedia().getHeight() == -1)
                    height = 640;
                else
                    height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                holder.iv_media.setLayoutParams(params);
                // Loads through AQuery with memory and file caching, decoded for the given target
                // width, with 0 meaning no fallback image.
                mAq.id(holder.iv_media).image(question.getMedia().getLink(), true, true, mContext.getResources().getDimensionPixelSize(R.dimen.adapter_question_iv_media_height), 0);
            } else if (question.getMedia().getType().contentEquals("video")) {
                // Show youtube
                holder.rl_media.setVisibility(View.VISIBLE);
                holder.iv_media.setVisibility(View.GONE);
                holder.wv_media.setVisibility(View.VISIBLE);
                holder.tv_media.setVisibility(View.GONE);

                holder.wv_media.setWebChromeClient(new WebChromeClient());
                WebSettings settings = holder.wv_media.getSettings();
                // JavaScript is turned on for the embedded player page loaded just below.
                settings.setJavaScriptEnabled(true);
                settings.setPluginState(WebSettings.PluginState.ON);


                // The media link is used as the video id. The replace below turns the watch path
                // into the embed path, so the iframe loads the player rather than the full page.
                String s = "<html><body>" +
                        "<iframe allowtransparency=\"true\" id=\"player\" type=\"text/html\" width=\"100%%\" height=\"200px\"\n" +
                        "            src=\"http://www.youtube.com/watch?v="+question.getMedia().getLink()+"?enablejsapi=1\"\n" +
                        "            frameborder=\"0\"></iframe>" +
                        "</body>" +
                        "</html>";
                s = s.replace("watch?v=", "embed/");

                // Set the size of the video
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.fragment_choose_media_search_gridview_item_youtube_height));
                holder.wv_media.setLayoutParams(param);
                holder.wv_media.setBackgroundColor(Color.TRANSPARENT);
                holder.wv_media.loadData(s, "text/html" , "UTF-8");
            } else if (question.getMedia().getType().contentEquals("embed")) {
                // Show Embed
                holder.rl_media.setVisibility(View.VISIBLE);
                holder.iv_media.setVisibility(View.GONE);
                holder.wv_media.setVisibility(View.VISIBLE);
                holder.tv_media.setVisibility(View.GONE);

                holder.wv_media.setWebChromeClient(new WebChromeClient());
                WebSettings settings = holder.wv_media.getSettings();
                holder.wv_media.setBackgroundColor(Color.TRANSPARENT);
                settings.setJavaScriptEnabled(true);
                settings.setPluginState(WebSettings.PluginState.ON);

                // Embed media already carries its own HTML, which is loaded as it is into the same
                // web view.
                holder.wv_media.loadData(question.getMedia().getHtml(), "text/html" , "UTF-8");
            } else if (question.getMedia().getType().contentEquals("link")) {
                holder.rl_media.setVisibility(View.VISIBLE);
                holder.iv_media.setVisibility(View.GONE);
                holder.wv_media.setVisibility(View.GONE);
                holder.tv_media.setVisibility(View.VISIBLE);
                holder.tv_media.setText(question.getMedia().getLink());
                holder.tv_media.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = question.getMedia().getLink();
                        if (!url.startsWith("http://") && !url.startsWith("https://")){
                            url = "http://"+url;
                        }
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        ((MainActivity)mContext).startActivity(i);
                    }
                });
            } else
                holder.rl_media.setVisibility(View.GONE);

            // Number
            if (question.getType().contains("number")) {
                holder.rl_question_star.setVisibility(View.GONE);
                holder.rl_answer.setVisibility(View.GONE);
                holder.rl_question_number.setVisibility(View.VISIBLE);

                holder.tv_question_number_bottom.setVisibility(View.GONE);
                holder.seekBar.setVisibility(View.VISIBLE);
                holder.seekBar.setEnabled(true);

                // Not voted (0) or changing vote (2)
                if (question.getAnswer() == 0 || question.getAnswer() == 2) {
                    // Start at middle
                    holder.seekBar.setProgress(50);

                    // Progress 50 is the middle of the range. With min 0 and max 200 the label
                    // reads 100 plus the first choice's unit; the value is cast to int only here.
                    holder.tv_question_number_top.setText(String.valueOf((int) getSeekBarValue(holder.seekBar.getProgress(), question)) + " " + question.getChoices()[0].getUnit());

                    // The listener is attached only in the unvoted or changing states. A voted row
                    // keeps whatever listener its recycled bar had, but the bar is disabled.
                    holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            RelativeLayout parent = (RelativeLayout) holder.seekBar.getParent();
                            // Takes the position from the tag of the seek bar's parent, so a
                            // recycled row votes for the question it shows now.
                            Integer pos = (Integer) parent.getTag();
                            // Checks the state again at release time, so a bar released after the
                            // state changed sends no second vote.
                            if (mQuestions.get(pos).getAnswer()==0 || mQuestions.get(pos).getAnswer()==2) {

                                // Track vote
                                mQuestions.get(pos).setAnswer(1);
                                // A number vote is the value itself, not a bar position: progress
                                // 25 on a 0 to 200 bar stores and sends 50.
                                mQuestions.get(pos).setChoiceIndex(getSeekBarValue(seekBar.getProgress(), mQuestions.get(pos)));
                                mVoteTask = new VoteTask(mQuestions.get(pos).getId(), mQuestions.get(pos).getChoiceIndex(), mQuestions.get(pos).isPublic(), holder.vp_community, mQuestions.get(pos), parent.getTag().toString());
                                mVoteTask.execute();

                                holder.seekBar.setVisibility(View.VISIBLE);
                                // The bar is locked after the vote, and the bottom label switches
                                // from hidden to the new average.
                                holder.seekBar.setEnabled(false);
                                holder.tv_question_number_bottom.setVisibility(View.VISIBLE);
                                float user_value = getSeekBarValue(holder.seekBar.getProgress(), question);
                                float total_vote = question.getVotes();

                                // Nobody voted
                                if (total_vote==0) {
                                    // With no earlier votes, the user's own value is shown as the
                                    // average.
                                    holder.tv_question_number_bottom.setText(String.valueOf(user_value) + " " +mContext.getString(R.string.average));
                                } else {
                                    // Rebuilds the vote sum from the server average times the vote
                                    // count, then adds the user's value. An average of 10 over 4
                                    // votes plus a new 20 gives (40 + 20) / 5 = 12.
                                    float nb_votes_average = question.getChoices()[0].getAverage()*total_vote;
                                    // a changed stored vote leaves the server's average first
                                    if (question.getVoted() != null && question.getVoted().getVote() != -1) {
                                        nb_votes_average -= question.getVoted().getVote();
                                        total_vote--;
                                    }
                                    // When a stored vote of 6 is being changed, the sum becomes 34
                                    // over 3 votes, and a new 20 gives (34 + 20) / 4 = 13.5.
                                    float average_after = (nb_votes_average + user_value)/(total_vote+1);
                                    holder.tv_question_number_bottom.setText(String.valueOf(average_after)+" " + mContext.getString(R.string.average));
                                }

                                // R.string.you is a format string that wraps the user's value and
                                // unit.
                                holder.tv_question_number_top.setText(String.format(mContext.getString(R.string.you), String.valueOf(user_value) + " " + question.getChoices()[0].getUnit()));

                                holder.rl_comments.setVisibility(View.VISIBLE);

                                // The redraw takes the voted branch, because the answer state is
                                // now 1.
                                notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Live label while dragging, shown as a float with the first choice's
                            // unit.
                            holder.tv_question_number_top.setText(String.valueOf(getSeekBarValue(progress, question)) + " " + question.getChoices()[0].getUnit());
                        }
                    });
                }
                // Voted
                else if (question.getAnswer() == 1 || (question.getVoted()!=null && question.getVoted().getVote() != -1)) {

                    holder.seekBar.setVisibility(View.VISIBLE);
                    holder.seekBar.setEnabled(false);

                    // Choice made in this session
                    if (question.getChoiceIndex() != -1) {
                        holder.seekBar.setProgress(getSeekBarPos(question.getChoiceIndex(), question));
                    } else { // Stored vote
                        holder.seekBar.setProgress(getSeekBarPos(question.getVoted().getVote(), question));
                    }

                    holder.tv_question_number_bottom.setVisibility(View.VISIBLE);
                    // The displayed value is read back from the bar position, not from the stored
                    // vote, so it goes through both the position and value conversions.
                    float user_value = getSeekBarValue(holder.seekBar.getProgress(), question);
                    float total_vote = question.getVotes();

                    // Nobody voted
                    if (total_vote==0) {
                        holder.tv_question_number_bottom.setText(String.valueOf(user_value) + " " +mContext.getString(R.string.average));
                    }
                    // Voted already
                    else {
                        float nb_votes_average = question.getChoices()[0].getAverage()*total_vote;
                        // a changed stored vote leaves the server's average first
                        if (question.getVoted() != null && question.getVoted().getVote() != -1) {
                            nb_votes_average -= question.getVoted().getVote();
                            total_vote--;
                        }

                        // a stored vote is already in the server's average
                        float average_after = question.getChoiceIndex() == -1 ? question.getChoices()[0].getAverage() : (nb_votes_average + user_value)/(total_vote+1);

                        holder.tv_question_number_bottom.setText(String.valueOf(average_after)+" " + mContext.getString(R.string.average));
                    }



                    // The top label shows the value cut to an integer, unlike the average below
                    // it.
                    holder.tv_question_number_top.setText(String.format(mContext.getString(R.string.you), (int)getSeekBarValue(holder.seekBar.getProgress(), question) + " " + question.getChoices()[0].getUnit()));
                }

            } else {
                // Choices and stars
                holder.rl_question_number.setVisibility(View.GONE);
                holder.rl_answer.setVisibility(View.VISIBLE);
                holder.rl_question_star.setVisibility(View.GONE);

                // Always walks the five prebuilt lines. Lines past the choice count are hidden,
                // and choices past the fifth have no line.
                for (int i=0; i < holder.rl_answer.getChildCount(); i++) {


                    final int answer_index = i;
                    final RelativeLayout rl_answer_line = (RelativeLayout)holder.rl_answer.getChildAt(i);

                    if (i < question.getChoices().length) {
                        rl_answer_line.setVisibility(View.VISIBLE);

                        // Star
                        if (question.getType().contains("star")) {
                            // Text
                            ((TextView)rl_answer_line.findViewById(R.id.tv_answer)).setVisibility(View.GONE);

                            // Star
                            ((ImageView)rl_answer_line.findViewById(R.id.tv_answer_stars)).setVisibility(View.VISIBLE);

                            // The star image is looked up by name as "star_" plus the choice text.
                            // A name with no matching drawable gives id 0, which leaves the image
                            // empty.
                            int resId = mContext.getResources().getIdentifier("star_"+question.getChoices()[i].getChoice(), "drawable", mContext.getPackageName());
                            ((ImageView)rl_answer_line.findViewById(R.id.tv_answer_stars)).setImageResource(resId);
                        } else {
                            // Text
                            ((TextView)rl_answer_line.findViewById(R.id.tv_answer)).setVisibility(View.VISIBLE);

                            // Star
                            ((ImageView)rl_answer_line.findViewById(R.id.tv_answer_stars)).setVisibility(View.GONE);

                            ((TextView)rl_answer_line.findViewById(R.id.tv_answer)).setText(question.getChoices()[i].getChoice());
                        }


                        // Not voted (0) or changing vote (2)
                        if (question.getAnswer()==0 || question.getAnswer() == 2) {
                            // Unvoted or changing: the bar and percentage of this line are hidden
                            // until a choice is tapped.
                            showAnswer(false, position, answer_index, holder, -1);

                            rl_answer_line.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The line's parent is the answer container, whose tag holds
                                    // the row's current position.
                                    RelativeLayout parent = (RelativeLayout)v.getParent();
                                    Integer pos = (Integer)parent.getTag();

                                    RelativeLayout row = (RelativeLayout)parent.getParent().getParent();
                                    if (mQuestions.get(pos).getAnswer()==0 || mQuestions.get(pos).getAnswer()==2) {

                                        // Track vote
                                        mQuestions.get(pos).setAnswer(1);
                                        mQuestions.get(pos).setChoiceIndex(v.getId() - 1);

                                        float answer_choice = 0f;
                                        // Star questions send the star value parsed from the
                                        // choice text, so a choice "4" sends 4.0. Other types send
                                        // the choice index.
                                        if (question.getType().contains("star")) {
                                            if (question==null || question.getChoices()==null || question.getChoices()[answer_index].getChoice()==null)
                                                return;
                                            answer_choice = Float.valueOf(question.getChoices()[answer_index].getChoice());
                                        } else {
                                            answer_choice = mQuestions.get(pos).getChoiceIndex();
                                        }

                                        // Vote
                                        mVoteTask = new VoteTask(mQuestions.get(pos).getId(), answer_choice, mQuestions.get(pos).isPublic(), holder.vp_community, mQuestions.get(pos), parent.getTag().toString());
                                        mVoteTask.execute();

                                        // Show graph
                                        for (int k = 0; k < question.getChoices().length && k < holder.rl_answer.getChildCount(); k++) {
                                            if (k == mQuestions.get(pos).getChoiceIndex())
                                                showAnswer(true, position, k, holder, 1);
                                            else
                                                showAnswer(true, position, k, holder, 0);
                                        }

                                        holder.rl_comments.setVisibility(View.VISIBLE);

                                        notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                        // Voted
                        else {
                            // The list entry is found through the answer container's tag, which
                            // holds the same position this bind uses.
                            float index = mQuestions.get((Integer) holder.rl_answer.getTag()).getChoiceIndex();
                            // A choice index of -1 means the vote came only from the server, whose
                            // counts already include it, so the bars use the raw counts.
                            if (index == -1) {
                                // Show graph
                                showAnswer(true, position, answer_index, holder, -1);
                            } else {
                                if (i == index) // Show user's answer
                                    showAnswer(true, position, answer_index, holder, 1);
                                else
                                    showAnswer(true, position, answer_index, holder, 0);
                            }
                        }
                    } else {
                        rl_answer_line.setVisibility(View.GONE);
                    }
                }
            }

            // Show comments
            showComments(holder, mQuestions.get(position));

            // Show comment zone
            if (question.getAnswer() == 0 || question.getAnswer() == 2) {
                holder.rl_comments.setVisibility(View.GONE);

                holder.ll_actions.setVisibility(View.GONE);
                holder.vp_community.setVisibility(View.GONE);
            }
            else if (question.getAnswer() == 1 || (question.getVoted()!=null && question.getVoted().getVote() != -1)) {
                holder.rl_comments.setVisibility(View.VISIBLE);

                holder.ll_actions.setVisibility(View.VISIBLE);
                holder.vp_community.setVisibility(View.VISIBLE);
                // filled as after a vote, also for a vote the server already holds
                if (!(holder.vp_community.getAdapter() instanceof CommunityPagerAdapter) || ((CommunityPagerAdapter) holder.vp_community.getAdapter()).mQuestion != question) {
                    mGetCommunityTask = new GetCommunityTask(holder.vp_community, question, String.valueOf(position));
                    mGetCommunityTask.execute();
                }
            }

            // Reply
            Button button_reply = (Button)holder.ll_actions.getChildAt(0);
            button_reply.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no preview comments, the reply goes straight to adding a comment;
                    // otherwise the full comment list opens.
                    if (question.getCommentsPreview().length == 0) {
                        Fragment fragment = AddCommentFragment.newInstance(null, -1, question.getId());
                        ((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
                    } else {
                        Fragment fragment = CommentFragment.newInstance(question.getId(), "trending");
                        ((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
                    }
                }
            });

            Button button_boost = (Button)holder.ll_actions.getChildAt(1);
            button_boost.setText(mContext.getString(R.string.boost));
            button_boost.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from ll_actions' tag, which is set on every bind.
                    LinearLayout parent = (LinearLayout) v.getParent();
                    Integer pos = (Integer) parent.getTag();

                    ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
                    // The purchase dialog gets the question through the application controller,
                    // set just before the dialog is shown.
                    AC.setQuestion(mQuestions.get(pos));

                    ((MainActivity) mContext).mIapDialogFragment = IapDialogFragment.newInstance(true);
                    ((MainActivity) mContext).mIapDialogFragment.show(((MainActivity) mContext).getFragmentManager(), "IapDialogFragment");
                }
            });

            Button button_share = (Button)holder.ll_actions.getChildAt(2);
            button_share.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    // Html.fromHtml turns the "<br />" into a line break and drops markup from the
                    // question text, leaving plain text for the share body.
                    String shareBody = Html.fromHtml(question.getQuestion().toString() + "<br />" + "https://www.sample-survey.example/question/" + question.getId() + " #asktwitter").toString();
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    ((MainActivity)mContext).startActivity(Intent.createChooser(sharingIntent, mContext.getString(R.string.share)));
                }
            });

            // Repost
            if (question.isRepost()) {
                // A repost is marked by a button tinted with the profile's "startColor"
                // preference.
                holder.button_repost.setVisibility(View.VISIBLE);
                
                GradientDrawable shapeDrawable = (GradientDrawable) holder.button_repost.getBackground();
                shapeDrawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("startColor", null)));
            } else {
                holder.button_repost.setVisibility(View.GONE);
            }
            // The listener is set whether or not the button is visible. On success RepostTask
            // opens the user's own profile.
            holder.button_repost.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRepostTask = new RepostTask(question.getId());
                    mRepostTask.execute();
                }
            });


            // Menus background color
            for (int i=0; i<holder.ll_actions.getChildCount(); i++) {
                GradientDrawable shapeDrawable = (GradientDrawable) ((Button)holder.ll_actions.getChildAt(i)).getBackground();
                if (i==1) { // Boost
                    if (question.isReposted()) {
                        shapeDrawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("darkColor", null)));
                    } else {
                        shapeDrawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("startColor", null)));
                    }
                } else {
                    shapeDrawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("startColor", null)));
                }
            }

            return convertView;
        }
    }
    
    /**
     * Reports non-empty whatever the list size.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }
    
    
    private class TranslateQuestionTask extends AsyncTask<Void, Void, Question> {
    	
    	/**
    	 * mPos is the position captured when the menu item was built. On success the entry at that
    	 * position is replaced.
    	 */
    	private Question mQuestion = null;
    	private String mLang = null;
		private int mPos;
		private boolean mWillBeTranslated;
		
		public TranslateQuestionTask(String lang, Question question, int pos, boolean will_be_translated) {
			mLang = lang;
			mQuestion = question;
			mPos = pos;
			mWillBeTranslated = will_be_translated;
		}
		
		@Override
		protected Question doInBackground(Void... params) {
			// Returns the server's copy of the question in the requested language, or null on
			// failure.
			return mModel.Questions.translateQuestion(mLang, String.valueOf(mQuestion.getId()));
		}

		@Override
		protected void onPostExecute(Question result) {
			ApplicationController AC = (ApplicationController) mContext.getApplicationContext();

			if (result == null) {
				Toast.makeText(mContext,
						AC.getModel().Questions.getError(), Toast.LENGTH_SHORT).show();
			} else {
				// The flag on the returned copy decides which item the next overflow menu offers:
				// translate or translate back.
				result.setTranslated(mWillBeTranslated);
				mQuestions.set(mPos, result);
				notifyDataSetChanged();
			}
		}
    }

    private class TrackUnvotedQuestionTask extends AsyncTask<Void, Void, Void> {
        private String mQuestionId = null;

        public TrackUnvotedQuestionTask(String question_id) {

            // The id is passed as a string because the model's tracking call takes one.
            mQuestionId = question_id;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return mModel.Questions.trackUnvotedQuestion(mQuestionId);
        }
    }
    
    /**
     * Follows the author of a question. Only a failure, a null result, gives feedback; a
     * successful follow changes nothing on screen.
     */
    private class FollowTask extends AsyncTask<Void, Void, Boolean> {
    	
		private User mUser = null;
		
		private FollowTask(User user) {
			mUser = user;
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			ApplicationController AC = (ApplicationController) mContext
			.getApplicationContext();
	        return AC.getModel().Users.follow(mUser.getId());
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			
			ApplicationController AC = (ApplicationController) mContext
			.getApplicationContext();
			
			if (result == null)
		        Toast.makeText(mContext,
		        		AC.getModel().Users.getError(), Toast.LENGTH_SHORT).show();
		}
		
    }
    
    /**
     * Sends one vote and, once the server accepts it, refreshes the counters and the row's
     * community strip. The constructor changes the local wallet as soon as the task is created,
     * before any request.
     */
    private class VoteTask extends AsyncTask<Void, Void, Boolean> {
		
		private int mQuestionId = -1;
		/**
		 * The vote value: a choice index for text choices, a star value for stars, or the number
		 * itself for number questions.
		 */
		private float mChoiceIndex = -1;
		private boolean mIsPublic = true;
		private ViewPager mVpCommunity = null;
		private Question mQuestion = null;
		/**
		 * The row position as a string, later compared with the pager's tag to check the row still
		 * shows this question.
		 */
		private String mPosition = null;
		
		public VoteTask(int question_id, float choice_index, boolean is_public, ViewPager vp_community, Question question, String position) {
			mQuestionId = question_id;
			mChoiceIndex = choice_index;
			mIsPublic = is_public;
			mVpCommunity = vp_community;
			mQuestion = question;
			mPosition = position;
			
			// update wallet
			ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
			// Without a signed-in account the app restarts and the local balance is left alone.
			// The caller still runs execute on the returned task.
			if (AC.getMyAccount() == null) {
				((MainActivity)mContext).restartApp();
			}
			else {
				// Outside cash mode, a vote on a question that carries coins adds one coin and any
				// other vote adds one credit; then the cash fragment and the activity's cash
				// display update.
				if (!mIsCash) {
					if (mQuestion.getCoins() > 0)
						AC.getMyAccount().setCoins(AC.getMyAccount().getCoins() + 1);
					else
						AC.getMyAccount().setCredits(AC.getMyAccount().getCredits() + 1);
					
					if (mFragment instanceof ExploreChannelCashFragment)
						((ExploreChannelCashFragment)mFragment).checkBeforeReloadCashChannel();
						
					((MainActivity)mContext).updateCash();
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Null means failure, and the model's getError gives the message shown in the toast.
			return mModel.Questions.vote(mQuestionId, mChoiceIndex, mIsPublic);
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			if (result == null) {
				Toast.makeText(mContext,
						mModel.Questions.getError(), Toast.LENGTH_SHORT)
						.show();
			} else {
				// notify fragement to refresh cash channel
				if (mIsCash) {
					if (mFragment instanceof ExploreChannelCashFragment) {
						((ExploreChannelCashFragment)mFragment).mNbItemCash--;
						if (((ExploreChannelCashFragment)mFragment).mNbItemCash == 0)
							((ExploreChannelCashFragment)mFragment).reloadCashChannel();
					}
				}
				
				// update opinions count
				if (mTvOpinionsCount != null) {
					// The counter's text must parse as an integer, because Integer.valueOf throws
					// otherwise.
					Integer count = Integer.valueOf(mTvOpinionsCount.getText().toString()) + 1;
					mTvOpinionsCount.setText(String.valueOf(count));
				}

                // For one fixed question id and choice value, a successful vote opens the app's
                // store page, and the web store page when no app handles the market scheme.
                if (mQuestionId==1043376 && mChoiceIndex==5) {
                    Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        mContext.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + mContext.getPackageName())));
                    }
                }

				// fill the community strip shown under the voted question, with the vote just sent
				mQuestion.setMyCommunity(null);
				// Clearing the kept community first makes GetCommunityTask ask the server rather
				// than reuse the old list.
				mGetCommunityTask = new GetCommunityTask(mVpCommunity, mQuestion, mPosition);
				mGetCommunityTask.execute();
			}
		}
	}
    
    /**
     * Loads the community for a question and puts it into a row's pager. The result is kept on the
     * question, so later binds reuse it without a request.
     */
    private class GetCommunityTask extends AsyncTask<Void, Void, List<User>> {

		private ViewPager mVpCommunity = null;
		private Question mQuestion = null;
		private String mPosition = null;
		
		public GetCommunityTask(ViewPager vp_community, Question question, String position) {
			mVpCommunity = vp_community;
			mQuestion = question;
			mPosition = position;
		}
		
		@Override
		protected List<User> doInBackground(Void... arg0) {
			// the community kept from an earlier load, else the server's
			if (mQuestion.getMyCommunity() != null)
				return mQuestion.getMyCommunity();
			return mModel.Questions.getCommunity(mQuestion.getId());
		}
		
		@Override
		protected void onPostExecute(final List<User> result) {
			if (result != null) {
                // Kept on the question before the checks below, so even a row that has scrolled to
                // another question leaves a result for the next bind.
                mQuestion.setMyCommunity(result);
				CommunityPagerAdapter adapter = new CommunityPagerAdapter(mFragmentManager, result, mQuestion);
				
				// A pending tab switch runs first, not inside the adapter's own transaction (where it took
				// the strip away before its pages were added). The strip must then still be in the
				// activity's views, where the fragment manager adds its pages by its id.
				if (mFragmentManager.isDestroyed())
					return;
				mFragmentManager.executePendingTransactions();
				// The adapter is set only if all three hold: the pager still shows this position,
				// it doesn't already hold this exact list, and the activity finds the pager by its
				// id, so it is attached.
				if (mVpCommunity != null && mVpCommunity.getTag().toString().contentEquals(mPosition)
						&& !(mVpCommunity.getAdapter() instanceof CommunityPagerAdapter && ((CommunityPagerAdapter) mVpCommunity.getAdapter()).mUsers == result)
						&& ((MainActivity) mContext).findViewById(mVpCommunity.getId()) == mVpCommunity)
				{
                    try {
                        mVpCommunity.setAdapter(adapter);
                        mVpCommunity.setPageMargin(mContext.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                        // Keeps up to 7 pages on each side of the current one alive.
                        mVpCommunity.setOffscreenPageLimit(7);
                    } catch (IllegalArgumentException e) {
                        // An IllegalArgumentException from setting the adapter is printed, and the
                        // strip keeps its earlier state.
                        e.printStackTrace();
                    }
				}
			}
		}
	}
    
    /**
     * Switches the repost state of a question. The state is captured at creation and decides
     * between the undo and repost calls; on success the flag flips and the given button's text and
     * colour change.
     */
    private class ToggleRepostTask extends AsyncTask<Void, Void, Boolean> {
    	
    	private Question mQuestion = null;
		private int mQuestionId = -1;
		private boolean mIsReposted = false;
		private View mView = null;
		
		public ToggleRepostTask(Question question, View view) {
			mQuestion = question;
			mQuestionId = question.getId();
			mIsReposted = question.isReposted();
			mView = view;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return mIsReposted ? mModel.Questions.undoRepostQuestion(mQuestionId) : mModel.Questions.repostQuestion(mQuestionId);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == null) {
				Toast.makeText(mContext,
						mModel.Questions.getError(), Toast.LENGTH_SHORT).show();
			} else {
                if (mIsReposted) {
                    mQuestion.setReposted(false);

                    ((Button)mView).setText(mContext.getString(R.string.repost));
                    GradientDrawable drawable = (GradientDrawable) ((Button)mView).getBackground();
                    drawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("startColor", null)));
                } else {
                    mQuestion.setReposted(true);
                    ((Button)mView).setText(mContext.getString(R.string.reposted));
                    GradientDrawable drawable = (GradientDrawable) ((Button)mView).getBackground();
                    drawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("darkColor", null)));
                }
			}
		}
    }
    
    /**
     * Reposts a question. On success it opens the user's own profile, ProfileFragment with -1, on
     * the current tab.
     */
    private class RepostTask extends AsyncTask<Void, Void, Boolean> {
		
		private int mQuestionId = -1;
		
		public RepostTask(int question_id) {
			mQuestionId = question_id;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return mModel.Questions.repostQuestion(mQuestionId);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == null) {
				Toast.makeText(mContext,
						mModel.Questions.getError(), Toast.LENGTH_SHORT).show();
			} else {
				((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, ProfileFragment.newInstance(-1), true, true);
			}
		}
	}
    
    /**
     * Deletes the user's own question. On success it removes the entry through ArrayAdapter and
     * lowers the questions counter by one.
     */
    private class DeleteQuestionTask extends AsyncTask<Void, Void, Boolean> {
    	
    	private Question mQuestion = null;
    	private int mQuestionId = -1;
    	
    	public DeleteQuestionTask(Question question) {
    		mQuestion = question;
    		mQuestionId = question.getId();
    	}
    	
		@Override
		protected Boolean doInBackground(Void... params) {
			return mModel.Questions.removeQuestion(mQuestionId);
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			if (result == null) {
				Toast.makeText(mContext,
						mModel.Questions.getError(), Toast.LENGTH_SHORT).show();
			} else {
				// ArrayAdapter.remove works on the list handed to super, which is mQuestions when
				// a non-null list was given.
				QuestionAdapter.this.remove(mQuestion);
				notifyDataSetChanged();
				
				// update questions count
				if (mTvQuestionsCount != null) {
					Integer count = Integer.valueOf(mTvQuestionsCount.getText().toString()) - 1;
					mTvQuestionsCount.setText(String.valueOf(count));
				}
			}
		}
    }
    
    /**
     * Reports a question and shows a thank-you toast on success, or the model's error on failure.
     */
    private class ReportQuestionTask extends AsyncTask<Void, Void, Boolean> {
    	
		private int mQuestionId = -1;

        public ReportQuestionTask(int question_id) {
			mQuestionId = question_id;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
			return mModel.Questions.reportQuestion(mQuestionId);
        }

        @Override
        protected void onPostExecute(Boolean result) {
			if (result == null) {
				Toast.makeText(mContext,
						mModel.Questions.getError(), Toast.LENGTH_SHORT).show();
            } else {
				Toast.makeText(mContext,
						"Thank you", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Pages the community strip: one page per member, plus a last page that gets the question.
     * mUsers and mQuestion are compared by identity in getView and GetCommunityTask to avoid
     * building the strip again.
     */
    private class CommunityPagerAdapter extends FragmentStatePagerAdapter {

		private List<User> mUsers = null;
		private Question mQuestion = null;
		
		public CommunityPagerAdapter(FragmentManager fm, List<User> users, Question question) {
			super(fm);
			mUsers = users;
			mQuestion = question;
		}

		@Override
		public Fragment getItem(final int arg0) {
			CommunityItemFragment f;
			// An index below the member count is a user page. The one extra index at the end gets
			// a page created with -1 and the question.
			if (arg0 < mUsers.size())
			{
				f = CommunityItemFragment.newInstance(arg0);
				f.setUser(mUsers.get(arg0));
			} else {
    			f = CommunityItemFragment.newInstance(-1);
				f.setQuestion(mQuestion);
			}
			
			return f;
		}

		@Override
		public int getCount() {
			// One more than the member count, so an empty community still shows the question page.
			return mUsers.size() + 1;
		}
		
		@Override
		public float getPageWidth(int position){
			// Each page takes a tenth of the pager's width, so about ten pages show side by side.
			return 0.1f;
		}
	}

    
    /**
     * Maps a bar position from 0 to 100 linearly onto the first choice's min to max range. With
     * min 0 and max 200, position 50 gives 0 + (200/100)*50 = 100, and position 0 gives the min.
     */
    private float getSeekBarValue(float seekBarPos, Question question) {
    	
    	float raw_total = question.getChoices()[0].getMax()-question.getChoices()[0].getMin();
    	float total = 0f;
    	
    	if (seekBarPos == 0)
    		total = question.getChoices()[0].getMin();
    	else
    		total = question.getChoices()[0].getMin()+(raw_total/100)*seekBarPos;
    	
    	return total;
    }
    
    /**
     * Inverse of getSeekBarValue, cut to an int: with min 0 and max 200, the value 50 gives (50 -
     * 0) / 2 = 25.
     */
    private int getSeekBarPos(float seekBarValue, Question question) {
    	
    	float raw_total = question.getChoices()[0].getMax()-question.getChoices()[0].getMin();
    	return (int) ((seekBarValue-question.getChoices()[0].getMin())/(raw_total/100f));
    }
    
    /**
     * Shows or hides one answer line's result bar and percentage. is_voted is -1 to use the server
     * counts as they are, 1 to add the user's vote to this choice and the total, and 0 to add it
     * to the total only.
     */
    private void showAnswer(boolean show, int question_index, int answer_index, ViewHolder holder, int is_voted) {
		
    	RelativeLayout rl_answer = (RelativeLayout)holder.rl_answer.getChildAt(answer_index);
    	RelativeLayout rl_graph_answer = (RelativeLayout)rl_answer.getChildAt(0);
        final TextView tv_rate = (TextView)rl_answer.findViewById(R.id.tv_answer_rate);
    	
		if (!show) {
			rl_graph_answer.setVisibility(View.INVISIBLE);
			tv_rate.setVisibility(View.INVISIBLE);
		} 
		else {
			// Each line takes the colour at its index in colors_answer_array.
			String color = mContext.getResources().getStringArray(R.array.colors_answer_array)[answer_index];
			rl_graph_answer.setBackgroundColor(Color.parseColor(color));

			rl_graph_answer.setVisibility(View.VISIBLE);
			tv_rate.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_graph_answer.getLayoutParams();
			float nb_votes = 0;
			float total_votes = 0;
			// Not voted
			if (is_voted == -1) {
				nb_votes = mQuestions.get(question_index).getChoices()[answer_index].getVotes();
				total_votes = mQuestions.get(question_index).getVotes();
			}
			// Voted
			else {
				nb_votes = mQuestions.get(question_index).getChoices()[answer_index].getVotes()+is_voted;
				total_votes = mQuestions.get(question_index).getVotes()+1;
			}
			
			WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			
			// The widest bar is the screen width minus the horizontal margin on both sides.
			float bar_max_width = display.getWidth()-(mContext.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)*2);
			float percent_vote = (nb_votes/total_votes)*100;
			
			float ratio_percent_px = bar_max_width/100f;

			// Percent times pixels per percent: 40% of a 1000 px bar is 400 px.
			float result = percent_vote*ratio_percent_px;
			
			params.width = (int) result;
			
			rl_graph_answer.setLayoutParams(params);
			// The label is the percentage cut to an integer.
			tv_rate.setText((int)percent_vote + "%");

            // Animation
            RelativeLayout.LayoutParams params_bg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout bg_anim = (RelativeLayout)rl_answer.findViewById(R.id.rl_white_animation);
            bg_anim.setVisibility(View.VISIBLE);
            bg_anim.setLayoutParams(params_bg);
            scaleView(bg_anim, 1, 0);
		}
	}

    public void scaleView(View v, float startScale, float endScale) {
        // Scales X from startScale to endScale with Y held at 1, around a pivot at the view's
        // right edge. With 1 to 0, the overlay shrinks toward the right and uncovers the line from
        // the left.
        Animation anim = new ScaleAnimation(startScale, endScale, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(500);
        v.startAnimation(anim);
    }
    
    /**
     * Rebuilds the preview comments of a row and sets the add-community button to open the
     * community for the user's vote.
     */
    private void showComments(ViewHolder holder, final Question question) {
		
    	// Remove all views
    	if (holder.rl_comments_text.getChildCount() > 0)
    		holder.rl_comments_text.removeAllViews();

		Comment[] comments = question.getCommentsPreview();

		for (int i = 0; i < comments.length; i++) {
			final Comment comment = comments[i];

			TextView tv = new TextView(mContext);
			// Ids 1, 2, 3 let each comment sit below the previous one, the same way the answer
			// lines are stacked.
			tv.setId(i + 1);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (i > 0)
				params.addRule(RelativeLayout.BELOW, tv.getId()-1);
			
			tv.setLayoutParams(params);
			
			tv.setTextColor(Color.BLACK);

			// The text is "@" plus the username, a space, then the message. The first username
			// length + 1 characters are the clickable, coloured part.
			SpannableString text = new SpannableString("@"+comment.getUser().getUsername()+" "+comment.getMessage());

			// An index outside 0 to 4 becomes 0, which keeps the colour lookup within indexes 0 to
			// 4.
			if (comment.getUser_vote_index() < 0 || comment.getUser_vote_index() > 4)
				comment.setUser_vote_index(0);
			
			String color = mContext.getResources().getStringArray(R.array.colors_answer_array)[(int)comment.getUser_vote_index()];
			// Tapping "@name" opens that commenter's profile on the current tab.
			text.setSpan(new VoiceClickableSpan() {
				@Override
				public void onClick(View widget) {
					Fragment fragment;
					fragment = ProfileFragment.newInstance(comment.getUser().getId());
					((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
				}
			}, 0, comment.getUser().getUsername().length()+1, 0);
			text.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, comment.getUser().getUsername().length()+1, 0);

			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setText(text, TextView.BufferType.SPANNABLE);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.adapter_question_answer_text_size));
			// Long comments stop at three lines and end with an ellipsis.
			tv.setMaxLines(3);
			tv.setEllipsize(TextUtils.TruncateAt.END);


			holder.rl_comments_text.addView(tv);
		}

			// Set again on every bind, so it always uses the question the row shows now.
			holder.iv_add_community.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Uses this session's choice, or the stored vote when there is none. For star
					// questions the chosen index becomes the star value from the choice text, so
					// index 2 with choice "3" gives 3.
					int choice_index = (int)question.getChoiceIndex();
					if (choice_index==-1)
						choice_index = (int)question.getVoted().getVote();
					else if (question.getType().contains("star")) // the star value, as the vote sent
						choice_index = Float.valueOf(question.getChoices()[choice_index].getChoice()).intValue();
					
					// Sized for the five answer lines; slots without a choice stay null.
					String[] choices = new String[5];
					for (int i=0; i<question.getChoices().length; i++) {
						choices[i] = question.getChoices()[i].getChoice();
					}
					Fragment fragment = CommunityFragment.newInstance(question.getId(), choice_index,
							choices, question.getType());
					((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
				}
			});
		
	}

    /**
     * Adds one square avatar per community user to a horizontal layout, each opening that user's
     * profile, and ends with an "add" square that opens the community for the user's vote.
     */
    private void displayMyCommunity(final List<User> myCommunity, LinearLayout ll_community, final Question question) {

        for (int i = 0; i < myCommunity.size(); i++) {
            // Each square is the double horizontal margin on each side, with a right margin the
            // size of the radius dimension between squares.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_double),
                    mContext.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_double));
            params.setMargins(0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.adapter_question_radius), 0);

            RelativeLayout rl = new RelativeLayout(mContext);
            rl.setLayoutParams(params);

            final User user = myCommunity.get(i);

            ImageView iv = new ImageView(mContext);
            mAq.id(iv).image(user.getImage());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            rl.addView(iv);
            rl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = ProfileFragment.newInstance(user.getId());
                    ((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
                }
            });

            ll_community.addView(rl);
        }

        // "Add" spot at the end of the community
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_double),
                mContext.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_double));
        params.setMargins(0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.adapter_question_radius), 0);

        RelativeLayout rl = new RelativeLayout(mContext);
        rl.setLayoutParams(params);

        ImageView add = new ImageView(mContext);
        add.setImageResource(R.drawable.ic_action_new);
        add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same choice rule as in showComments: session choice, else stored vote, with a
                // star index turned into its star value.
                int choice_index = (int)question.getChoiceIndex();
                if (choice_index==-1)
                    choice_index = (int)question.getVoted().getVote();
                else if (question.getType().contains("star")) // the star value, as the vote sent
                    choice_index = Float.valueOf(question.getChoices()[choice_index].getChoice()).intValue();

                String[] choices = new String[5];
                for (int i=0; i<question.getChoices().length; i++) {
                    choices[i] = question.getChoices()[i].getChoice();
                }
                CommunityFragment fragment = CommunityFragment.newInstance(question.getId(), choice_index,
                        choices, question.getType());

                ((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
            }
        });

        rl.addView(add);

        ll_community.addView(rl);
    }
}
