/*
 * Loads the channel list in the background and shows it in a list whose rows push either a top
 * users screen or a channel's questions onto the current tab of MainActivity. onCreateView wires
 * the views, takes the shared Model from ApplicationController, redraws the activity's action bar
 * and sub tabs, then fades in the progress bar and starts GetChannelsTask. The task's result
 * replaces the progress bar with the list and sets a ChannelAdapter built from the channels and
 * the user's account. mContext is set only when the host is a MainActivity, and the methods below
 * cast it to that type.
 */
package ee.almefen.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ee.almefen.android.adapter.ChannelAdapter;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Channel;
import ee.almefen.android.model.Model;
import ee.almefen.android.view.BaseFragment;

import java.util.List;

/**
 * Explore tab: the list of channels. A channel opens its questions; a top row (Askers, Voicers,
 * Chatters) opens the top users list.
 */
public class ExploreFragment extends Fragment implements BaseFragment {

	private Model mModel = null;
	private ChannelAdapter mAdapter = null;
	private Context mContext = null;
	/**
	 * A new task is started on each onCreateView, so re-creating the view loads the channels
	 * again.
	 */
	private GetChannelsTask mGetChannelsTask = null;

	//Widgets
	private ListView mListView = null;
	private ProgressBar mProgressBar = null;

	public static ExploreFragment newInstance() {
		return new ExploreFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof MainActivity)
			mContext = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_explore, container, false);
		updateReferences(rootView);
		initModel();

		displayActionBar();
		displaySubActionBar();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Channel channel = (Channel) parent.getItemAtPosition(position);
				openChannel(channel);
			}
		});

		// The list fades out and the progress bar fades in while the channels load;
		// GetChannelsTask's onPostExecute reverses this.
		showProgress(true);
		mGetChannelsTask = new GetChannelsTask();
		mGetChannelsTask.execute();

		return rootView;
	}

	/**
	 * A top row opens the matching top users list; any other channel is stored on the application
	 * and its questions are pushed.
	 */
	private void openChannel(Channel channel) {
		String name = channel.getName();
		if (channel.isTop()) {
			// A top row whose name holds none of the three words, or has no name, does nothing
			// when tapped.
			if (name != null && (name.contains("Askers") || name.contains("Voicers") || name.contains("Chatters"))) {
				((MainActivity) mContext).pushFragments(((MainActivity) mContext).mCurrentTab, TopUserFragment.newInstance(name), true, true);
			}
		} else {
			// The channel is stored on the application object before the push; the pushed fragment
			// gets only the boolean below, which is true only for a cash channel when the
			// account's can_earn_coins value is 0.
			ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
			AC.setChannel(channel);
			((MainActivity) mContext).pushFragments(((MainActivity) mContext).mCurrentTab, ExploreChannelCashFragment.newInstance(channel.isCash() && AC.getMyAccount().getCan_earn_coins() == 0), true, true);
		}
	}

	@Override
	public void displayActionBar() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((MainActivity) mContext).mActionBar.getLayoutParams();
		params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height);

		TextView title = (TextView) ((MainActivity) mContext).findViewById(R.id.tv_title);
		title.setText("Explore");

		// With no fragment stacks the app is restarted, and none of the action bar below is set
		// up.
		if (((MainActivity) mContext).mStacks == null)
			((MainActivity) mContext).restartApp();
		else {
			// Child 1 is shown only when the current tab's stack holds more than one fragment,
			// e.g. a size of 2 shows it and a size of 1 hides it.
			if (((MainActivity) mContext).mStacks.get(((MainActivity) mContext).mCurrentTab).size() > 1)
				((MainActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);
			else
				((MainActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(View.GONE);

			RelativeLayout right = (RelativeLayout) ((MainActivity) mContext).mRlActionBar.getChildAt(2);
			right.getChildAt(0).setVisibility(View.VISIBLE);
			// Child 0 opens the profile menu; its item clicks go to the host, which must implement
			// PopupMenu.OnMenuItemClickListener or the cast throws.
			right.getChildAt(0).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupMenu menu = new PopupMenu(mContext, v);
					menu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) mContext);
					menu.inflate(R.menu.profile);
					menu.show();
				}
			});
			right.getChildAt(1).setVisibility(View.GONE);
			right.setVisibility(View.VISIBLE);

			ImageView home = (ImageView) ((MainActivity) mContext).mRlActionBar.getChildAt(3);
			// INVISIBLE rather than GONE keeps the home icon's space in the layout.
			home.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * This screen has no sub tabs, so any left by the previous screen are cleared.
	 */
	@Override
	public void displaySubActionBar() {
		((MainActivity) mContext).mLlSubTabs.removeAllViews();
	}

	private void initModel() {
		ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
		mModel = AC.getModel();
	}

	public void updateReferences(View rootView) {
		mListView = (ListView) rootView.findViewById(R.id.listView);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
	}

	public void showProgress(final boolean show) {
		// Each direction starts the incoming view at alpha 0 and animates it to 1 over the
		// platform's short animation time; setListener(null) clears an end listener left on that
		// view's animator by an earlier call, so an old fade cannot flip the visibilities back.
		int short_animation_duration = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);
		if (show) {
			mProgressBar.setAlpha(0);
			mProgressBar.animate().alpha(1).setDuration(short_animation_duration).setListener(null);

			// The list is hidden and the progress bar made visible only once the list's fade-out
			// ends.
			mListView.animate().alpha(0).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mListView.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
				}
			});
		} else {
			// The list is made visible at alpha 0 first so it can fade in while the progress bar
			// fades out and is then removed.
			mListView.setVisibility(View.VISIBLE);
			mListView.setAlpha(0);
			mListView.animate().alpha(1).setDuration(short_animation_duration).setListener(null);

			mProgressBar.animate().alpha(0).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mListView.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	private class GetChannelsTask extends AsyncTask<Void, Void, List<Channel>> {
		@Override
		protected List<Channel> doInBackground(Void... params) {
			// Runs the model's channel request off the main thread; a null result stands for
			// failure.
			return mModel.Channels.getChannels();
		}

		@Override
		protected void onPostExecute(List<Channel> result) {
			showProgress(false);
			// On failure the list gets no new adapter and the model's error text is shown instead.
			if (result == null) {
				Toast.makeText(mContext, mModel.Channels.getError(), Toast.LENGTH_SHORT).show();
			} else {
				ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
				mAdapter = new ChannelAdapter(mContext, R.layout.adapter_channel, ((FragmentActivity) mContext).getSupportFragmentManager(), result, ExploreFragment.this, AC.getMyAccount());
				mListView.setAdapter(mAdapter);
			}
		}
	}
}
