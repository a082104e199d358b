/*
 * Shows one intro page whose picture and caption are read back from the fragment arguments that
 * newInstance fills, so they survive the system re-creating the fragment.
 */
package ee.almefen.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Intro page with one picture and its caption.
 */
public class Intro1Fragment extends Fragment {

	private static final String ARG_DRAWABLE = "drawable";
	private static final String ARG_CAPTION = "caption";

	public static Intro1Fragment newInstance(int drawable, String caption) {
		Intro1Fragment f = new Intro1Fragment();
		Bundle args = new Bundle();
		// drawable must be a drawable resource id, since onCreateView passes it to
		// setImageResource.
		args.putInt(ARG_DRAWABLE, drawable);
		args.putString(ARG_CAPTION, caption);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_intro1, container, false);

		ImageView image = (ImageView) rootView.findViewById(R.id.iv_intro);
		TextView caption = (TextView) rootView.findViewById(R.id.tv_caption);

		image.setImageResource(getArguments().getInt(ARG_DRAWABLE));
		caption.setText(getArguments().getString(ARG_CAPTION));

		return rootView;
	}
}
