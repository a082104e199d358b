/*
 * Builds the intro entry page: the log-in and sign-up rows open their activities with a slide-in
 * transition, while the Facebook and Twitter buttons hand the work to IntroActivity, so this
 * fragment must be hosted by that activity. The host can call showProgress to cover the entries
 * while a sign-in runs.
 */
package ee.almefen.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * First and last intro page: the log-in, sign-up, Facebook and Twitter entries.
 */
public class IntroFragment extends Fragment {

	private RelativeLayout mRlBody = null;
	private ProgressBar mProgressBar = null;
	private RelativeLayout mRlLogin = null;
	private RelativeLayout mRlSignUp = null;
	private Button mButtonFacebookLogin = null;
	private Button mButtonTwitterLogin = null;

	/**
	 * Both parameters are ignored; the fragment takes no arguments.
	 */
	public static IntroFragment newInstance(String param1, String param2) {
		return new IntroFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_intro, container, false);
		updateReferences(rootView);

		mRlLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
				// The transition is set right after startActivity so that it applies to this
				// launch.
				getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_open_translate_2);
			}
		});

		mRlSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SignUpActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_open_translate_2);
			}
		});

		mButtonFacebookLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IntroActivity) getActivity()).loginToFacebook();
			}
		});

		mButtonTwitterLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IntroActivity) getActivity()).loginToTwitter();
			}
		});

		return rootView;
	}

	private void updateReferences(View rootView) {
		mRlBody = (RelativeLayout) rootView.findViewById(R.id.rl_body);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		mRlLogin = (RelativeLayout) rootView.findViewById(R.id.rl_login);
		mRlSignUp = (RelativeLayout) rootView.findViewById(R.id.rl_sign_up);
		mButtonFacebookLogin = (Button) rootView.findViewById(R.id.button_login_facebook);
		mButtonTwitterLogin = (Button) rootView.findViewById(R.id.button_login_twitter);
	}

	/**
	 * Shows the progress bar in place of the entries, or the entries back.
	 */
	public void showProgress(final boolean show) {
		// Before onCreateView the references are still null, so a call that early does nothing.
		if (mRlBody == null) {
			return;
		}
		mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		mRlBody.setVisibility(show ? View.GONE : View.VISIBLE);
	}
}
