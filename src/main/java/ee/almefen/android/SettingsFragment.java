/*
 * Lets the signed-in user edit their profile and app settings. It fills the form from the
 * "profile" SharedPreferences and lets the user change the avatar, gender, birthday, accent colour
 * and flat-colour mode; it also opens web pages, mail and SMS screens. Pictures picked or taken
 * are started on the host SettingsActivity, which must hand them back through addPicture. Saving
 * starts at callTask: when a new picture was set, UploadPictureTask runs first and its
 * onPostExecute always chains into UpdateAccountTask. On success that task writes the edited
 * values back to the same preferences and returns to MainActivity. Many steps cast mContext to
 * SettingsActivity, so the fragment works only inside that host.
 */
package ee.almefen.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Model;
import ee.almefen.android.net.Request;
import ee.almefen.android.view.RoundedImageView;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Lint's NewApi check is suppressed for the whole class; the thumb-drawable calls below carry
 * their own SDK_INT guards instead.
 */
@SuppressLint("NewApi")
public class SettingsFragment extends Fragment implements PopupMenu.OnMenuItemClickListener{
	
	/**
	 * Shared application model, fetched in initModel; the logout listener and both background
	 * tasks call into it.
	 */
	private Model mModel = null;
	/**
	 * Host activity, assigned in onAttach only when it is a SettingsActivity; every later use and
	 * cast relies on that having happened.
	 */
	private Context mContext = null;
	
	public static SettingsFragment newInstance() {
		return new SettingsFragment();
    }
	
	@Override
	public void onAttach(Activity activity) {
	    // Any other host leaves mContext null, and onCreateView dereferences it right away.
	    if (activity instanceof SettingsActivity) {
	    	mContext = activity;
	    }
	    super.onAttach(activity);
	}
	
	public UpdateAccountTask mUpdateAccountTask = null;
	private UploadPictureTask mUploadPictureTask = null;
	/**
	 * Link returned by a successful upload; UpdateAccountTask stores it under "image" only when it
	 * is non-null, so a failed upload keeps the previous image entry.
	 */
	private String mMediaLink = null;
	/**
	 * True once a new bitmap has been put into the avatar; callTask uses it to decide whether to
	 * upload before updating the account.
	 */
	private boolean mIsPictureAdded = false;
	/**
	 * Request codes for picker and camera; because startActivityForResult is called on the
	 * activity, results arrive in SettingsActivity rather than in this fragment.
	 */
	public static final int SELECT_PICTURE_SETTINGS = 3002;
	public static final int IMAGE_CAPTURE_SETTINGS = 3003;
	// UI references.
	private RelativeLayout mRlBody = null;
	private ScrollView mScrollView = null;
	private AQuery mAq = null;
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
	public TextView mTvRedeem = null;
	public Button mButtonLogout = null;
	private TextView mTvInviteText = null;
	private TextView mTvInviteMail = null;
	private RelativeLayout mRlRound = null;
	private Switch mSwitchColorFlat = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View rootView = inflater.inflate(
				R.layout.fragment_settings, container, false);
		
		// Views, the AQuery helper and the model must be ready before any listener or preference
		// value below touches them.
		updateReferences(rootView);
		initModel();
		
		displayActionBar();
		displaySubActionBar();
		
		// Paints the body from the stored colour settings; it runs again whenever the flat switch
		// or the accent colour changes.
		MainActivity.setBackgroundBars(mContext, mRlBody, null, null);

		ApplicationController applicationContext = (ApplicationController) mContext.getApplicationContext();
		// Loads the stored image URL into the avatar through AQuery with memory and file caching
		// both turned off.
		mAq.id(mIvAvatar).image(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("image", null), false, false);
		// Tapping the avatar opens a popup with the pick_media_picture items; the choice is
		// handled in onMenuItemClick.
		mIvAvatar.setOnClickListener(new View.OnClickListener()  {
	        @Override
	        public void onClick(View v) {
	        	PopupMenu menu = new PopupMenu(mContext, v);

	        	menu.setOnMenuItemClickListener(SettingsFragment.this);
	        	menu.inflate(R.menu.pick_media_picture);
	        	menu.show();
	        }
		});
		
		// Username
		this.mEtUsername.setText(mContext.getSharedPreferences("profile", android.content.Context.MODE_PRIVATE).getString("username", ""));
		
