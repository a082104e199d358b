/*
 * Fills a searchable list with the app's users that the signed-in Twitter account follows, using a
 * Twitter client kept in the static FindFriendsActivity.mTwitter so it outlives this fragment.
 * onCreateView shows the loading view, then either loads the friends at once, when the app user
 * already has a Twitter id and a client exists, or starts the sign-in. The token fields must be
 * set before PutAccountTask runs, since it sends them to the server; its success starts
 * GetTwitterUsersTask, whose result is kept in mTwitterUsers for the search filter. The loading
 * view stays up until a task finishes or the request token fails.
 */
package ee.almefen.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import ee.almefen.android.adapter.FriendAdapter;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;

import java.util.ArrayList;
import java.util.List;

import twitter4j.IDs;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter tab of Find Friends. It signs in to Twitter through TwitterWebViewActivity (the result
 * reaches FindFriendsActivity, which sets the token fields below and runs PutAccountTask), links the
 * Twitter account, then lists the app's users among the people the user follows on Twitter.
 */
public class FindTwitterFriendsFragment extends Fragment
{
    private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    private static final int TWITTER_AUTH = 5000;

    //Model
    private Model mModel = null;

    //Context
    private Context mContext = null;

    //Twitter credentials, set by FindFriendsActivity.onActivityResult
    public String mTwitterUserId = null;
    /**
     * mTwitterUserId and this token are the values PutAccountTask sends, so both must be set
     * before it is executed.
     */
    public String mTwitterOauthToken = null;
    public String mTwitterOauthTokenSecret = null;

    //Tasks
    public PutAccountTask mPutAccountTask = null;
    private GetTwitterUsersTask mGetTwitterUsersTask = null;

    //Adapter
    private FriendAdapter mFriendAdapter = null;

    //Utils
    private List<User> mTwitterUsers = null;

    //UI
    private RelativeLayout mRlBody = null;
    private LinearLayout mLlLoading = null;
    private ListView mListView = null;
    private SearchView mSvSearch = null;

    public static FindTwitterFriendsFragment newInstance()
    {
        return new FindTwitterFriendsFragment();
    }

