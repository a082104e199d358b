/*
 * Fragment that lists the user's Facebook contacts and lets them filter the list, search the
 * server or send an invite by email or text message. onCreateView binds the views, shows the
 * loading panel and then takes one of two paths. If the account already has a Facebook id,
 * GetFacebookUsersTask loads contacts directly. Otherwise loginToFacebook runs the Facebook login
 * and a Graph "me" request, stores the token and id, and PutAccountTask sends them to the account
 * before GetFacebookUsersTask runs. The tasks share the fields mModel, mContext, mFacebookUsers
 * and mFriendAdapter with the fragment.
 */
package ee.almefen.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import ee.almefen.android.adapter.FriendAdapter;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also handles the photo popup menu; picked or captured images come back through the hosting
 * activity, which passes them to the addPicture overloads.
 */
public class FindFacebookFriendsFragment extends Fragment implements PopupMenu.OnMenuItemClickListener
{
    //Model
    private Model mModel = null;

    //Context
    private Context mContext = null;

    //Task
    public GetFacebookUsersTask mGetFacebookUsersTask = null;
    /**
     * Created on each search submit, so this holds only the most recent search task.
     */
    public GetUsersFromSearchTask mGetUsersFromSearchTask = null;

    //Adapter
    private FriendAdapter mFriendAdapter = null;

    //Utils
    private List<User> mFacebookUsers = null;
    /**
     * Written by the Graph callback in loginToFacebook and read by PutAccountTask, so it must be
     * set before that task runs.
     */
    private String mFacebookToken = null;
    private String mFacebookId = null;

    //Tasks
    private PutAccountTask mPutAccountTask = null;

    //UI
    private RelativeLayout mRlBody = null;
    private ListView mListView = null;
    private ProgressBar mProgressBar = null;
    private ImageView mIvAvatar = null;
    public EditText mEtUsername = null;
    public EditText mEtFullName = null;
    public EditText mEtBio = null;
    public Switch mSwitchGender = null;
    public TextView mTvBirthday = null;
    public TextView mTvTerms = null;
    public TextView mTvFeedback = null;
    public TextView mTvPolicy = null;
    public TextView mTvCredits = null;
    public Button mButtonLogout = null;
    private SearchView mSvSearch = null;
    private LinearLayout mLlLoading = null;
    private Button mButtonText = null;
    private Button mButtonMail = null;

    //Static data
    public static final int IMAGE_CAPTURE_SETTINGS = 3003;
    /**
     * Request codes for the activity's onActivityResult: 3002 for a gallery pick and 3003 for a
     * camera capture.
     */
    public static final int SELECT_PICTURE_SETTINGS = 3002;

    public static FindFacebookFriendsFragment newInstance()
    {
        return new FindFacebookFriendsFragment();
    }