		// Full name
		this.mEtFullName.setText(mContext.getSharedPreferences("profile", android.content.Context.MODE_PRIVATE).getString("full_name", ""));
		
		// Bio
		this.mEtBio.setText(mContext.getSharedPreferences("profile", android.content.Context.MODE_PRIVATE).getString("bio", ""));
		
		// Birthday
		this.mTvBirthday.setText(mContext.getSharedPreferences("profile", android.content.Context.MODE_PRIVATE).getString("birthday", ""));
		
		// Gender
		if (mContext.getSharedPreferences("profile", android.content.Context.MODE_PRIVATE).getString("gender", null) == null) {
			// With no stored gender, the switch starts unchecked and its off label reads
			// "Undefined".
			mSwitchGender.setEnabled(true);
			mSwitchGender.setChecked(false);
			mSwitchGender.setTextOff("Undefined");
			mSwitchGender.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mSwitchGender.setTextOn(getString(R.string.male));
					mSwitchGender.setTextOff(getString(R.string.female));
					mSwitchGender.setChecked(true);
					
					// Custom thumb colours are applied only on Jelly Bean and later.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						mSwitchGender.setThumbDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.blue)));
				    }
				}
			});
	    }
		
		// Gender
		if (mContext.getSharedPreferences("profile", android.content.Context.MODE_PRIVATE).getString("gender", "").contentEquals("male")) { 
			// A stored "male" shows the switch checked with a blue thumb, and "female" shows it
			// unchecked with a light yellow one; any other value leaves the switch as it is.
			mSwitchGender.setChecked(true);
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mSwitchGender.setThumbDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.blue)));
		    }
	    } else if (mContext.getSharedPreferences("profile", android.content.Context.MODE_PRIVATE).getString("gender", "").contentEquals("female")) {
	    	mSwitchGender.setChecked(false);
	    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mSwitchGender.setThumbDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.yellow_light)));
		    }
	    }
	    
	    // This listener replaces any earlier one on the switch and only recolours the thumb; the
	    // gender value itself is read from the checked state when UpdateAccountTask saves.
	    mSwitchGender.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		if (isChecked) {
	    			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						mSwitchGender.setThumbDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.blue)));
				    }
	    		} else {
	    			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						mSwitchGender.setThumbDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.yellow_light)));
				    }
	    		}
	    		
	    	}
		});
		
		// Puts each cursor after the prefilled text.
		this.mEtUsername.setSelection(this.mEtUsername.getText().length());
		this.mEtFullName.setSelection(this.mEtFullName.getText().length());
		this.mEtBio.setSelection(this.mEtBio.getText().length());
		
		// Flat-colour mode defaults to off, and unlike the form fields it is saved the moment it
		// is toggled, not on save.
		this.mSwitchColorFlat.setChecked(mContext.getSharedPreferences("profile", android.content.Context.MODE_PRIVATE).getBoolean("flatColor", false));
		this.mSwitchColorFlat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences preferences = mContext.getSharedPreferences("profile", android.content.Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("flatColor", isChecked);
				// commit writes synchronously, so the preference is stored before the background
				// is repainted on the next line.
				editor.commit();
				
				MainActivity.setBackgroundBars(mContext, mRlBody, null, null);
			}
		});

	    // Opens a date picker that is seeded from the shown birthday or, when there is none, from
	    // today.
	    this.mTvBirthday.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
					@Override
				    public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {

						 // Only the date part is formatted, so the time of day from getInstance
						 // does not matter; for example, 2001, month 0 and day 9 become
						 // "2001-01-09".
						 Calendar c = Calendar.getInstance();
						 c.set(year, monthOfYear, dayOfMonth);
						 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						 String formattedDate = sdf.format(c.getTime());
						 mTvBirthday.setText(formattedDate);
				    }
				};
				
				// The stored text is expected as yyyy-MM-dd: "1990-05-17" splits into 1990, 05 and
				// 17, and the month becomes 4 because DatePickerDialog counts months from zero.
				// Text in any other form throws while parsing.
				final String birthday = mTvBirthday.getText().toString();
				final String[] numbers = birthday.split("-");   
				if (birthday.isEmpty()) {
					final Calendar c = Calendar.getInstance();
			        final int year = c.get(Calendar.YEAR);
			        final int month = c.get(Calendar.MONTH);
			        final int day = c.get(Calendar.DAY_OF_MONTH);
			        DatePickerDialog dialog = new DatePickerDialog(mContext, myDateListener, year, month, day);
			        // Dates after today cannot be picked.
			        dialog.getDatePicker().setMaxDate(new Date().getTime());
					dialog.show();
				} else {
					DatePickerDialog dialog = new DatePickerDialog(mContext, myDateListener, Integer.valueOf(numbers[0]), Integer.valueOf(numbers[1])-1, Integer.valueOf(numbers[2]));
					dialog.getDatePicker().setMaxDate(new Date().getTime());
					dialog.show();
				}
			}
		});
	    
	    // Builds a feedback mail whose body includes the username and the app's version name; the
	    // message/rfc822 type steers the chooser toward mail apps.
	    this.mTvFeedback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				PackageInfo pInfo;
				try {
					pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
					String version = pInfo.versionName;
					Intent intentEmail = new Intent(Intent.ACTION_SEND);

					intentEmail.putExtra(Intent.EXTRA_EMAIL,
							new String[] { "feedback@mail.example" });
					intentEmail.putExtra(Intent.EXTRA_SUBJECT, "Hello");
					intentEmail.putExtra(Intent.EXTRA_TEXT, "Hi It’s " + mEtUsername.getText().toString() + " (Android version: " + version + ").");

					intentEmail.setType("message/rfc822");

					startActivity(Intent.createChooser(intentEmail,"Choose an email provider:"));
				} catch (PackageManager.NameNotFoundException e) {
					// If the package info lookup fails, the error is only logged and no mail
					// screen opens.
					e.printStackTrace();
				}
		    }
		});
	    
	    // The invitation mail has an empty recipient, so the user fills it in; the body uses the
	    // full name as it is typed now.
	    this.mTvInviteMail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intentEmail = new Intent(Intent.ACTION_SEND);
	
				intentEmail.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "" });
				intentEmail.putExtra(Intent.EXTRA_SUBJECT, "Invitation");
				intentEmail.putExtra(Intent.EXTRA_TEXT, "Hi It’s " + mEtFullName.getText().toString() + ".");
	
				intentEmail.setType("message/rfc822");
	
				startActivity(Intent.createChooser(intentEmail,"Choose an email provider:"));
		    }
		});
	    
	    this.mTvInviteText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {		
			    String number = ""; 
			    // An "sms" URI with an empty number opens the messaging app without a recipient,
			    // and the sms_body extra prefills the text.
			    Intent it = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null));
			    it.putExtra("sms_body", "Hi It’s " + mEtFullName.getText().toString() + ".");
			    startActivity(it);
		    }
		});
	    
	    // Each tap builds a new WebView inside an AlertDialog, loading the terms page under the
	    // url_web base with JavaScript on.
	    this.mTvTerms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setTitle("Terms and Conditions");
			    
				WebView wv = new WebView(mContext);
				wv.getSettings().setJavaScriptEnabled(true);
				wv.setWebChromeClient(new WebChromeClient());
				wv.loadUrl(mContext.getString(R.string.url_web)+"/mobile/terms");

				// Returning true after loading the URL in the same view keeps followed links
				// inside the dialog instead of handing them to a browser.
				wv.setWebViewClient(new WebViewClient() {
				    @Override
				    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				        view.loadUrl(url);

				        return true;
				    }
				});
				
				alert.setView(wv);
				alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				        dialog.dismiss();
				    }
				});
				
				alert.show();
			}
		});
	    
	    // Same dialog pattern as the terms view, pointed at the privacy page.
	    this.mTvPolicy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setTitle("Privacy Policy");
			    
				WebView wv = new WebView(mContext);
				wv.getSettings().setJavaScriptEnabled(true);
				wv.setWebChromeClient(new WebChromeClient());
				wv.loadUrl(mContext.getString(R.string.url_web)+"/mobile/privacy");

				wv.setWebViewClient(new WebViewClient() {
				    @Override
				    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				        view.loadUrl(url);

				        return true;
				    }
				});
				
				alert.setView(wv);
				alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				        dialog.dismiss();
				    }
				});
				
				alert.show();
			}
		});
	    
	    // Same dialog pattern, pointed at the credits page.
	    this.mTvCredits.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setTitle("Credits");
			    
				WebView wv = new WebView(mContext);
				wv.getSettings().setJavaScriptEnabled(true);
				wv.setWebChromeClient(new WebChromeClient());
				wv.loadUrl(mContext.getString(R.string.url_web)+"/mobile/credits");
 
				wv.setWebViewClient(new WebViewClient() {
				    @Override
				    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				        view.loadUrl(url);

				        return true;
				    }
				});
				
				alert.setView(wv);
				alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				        dialog.dismiss();
				    }
				});
				
				alert.show();
			}
		});
	    
	    // Opens the redeem page with the stored access token, URL-encoded, as the access_token
	    // query parameter.
	    this.mTvRedeem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					alert.setTitle("Redeem your coins in cash");
				    
					WebView wv = new WebView(mContext);
					wv.getSettings().setJavaScriptEnabled(true);
					wv.setWebChromeClient(new WebChromeClient());
					// Without a token nothing is loaded, but the dialog still opens with an empty
					// view.
					if (Request.getPreferences(mContext, "token") != null) {
						wv.loadUrl(mContext.getString(R.string.url_web)+"/redeem?access_token="+URLEncoder.encode(Request.getPreferences(mContext, "token"), "UTF-8"));
					}
	 
					wv.setWebViewClient(new WebViewClient() {
					    @Override
					    public boolean shouldOverrideUrlLoading(WebView view, String url) {
					        view.loadUrl(url);

					        return true;
					    }
					});
					
					alert.setView(wv);
					alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					        dialog.dismiss();
					    }
					});
					
					alert.show();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	    
	    // The layout must give the logout button a GradientDrawable background, or this cast
	    // throws. Color.parseColor also throws on a null or malformed "darkColor", so that
	    // preference must hold a valid colour before this view is built.
	    Drawable shape_color = this.mButtonLogout.getBackground();
	    GradientDrawable gradientDrawable = (GradientDrawable) shape_color;
	    gradientDrawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", android.content.Context.MODE_PRIVATE).getString("darkColor", null)));

		// Set click listener to the logout button
	    this.mButtonLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Logs out through the model, then restarts at IntroActivity with CLEAR_TOP and
				// NEW_TASK set.
				mModel.OAuth.logout();
				
				Intent intent_leave = new Intent(mContext, IntroActivity.class);
				intent_leave.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent_leave.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent_leave);
				((SettingsActivity) mContext).overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_open_translate_2);
		    }
		});

	    // Preview circle in the stored accent colour, sized like a question thumbnail and
	    // surrounded by the settings margin; tapping it opens the colour picker.
	    RoundedImageView circle = new RoundedImageView(mContext);
		RelativeLayout.LayoutParams params = null;
		
		params = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.adapter_question_image_thumbnail_size), getResources().getDimensionPixelSize(R.dimen.adapter_question_image_thumbnail_size));
		int margin = mContext.getResources().getDimensionPixelSize(R.dimen.fragment_settings_margin);
		params.setMargins(margin, margin, margin, margin);
		circle.setLayoutParams(params);
		ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
		// parseColor throws on the empty default, so "startColor" must already be set when this
		// view is created.
		shapeDrawable.getPaint().setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("startColor", "")));
		circle.setBackgroundDrawable(shapeDrawable);
		
		circle.setOnClickListener(new View.OnClickListener()  {
	        @Override
	        public void onClick(View v) {
	        	AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
	        	// The dialog is created before its content so that createColorPick can close it
	        	// once a colour is chosen.
	        	final AlertDialog dialog = alert.create();
	        	dialog.setTitle("Pick a color");
	        	dialog.setView(createColorPick(dialog));
	        	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int id) {
	        			dialog.dismiss();
	        		}
	        	});
	        	dialog.show();
	        }
		});
		
		mRlRound.addView(circle);
		
		return rootView;
	}
	
	/**
	 * Handles a picker result by decoding the returned content URI; running out of memory shows a
	 * toast and clears the picture flag so no upload is attempted.
	 */
	public void addPicture(Intent data) {
		Uri selectedImage = data.getData();
	    try {
	    	decodeUri(selectedImage);
	    } catch (OutOfMemoryError  e) {
	    	Toast.makeText(mContext, "Could not add upload picture (Out of memory)", Toast.LENGTH_SHORT).show();
	    	e.printStackTrace();
	    	mIsPictureAdded = false;
	    }
	}
	
	/**
	 * Decodes in two passes: the first reads only the bounds, and the second decodes with a
	 * power-of-two sample size so both sides end up below 1024 pixels.
	 */
	public void decodeUri(Uri uri) {
		  ParcelFileDescriptor parcelFD = null;
		  try {
			    parcelFD = mContext.getContentResolver().openFileDescriptor(uri, "r");
			    FileDescriptor imageSource = parcelFD.getFileDescriptor();

			    // Decode image size
			    BitmapFactory.Options o = new BitmapFactory.Options();
			    o.inJustDecodeBounds = true;
			    // With inJustDecodeBounds set, no pixels are allocated; only outWidth and
			    // outHeight are filled.
			    BitmapFactory.decodeFileDescriptor(imageSource, null, o);

			    // the new size we want to scale to
			    final int REQUIRED_SIZE = 1024;

			    // Find the correct scale value. It should be the power of 2.
			    int width_tmp = o.outWidth, height_tmp = o.outHeight;
			    // The loop halves both sides until each is under 1024. For a 3000x2000 image it
			    // goes to 1500x1000 with scale 2, which is still too wide, then to 750x500 with
			    // scale 4. A 1000x800 image keeps scale 1.
			    int scale = 1;
			    while (true) {
			        if (width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE) {
			            break;
			        }
			        width_tmp /= 2;
			        height_tmp /= 2;
			        scale *= 2;
			    }

			    // decode with inSampleSize
			    BitmapFactory.Options o2 = new BitmapFactory.Options();
			    o2.inSampleSize = scale;
			    Bitmap bitmap = BitmapFactory.decodeFileDescriptor(imageSource, null, o2);
			    // Only a successful decode sets the flag; file or IO errors clear it and leave the
			    // avatar as it was.
			    mIvAvatar.setImageBitmap(bitmap);
			    mIsPictureAdded = true;
			  } catch (FileNotFoundException e) {
				  mIsPictureAdded = false;
			  } catch (IOException e) {
				  mIsPictureAdded = false;
			  } finally {
			    // The descriptor is closed in every case, and errors while closing are ignored.
			    if (parcelFD != null)
				try {
					parcelFD.close();
				} catch (IOException e) {}
			  }
	}
	
	/**
	 * Takes an already decoded bitmap, such as a camera result, and marks it for upload; callTask
	 * later wraps it as a BitmapDrawable.
	 */
	public void addPicture(Bitmap data) {
		mIsPictureAdded = true;
		mIvAvatar.setImageBitmap(data);
	}
	
	/**
	 * Builds a vertical column of colour circles from colors_answer_array, with a spacer above the
	 * first circle and after each one. Each entry goes through Color.parseColor, so it must be a
	 * colour string that parseColor accepts.
	 */
	private LinearLayout createColorPick(final Dialog dialog) {
		final String[] colors = getResources().getStringArray(R.array.colors_answer_array);
		
		LinearLayout ll_color_pick = new LinearLayout(mContext);
		ll_color_pick.setGravity(Gravity.CENTER);
		ll_color_pick.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout blank = new LinearLayout(mContext);
		RelativeLayout.LayoutParams paramsBlank = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.adapter_question_image_thumbnail_size), getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
		blank.setLayoutParams(paramsBlank);
		ll_color_pick.addView(blank);
		
		for (int i = 0; i < colors.length; i++) {
			final RoundedImageView circle = new RoundedImageView(mContext);
			RelativeLayout.LayoutParams params = null;
			
			params = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.adapter_question_image_thumbnail_size), getResources().getDimensionPixelSize(R.dimen.adapter_question_image_thumbnail_size));
			circle.setLayoutParams(params);
			ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
			shapeDrawable.getPaint().setColor(Color.parseColor(colors[i]));
			circle.setBackgroundDrawable(shapeDrawable);
			
			ll_color_pick.addView(circle);

			LinearLayout blank1 = new LinearLayout(mContext);
			RelativeLayout.LayoutParams paramsBlank1 = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.adapter_question_image_thumbnail_size), getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
			blank1.setLayoutParams(paramsBlank1);
			ll_color_pick.addView(blank1);
			
			circle.setOnClickListener(new View.OnClickListener()  {
		        @Override
		        public void onClick(View v) {
		        	// Reads the colour back from the tapped circle's own paint rather than from
		        	// the array.
		        	ShapeDrawable drawable = (ShapeDrawable) circle.getBackground();
		        	int color = drawable.getPaint().getColor();

		        	SharedPreferences preferences = mContext.getSharedPreferences("profile", android.content.Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					// Stores the colour as "#AARRGGBB"; for example, opaque red 0xFFFF0000 becomes
					// "#FFFF0000". parseColor accepts this eight-digit form when the preview is
					// rebuilt.
					editor.putString("startColor", String.format("#%08X", (0xFFFFFFFF & color)));
					editor.commit();	

					// Builds a new preview circle with the same size, margins and picker-opening
					// listener as the one made in onCreateView.
					RoundedImageView circle = new RoundedImageView(mContext);
					RelativeLayout.LayoutParams params = null;
					
					params = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.adapter_question_image_thumbnail_size), getResources().getDimensionPixelSize(R.dimen.adapter_question_image_thumbnail_size));
					int margin = mContext.getResources().getDimensionPixelSize(R.dimen.fragment_settings_margin);
					params.setMargins(margin, margin, margin, margin);
					circle.setLayoutParams(params);
					ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
					shapeDrawable.getPaint().setColor(((ShapeDrawable) v.getBackground()).getPaint().getColor());
					circle.setBackgroundDrawable(shapeDrawable);
					circle.setOnClickListener(new View.OnClickListener()  {
				        @Override
				        public void onClick(View v) {
				        	AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				        	final AlertDialog dialog = alert.create();
				        	dialog.setTitle("Pick a color");
				        	dialog.setView(createColorPick(dialog));
				        	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
				        		public void onClick(DialogInterface dialog, int id) {
				        			dialog.dismiss();
				        		}
				        	});
				        	dialog.show();
				        }
					});
					
					// Clearing the container first keeps exactly one preview circle in it.
					mRlRound.removeAllViews();
					mRlRound.addView(circle);
		    		// Closes the picker that was passed in, then repaints the body with the new
		    		// accent colour.
		    		dialog.dismiss();
		    		
		    		MainActivity.setBackgroundBars(mContext, mRlBody, null, null);
		        }
			});
		}
		return ll_color_pick;
	}
	
	/**
	 * Sets the host's action bar title and makes child 1 visible. In the right-hand container
	 * (child 2), both of its children are hidden and the first loses its click listener, while the
	 * container itself is shown. This depends on the child order in SettingsActivity's action bar
	 * layout.
	 */
	private void displayActionBar() {
		TextView title = (TextView) ((SettingsActivity) mContext).findViewById(R.id.tv_title);
		title.setText(mContext.getString(R.string.settingViewTitle));
		
		((SettingsActivity) mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);

		RelativeLayout right = (RelativeLayout) ((SettingsActivity) mContext).mRlActionBar.getChildAt(2);
		right.getChildAt(0).setVisibility(View.GONE);
		right.getChildAt(0).setOnClickListener(null);
		right.getChildAt(1).setVisibility(View.GONE);
		right.setVisibility(View.VISIBLE);
	}
	
	private void displaySubActionBar() {
		
	}
	
	/**
	 * Takes the model from the application object, so mContext must already be set.
	 */
	private void initModel() {
		ApplicationController AC = (ApplicationController) mContext.getApplicationContext();
		mModel = AC.getModel();
	}
	
	private void updateReferences(View rootView) {
		mRlBody = (RelativeLayout) rootView.findViewById(R.id.rl_body);
		mScrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		// AQuery is bound to the host activity, which is why onAttach must have run first.
		mAq = new AQuery(mContext);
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
		mTvInviteMail = (TextView) rootView.findViewById(R.id.tv_invite_mail);
		mTvInviteText = (TextView) rootView.findViewById(R.id.tv_invite_text);
		mRlRound = (RelativeLayout) rootView.findViewById(R.id.rl_color);
		mSwitchColorFlat = (Switch) rootView.findViewById(R.id.switch_color_flat);
		mTvRedeem = (TextView) rootView.findViewById(R.id.tv_invite_redeem);
	}
	
	/**
	 * Swaps the form and the spinner right away: showing progress hides the scroll view, and
	 * hiding it brings the form back.
	 */
	private void showProgress(final boolean show) {
		int shortAnimTime = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);

		if (show) {
			mScrollView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mScrollView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Entry point for saving. It hides the form, then uploads first when a new picture was added,
	 * or goes straight to the account update otherwise.
	 */
	public void callTask() {
		showProgress(true);
		
		if (mIsPictureAdded) {
			System.out.println("upload picture");
			// Both addPicture paths set the avatar with setImageBitmap, so it holds a
			// BitmapDrawable here.
			mUploadPictureTask = new UploadPictureTask((BitmapDrawable) mIvAvatar.getDrawable());
			mUploadPictureTask.execute();
		} else {
			System.out.println("NOT upload picture");
			mUpdateAccountTask = new UpdateAccountTask();
			mUpdateAccountTask.execute();
		}
	}
	
	/**
	 * Uploads the avatar bitmap and then always continues with the account update.
	 */
	private class UploadPictureTask extends AsyncTask<Void, Void, String> {

		private BitmapDrawable mDrawable = null;
		
		public UploadPictureTask(BitmapDrawable drawable) {
			mDrawable = drawable;
		}

		@Override
		protected String doInBackground(Void... params) {
			// A missing drawable or bitmap counts as a failed upload without calling the model.
			return (mDrawable == null || mDrawable.getBitmap() == null) ? null : mModel.Accounts.uploadPicture(mDrawable);
		}

		@Override
		protected void onPostExecute(final String mediaLink) {
			if (mediaLink != null) {
				mMediaLink = mediaLink;
			} else {
				// A failed upload shows a toast but still saves the other fields; mMediaLink keeps
				// its earlier value.
				Toast.makeText(mContext, "Could not upload your picture. Please try again later", Toast.LENGTH_SHORT).show();
			}
			mUpdateAccountTask = new UpdateAccountTask();
			mUpdateAccountTask.execute();
		}
	}
	
	/**
	 * Sends the form to the account service; a null result means failure.
	 */
	private class UpdateAccountTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String gender = null;

			// There is no undefined gender on save: an unchecked switch is sent as "female".
			if (mSwitchGender.isChecked()) {
				gender = "male";
			} else {
				gender = "female";
			} 
			
			// The five trailing arguments are always null.
			return mModel.Accounts.updateAccount(mEtUsername.getText().toString(),
					mEtFullName.getText().toString(), mEtBio.getText().toString(), gender, mTvBirthday.getText().toString(), null,
					null, null, null, null);
		}

		@Override
		protected void onPostExecute(final String status) {
			// On failure the form comes back and the model's error message is shown; nothing is
			// written locally.
			if (status == null) {
				showProgress(false);
				Toast.makeText(mContext, mModel.Accounts.getError(), Toast.LENGTH_SHORT).show();
			} else {
				// On success the same values that were sent are copied into "profile", so the next
				// time this view opens it shows them.
				SharedPreferences preferences = mContext.getSharedPreferences("profile", android.content.Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				if (mMediaLink != null) {
					editor.putString("image", mMediaLink);	
				}

				editor.putString("username", mEtUsername.getText().toString());
				editor.putString("full_name", mEtFullName.getText().toString());
				editor.putString("bio", mEtBio.getText().toString());
				editor.putString("birthday", mTvBirthday.getText().toString());
				
				if (mSwitchGender.isChecked()) {
					editor.putString("gender", "male");
				} else {
					editor.putString("gender", "female");
				}
				editor.commit();
				
				// Returns to MainActivity with CLEAR_TOP and NEW_TASK, passing "SetFragment" with
				// the value "ProfileFragment".
				Intent intent_leave = new Intent(mContext, MainActivity.class);
				intent_leave.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent_leave.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent_leave.putExtra("SetFragment", "ProfileFragment");
				((SettingsActivity) mContext).startActivity(intent_leave);
				((SettingsActivity) mContext).overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
				showProgress(false);
			}
			
		}
	}

	/**
	 * Handles the avatar popup: "library" starts an image picker through a chooser with code 3002,
	 * and "camera" starts image capture with code 3003. Without an output URI, the capture result
	 * carries its image in the result extras. When no app can handle an intent, nothing starts,
	 * but the item still counts as handled. Only these two items return true.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean status = false;
    	switch (item.getItemId()) {
	    	case R.id.library:
	    		Intent intent = new Intent(Intent.ACTION_PICK,  android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    		intent.setType("image/*");
	    		if (intent.resolveActivity(mContext.getPackageManager()) != null) {
	    			((SettingsActivity)mContext).startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE_SETTINGS);
	    		}

	    		status = true;
	    		break;
	    	case R.id.camera:
	    		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	    if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
	    	    	((SettingsActivity) mContext).startActivityForResult(takePictureIntent, IMAGE_CAPTURE_SETTINGS);
	    	    }
	    	    
	    		status = true;
	    		break;
	    	default:
	    		break;
    	}
		return status;
	}
}
