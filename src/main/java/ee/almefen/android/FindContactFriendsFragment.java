/*
 * Shows the app users whose accounts match e-mail addresses in the device contacts, and lets the
 * user filter that list or search the server. onCreateView binds the views, takes the shared model
 * from the application controller, shows the loading view, wires the e-mail and SMS invite
 * buttons, and starts GetContactUsersTask. That task gathers contact e-mails off the UI thread
 * through getNameEmailDetails, asks the model for matching users, then shows the list and installs
 * the search listener. Typing filters the stored list locally; submitting runs
 * GetUsersFromSearchTask. LoginFacebookTask, on success, starts PutAccountTask, which in turn
 * reloads the contacts; much of the code casts mContext to FindFriendsActivity.
 */
package ee.almefen.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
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

import ee.almefen.android.adapter.FriendAdapter;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.User;

import java.util.ArrayList;
import java.util.List;

public class FindContactFriendsFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {

    /*
     * intent codes
     */
    public static final int SELECT_PICTURE_SETTINGS = 3002;
    /**
     * Request codes passed to the host activity's startActivityForResult in onMenuItemClick, so
     * results come back to the activity's onActivityResult rather than to this fragment.
     */
    public static final int IMAGE_CAPTURE_SETTINGS = 3003;

    /*
     * model
     */
    private Model mModel = null;

    /*
     * context
     */
    private Context mContext = null;

    /*
     * data
     */
    public GetContactUsersTask mGetContactUsersTask = null;
    /**
     * Replaced on every search submit; an earlier task still running is not cancelled, so
     * whichever finishes last sets the adapter.
     */
    public GetUsersFromSearchTask mGetUsersFromSearchTask = null;

    /**
     * Never updated in place: each result, query change or search builds a new adapter and sets it
     * on mListView.
     */
    private FriendAdapter mFriendAdapter = null;

    /**
     * Stays null until GetContactUsersTask gets a non-empty result; it then holds the full
     * unfiltered list that filterList reads and that an empty query restores.
     */
    private List<User> mContactUsers = null;

    private String mFacebookToken = null;

    /**
     * Read by LoginFacebookTask and PutAccountTask inside doInBackground, so they send whatever
     * values these fields hold when each task runs.
     */
    private String mFacebookId = null;

    /*
     * tasks
     */
    private LoginFacebookTask mLoginFacebookTask = null;
    private PutAccountTask mPutAccountTask = null;

    /**
     * UI references
     */
    // relative layouts
    private RelativeLayout mRlBody = null;
    private ListView mListView = null;

    private ProgressBar mProgressBar = null;
    private ImageView mIvAvatar = null;

    // edit text
    public EditText mEtUsername = null;
    public EditText mEtFullName = null;
    public EditText mEtBio = null;

    // switch
    public Switch mSwitchGender = null;

    // text views
    public TextView mTvBirthday = null;
    public TextView mTvTerms = null;

    public TextView mTvFeedback = null;
    public TextView mTvPolicy = null;
    public TextView mTvCredits = null;

    // button
    public Button mButtonLogout = null;
    private SearchView mSvSearch = null;
    private LinearLayout mLlLoading = null;
    private Button mButtonText = null;
    private Button mButtonMail = null;

