package ee.almefen.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * One media source of the chooser, picked by the "source" argument: bing, youtube, soundcloud,
 * giphy, location, hyperlink or twitter. The user types what to attach (for twitter: picks one of
 * their tweets), and ChooseMediaActivity finishes with RESULT_OK, an action naming the media type
 * (the code MainActivity.onActivityResult dispatches on) and the "mediaUrl" extra.
 */
public class ChooseMediaSearchFragment extends Fragment {

	private static final String SOURCE = "source";

	private Context mContext = null;
	private List<twitter4j.Status> mStatuses = null;

	//Widgets
	private EditText mEtSearch = null;
	private Button mButtonSearch = null;
	private ListView mListView = null;
	private ProgressBar mProgressBar = null;

	public static ChooseMediaSearchFragment newInstance(String source) {
		ChooseMediaSearchFragment f = new ChooseMediaSearchFragment();
		Bundle bundle = new Bundle();
		bundle.putString(SOURCE, source);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof ChooseMediaActivity) {
			mContext = activity;
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_choose_media_search, container, false);
		updateReferences(rootView);
		displayActionBar();

		final String source = getArguments().getString(SOURCE);

		if ("twitter".equals(source)) {
			mEtSearch.setVisibility(View.GONE);
			mButtonSearch.setText("Sign in to Twitter");
			mButtonSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loginToTwitter();
				}
			});

			// Signed in earlier in this chooser: the tweets can be listed at once.
			if (ChooseMediaActivity.mTwitter != null && ((ChooseMediaActivity) mContext).mTwitterOauthToken != null) {
				getTweets();
			}
		} else {
			mEtSearch.setHint(hint(source));
			mButtonSearch.setText(mContext.getString(R.string.ok));
			mButtonSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String input = mEtSearch.getText().toString().trim();
					if (input.length() > 0) {
						finishWithMedia(resultCode(source), mediaUrl(source, input));
					}
				}
			});
		}

		return rootView;
	}

	public void displayActionBar() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((ChooseMediaActivity) mContext).mRlActionBar.getLayoutParams();
		params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_height);

		TextView title = (TextView) ((ChooseMediaActivity) mContext).findViewById(R.id.tv_title);
		title.setText(mContext.getString(R.string.addMedia));

		((ChooseMediaActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);
	}

	private void updateReferences(View rootView) {
		mEtSearch = (EditText) rootView.findViewById(R.id.et_search);
		mButtonSearch = (Button) rootView.findViewById(R.id.button_search);
		mListView = (ListView) rootView.findViewById(R.id.listView);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
	}

	private static String hint(String source) {
		if ("bing".equals(source))
			return "Image URL";
		if ("youtube".equals(source))
			return "YouTube link or video id";
		if ("soundcloud".equals(source))
			return "SoundCloud track URL";
		if ("giphy".equals(source))
			return "Giphy link";
		if ("location".equals(source))
			return "Place or address";
		return "URL";
	}

	/**
	 * The action code MainActivity.onActivityResult reads for each source.
	 */
	static String resultCode(String source) {
		if ("bing".equals(source))
			return "3002";
		if ("youtube".equals(source))
			return "3003";
		if ("soundcloud".equals(source))
			return "3004";
		if ("giphy".equals(source))
			return "3005";
		if ("location".equals(source))
			return "3006";
		if ("twitter".equals(source))
			return "3008";
		return "3007";
	}

	/**
	 * Turns what the user typed into the "mediaUrl" value: the bare video id for youtube (from a
	 * watch link, a short link or the id itself), a map embed URL for a place, the embed URL for a
	 * Giphy page link, and the input itself otherwise.
	 */
	static String mediaUrl(String source, String input) {
		if ("youtube".equals(source)) {
			if (input.contains("v=")) {
				String id = Uri.parse(input).getQueryParameter("v");
				if (id != null)
					return id;
			}
			// a short link holds the id as its path
			if ("youtu.be".equals(Uri.parse(input).getHost()) && Uri.parse(input).getLastPathSegment() != null)
				return Uri.parse(input).getLastPathSegment();
			return input;
		}
		if ("location".equals(source)) {
			try {
				return "https://maps.google.com/maps?q=" + URLEncoder.encode(input, "UTF-8") + "&output=embed";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if ("giphy".equals(source) && input.contains("giphy.com/gifs/")) {
			String slug = Uri.parse(input).getLastPathSegment();
			if (slug != null)
				return "https://giphy.com/embed/" + slug.substring(slug.lastIndexOf('-') + 1);
		}
		return input;
	}

	private void finishWithMedia(String code, String url) {
		Intent data = new Intent();
		data.setAction(code);
		data.putExtra("mediaUrl", url);
		((ChooseMediaActivity) mContext).setResult(Activity.RESULT_OK, data);
		((ChooseMediaActivity) mContext).finish();
	}

	/**
	 * Gets a request token off the main thread, then opens the Twitter sign-in page. The result
	 * reaches ChooseMediaActivity.onActivityResult, which calls getTweets().
	 */
	private void loginToTwitter() {
		mProgressBar.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, RequestToken>() {
			@Override
			protected RequestToken doInBackground(Void... params) {
				RequestToken requestToken = null;
				try {
					ConfigurationBuilder builder = new ConfigurationBuilder();
					builder.setOAuthConsumerKey(ChooseMediaActivity.TWITTER_CONSUMER_KEY);
					builder.setOAuthConsumerSecret(ChooseMediaActivity.TWITTER_CONSUMER_SECRET);

					ChooseMediaActivity.mTwitter = new TwitterFactory(builder.build()).getInstance();
					requestToken = ChooseMediaActivity.mTwitter.getOAuthRequestToken(ChooseMediaActivity.TWITTER_CALLBACK_URL);
				} catch (TwitterException e) {
					e.printStackTrace();
				}
				return requestToken;
			}

			@Override
			protected void onPostExecute(RequestToken result) {
				mProgressBar.setVisibility(View.GONE);
				if (result == null) {
					Toast.makeText(mContext, "Could not reach Twitter", Toast.LENGTH_SHORT).show();
					return;
				}
				ChooseMediaActivity.mRequestToken = result;

				Intent i = new Intent(mContext, TwitterWebViewActivity.class);
				i.putExtra("URL", result.getAuthenticationURL());
				// Started from the activity so that its onActivityResult sees the plain request
				// code.
				((ChooseMediaActivity) mContext).startActivityForResult(i, ChooseMediaActivity.TWITTER_AUTH);
			}
		}.execute((Void) null);
	}

	/**
	 * Lists the signed-in user's tweets; tapping one attaches its embed URL.
	 */
	public void getTweets() {
		mButtonSearch.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, List<twitter4j.Status>>() {
			@Override
			protected List<twitter4j.Status> doInBackground(Void... params) {
				try {
					return ChooseMediaActivity.mTwitter.getUserTimeline();
				} catch (TwitterException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(List<twitter4j.Status> result) {
				mProgressBar.setVisibility(View.GONE);
				if (result == null) {
					mButtonSearch.setVisibility(View.VISIBLE);
					Toast.makeText(mContext, "Could not load your tweets", Toast.LENGTH_SHORT).show();
					return;
				}
				if (result.isEmpty()) {
					Toast.makeText(mContext, "No tweets found", Toast.LENGTH_SHORT).show();
				}
				mStatuses = result;

				List<String> texts = new ArrayList<String>();
				for (twitter4j.Status status : result) {
					texts.add(status.getText());
				}
				mListView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, texts));
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						twitter4j.Status status = mStatuses.get(position);
						finishWithMedia("3008", "https://platform.twitter.com/embed/Tweet.html?id=" + status.getId());
					}
				});
				mListView.setVisibility(View.VISIBLE);
			}
		}.execute((Void) null);
	}
}
