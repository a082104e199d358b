/*
 * Sends a typed e-mail address to the model's recover call and shows the reply or the error as a
 * toast. onCreate makes sure a shared Model exists; the send button then disables itself and shows
 * the progress bar before starting RecoverTask, whose onPostExecute restores both. The back key
 * and the action bar's left icon both close the screen with the same slide-out animation.
 */
package ee.almefen.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;

/**
 * Forgotten password screen, opened from LoginActivity. It sends the typed e-mail address to the
 * recover call and shows the server's reply.
 */
public class ForgottenPasswordActivity extends Activity {

	private Model mModel = null;
	private RecoverTask mRecoverTask = null;

	//Widgets
	private EditText mEtEmail = null;
	private Button mButtonSend = null;
	private ProgressBar mProgressBar = null;
	private ImageView mIvPrevious = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgotten_password);

		initModel();
		updateReferences();

		mButtonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button keeps a second request from starting while one is running.
				mButtonSend.setEnabled(false);
				mProgressBar.setVisibility(View.VISIBLE);

				// The text is passed as typed: it is not trimmed or checked, so an empty address
				// still reaches the server call.
				mRecoverTask = new RecoverTask(mEtEmail.getText().toString());
				mRecoverTask.execute();
			}
		});

		mIvPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ForgottenPasswordActivity.this.finish();
				ForgottenPasswordActivity.this.overridePendingTransition(R.anim.activity_close_translate_2, R.anim.activity_close_translate);
			}
		});
	}

	private void initModel() {
		ApplicationController AC = (ApplicationController) getApplicationContext();
		mModel = AC.getModel();
		// When the application holds no model yet, one is built here and stored on it so later
		// screens reuse it.
		if (mModel == null) {
			mModel = new Model(ForgottenPasswordActivity.this);
			AC.setModel(mModel);
		}
	}

	private void updateReferences() {
		mEtEmail = (EditText) findViewById(R.id.et_email);
		mButtonSend = (Button) findViewById(R.id.button_send);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mIvPrevious = (ImageView) findViewById(R.id.iv_actionBar_left);
	}

	@Override
	public void onBackPressed() {
		ForgottenPasswordActivity.this.finish();
		overridePendingTransition(R.anim.activity_close_translate_2, R.anim.activity_close_translate);
	}

	private class RecoverTask extends AsyncTask<Void, Void, String> {
		private String mEmail = null;

		public RecoverTask(String email) {
			mEmail = email;
		}

		@Override
		protected String doInBackground(Void... params) {
			return mModel.Voices.recover(mEmail);
		}

		@Override
		protected void onPostExecute(String result) {
			mButtonSend.setEnabled(true);
			mProgressBar.setVisibility(View.GONE);

			// Null means the call failed; when the model has no error text, the generic
			// connectivity message is shown.
			if (result == null) {
				String error = mModel.Voices.getError();
				Toast.makeText(ForgottenPasswordActivity.this, error != null ? error : getString(R.string.error_connectivity), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ForgottenPasswordActivity.this, result, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
