/*
 * Hosts a single SettingsFragment, added to R.id.container under the tag "SettingsFragment"
 * through the platform fragment manager. onCreate applies the theme before super.onCreate, binds
 * the action bar views, loads the shared model (redirecting to IntroActivity when it is absent),
 * adds the fragment and wires the back button. Gallery and camera results are handed to the
 * fragment found by tag. Leaving the screen, by the back key or by the action bar button, hides
 * the keyboard and passes the exit to the fragment's callTask rather than finishing here.
 */
package ee.almefen.android;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;

public class SettingsActivity extends FragmentActivity
{
    private Model mModel = null;
    private FragmentManager mFragmentManager = null;
    public RelativeLayout mRlActionBar = null;
    public LinearLayout mLlSubTabsQuestion = null;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be set before super.onCreate and setContentView so that it applies to
        // the inflated layout.
        ConnectActivity.setTheme(this);
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_settings);

        updateReferences();
        initModel();
        addFirstFragment();
        handleActionBarEvent();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery result: the returned Intent goes to the fragment whole, and the soft input mode
        // is switched so the keyboard shows when the window regains focus.
        if (requestCode == SettingsFragment.SELECT_PICTURE_SETTINGS && resultCode == RESULT_OK)
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // Found by the same tag that addFirstFragment uses when adding it.
            SettingsFragment fragment = (SettingsFragment)mFragmentManager.findFragmentByTag("SettingsFragment");
            fragment.addPicture(data);
        }
        else if (requestCode == SettingsFragment.IMAGE_CAPTURE_SETTINGS && resultCode == RESULT_OK)
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            SettingsFragment fragment = (SettingsFragment)mFragmentManager.findFragmentByTag("SettingsFragment");
            // Camera result: the bitmap is read from the "data" extra of the returned intent.
            Bitmap imageBitmap = (Bitmap)data.getExtras().get("data");
            fragment.addPicture(imageBitmap);
        }
    }


    /**
     * Add the first fragment to the container. This fragment holds for instance the first visible page
     */
    private void addFirstFragment()
    {
        // This is the platform fragment manager, not the support one, so SettingsFragment has to
        // be looked up through getFragmentManager. After a recreation it holds the restored one.
        mFragmentManager = getFragmentManager();
        // On recreation the restored fragment is already present, so returning early keeps a
        // second copy from being stacked in the container.
        if (mFragmentManager.findFragmentByTag("SettingsFragment") != null)
            return;
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.container, SettingsFragment.newInstance(), "SettingsFragment");
        // onBackPressed is overridden and never calls super, so the back key does not pop this
        // back-stack entry.
        fragmentTransaction.addToBackStack("SettingsFragment");
        fragmentTransaction.commit();
    }


    /**
     * Add a click listener to each action bar item
     */
    private void handleActionBarEvent()
    {
        // Child 1 of the action bar acts as the back button and goes through onBackPressed, so
        // both exits behave the same way.
        mRlActionBar.getChildAt(1).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
    }


    /**
     * Have a reference on each view
     */
    private void updateReferences()
    {
        mLlSubTabsQuestion = (LinearLayout)findViewById(R.id.ll_subTabsQuestion);
        mRlActionBar = (RelativeLayout)findViewById(R.id.rl_actionBar);
    }


    /**
     * Initialize the model
     */
    private void initModel()
    {
        ApplicationController AC = (ApplicationController)getApplicationContext();
        mModel = AC.getModel();

        /*
         * Without a model, send the user back to the intro screen
         */
        if (mModel == null)
        {
            Intent intent_leave = new Intent(this, IntroActivity.class);
            intent_leave.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent_leave.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent_leave);
            // onCreate carries on after finish(), so addFirstFragment and handleActionBarEvent
            // still run on the finishing activity.
            finish();
            overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        }
    }


    @Override
    public void onBackPressed()
    {
        MainActivity.setTheme(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // getCurrentFocus is null when no view has focus; the keyboard can only be hidden through
        // a focused view's window token.
        if (getCurrentFocus() != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        SettingsFragment fragment = (SettingsFragment)getFragmentManager().findFragmentByTag("SettingsFragment");
        // The exit is handed to the fragment: this method calls neither super.onBackPressed nor
        // finish.
        fragment.callTask();
    }
}
