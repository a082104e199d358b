/*
 * Shows a feed of questions for either a numbered channel or a tag, inside a MainActivity whose
 * action bar, sub-tabs, bar animations and paging offset it changes directly. onCreateView picks
 * the path. With a channel number it first runs GetDailyQuestionsTask, which may show the daily
 * poll list instead of the channel, and later pages come from GetQuestionsTask. Without one it
 * asks the model's tag source through callbacks, and QuestionByTagTask serves the endless-list
 * load. Channel paging reads and writes MainActivity's shared mOffset, while tag paging uses this
 * fragment's own mOffset. onAttach must have stored the MainActivity in mContext before
 * onCreateView, since almost every step casts it.
 */
package ee.almefen.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import ee.almefen.android.adapter.QuestionAdapter;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.Question;
import ee.almefen.android.net.Request;
import ee.almefen.android.view.BaseFragment;
import ee.almefen.android.view.EndlessListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list touch listener, which shows or hides the host's bars, and as the
 * endless-list listener, whose loadData fetches the next page.
 */
public class QuestionFragment extends Fragment implements BaseFragment, View.OnTouchListener,
		EndlessListView.EndlessListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Keys for the arguments Bundle that newInstance writes and the three getters read back.
	 */
	private static final String CHANNEL_NAME = "channel_name";
	private static final String CHANNEL_NUMBER = "channel_number";
	private static final String SORT = "sort";
	private static final String VALUE = "value";
	private GetQuestionsTask mTask = null;
	private GetDailyQuestionsTask mDailyQuestionsTask = null;
	/**
	 * Channel rows shown by the adapter after a first load. onCreateView reuses this list when the
	 * view is rebuilt instead of fetching again, and null means nothing has loaded yet.
	 */
	private List<Question> mGetQuestionsValue = null;
	private QuestionByTagTask mQuestionByTagTask = null;
	private Model mModel = null;
	private QuestionAdapter mAdapter = null;
	/**
	 * Set to this in onCreateView, so that anonymous listeners and result handlers can pass the
	 * fragment on to QuestionAdapter and GetQuestionsTask.
	 */
	private Fragment mFragment = null;
	/**
	 * Holds the host only when it is a MainActivity, and is cast to MainActivity throughout the
	 * class.
	 */
	private Context mContext = null;
	/**
	 * Copied from the arguments in onCreateView and read by displayQuestionByTagSubTabs to pick
	 * which tab is highlighted.
	 */
	private String mSort = null;
	private String mLinkMore = null;
	/**
	 * Row count used as the next offset by the tag feed; it is also advanced when the daily poll
	 * is shown. Channel paging uses MainActivity's mOffset instead.
	 */
	private int mOffset = 0;

	/* VIEWS */
	private EndlessListView mListView = null;
	private ProgressBar mProgressBar = null;
	private Button mButtonFindFriends = null;
	private SwipeRefreshLayout mSwipeRefreshLayout = null;

	/**
	 * Returns a new instance of this fragment for the given channel.
	 */
	public static QuestionFragment newInstance(int channel_number, final String channel_name, String sort) {
		// A channel_number of -1 selects the tag feed named by channel_name, and any other number
		// selects a channel feed. Channel feeds pass a null name, which is what getChannelName
		// later tests.
		QuestionFragment f = new QuestionFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(CHANNEL_NUMBER, channel_number);
		bundle.putString(CHANNEL_NAME, channel_name);
		bundle.putString(SORT, sort);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		// For any other host, mContext is left unset.
		if (activity instanceof MainActivity) {
			mContext = activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// This cancels the tag feed requests queued under this tag, so their callbacks do not
		// touch views after destroy.
		ApplicationController.getInstance(mContext).getRequestQueue().cancelAll("QuestionFragmentGetQuestionsByTag");
		super.onDestroy();
	}

	public String getChannelName() {
		return getArguments() != null ? getArguments().getString(CHANNEL_NAME, null) : null;
	}

	public String getSort() {
		return getArguments() != null ? getArguments().getString(SORT, null) : null;
	}

	/**
	 * Returns -1 both when there are no arguments and when the key is missing, and -1 is the value
	 * that selects the tag feed.
	 */
	public int getChannelNumber() {
		return getArguments() != null ? getArguments().getInt(CHANNEL_NUMBER, -1) : -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_question, container, false);
		// The list, progress bar, button and swipe layout fields must point into this new root
		// view before anything below uses them.
		updateReferences(rootView);
		initModel();
		mSort = getSort();
		// The body runs only when a model exists and the host's action bar has layout params;
		// otherwise the host is asked to restart the app.
		if ((mModel != null) && ((MainActivity) mContext != null) && (((MainActivity) mContext).mActionBar != null)
				&& (((MainActivity) mContext).mActionBar.getLayoutParams() != null)) {
			displayActionBar();
			displaySubActionBar();

			mFragment = this;

			// Adds an empty header as tall as the bar drawn over the list, so the first rows are
			// not hidden under it. Channel feeds, which have no name, use the double height and
			// tag feeds the single height.
			LinearLayout header = new LinearLayout(mContext);
			int resource;
			if (getChannelName() == null) {
				resource = R.dimen.action_bar_height_double;
			} else {
				resource = R.dimen.action_bar_height;
			}
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					mContext.getResources().getDimensionPixelSize(resource));
			header.setLayoutParams(params);
			// Stops a second header from being added when the list already carries one.
			if (mListView.getHeaderViewsCount() == 0) {
				mListView.addHeaderView(header);
			}

			if (getChannelNumber() != -1) {
				// Null means a first load, which shows the spinner and starts the daily-poll
				// check. Otherwise the view is being rebuilt and the rows kept from before are
				// shown without a fetch.
				if (mGetQuestionsValue == null) {
					// show Progress Spinner
					showProgress(true);

					mDailyQuestionsTask = new GetDailyQuestionsTask(this);
					mDailyQuestionsTask.execute((Void) null);
				} else {
					mAdapter = new QuestionAdapter(mContext, R.layout.adapter_question,
							((FragmentActivity) mContext).getSupportFragmentManager(), mGetQuestionsValue, this,
							null);
					mListView.setAdapter(mAdapter);
					// paging goes on after the rows kept
					((MainActivity) mContext).mOffset = mGetQuestionsValue.size();
				}

				// Pull to refresh resets the shared offset to 0, so setOnResultGetQuestionsTask
				// replaces the adapter instead of appending to it.
				mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						((MainActivity) mContext).mOffset = 0;
						mTask = new GetQuestionsTask(getChannelNumber(), mFragment);
						mTask.execute((Void) null);
					}
				});
			} else {
				// Tag feed: the model gets a cache listener and a network listener, both of which
				// feed setOnResultGetQuestionsByTagTask, plus the request tag that onDestroy
				// cancels. The last argument is true here and false on refresh.
				mModel.Tags.getQuestionsByTag(getChannelName(), mSort, new Request.Listener() {

					@Override
					public boolean onResponse(String data) {
						System.out.println("onSuccessCache");
						setOnResultGetQuestionsByTagTask(data);
						return false;
					}
				}, new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						System.out.println("onSuccessTask");
						System.out.println(result);
						setOnResultGetQuestionsByTagTask(result);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("onErrorTask");
					}
				}, "QuestionFragmentGetQuestionsByTag", true);
				// Refresh repeats the tag request. On failure the error listener stops the spinner
				// itself, because on success setOnResultGetQuestionsByTagTask does that.
				mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						((MainActivity) mContext).mOffset = 0;
						mModel.Tags.getQuestionsByTag(getChannelName(), mSort, new Request.Listener() {

							@Override
							public boolean onResponse(String data) {
								System.out.println("onSuccessCache");
								setOnResultGetQuestionsByTagTask(data);
								return false;
							}
						}, new Response.Listener<String>() {

							@Override
							public void onResponse(String result) {
								System.out.println("onSuccessTask");
								System.out.println(result);
								setOnResultGetQuestionsByTagTask(result);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								System.out.println("onErrorTask");
								mSwipeRefreshLayout.setRefreshing(false);
							}
						}, "QuestionFragmentGetQuestionsByTag", false);
					}
				});
			}

			// Touch drives showing and hiding of the bars, and the endless listener calls loadData
			// when the list wants more rows.
			mListView.setOnTouchListener(this);
			mListView.setLoadingView(R.layout.loading_layout);
			mListView.setListener(this);

			mButtonFindFriends.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, FindFriendsActivity.class);
					startActivity(intent);
					((MainActivity) mContext).overridePendingTransition(R.anim.activity_open_translate,
							R.anim.activity_close_scale);
				}
			});

			// The refresh spinner starts one bar height down and travels to two bar heights, so it
			// appears below the bar that overlays the list.
			mSwipeRefreshLayout.setProgressViewOffset(false, mContext.getResources().getDimensionPixelSize(
					R.dimen.action_bar_height), mContext.getResources().getDimensionPixelSize(R.dimen.action_bar_height)
					* 2);
			mSwipeRefreshLayout.setColorScheme(R.color.purple, R.color.blue, R.color.green, R.color.yellow,
					R.color.red);
		} else {
			((MainActivity) mContext).restartApp();
		}

		return rootView;
	}

	/**
	 * Fragment-level refresh callback: it shows a toast and stops the spinner after 2000 ms
	 * without loading anything. In onCreateView the swipe layout gets its own anonymous listeners.
	 */
	@Override
	public void onRefresh() {
		Toast.makeText(mContext, "Refresh", Toast.LENGTH_SHORT).show();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}, 2000);
	}

	private void getQuestionsByTagTask(String url) {
		// Builds a GET request for the given url and passes the body to
		// setOnResultGetQuestionsByTagTask, the same handler the model callbacks use.
		StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, url,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String result) {
				setOnResultGetQuestionsByTagTask(result);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Each request carries the headers built by Request.getHeader for this context.
				return Request.getHeader(mContext, true);
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				// The body bytes are decoded with the platform default charset, and the cache
				// entry comes from Request.parseIgnoreCacheHeaders.
				return Response.success(new String(response.data), Request.parseIgnoreCacheHeaders(response));
			}
		};

		// Queued on the shared application request queue under a tag that can be used to cancel
		// it.
		ApplicationController.getInstance(mContext).addToRequestQueue(request, "QuestionFragmentGetQuestionsByTagTask");
	}

	/**
	 * Expects a JSON object whose "response" array holds one question object per element, each
	 * mapped with Gson; for example {"response":[{..},{..}]} gives two rows and mOffset 2. The
	 * adapter is always replaced, so if both the cache and network listeners fire, the later
	 * result replaces the earlier one. On a JSONException the list stays as it was, but the
	 * spinner has already stopped.
	 */
	private void setOnResultGetQuestionsByTagTask(String result) {
		try {
			mSwipeRefreshLayout.setRefreshing(false);

			JSONObject json = new JSONObject(result);
			List<Question> listQuestions = new ArrayList<Question>();
			JSONArray array = json.getJSONArray("response");
			for (int i = 0; i < array.length(); i++) {
				listQuestions.add(new Gson().fromJson(array.get(i).toString(), Question.class));
			}

			mAdapter = new QuestionAdapter(mContext, R.layout.adapter_question, ((FragmentActivity) mContext)
					.getSupportFragmentManager(), listQuestions, mFragment, null);
			mListView.setAdapter(mAdapter);

			// The next tag page starts after these rows.
			mOffset = listQuestions.size();

			// Child 0 of the host bar is used as the title and child 3 as the home icon, here and
			// in displayActionBar, so the bar layout has to keep that order.
			final TextView title = (TextView) (((MainActivity) mContext).mRlActionBar.getChildAt(0));
			final ImageView home = (ImageView) (((MainActivity) mContext).mRlActionBar.getChildAt(3));

			title.setText("#" + getChannelName());
			home.setVisibility(View.INVISIBLE);
			title.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mListView.smoothScrollToPosition(0);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see ee.almefen.android.view.BaseFragment#displayActionBar()
	 */
	@Override
	public void displayActionBar() {
		// Sets the host bar height, slides the bars back in if they are hidden, and sets up the
		// stack indicator, menu button, title and home icon for this feed.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((MainActivity) mContext).mActionBar
				.getLayoutParams();
		// Double height for channel feeds, which show sub-tabs under the bar, and single height
		// for tag feeds.
		if (getChannelName() == null) {
			params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height_double);
		} else {
			params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
		}
		// If the bars were hidden by scrolling, they are animated back in when this fragment is
		// displayed.
		if (((MainActivity) mContext).mTopBarState == MainActivity.BarState.HIDDEN) {
			((MainActivity) mContext).mActionBar.startAnimation(((MainActivity) mContext).animTopBarDown);
			((MainActivity) mContext).mBottomTabs.startAnimation(((MainActivity) mContext).animBottomBarUp);
		}
		if (((MainActivity) mContext).mStacks == null) {
			((MainActivity) mContext).restartApp();
		} else {
			// Child 1 is shown only when the current tab's stack holds more than one fragment.
			if (((MainActivity) mContext).mStacks.get(((MainActivity) mContext).mCurrentTab).size() > 1) {
				((MainActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);
			} else {
				((MainActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(View.GONE);
			}

			// Child 2 holds two buttons. The first opens the profile popup menu and the second is
			// hidden.
			RelativeLayout right = (RelativeLayout) (((MainActivity) mContext).mRlActionBar.getChildAt(2));
			right.getChildAt(0).setVisibility(View.VISIBLE);
			right.getChildAt(0).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					PopupMenu menu = new PopupMenu(mContext, v);
					// The host must implement PopupMenu.OnMenuItemClickListener, or this cast
					// throws a ClassCastException.
					menu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) mContext);
					menu.inflate(R.menu.profile);
					menu.show();
				}
			});
			right.getChildAt(1).setVisibility(View.GONE);
			right.setVisibility(View.VISIBLE);

			TextView title = (TextView) (((MainActivity) mContext).mRlActionBar.getChildAt(0));
			ImageView home = (ImageView) (((MainActivity) mContext).mRlActionBar.getChildAt(3));

			if (getChannelName() != null) {
				title.setText("#" + getChannelName());
				home.setVisibility(View.INVISIBLE);
				title.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mListView.smoothScrollToPosition(0);
					}
				});
			} else {
				title.setText("");
			}

			// With an empty title, which is the channel case, the home icon takes its place. It is
			// rotated 180 degrees, darkened with a multiply filter, and scrolls the list to the
			// top when tapped.
			if (title.getText().toString().contentEquals("")) {
				// The resource is decoded and rotated again on every call.
				home.setImageBitmap(rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.ic_home), 180));
				home.getDrawable().setColorFilter(getResources().getColor(R.color.black_transparent_30), PorterDuff.Mode.MULTIPLY);
				home.setVisibility(View.VISIBLE);
				home.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListView.smoothScrollToPosition(0);
					}
				});
			} else {
				home.setVisibility(View.INVISIBLE);
			}
			((TextView) ((MainActivity) mContext).findViewById(R.id.tv_title)).setText("");
		}
	}

	/**
	 * Returns a new bitmap of src rotated by degree, with filtering on. createBitmap maps the
	 * source bounds through the matrix and shifts the result to start at 0,0; at 180 degrees the
	 * width and height stay the same.
	 */
	public Bitmap rotateImage(Bitmap src, float degree) {
		// create a matrix object
		Matrix matrix = new Matrix();
		// set the rotation of the matrix
		matrix.postRotate(degree);
		// create a new bitmap from the original using the matrix to transform
		// the result
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	/* (non-Javadoc)
	 * @see ee.almefen.android.view.BaseFragment#displaySubActionBar()
	 */
	@Override
	public void displaySubActionBar() {
		((MainActivity) mContext).mLlSubTabs.removeAllViews();
		// -1 means a tag feed, which gets sort tabs; channel feeds get the Hot and New channel
		// tabs.
		if (getChannelNumber() != -1) {
			displayAllQuestionsSubTabs();
		} else {
			displayQuestionByTagSubTabs();
		}
	}

	/**
	 * Adds Popular and New tabs. Tapping one pushes a new tag fragment, sorted by "trending" or
	 * "date", onto the current tab's stack and then highlights the tab that matches mSort.
	 */
	private void displayQuestionByTagSubTabs() {
		// add subtabs
		final String[] titles = { "Popular", "New" };
		for (int i = 0; i < titles.length; i++) {
			final TextView tv = new TextView(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, android.widget.RadioGroup.LayoutParams.MATCH_PARENT);
			// Zero width with weight 0.5 splits the row equally between the two tabs.
			params.weight = (float) 0.5;
			tv.setTextColor(mContext.getResources().getColor(R.color.black_transparent_30));
			tv.setGravity(Gravity.CENTER);
			tv.setText(titles[i]);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String sort = null;
					if (tv.getText().toString().contentEquals("Popular")) {
						sort = "trending";
					} else if (tv.getText().toString().contentEquals("New")) {
						sort = "date";
					}
					((MainActivity) mContext).pushFragments(((MainActivity) mContext).mCurrentTab, newInstance(-1,
							getChannelName(), sort), true, true);
				}
			});
			((MainActivity) mContext).mLlSubTabs.addView(tv, params);
		}

		// "trending" highlights tab 0 and "date" tab 1, and any other sort falls back to 0. A null
		// mSort throws a NullPointerException at contentEquals.
		int position = 0;
		if (mSort.contentEquals("trending")) {
			position = 0;
		} else if (mSort.contentEquals("date")) {
			position = 1;
		}
		colorSubTabs(position);
	}

	/**
	 * Hot maps to channel 2 and New to channel 0, and each has its own tab key in the host. A tap
	 * pushes a new channel fragment when that tab's stack is empty, and otherwise pushes the
	 * stack's last fragment again, so each tab keeps its own history.
	 */
	private void displayAllQuestionsSubTabs() {
		// add subtabs
		final String[] titles = { "Hot", "New" };
		for (int i = 0; i < titles.length; i++) {
			final TextView tv = new TextView(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, android.widget.RadioGroup.LayoutParams.MATCH_PARENT);
			params.weight = (float) 0.5;
			tv.setTextColor(mContext.getResources().getColor(R.color.black_transparent_30));
			tv.setGravity(Gravity.CENTER);
			tv.setText(titles[i]);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int channel = 2;
					if (tv.getText().toString().contentEquals("Hot")) {
						((MainActivity) mContext).mCurrentTab = "tab_question_hot";
						((MainActivity) mContext).mPreviousQuestionTab = "tab_question_hot";
						channel = 2;
					} else if (tv.getText().toString().contentEquals("New")) {
						((MainActivity) mContext).mCurrentTab = "tab_question_new";
						((MainActivity) mContext).mPreviousQuestionTab = "tab_question_new";
						channel = 0;
					}
					if (((MainActivity) mContext).mStacks.get(((MainActivity) mContext).mCurrentTab).size() == 0) {
						((MainActivity) mContext).pushFragments(((MainActivity) mContext).mCurrentTab, newInstance(
								channel, null, null), true, true);
					} else {
						((MainActivity) mContext).pushFragments(((MainActivity) mContext).mCurrentTab,
								((MainActivity) mContext).mStacks.get(((MainActivity) mContext).mCurrentTab)
										.lastElement(), true, false);
					}
				}
			});
			((MainActivity) mContext).mLlSubTabs.addView(tv, params);
		}

		int position = 0;
		// Channel 2 highlights tab 0 and channel 0 tab 1; any other channel falls back to tab 0.
		if (getChannelNumber() == 2) {
			position = 0;
		} else if (getChannelNumber() == 0) {
			position = 1;
		}
		colorSubTabs(position);
	}

	/**
	 * Dims every sub-tab and then makes the one at pos white. pos must be below the child count,
	 * or getChildAt returns null.
	 */
	private void colorSubTabs(int pos) {
		for (int i = 0; i < ((MainActivity) mContext).mLlSubTabs.getChildCount(); i++) {
			TextView tv = (TextView) ((MainActivity) mContext).mLlSubTabs.getChildAt(i);
			tv.setTextColor(mContext.getResources().getColor(R.color.black_transparent_30));
		}
		((TextView) ((MainActivity) mContext).mLlSubTabs.getChildAt(pos)).setTextColor(Color.WHITE);
	}

	private void setOnResultGetQuestionsTask(List<Question> page) {
		// Offset 0 means a first load or a pull-to-refresh, so the adapter is replaced. Any other
		// offset appends the page to the list. The first page's list is the adapter's own, which
		// the later pages are added to: it keeps every row loaded so far for onCreateView.
		if (((MainActivity) mContext).mOffset == 0) {
			mGetQuestionsValue = page;
			mAdapter = new QuestionAdapter(mContext, R.layout.adapter_question, ((FragmentActivity) mContext)
					.getSupportFragmentManager(), mGetQuestionsValue, this, null);
			mListView.setAdapter(mAdapter);
		} else {
			// A null page is skipped on append, yet the shared offset still moves on by 20, the
			// page size every fetch here requests, whatever the real row count. For example, a
			// first page of 20 followed by a page of 7 leaves the offset at 40.
			if ((page != null) && (mListView != null)) {
				mListView.addNewData(page);
			}
		}

		((MainActivity) mContext).mOffset = ((MainActivity) mContext).mOffset + 20;
	}

	/**
	 * Fetches one page of 20 rows for a channel at MainActivity's current offset on a background
	 * thread. It then stops the first-load indicator, marks the end of data on a short or empty
	 * page, and updates the list and the bar.
	 */
	private class GetQuestionsTask extends AsyncTask<Void, Void, List<Question>> {
		private Fragment mFragment = null;
		private int mChannelNumber = -1;

		public GetQuestionsTask(int channel_number, Fragment fragment) {
			mChannelNumber = channel_number;
			mFragment = fragment;
		}

		private boolean containsId(List<Question> questions, int id) {
			boolean found = false;
			for (Question question : questions) {
				if (question.getId() == id) {
					found = true;
					return found;
				}
			}
			return found;
		}

		@Override
		protected List<Question> doInBackground(Void... params) {
			// The shared offset is read on the worker thread. The refresh listener and
			// setOnResultGetQuestionsTask write it on the UI thread.
			return mModel.Channels.getQuestionsByChannel(mChannelNumber, 20, ((MainActivity) mContext).mOffset);
		}

		@Override
		protected void onPostExecute(List<Question> result) {

			// Only a first page ends the refresh spinner or the progress view, whichever one
			// started the load.
			if (((MainActivity) mContext).mOffset == 0) {
				if (mSwipeRefreshLayout.isRefreshing()) {
					mSwipeRefreshLayout.setRefreshing(false);
				} else {
					showProgress(false);
				}
			}

			// A null or empty result is treated as the end of data. The find-friends button appears
			// only if nothing was ever loaded.
			if ((result == null) || result.isEmpty()) {
				mLinkMore = null;

				mListView.setNoMoreData(true);
				mListView.setLoading(false);
				mListView.scrollTo(0, 0);

				if ((mGetQuestionsValue == null) || (mGetQuestionsValue.size() == 0)) {
					mButtonFindFriends.setVisibility(View.VISIBLE);
				}
			} else if (result != null) {
				// Fewer than 20 rows means this is the last page; for example, a page of 13 rows
				// is still shown, but further loads stop.
				if (result.size() < 20) {
					mListView.setNoMoreData(true);
					mListView.setLoading(false);
				}

				setOnResultGetQuestionsTask(result);
			}
			// After every page the title is hidden, the rotated home icon is shown in its place,
			// and the sub-tabs are rebuilt.
			final ImageView home = (ImageView) (((MainActivity) mContext).mRlActionBar.getChildAt(3));
			((TextView) (((MainActivity) mContext).mRlActionBar.getChildAt(0))).setVisibility(View.GONE);
			home.setVisibility(View.VISIBLE);
			home.setImageBitmap(rotateImage(
					BitmapFactory.decodeResource(((MainActivity) mContext).getResources(), R.drawable.ic_home), 180));
			home.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.black_transparent_30), PorterDuff.Mode.MULTIPLY);
			home.setVisibility(View.VISIBLE);

			home.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListView.smoothScrollToPosition(0);
				}
			});
			displaySubActionBar();
		}
	}

	/**
	 * First load for a channel. It fetches 20 rows from channel 420 and shows them as the daily
	 * poll when the stored id is not among them; otherwise it loads the channel's first page in
	 * the same background pass.
	 */
	private class GetDailyQuestionsTask extends AsyncTask<Void, Void, Boolean> {
		private Fragment mFragment = null;
		private List<Question> mDailyQuestions = null;
		private List<Question> mQuestions = null;

		public GetDailyQuestionsTask(Fragment fragment) {
			mFragment = fragment;
		}

		/**
		 * An id of -1, meaning nothing is stored yet, always counts as absent, so the very first
		 * run shows the poll.
		 */
		private boolean containsId(List<Question> questions, int id) {
			boolean found = false;
			if (id != -1) {
				for (Question question : questions) {
					if (question.getId() == id) {
						found = true;
						System.out.println("return true id = " + question.getId());
						return found;
					}
				}
				System.out.println("false");
				return found;
			} else {
				System.out.println("return false");
				return found;
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			mDailyQuestions = mModel.Channels.getQuestionsByChannel(420, 20, 0);

			// The seen-poll id is kept in the private "MyPref" preferences under "daily_poll".
			SharedPreferences pref = mContext.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

			// show the daily poll only when the last seen poll id is not among the fetched ones
			if ((mDailyQuestions != null) && (mDailyQuestions.size() > 0)
					&& !containsId(mDailyQuestions, pref.getInt("daily_poll", -1))) {
				System.out.println("PREF1 = " + pref.getInt("daily_poll", -1));
				SharedPreferences.Editor editor = pref.edit();
				// Stores the first fetched id. Example: with stored -1 and fetched ids 9, 8, 7,
				// the poll is shown and 9 is saved; the next first load finds 9 and loads the
				// channel instead.
				editor.putInt("daily_poll", mDailyQuestions.get(0).getId());
				editor.commit();
				return true;
			} else {
				System.out.println("PREF2 = " + pref.getInt("daily_poll", -1));
				// The channel page is fetched here so that onPostExecute can show it without
				// starting a second task.
				mQuestions = mModel.Channels.getQuestionsByChannel(getChannelNumber(), 20, ((MainActivity) mContext).mOffset);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// False or null means channel results. They get the same first-page and end-of-data
			// handling as GetQuestionsTask.
			if ((result == null) || !result) {
				if (((MainActivity) mContext).mOffset == 0) {
					if (mSwipeRefreshLayout.isRefreshing()) {
						mSwipeRefreshLayout.setRefreshing(false);
					} else {
						showProgress(false);
					}
				}

				if ((mQuestions == null) || mQuestions.isEmpty()) {
					mLinkMore = null;

					mListView.setNoMoreData(true);
					mListView.setLoading(false);
					mListView.scrollTo(0, 0);

					if ((mGetQuestionsValue == null) || (mGetQuestionsValue.size() == 0)) {
						mButtonFindFriends.setVisibility(View.VISIBLE);
					}
				} else if (mQuestions != null) {
					if (mQuestions.size() < 20) {
						mListView.setNoMoreData(true);
						mListView.setLoading(false);
					}

					// Rows go to the list first and then to setOnResultGetQuestionsTask, which at
					// offset 0 sets a new adapter over them and moves the shared offset on by 20.
					mListView.addNewData(mQuestions);

					setOnResultGetQuestionsTask(mQuestions);
				}
			} else {
				// Poll branch: the poll rows get their own adapter and the "#Daily Poll" title,
				// the sub-tabs are cleared and the home icon is hidden. mGetQuestionsValue stays
				// null here.
				showProgress(false);
				mSwipeRefreshLayout.setRefreshing(false);
				mAdapter = new QuestionAdapter(mContext, R.layout.adapter_question, ((FragmentActivity) mContext)
						.getSupportFragmentManager(), mDailyQuestions, mFragment, null);
				mListView.setAdapter(mAdapter);
				mOffset += mDailyQuestions.size();

				final TextView title = (TextView) (((MainActivity) mContext).mRlActionBar.getChildAt(0));
				final ImageView home = (ImageView) (((MainActivity) mContext).mRlActionBar.getChildAt(3));

				title.setText("#Daily Poll");
				home.setVisibility(View.INVISIBLE);
				title.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mListView.smoothScrollToPosition(0);
					}
				});
				title.setVisibility(View.VISIBLE);
				home.setVisibility(View.GONE);
				((MainActivity) mContext).mLlSubTabs.removeAllViews();
			}
		}
	}

	/**
	 * Must run on each newly inflated root view, because these fields always point into the last
	 * layout passed in.
	 */
	public void updateReferences(View rootView) {
		mListView = (EndlessListView) rootView.findViewById(R.id.listView);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		mButtonFindFriends = (Button) rootView.findViewById(R.id.button_find_friends);
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl);
	}

	/**
	 * Cross-fades the list and the progress bar over the platform's short animation time. When
	 * showing, both visibilities switch only when the list's fade ends; when hiding, the list is
	 * made visible at once. Showing also hides the find-friends button.
	 */
	public void showProgress(final boolean show) {
		int short_animation_duration = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);
		if (show) {
			mButtonFindFriends.setVisibility(View.GONE);
			mProgressBar.setAlpha(0f);
			mProgressBar.animate().alpha(1f).setDuration(short_animation_duration).setListener(null);
			mListView.animate().alpha(0f).setDuration(short_animation_duration)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mListView.setVisibility(View.GONE);
							mProgressBar.setVisibility(View.VISIBLE);
						}
					});
		} else {
			mListView.setVisibility(View.VISIBLE);
			mListView.setAlpha(0f);
			mListView.animate().alpha(1f).setDuration(short_animation_duration).setListener(null);
			mProgressBar.animate().alpha(0f).setDuration(short_animation_duration)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mListView.setVisibility(View.VISIBLE);
							mProgressBar.setVisibility(View.GONE);
						}
					});
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Compares where the finger lifts with where it pressed, a point stored on the host. No
		// movement or a downward drag slides the action, tab and cash bars in if they are hidden,
		// and an upward drag slides them out if they are shown. Nothing happens while the list has
		// no child views, and returning false lets the list still scroll.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			((MainActivity) mContext).startY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float endY = event.getY();
			View child = mListView.getChildAt(0);
			if (child != null) {
				if (endY >= ((MainActivity) mContext).startY) {
					if (((MainActivity) mContext).mTopBarState == MainActivity.BarState.HIDDEN) {
						((MainActivity) mContext).mActionBar
								.startAnimation(((MainActivity) mContext).animTopBarDown);
						((MainActivity) mContext).mBottomTabs
								.startAnimation(((MainActivity) mContext).animBottomBarUp);
						((MainActivity) mContext).mCashBar
								.startAnimation(((MainActivity) mContext).animCashBarUp);
					}
				} else {
					if (((MainActivity) mContext).mTopBarState == MainActivity.BarState.SHOWN) {
						((MainActivity) mContext).mActionBar.startAnimation(((MainActivity) mContext).animTopBarUp);
						((MainActivity) mContext).mBottomTabs
								.startAnimation(((MainActivity) mContext).animBottomBarDown);
						((MainActivity) mContext).mCashBar.startAnimation(((MainActivity) mContext).animCashBarDown);
					}
				}
			}
			break;
		}
		return false;
	}

	@Override
	public void loadData() {
		// Called by the list when it wants the next page. It loads only when the adapter already
		// holds at least 20 rows, so a first page of 12 ends paging at once. Channel feeds use
		// GetQuestionsTask and tag feeds use QuestionByTagTask.
		if ((mListView != null) && (mAdapter.getCount() >= 20)) {
			if (getChannelNumber() != -1) {
				mTask = new GetQuestionsTask(getChannelNumber(), this);
				mTask.execute((Void) null);
			} else {
				mQuestionByTagTask = new QuestionByTagTask(getChannelName(), getSort(), this);
				mQuestionByTagTask.execute((Void) null);
			}
		} else {
			mListView.setLoading(false);
			mListView.setNoMoreData(true);
		}
	}

	/**
	 * Fetches one tag page at this fragment's mOffset through the model's synchronous
	 * getQuestionsByTag overload. Afterwards the list is marked as having no more data, whether or
	 * not rows came back, and any rows are appended.
	 */
	private class QuestionByTagTask extends AsyncTask<Void, Void, List<Question>> {
		private String mTag = null;
		private Fragment mFragment = null;
		private String mSort = null;

		public QuestionByTagTask(final String tag, final String sort, Fragment fragment) {
			mTag = tag;
			mFragment = fragment;
			mSort = sort;
		}

		@Override
		protected List<Question> doInBackground(Void... params) {
			return mModel.Tags.getQuestionsByTag(mTag, mSort, null, Integer.valueOf(mOffset));
		}

		@Override
		protected void onPostExecute(List<Question> result) {
			mLinkMore = null;

			mListView.setNoMoreData(true);
			mListView.setLoading(false);
			mListView.scrollTo(0, 0);

			// The footer loading view is removed before the rows are added.
			mListView.hideFooter();

			if (result != null) {
				mListView.addNewData(result);
			}
		}
	}

	/**
	 * Keeps one Model on the application object, creating and storing it on first use, so later
	 * calls get the same instance.
	 */
	private void initModel() {
		ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
		mModel = AC.getModel();
		if (mModel == null) {
			mModel = new Model(mContext);
			AC.setModel(mModel);
		}
	}
}