    @Override
    public void onAttach(Activity activity)
    {
        if(activity instanceof FindFriendsActivity)
            mContext = activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ApplicationController AC = (ApplicationController) mContext.getApplicationContext();

        View rootView = inflater.inflate(R.layout.fragment_find_twitter_friends, container, false);

        updateReferences(rootView);
        initModel();

        showProgress(true);

        mSvSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String s)
            {
                // Submitting does nothing extra; the list already follows each change of the text.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s)
            {
                // Before the friends have loaded there is nothing to filter, so typing does
                // nothing.
                if(mTwitterUsers == null)
                    return false;

                // A new adapter is built on each change: the full list for an empty query,
                // otherwise the filtered copy, with the activity's followed users passed along.
                mFriendAdapter = new FriendAdapter(mContext,
                        R.layout.adapter_community, ((FragmentActivity)mContext).getFragmentManager(),
                        s.isEmpty() ? mTwitterUsers : filterList(s), ((FindFriendsActivity)mContext).mMyFollowingUsers);
                mListView.setAdapter(mFriendAdapter);
                return false;
            }
        });

        // A Twitter client signed in earlier in this process can list the friends at once.
        if(AC.getMyUser().getTwitter_id() != 0 && FindFriendsActivity.mTwitter != null)
        {
            mGetTwitterUsersTask = new GetTwitterUsersTask();
            mGetTwitterUsersTask.execute((Void) null);
        }
        else
        {
            // The loading view stays up while the sign-in page is open; the friends load only
            // after the activity's result runs PutAccountTask.
            loginToTwitter();
        }

        return rootView;
    }

    /**
     * Gets a request token off the main thread, then opens the Twitter sign-in page. The result
     * goes to FindFriendsActivity.onActivityResult under request code 5000.
     */
    private void loginToTwitter()
    {
        new AsyncTask<Void, Void, RequestToken>()
        {
            @Override
            protected RequestToken doInBackground(Void... params)
            {
                RequestToken requestToken = null;
                try
                {
                    ConfigurationBuilder builder = new ConfigurationBuilder();
                    builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
                    builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);

                    // A new client replaces any earlier one in the shared static field, so the
                    // request token and the later calls use the same client.
                    FindFriendsActivity.mTwitter = new TwitterFactory(builder.build()).getInstance();
                    requestToken = FindFriendsActivity.mTwitter.getOAuthRequestToken(FindFriendsActivity.TWITTER_CALLBACK_URL);
                }
                catch (TwitterException e)
                {
                    e.printStackTrace();
                }
                return requestToken;
            }

            @Override
            protected void onPostExecute(RequestToken result)
            {
                // Without a request token the loading view is dropped, leaving the empty body, and
                // nothing is started.
                if(result == null)
                {
                    showProgress(false);
                    Toast.makeText(mContext, "Could not reach Twitter", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Kept in the static field so FindFriendsActivity can read it when the sign-in
                // result arrives.
                FindFriendsActivity.mRequestToken = result;

                Intent i = new Intent(mContext, TwitterWebViewActivity.class);
                i.putExtra("URL", result.getAuthenticationURL());
                // Started from the activity so that its onActivityResult sees the plain request
                // code.
                ((FindFriendsActivity) mContext).startActivityForResult(i, TWITTER_AUTH);
            }
        }.execute((Void) null);
    }

    private void initModel()
    {
        ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
        mModel = AC.getModel();
    }

    private void updateReferences(View rootView)
    {
        mRlBody = (RelativeLayout) rootView.findViewById(R.id.rl_body);
        mLlLoading = (LinearLayout) rootView.findViewById(R.id.ll_loading);
        mListView = (ListView) rootView.findViewById(R.id.listView);
        mSvSearch = (SearchView) rootView.findViewById(R.id.sv_search);
    }

    private List<User> filterList(String query)
    {
        // Case-insensitive substring match on username or name; e.g. the query "AN" keeps a user
        // named "Johanna", because "johanna" contains "an".
        List<User> filteredUsers = new ArrayList<>();

        for(User user : mTwitterUsers)
            if(user.getUsername().toLowerCase().contains(query.toLowerCase())
                || user.getName().toLowerCase().contains(query.toLowerCase()))
                filteredUsers.add(user);

        return filteredUsers;
    }

    private void showProgress(final boolean show)
    {
        // Swaps the body and the loading view at once, without animation.
        if(show)
        {
            mRlBody.setVisibility(View.GONE);
            mLlLoading.setVisibility(View.VISIBLE);
        }
        else
        {
            mRlBody.setVisibility(View.VISIBLE);
            mLlLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Links the Twitter account to the app account, then loads the friends.
     */
    class PutAccountTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... voids)
        {
            return mModel.Accounts.updateAccount(
                    null, null, null, null, null,
                    mTwitterUserId, mTwitterOauthToken, null, null, false);
        }

        @Override
        protected void onPostExecute(final String result)
        {
            // A null reply means the update failed; any non-null reply counts as success and its
            // text is not used.
            if(result == null)
            {
                // On failure the body is shown again with the model's error, and the friends are
                // not loaded.
                showProgress(false);
                Toast.makeText(mContext, mModel.Accounts.getError(), Toast.LENGTH_SHORT).show();
            }
            else
            {
                mGetTwitterUsersTask = new GetTwitterUsersTask();
                mGetTwitterUsersTask.execute((Void) null);
            }
        }
    }

    /**
     * Collects the ids of the people the user follows on Twitter, page by page, and asks the
     * server which app users they are.
     */
    private class GetTwitterUsersTask extends AsyncTask<Void, Void, List<User>>
    {
        /**
         * Set in the background when Twitter fails, so onPostExecute can tell that case from a
         * server failure, which also yields null.
         */
        private boolean mTwitterFailed = false;

        @Override
        protected List<User> doInBackground(Void... voids)
        {
            List<String> contacts = new ArrayList<String>();
            try
            {
                // A cursor of -1 asks Twitter for the first page; each reply carries the next
                // cursor, and the loop ends when it reports no next page. For example, pages of 3
                // and 2 ids leave 5 entries in contacts.
                long cursor = -1;
                IDs ids;
                do
                {
                    ids = FindFriendsActivity.mTwitter.getFriendsIDs(cursor);
                    for(long id : ids.getIDs())
                        contacts.add(String.valueOf(id));
                    cursor = ids.getNextCursor();
                }
                while(ids.hasNext());
            }
            catch (TwitterException e)
            {
                e.printStackTrace();
                mTwitterFailed = true;
                return null;
            }
            // All ids go to the server in one call, even when the list is empty; a null reply is a
            // server failure read back through getError.
            return mModel.Accounts.getContacts("twitter", contacts);
        }

        @Override
        protected void onPostExecute(final List<User> result)
        {
            // The loading view is dropped whether or not the load worked.
            showProgress(false);

            if(result == null)
            {
                Toast.makeText(mContext, mTwitterFailed ? "Could not load your Twitter friends" : mModel.Accounts.getError(), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Kept as the unfiltered list that the search filter reads.
                mTwitterUsers = result;

                mFriendAdapter = new FriendAdapter(mContext,
                        R.layout.adapter_community, ((FragmentActivity)mContext).getFragmentManager(),
                        result, ((FindFriendsActivity)mContext).mMyFollowingUsers);
                mListView.setAdapter(mFriendAdapter);
            }
        }
    }
}
