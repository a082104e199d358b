/*
 * Shows a dialog where the current question's tags are listed as removable rows and new ones can
 * be typed in. onCreateView inflates the layout, tints the validate button from the stored profile
 * color, and fills mLlTags with one row per tag taken from the application controller's question.
 * Typed text becomes a tag when it contains a space, when Enter is pressed, or when the validate
 * button is tapped; each path calls addTag and then clears the field. addTag hides the add row
 * when the fifth row is added, and a row's remove icon shows it again.
 */
package ee.almefen.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Tag;

public class EditTagsDialogFragment extends DialogFragment{
	
	/**
	 * Holds the tag rows; its child count is the number that the five-row check compares against.
	 */
	private LinearLayout	mLlTags = null;
	private EditText		mEtAddTag = null;
	private LinearLayout	mLlAddTag = null;
	private Button			mButtonValidate = null;
	
	static EditTagsDialogFragment newInstance() {
		return new EditTagsDialogFragment();
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				// Requesting a window feature has to happen before the dialog's content is set, so
				// it comes first in onCreateView.
				getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				
				final View v = inflater.inflate(R.layout.edit_tags, container, false);
				// Back presses and outside touches do not dismiss the dialog, so the close icon is
				// the way out.
				setCancelable(false);
				
				mLlTags = (LinearLayout) v.findViewById(R.id.ll_tags);
				mEtAddTag = (EditText) v.findViewById(R.id.et_add_tag);
				mLlAddTag = (LinearLayout) v.findViewById(R.id.ll_add_tag);
				mButtonValidate = (Button) v.findViewById(R.id.button_validate);
				
				//Button
				GradientDrawable shapeDrawable = (GradientDrawable) mButtonValidate.getBackground();
				// Parses the "startColor" string from the "profile" preferences, for example
				// "#FF8800"; the cast above needs the button background to be a GradientDrawable.
				shapeDrawable.setColor(Color.parseColor(getActivity().getSharedPreferences("profile", Activity.MODE_PRIVATE).getString("startColor", null)));
				
				//Listeners
				ImageView iv = (ImageView) v.findViewById(R.id.iv_close);
				iv.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// hide() makes the dialog invisible without dismissing it.
						getDialog().hide();
					}
				});
				
				ApplicationController AC = ((ApplicationController)getActivity().getApplicationContext());
		        Tag[] tags = AC.getQuestion().getTags();
		        
		        // Each existing tag goes through addTag, so blank names are skipped here as well.
		        for(int i = 0; i < tags.length ; ++i){
		        	addTag(tags[i].getName());
		        }
				
				mEtAddTag.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Checks the whole field, not just the inserted text: typing "food " adds
						// the tag "food" and empties the field, which calls this listener again
						// with empty text.
						if(mEtAddTag.getText().toString().contains(" ")){
							addTag(mEtAddTag.getText().toString().trim());
							mEtAddTag.setText("");
						}	
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						
					}
				});
				
				
				mButtonValidate.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Unlike the space path, the text is passed untrimmed; addTag rejects it
						// only when it is blank.
						addTag(mEtAddTag.getText().toString());
						mEtAddTag.setText("");
					}
				});
				
				mEtAddTag.setOnKeyListener(new View.OnKeyListener() {
					
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean handled = false;
						
				        // Only the key-down half of Enter adds a tag, and returning true consumes
				        // that event.
				        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
				        	addTag(mEtAddTag.getText().toString());
							mEtAddTag.setText("");
				            
				          handled = true;
				        }
				        
				        return handled;
					}
				});
				
				if(mLlTags.getChildCount() == 5) mEtAddTag.setVisibility(View.GONE);
				
				return v;
	}
	
	/**
	 * Builds a row for the tag, makes its remove icon delete that same row, and appends the row to
	 * mLlTags.
	 */
	private void addTag(String tag){
		// A blank field adds no row.
		if(tag.trim().length() == 0) return;
		final RelativeLayout rl = createTextView(tag);
		// Child 1 is the remove ImageView, which createTextView adds second; the listener captures
		// rl so each icon removes only its own row.
		rl.getChildAt(1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mLlTags.removeView(rl);
				mEtAddTag.setVisibility(View.VISIBLE);
				// The add row is hidden once five tags are shown; bring it back
				mLlAddTag.setVisibility(View.VISIBLE);
			}
		});
		
		mLlTags.addView(rl);
		// For example, four existing tags plus one typed tag bring the count to five, and the add
		// row is hidden.
		if(mLlTags.getChildCount() == 5) mLlAddTag.setVisibility(View.GONE);
	}
	
	/**
	 * Returns a full-width RelativeLayout with the tag text at child 0 and a vertically centered,
	 * right-aligned remove icon at child 1; addTag relies on that child order.
	 */
	private RelativeLayout createTextView(String tag){
		RelativeLayout rl = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.setLayoutParams(params);
		
		TextView tv = new TextView(getActivity());
		RelativeLayout.LayoutParams tv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(tv_params);
		tv.setTextColor(getResources().getColor(R.color.gray_question_tag_text));
		int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.normal_text_size));
		tv.setPadding(padding, padding, padding, padding);
		// The tag "food" is displayed as "#food".
		tv.setText("#"+tag);
		ImageView iv = new ImageView(getActivity());
		RelativeLayout.LayoutParams iv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		iv_params.addRule(RelativeLayout.CENTER_VERTICAL);
		iv_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		iv_params.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0);
		iv.setLayoutParams(iv_params);
		iv.setImageResource(R.drawable.ic_action_remove);
		
		rl.addView(tv);
		rl.addView(iv);
		
		return rl;
	}
}