    /**
     * Fragment constructor.
     */
    public FindContactFriendsFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FindContactFriendsFragment.
     */
    public static FindContactFriendsFragment newInstance() {
        return new FindContactFriendsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        // mContext is kept only when the host is FindFriendsActivity, because later code casts it
        // to that class to reach mMyFollowingUsers and startActivityForResult.
        if (activity instanceof FindFriendsActivity) {
            mContext = activity;
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured by both click listeners below; getMyAccount is read when a button is clicked,
        // not when the view is created.
        ApplicationController AC = (ApplicationController) mContext.getApplicationContext();


        View rootView = inflater.inflate(R.layout.fragment_find_facebook_friends, container, false);

        // obtain references
        updateReferences(rootView);



        // init model
        initModel();

        // show pregress
        showProgress(true);

        // The search view gets focus right away, while the loading view is still covering the
        // body.
        mSvSearch.requestFocus();

        mButtonMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // ACTION_SEND goes through a chooser, so the user picks the sending app each time.
            Intent intentEmail = new Intent(android.content.Intent.ACTION_SEND);

            intentEmail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});
            intentEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, "Try this awesome app");
            intentEmail.putExtra(android.content.Intent.EXTRA_TEXT,
                    AC.getMyAccount().getUsername() + " invites you to try the Voice app https://voice.example/download");
            // needed to view only email providers
            intentEmail.setType("message/rfc822");
            mContext.startActivity(Intent.createChooser(intentEmail, "Choose an email provider:"));
            }
        });
        mButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = "";
                // An sms: URI with ACTION_VIEW opens a messaging app; the invite text travels in
                // the "sms_body" extra.
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.fromParts( "sms", number, null));
                it.putExtra("sms_body",
                        AC.getMyAccount().getUsername() + " invites you to try the Voice app https://voice.example/download");
                mContext.startActivity(it);
            }
        });

        // running async task to get contact users
        mGetContactUsersTask = new GetContactUsersTask();
        // The list is loaded as soon as the view exists. The loading view stays up until the
        // result arrives.
        mGetContactUsersTask.execute();

        return rootView;
    }


    /**
     * Called from GetContactUsersTask.doInBackground, so it runs off the UI thread and needs
     * contact read access. It runs one query for all contacts, then one e-mail query per contact,
     * and returns a flat list of addresses only, with duplicates kept. For example, two contacts,
     * one with two addresses and one with none, cost three queries and yield a list of two
     * e-mails.
     */
    public ArrayList<String> getNameEmailDetails() {
        ArrayList<String> names = new ArrayList<>();
        ContentResolver cr = mContext.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                // The contact id is bound as a selection argument, and each e-mail cursor is
                // closed before the next contact is read, so only one is open at a time.
                Cursor cur1 = cr.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{id}, null);
                while (cur1.moveToNext()) {
                    // to get the contact e-mail addresses
                    String email = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    names.add(email);
                }
                cur1.close();
            }
        }
        cur.close();
        return names;
    }

    /**
     * Turns a picked image's content URI into a file path through the MediaStore DATA column, then
     * decodes the full-size file on the calling thread and shows it in the avatar view.
     */
    public void addPicture(Intent data) {
        Uri selectedImage = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = mContext.getContentResolver().query(
                selectedImage, filePathColumn, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();
        Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
        mIvAvatar.setImageBitmap(bitmap);
    }

    /**
     * Variant for an already decoded bitmap, such as one returned by a camera capture.
     */
    public void addPicture(Bitmap data) {
        mIvAvatar.setImageBitmap(data);
    }

    /**
     * initialize model
     */
    private void initModel() {
        // The model comes from the application object, so it is shared with other screens rather
        // than created here.
        ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
        mModel = AC.getModel();
    }

    /**
     * Update UI references
     */
    private void updateReferences(View rootView) {
        // layout
        mRlBody = (RelativeLayout) rootView.findViewById(R.id.rl_body);
        mLlLoading = (LinearLayout) rootView.findViewById(R.id.ll_loading);
        mListView = (ListView) rootView.findViewById(R.id.listView);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // avatar
        mIvAvatar = (ImageView) rootView.findViewById(R.id.iv_avatar);

        // edit text
        mEtUsername = (EditText) rootView.findViewById(R.id.et_username);
        mEtFullName = (EditText) rootView.findViewById(R.id.et_full_name);
        mEtBio = (EditText) rootView.findViewById(R.id.et_bio);

        // switch
        mSwitchGender = (Switch) rootView.findViewById(R.id.switch_gender);

        // text views
        mTvBirthday = (TextView) rootView.findViewById(R.id.tv_birthday);
        mTvTerms = (TextView) rootView.findViewById(R.id.tv_terms);

        mTvPolicy = (TextView) rootView.findViewById(R.id.tv_privacy);

        mTvCredits = (TextView) rootView.findViewById(R.id.tv_credits);
        mTvFeedback = (TextView) rootView.findViewById(R.id.tv_feedback);
        //button
        mButtonLogout = (Button) rootView.findViewById(R.id.button_logout);

        // search view
        mSvSearch = (SearchView) rootView.findViewById(R.id.sv_search);
        // SearchView's text field has no public accessor, so it is looked up by its platform id
        // name to set its text colour to white; this depends on that internal id existing.
        int id = mSvSearch.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) mSvSearch.findViewById(id);
        textView.setTextColor(Color.WHITE);

        mButtonMail = (Button) rootView.findViewById(R.id.button_mail);

        mButtonText = (Button) rootView.findViewById(R.id.button_text);


    }

    /**
     * Case-insensitive substring match on username or name; for example "an" keeps a user named
     * "Anna" or one whose username is "dan". It returns a new list and leaves mContactUsers
     * unchanged. It is called only for non-empty text, after mContactUsers has been set.
     */
    private List<User> filterList(String value) {
        List<User> list = new ArrayList<>();
        for (User u : mContactUsers) {
            if (u.getUsername().toLowerCase().contains(value.toLowerCase()) || u.getName().toLowerCase().contains(value.toLowerCase())) {
                list.add(u);
            }
        } return list;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Both branches check resolveActivity first, so nothing is started when no app can handle
        // the intent; the item still counts as handled and returns true.
        switch (item.getItemId()) {
            case R.id.library:
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                    ((FindFriendsActivity) mContext).startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE_SETTINGS);
                }
                return true;
            case R.id.camera:
                Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
                    ((FindFriendsActivity) mContext).startActivityForResult(takePictureIntent, IMAGE_CAPTURE_SETTINGS);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Shows the progress UI and hides the form.
     */
    private void showProgress(final boolean show) {
        // The body and the loading view are always toggled together, so exactly one of them is
        // visible.
        if (show) {
            mRlBody.setVisibility(View.GONE);
            mLlLoading.setVisibility(View.VISIBLE);
        } else {
            mRlBody.setVisibility(View.VISIBLE);
            mLlLoading.setVisibility(View.GONE);
        }
    }

    /*
     * tasks
     */
    /**
     * Get users from search task.
     */
    private class GetUsersFromSearchTask extends AsyncTask<Void, Void, List<User>> {

        private String mQuery = null;

        public GetUsersFromSearchTask(String query) {
            mQuery = query;
        }

        /**
         * Runs the server search off the UI thread with the query captured when the task was made.
         */
        @Override
        protected List<User> doInBackground(Void... params) {
            return mModel.Searchs.getUsersFromSearch(mQuery);
        }

        @Override
        protected void onPostExecute(final List<User> users) {
            // Server results replace whatever the local filter showed; mContactUsers is not
            // touched, so clearing the query brings back the contact list.
            mFriendAdapter = new FriendAdapter(mContext, R.layout.adapter_community, ((FragmentActivity) mContext).getFragmentManager(),
                    users,
                    ((FindFriendsActivity)mContext).mMyFollowingUsers);
            mListView.setAdapter(mFriendAdapter);
        }
    }

    /**
     * Get users matching the device contacts' e-mail addresses task
     */
    private class GetContactUsersTask extends AsyncTask<Void, Void, List<User>> {

        @Override
        protected List<User> doInBackground(Void... params) {
            // Sends the literal "phone" together with every contact e-mail gathered on this worker
            // thread.
            return mModel.Accounts.getContacts("phone", getNameEmailDetails());
        }

        @Override
        protected void onPostExecute(final List<User> users) {
            // A null result means the request failed, and the model's error is shown. An empty
            // list sets no adapter or search listener.
            showProgress(false);
            if (users == null) {
                Toast.makeText(mContext, mModel.Accounts.getError(), Toast.LENGTH_SHORT).show();
            } else if (users.size() > 0) {
                mContactUsers = users;


                // setting adapter
                ApplicationController applicationContext = (ApplicationController) mContext.getApplicationContext();
                // The same FriendAdapter constructor is used everywhere, always with the host
                // activity's mMyFollowingUsers, so each row is built against the current following
                // list.
                mFriendAdapter = new FriendAdapter(mContext, R.layout.adapter_community, ((FragmentActivity) mContext).getFragmentManager(),
                        users,
                        ((FindFriendsActivity)mContext).mMyFollowingUsers);
                mListView.setAdapter(mFriendAdapter);
                // The search listener is installed only after a non-empty result has been stored
                // in mContactUsers, so filterList never runs before that list exists.
                mSvSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Each submit starts a new server search; returning false leaves the
                        // SearchView's default submit handling in place.
                        mGetUsersFromSearchTask = new GetUsersFromSearchTask(query);
                        mGetUsersFromSearchTask.execute();
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Clearing the query restores the full loaded list. Any other text builds
                        // a fresh adapter over the filtered copy, so mContactUsers itself is
                        // never narrowed.
                        if (newText.isEmpty()) {
                            mFriendAdapter = new FriendAdapter(mContext, R.layout.adapter_community, ((FragmentActivity) mContext).getFragmentManager(),
                                    mContactUsers,
                                    ((FindFriendsActivity)mContext).mMyFollowingUsers);
                            mListView.setAdapter(mFriendAdapter);
                        } else {
                            mFriendAdapter = new FriendAdapter(mContext, R.layout.adapter_community, ((FragmentActivity) mContext).getFragmentManager(),
                                    filterList(newText),
                                    ((FindFriendsActivity)mContext).mMyFollowingUsers);
                            mListView.setAdapter(mFriendAdapter);
                        }
                        // Returning false tells the SearchView that its own default handling
                        // should still run.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Update Account task.
     */
    private class PutAccountTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Only the stored id and token are sent; the other fields are passed as null and the
            // last flag as false.
            return mModel.Accounts.updateAccount(null, null, null, null,
                    null, null, null, mFacebookId, mFacebookToken, false);
        }

        @Override
        protected void onPostExecute(final String userId) {
            if (userId == null) {
                Toast.makeText(mContext, mModel.Accounts.getError(), Toast.LENGTH_SHORT).show();
            } else {
                // running async task to get contact users
                mGetContactUsersTask = new GetContactUsersTask();
                mGetContactUsersTask.execute();
            }
        }
    }

    /**
     * Login through Facebook task
     */
    public class LoginFacebookTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String result;
            try {
                // The client version string is "android_v" followed by the package's versionName;
                // if the package lookup throws NameNotFoundException, the result is null, which
                // onPostExecute handles the same way as a failed login.
                result = mModel.OAuth.login("mobile", null, null, "android_v" + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName, mFacebookId, mFacebookToken, null, null, null);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (result == null) {
                // On failure the chain stops here with the model's OAuth error, and no account
                // update or contact reload happens.
                Toast.makeText(mContext, mModel.OAuth.getError(), Toast.LENGTH_SHORT).show();
            } else {
                // Successful login starts the chain: PutAccountTask, then GetContactUsersTask.
                mPutAccountTask = new PutAccountTask();
                mPutAccountTask.execute();
            }
        }
    }
}
