/*
 * Shows a row of round color swatches and saves the tapped one as the profile color before moving
 * on to ConnectActivity. onCreate first creates a fresh Model and registers it on the application,
 * then binds views, then builds the swatches from a string-array resource. On a tap, the swatch's
 * color is read back from its own oval drawable and written as an eight-digit hex string to the
 * "profile" preferences. ConnectActivity is then started. Back logs out through the model and
 * returns to IntroActivity.
 */
package ee.almefen.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.view.RoundedImageView;

public class ChooseColorActivity extends Activity {
	/**
	 * Created here and stored on ApplicationController, where other screens read it with getModel.
	 */
	private Model mModel = null;

	private RelativeLayout mRlBody = null;
	private LinearLayout mLlColorPick = null;
	
	private RelativeLayout mRlProgress = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_color);
		// initModel runs first so the model is on the application before anything else;
		// updateReferences must precede createColorPick, which adds views to mLlColorPick.
		initModel();
		updateReferences();
		createColorPick();
		
	}
	
	
	/**
	 * Create a clickable circle for each color
	 */
	private void createColorPick() {
		ApplicationController AC = (ApplicationController)getApplicationContext();
		// Without the tracker from getMixPanel, the activity closes with the back animation
		// instead of drawing swatches.
		if (AC.getMixPanel() == null) {
			finish();
			overridePendingTransition(R.anim.activity_close_translate_2, R.anim.activity_close_translate);
		} else {
			AC.getMixPanel().track("choose color", null);
			String[] colors = getResources().getStringArray(R.array.colors_answer_array);
			// Each color adds two children to the row: the circle, then a spacer as wide as a
			// circle and one horizontal margin tall, so n colors make 2n views.
			for (int i = 0; i < colors.length; i++) {
				final RoundedImageView circle = new RoundedImageView(this);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.adapter_question_image_thumbnail_size),  getResources().getDimensionPixelSize(R.dimen.adapter_question_image_thumbnail_size));
				circle.setLayoutParams(params);
				ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
				// parseColor accepts "#RRGGBB" or "#AARRGGBB"; an entry in another form throws
				// IllegalArgumentException and stops onCreate.
				shapeDrawable.getPaint().setColor(Color.parseColor(colors[i]));
				circle.setBackgroundDrawable(shapeDrawable);
				mLlColorPick.addView(circle);
				
				LinearLayout blank = new LinearLayout(this);
				RelativeLayout.LayoutParams paramsBlank = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.adapter_question_image_thumbnail_size),  getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
				blank.setLayoutParams(paramsBlank);
				mLlColorPick.addView(blank);
				
				
				circle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The color is read from the circle's own drawable, so the listener needs
						// no index into colors.
						ShapeDrawable drawable = (ShapeDrawable) circle.getBackground();
						int color = drawable.getPaint().getColor();
						SharedPreferences preferences = getSharedPreferences("profile", MODE_PRIVATE);
			            SharedPreferences.Editor editor = preferences.edit();
			            // Stored as eight hex digits in ARGB order; "#3366CC" parses to 0xFF3366CC
			            // and is saved as "#FF3366CC".
			            editor.putString("startColor", String.format("#%08X", (0xFFFFFFFF & color)));
			            SharedPreferences pref = getSharedPreferences("profile", MODE_PRIVATE);
			            // Writes back the existing flatColor flag unchanged, or false when none is
			            // stored, so the commit always holds both keys.
			            editor.putBoolean("flatColor", pref.getBoolean("flatColor", false));
						// commit applies the edit synchronously, so ConnectActivity sees the new
						// color as soon as it reads the preferences.
						editor.commit();

						
						Intent intent = new Intent(ChooseColorActivity.this, ConnectActivity.class);
						// This activity is not finished, so going back from ConnectActivity
						// returns to the swatches.
						startActivity(intent);
						overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_open_translate_2);
					}
				});
			}
			
		}
	}

	
	/**
	 * Initialize model
	 */
	private void initModel() {
		mModel = new Model(this);
		ApplicationController AC = (ApplicationController)getApplicationContext();
		AC.setModel(mModel);
		// finish only schedules closing; onCreate continues and still binds views and builds the
		// swatches.
		if (AC.getMyAccount() == null) {
			finish();
		}
	}
	
	/**
	 * Update the ids
	 */
	private void updateReferences() {
		mRlBody = (RelativeLayout) findViewById(R.id.rl_body);
		mRlProgress = (RelativeLayout) findViewById(R.id.rl_progress);
		mLlColorPick = (LinearLayout) findViewById(R.id.ll_color_pick);
	}
	

	
	/**
	 * Shows or hides the progress UI in place of the body.
	 * @param show
	 */
	private void showProgress(final boolean show) {
		int short_animation_duration = getResources().getInteger(
				android.R.integer.config_shortAnimTime);
		if (show) {
			mRlProgress.setAlpha(0);
			mRlProgress.animate().alpha(1).setDuration(short_animation_duration).setListener(null);
			mRlBody.animate().alpha(0).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mRlBody.setVisibility(View.GONE);
					mRlProgress.setVisibility(View.VISIBLE);
				}
			});
		} else {
			mRlBody.setVisibility(View.VISIBLE);
			mRlBody.setAlpha(0);
			mRlBody.animate().alpha(1).setDuration(short_animation_duration).setListener(null);
			mRlProgress.animate().alpha(0).setDuration(short_animation_duration).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mRlBody.setVisibility(View.VISIBLE);
					mRlProgress.setVisibility(View.GONE);
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		// Logging out first means going back abandons the sign-in; CLEAR_TOP removes any
		// activities above an existing IntroActivity.
		mModel.OAuth.logout();
		Intent intent_leave = new Intent(ChooseColorActivity.this, IntroActivity.class);
        intent_leave.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent_leave.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent_leave);
		overridePendingTransition(R.anim.activity_close_translate_2, R.anim.activity_close_translate);	 	}
}