    @Override
    public void onAttach(Activity activity)
    {
        // mContext stays null for any other host, and every later cast of mContext to
        // FindFriendsActivity relies on this check.
        if(activity instanceof FindFriendsActivity)
            mContext = activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Kept final so the anonymous click listeners below can read the current account's
        // username.
        final ApplicationController AC = (ApplicationController) mContext.getApplicationContext();

        final View rootView = inflater.inflate(R.layout.fragment_find_facebook_friends, container, false);

        //UI References
        updateReferences(rootView);

        //Model initialization
        initModel();

        // The loading panel stays until GetFacebookUsersTask finishes and calls
        // showProgress(false).
        showProgress(true);

        mSvSearch.requestFocus();

        //Email button
        mButtonMail.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                android.content.Intent intentEmail = new Intent(android.content.Intent.ACTION_SEND);
                intentEmail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
                intentEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, "Try this awesome app");
                // The message body begins with the current account's username, read when the
                // button is clicked.
                intentEmail.putExtra(android.content.Intent.EXTRA_TEXT, AC.getMyAccount().getUsername() + " invites you to try the Voice app https://app.example/download");
                intentEmail.setType("message/rfc822");
                mContext.startActivity(android.content.Intent.createChooser(intentEmail, "Choose an email provider:"));
            }
        });

        //Text message button
        mButtonText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String number = "";
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null));
                // The SMS app receives the invite text in the "sms_body" extra, with the same
                // wording as the email.
                it.putExtra("sms_body", AC.getMyAccount().getUsername() + " invites you to try the Voice app https://app.example/download");
                mContext.startActivity(it);
            }
        });

        //Load users
        if(AC.getMyUser().getFacebook_id() != 0)
        {
            mGetFacebookUsersTask = new GetFacebookUsersTask();
            mGetFacebookUsersTask.execute((Void) null);
        }
        else
        {
            loginToFacebook();
        }

        return rootView;
    }

    /**
     * Starts the chain login, then Graph "me" request, then PutAccountTask, then
     * GetFacebookUsersTask, each step started from the callback of the one before.
     */
    private void loginToFacebook()
    {
        ((FindFriendsActivity) mContext).mCallbackManager = CallbackManager.Factory.create();

        // The callback manager is stored on the hosting activity, so the activity holds the same
        // manager this login callback is registered on.
        LoginManager.getInstance().registerCallback(((FindFriendsActivity)mContext).mCallbackManager,
                new FacebookCallback<LoginResult>()
                {
                    @Override
                    public void onSuccess(final LoginResult loginResult)
                    {
                        System.out.println("onSuccess");

                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response)
                                    {
                                        try
                                        {
                                            // The token is read before the JSON field, so a
                                            // JSONException on "id" leaves the token set,
                                            // mFacebookId null, and PutAccountTask still runs.
                                            mFacebookToken = loginResult.getAccessToken().getToken();
                                            mFacebookId = object.getString("id");
                                        }
                                        catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }

                                        mPutAccountTask = new PutAccountTask();
                                        mPutAccountTask.execute((Void) null);
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // Only id, name and link are requested, and only "id" is read from the
                        // response.
                        parameters.putString("fields", "id,name,link");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel()
                    {
                        // Cancel and error only print a line, so the loading panel stays visible.
                        System.out.println("onCancel");
                    }

                    @Override
                    public void onError(FacebookException e)
                    {
                        System.out.println("onError");
                    }
                });

        // The fragment itself starts the login, asking for the listed read permissions.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends", "email"));
    }

    /**
     * Resolves a gallery result to a file path through the MediaStore DATA column, then decodes
     * that file into the avatar view. It assumes the query returns a cursor with at least one row.
     */
    public void addPicture(Intent data)
    {
        Uri selectedImage = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = mContext.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();

        mIvAvatar.setImageBitmap(BitmapFactory.decodeFile(picturePath));
    }

    /**
     * Used for camera results, where the bitmap arrives directly instead of as a content Uri.
     */
    public void addPicture(Bitmap data)
    {
        mIvAvatar.setImageBitmap(data);
    }

    private void initModel()
    {
        ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
        //Model initialization
        mModel = AC.getModel();
    }

    /**
     * Must run before any other UI method, because every view field starts null until it is bound
     * here.
     */
    private void updateReferences(View rootView)
    {
        //UI References
        mRlBody = (RelativeLayout) rootView.findViewById(R.id.rl_body);
        mLlLoading = (LinearLayout) rootView.findViewById(R.id.ll_loading);
        mListView = (ListView) rootView.findViewById(R.id.listView);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mIvAvatar = (ImageView) rootView.findViewById(R.id.iv_avatar);
        mEtUsername = (EditText) rootView.findViewById(R.id.et_username);
        mEtFullName = (EditText) rootView.findViewById(R.id.et_full_name);
        mEtBio = (EditText) rootView.findViewById(R.id.et_bio);
        mSwitchGender = (Switch) rootView.findViewById(R.id.switch_gender);
        mTvBirthday = (TextView) rootView.findViewById(R.id.tv_birthday);
        mTvTerms = (TextView) rootView.findViewById(R.id.tv_terms);
        mTvPolicy = (TextView) rootView.findViewById(R.id.tv_privacy);
        mTvCredits = (TextView) rootView.findViewById(R.id.tv_credits);
        mTvFeedback = (TextView) rootView.findViewById(R.id.tv_feedback);
        mButtonLogout = (Button) rootView.findViewById(R.id.button_logout);
        mSvSearch = (SearchView) rootView.findViewById(R.id.sv_search);

        //Change search text color
        int id = mSvSearch.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) mSvSearch.findViewById(id);
        textView.setTextColor(Color.WHITE);

        mButtonMail = (Button) rootView.findViewById(R.id.button_mail);
        mButtonText = (Button) rootView.findViewById(R.id.button_text);
    }

    /**
     * Matches users whose username or name contains the query, ignoring case; for example "an"
     * matches username "danny" and name "Anna". It is only called from the query listener, which
     * is installed after mFacebookUsers is set, so the list is non-null there.
     */
    private List<User> filterList(String query)
    {
        List<User> filteredUsers = new ArrayList<>();

        for(User user : mFacebookUsers)
            if(user.getUsername().toLowerCase().contains(query.toLowerCase())
                || user.getName().toLowerCase().contains(query.toLowerCase()))
                filteredUsers.add(user);

        return filteredUsers;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        // Stays false for any item other than library or camera, letting the menu treat it as
        // unhandled.
        boolean handled = false;

        switch (menuItem.getItemId())
        {
            case R.id.library:
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");

                // Ensure that there's an activity to handle the intent
                if (intent.resolveActivity(mContext.getPackageManager()) != null)
                    ((FindFriendsActivity) mContext).startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE_SETTINGS);

                //Return
                handled = true;

                break;
            case R.id.camera:
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null)
                    ((FindFriendsActivity) mContext).startActivityForResult(takePictureIntent, IMAGE_CAPTURE_SETTINGS);

                //Return
                handled = true;

                break;
        }

        return handled;
    }

    /**
     * Shows the progress UI and hides the body.
     */
    private void showProgress(final boolean show)
    {
        // The body and the loading panel are never visible together: one is always GONE while the
        // other is VISIBLE.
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
     * Runs a server-side search for a submitted query and shows the results in place of the
     * Facebook list.
     */
    private class GetUsersFromSearchTask extends AsyncTask<Void, Void, List<User>>
    {
        //Utils
        private String mQuery = null;

        public GetUsersFromSearchTask(String query)
        {
            mQuery = query;
        }

        @Override
        protected List<User> doInBackground(Void... voids)
        {
            // Runs off the main thread because the model call may block on the network.
            return mModel.Searchs.getUsersFromSearch(mQuery);
        }

        @Override
        protected void onPostExecute(final List<User> result)
        {
            //Populate List
            mFriendAdapter = new FriendAdapter(mContext,
                    R.layout.adapter_community, ((FragmentActivity)mContext).getFragmentManager(),
                    result, ((FindFriendsActivity)mContext).mMyFollowingUsers);
            mListView.setAdapter(mFriendAdapter);
        }
    }

    private class GetFacebookUsersTask extends AsyncTask<Void, Void, List<User>>
    {
        @Override
        protected List<User> doInBackground(Void... voids)
        {
            // Asks the model for the account's Facebook contacts; a null result signals failure,
            // with the message read from getError().
            return mModel.Accounts.getContacts("facebook", null);
        }

        @Override
        protected void onPostExecute(final List<User> result)
        {
            //Show main content
            showProgress(false);

            // On failure only a toast is shown and the list stays empty; an empty result shows the
            // body with no adapter and no search listener.
            if(result == null)
            {
                Toast.makeText(mContext, mModel.Accounts.getError(), Toast.LENGTH_SHORT).show();
            }
            else if(result.size() > 0)
            {
                //List of users (I use this list for the filter)
                mFacebookUsers = result;

                final ApplicationController AC = (ApplicationController) mContext.getApplicationContext();

                //Populate List
                mFriendAdapter = new FriendAdapter(mContext,
                        R.layout.adapter_community, ((FragmentActivity)mContext).getFragmentManager(),
                        result, ((FindFriendsActivity)mContext).mMyFollowingUsers);
                mListView.setAdapter(mFriendAdapter);

                //SearchView
                mSvSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener()
                {
                    @Override
                    public boolean onQueryTextSubmit(String s)
                    {
                        mGetUsersFromSearchTask = new GetUsersFromSearchTask(s);
                        mGetUsersFromSearchTask.execute();
                        // Returning false leaves the SearchView's default submit handling in place
                        // after the server search starts.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s)
                    {
                        // An empty query restores the full cached list, and any other text is
                        // filtered locally on each keystroke without a server call.
                        if (s.isEmpty())
                        {
                            mFriendAdapter = new FriendAdapter(mContext,
                                    R.layout.adapter_community, ((FragmentActivity)mContext).getFragmentManager(),
                                    mFacebookUsers, ((FindFriendsActivity)mContext).mMyFollowingUsers);
                            mListView.setAdapter(mFriendAdapter);
                        }
                        else
                        {
                            mFriendAdapter = new FriendAdapter(mContext,
                                    R.layout.adapter_community, ((FragmentActivity)mContext).getFragmentManager(),
                                    filterList(s), ((FindFriendsActivity)mContext).mMyFollowingUsers);
                            mListView.setAdapter(mFriendAdapter);
                        }

                        return false;
                    }
                });
            }
        }
    }

    /**
     * Links the Facebook id and token to the account, then loads contacts on success.
     */
    private class PutAccountTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... voids)
        {
            // Only the Facebook id and token are passed; the other arguments are null and the
            // final flag is false.
            return mModel.Accounts.updateAccount(
                    null, null, null, null, null, null, null,
                    mFacebookId, mFacebookToken, false);
        }

        @Override
        protected void onPostExecute(final String result)
        {
            // A null result means the update failed; the toast shows the model's error, and
            // because contacts are never loaded the loading panel stays up.
            if(result == null)
            {
                Toast.makeText(mContext, mModel.Accounts.getError(), Toast.LENGTH_SHORT).show();
            }
            else
            {
                //Get facebook users
                mGetFacebookUsersTask = new GetFacebookUsersTask();
                mGetFacebookUsersTask.execute((Void) null);
            }
        }
    }
}
