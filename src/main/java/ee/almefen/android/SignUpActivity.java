/*
 * Runs the first sign-up step: it collects a username and a full name, checks in a background task
 * whether the username is free, and if so starts SignUpConfirmActivity with both values. onCreate
 * creates a new Model and installs it in the application object, so later screens that read the
 * shared model get this instance. Pressing next copies the field texts into fields before the task
 * starts, and showProgress cross-fades the form and a progress panel around the check. The back
 * key and the action bar's left image both finish with the same transition.
 */
package ee.almefen.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;

public class SignUpActivity extends Activity
{
    /**
     * Extra keys under which the values are passed to SignUpConfirmActivity.
     */
    private static final String FULL_NAME = "full_name";
    private static final String USERNAME = "username";

    private IsUsernameAvailableTask mIsUsernameAvailableTask = null;

    /**
     * Copy of the username field taken when next is pressed; the background task reads this copy
     * instead of the view.
     */
    private String mUsername = null;
    private String mFullName = null;
    private Model mModel = null;
    private String mPassword = null;
    private String mEmail = null;


    private EditText mEtUsername = null;
    private EditText mEtFullName = null;
    private Button mButtonNext = null;
    private RelativeLayout mRlBody = null;
    private RelativeLayout mRlProgress = null;
    private ImageView mIvPrevious = null;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        initModel();
        updateReferences();

        mButtonNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The progress panel goes up before the check starts, and every branch of
                // onPostExecute calls showProgress(false) to bring the form back.
                showProgress(true);
                // Text is read here on the main thread, because doInBackground must not touch
                // views.
                mUsername = mEtUsername.getText().toString();
                mFullName = mEtFullName.getText().toString();
                // A new task is created on each press, since an AsyncTask instance can execute
                // only once.
                mIsUsernameAvailableTask = new IsUsernameAvailableTask();
                mIsUsernameAvailableTask.execute();
            }
        });

        mIvPrevious.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
                overridePendingTransition(R.anim.activity_close_translate_2, R.anim.activity_close_translate);
            }
        });
    }


    /**
     * Create a new model and share it with the application
     */
    private void initModel()
    {
        // A new Model replaces whatever the application held, so entering sign-up starts from a
        // fresh model.
        mModel = new Model(this);

        ApplicationController AC = (ApplicationController)getApplicationContext();
        AC.setModel(mModel);
    }


    private void updateReferences()
    {
        mEtUsername = (EditText)findViewById(R.id.et_username);
        mEtFullName = (EditText)findViewById(R.id.et_full_name);
        mButtonNext = (Button)findViewById(R.id.button_next);
        mRlBody = (RelativeLayout)findViewById(R.id.rl_body);
        mRlProgress = (RelativeLayout)findViewById(R.id.rl_progress);

        /*
         * Image views
         */
        mIvPrevious = (ImageView)findViewById(R.id.iv_actionBar_left);
    }


    /**
     * Shows a spinning wheel when the connection is loading
     *
     * @param show whether to show the progress view instead of the form
     */
    private void showProgress(final boolean show)
    {
        // Same cross-fade as elsewhere: the incoming panel fades in, the outgoing one fades out,
        // and visibilities are switched only when the outgoing fade ends.
        int short_animation_duration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        if (show)
        {
            mRlProgress.setAlpha(0f);
            mRlProgress.animate().alpha(1f).setDuration(short_animation_duration).setListener(null);
            mRlBody.animate().alpha(0f).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation)
                {
                    mRlBody.setVisibility(View.GONE);
                    mRlProgress.setVisibility(View.VISIBLE);
                }
            });
        }
        else
        {
            // The form is made visible at alpha 0 before it fades in; the end callback repeats
            // VISIBLE and hides the progress panel.
            mRlBody.setVisibility(View.VISIBLE);
            mRlBody.setAlpha(0f);
            mRlBody.animate().alpha(1f).setDuration(short_animation_duration).setListener(null);
            mRlProgress.animate().alpha(0f).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation)
                {
                    mRlBody.setVisibility(View.VISIBLE);
                    mRlProgress.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Handle the case where the user wants to execute the onBackPressed action
     */
    @Override
    public void onBackPressed()
    {
        finish();
        overridePendingTransition(R.anim.activity_close_translate_2, R.anim.activity_close_translate);
    }


    private class IsUsernameAvailableTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Runs off the main thread; onPostExecute treats null as an error, FALSE as taken and
            // anything else as available.
            return mModel.Voices.isUsernameAvailable(mUsername);
        }


        @Override
        protected void onPostExecute(final Boolean result)
        {
            if (result == null)
            {
                showProgress(false);
                Toast.makeText(SignUpActivity.this, mModel.Voices.getError(), Toast.LENGTH_SHORT).show();
            }
            else if (result.booleanValue() == false)
            {
                showProgress(false);
                Toast.makeText(SignUpActivity.this, getString(R.string.usernameAlreadyTaken), Toast.LENGTH_SHORT).show();
            }
            else
            {
                /*
                 * Display the next activity
                 */
                Intent intent = new Intent(SignUpActivity.this, SignUpConfirmActivity.class);
                // Both values travel as extras under the keys above, so the next screen reads them
                // with the same names.
                intent.putExtra(USERNAME, mUsername);
                intent.putExtra(FULL_NAME, mFullName);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_open_translate_2);
                // The form is restored after the next activity starts, so coming back to this
                // screen shows the form rather than the spinner.
                showProgress(false);
            }
        }
    }
}
