/*
 * Serves a share screen for a question whose id arrives in the "question_id" extra. The done
 * button leaves the screen, and tapping the embed-code text opens a dialog asking for an email
 * address. Confirming the dialog starts SendEmbedCodeTask, which calls the shared model's
 * Voices.sendEmbedCode off the main thread and reports the outcome in a toast. The model comes
 * from the application object, and without one the user is sent to LoginActivity.
 */
package ee.almefen.android;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;

public class ShareActivity extends FragmentActivity
{
    private Model mModel = null;
    private FragmentManager mFragmentManager = null;
    /**
     * Holds the most recent send; each OK press replaces it with a new task, since an AsyncTask
     * instance can execute only once.
     */
    private SendEmbedCodeTask mSendEmbedCodeTask = null;


    /**
     * Stays -1 until onCreate reads the launching intent's extra.
     */
    private int mQuestionId = -1;
    private Button mButtonDone = null;
    private TextView mTvEmbedCode = null;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        MainActivity.setTheme(this);
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_share);

        updateReferences();
        initModel();

        // getExtras() must be non-null, so the launching intent has to carry extras; if
        // "question_id" is absent among them, getInt returns 0.
        mQuestionId = getIntent().getExtras().getInt("question_id");

        mButtonDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        mTvEmbedCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is forced on as the dialog opens, and each dialog button toggles it
                // once more to take it back down.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
                // The dialog is built from an empty builder and then configured through
                // AlertDialog's own setters, all before show() is called.
                final AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);

                final EditText et = new EditText(ShareActivity.this);
                // The email-address variation asks the keyboard for an email layout for the field.
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                et.setHint("Email");
                et.requestFocus();
                dialog.setView(et);

                dialog.setTitle("Send me the embed code");
                dialog.setMessage("For your blog, website, tumblr");

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                });

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        // The text is sent as typed, empty or not, together with the id read in
                        // onCreate.
                        mSendEmbedCodeTask = new SendEmbedCodeTask(mQuestionId, et.getText().toString());
                        mSendEmbedCodeTask.execute();
                    }
                });

                dialog.show();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SettingsFragment.SELECT_PICTURE_SETTINGS && resultCode == RESULT_OK)
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            SettingsFragment fragment = (SettingsFragment)mFragmentManager.findFragmentByTag("SettingsFragment");
            fragment.addPicture(data);
        }
        else if (requestCode == SettingsFragment.IMAGE_CAPTURE_SETTINGS && resultCode == RESULT_OK)
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            SettingsFragment fragment = (SettingsFragment)mFragmentManager.findFragmentByTag("SettingsFragment");
            Bitmap imageBitmap = (Bitmap)data.getExtras().get("data");
            fragment.addPicture(imageBitmap);
        }
    }


    /**
     * Sends one embed-code request for a fixed id and email; as an inner class it reads the
     * activity's mModel and shows toasts with the activity as context.
     */
    private class SendEmbedCodeTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Shadows the activity field of the same name; this copy is fixed at construction, so the
         * running task keeps the id it started with.
         */
        private int mQuestionId = -1;
        private String mEmail = null;


        public SendEmbedCodeTask(int question_id, String email)
        {
            mQuestionId = question_id;
            mEmail = email;
        }


        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Runs on a background thread; the id is sent as a decimal string, so 42 becomes "42".
            return mModel.Voices.sendEmbedCode(mEmail, String.valueOf(mQuestionId));
        }


        @Override
        protected void onPostExecute(Boolean result)
        {
            ApplicationController AC = (ApplicationController)getApplicationContext();

            // A null result signals failure, and the error text then comes from Voices.getError on
            // the application's model.
            if (result == null)
            {
                /*
                 * Display an error message
                 */
                Toast.makeText(ShareActivity.this, AC.getModel().Voices.getError(), Toast.LENGTH_SHORT).show();
            }
            else
            {
                /*
                 * Confirm that the message was sent
                 */
                Toast.makeText(ShareActivity.this, "The message is sent", Toast.LENGTH_SHORT).show();
            }
        }
    }


    private void updateReferences()
    {
        mButtonDone = (Button)findViewById(R.id.button_done);
        mTvEmbedCode = (TextView)findViewById(R.id.tv_embed_code);
    }


    /**
     * Initialize the model
     */
    private void initModel()
    {
        ApplicationController AC = (ApplicationController)getApplicationContext();
        mModel = AC.getModel();

        /*
         * Without a model, send the user back to the login screen
         */
        if (mModel == null)
        {
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing LoginActivity in
            // the task, and NEW_TASK allows starting it from this context.
            Intent intent_leave = new Intent(this, LoginActivity.class);
            intent_leave.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent_leave.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent_leave);
            finish();
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
        }
    }


    /**
     * Handle the case where the user wants to execute the onBackPressed action
     */
    @Override
    public void onBackPressed()
    {
        MainActivity.setTheme(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The keyboard is hidden through the focused view's window token, and only when some view
        // holds focus.
        if (getCurrentFocus() != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        // Closes the screen with the same custom transition used on the redirect to login.
        finish();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
