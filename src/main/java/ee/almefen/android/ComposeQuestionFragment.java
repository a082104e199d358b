/*
 * Builds a screen for composing a question, whose answer fields depend on the question_type
 * argument, and lets the user attach one piece of media before submitting. On submit, askQuestion
 * copies the form into the mQuestion/mAnswer/mMin/mMax/mUnit/mMediaType/mMediaLink fields, and the
 * background tasks read those fields. A local picture is uploaded first by UploadPictureTask.
 * SimilarQuestionTask then looks for similar questions, and only when none are found does
 * AskQuestionTask create the question. Media arrives through the add* methods, which are called
 * from onActivityResult or by the host activity, and every removal path goes through
 * displayAddMedia(false, null), which clears the media fields. The fragment expects to be attached
 * to MainActivity, because mContext is cast to it throughout.
 */
package ee.almefen.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Account;
import ee.almefen.android.model.Model;
import ee.almefen.android.model.Question;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class ComposeQuestionFragment extends Fragment implements PopupMenu.OnMenuItemClickListener
{

	/**
	 * Request codes. The first two go to this fragment's own startActivityForResult in
	 * onMenuItemClick and are matched in onActivityResult. PICK_MEDIA is passed to the host
	 * activity's startActivityForResult, so its result is delivered to the activity; this
	 * fragment's onActivityResult does not test for it.
	 */
	public static final int SELECT_PICTURE_COMPOSE = 3000;
	public static final int IMAGE_CAPTURE_COMPOSE = 3001;
	public static final int PICK_MEDIA = 3010;
	/**
	 * Argument key for the question type. The values this class compares against are "binary",
	 * "multiple", "stars" and "number".
	 */
	private static final String QUESTION_TYPE = "question_type";
	
	private Model 						mModel = null;
	private Context 					mContext = null;
	private AQuery 						mAq = null;
	private AskQuestionTask 			mAskQuestionTask = null;
	private SimilarQuestionTask			mSimilarQuestionTask = null;
	private UploadPictureTask			mUploadPictureTask = null;
	
	private ScrollView					mScrollView = null;
	
	/**
	 * Snapshot of the form taken by askQuestion and read by the background tasks. mMin, mMax and
	 * mUnit are assigned only for the "number" type, so they stay null for the other types.
	 */
	private String						mQuestion = null;
	private String[]					mAnswer = null;
	private String						mUnit = null;
	private String 						mMin = null;
	private String 						mMax = null;
	/**
	 * Either "link", "image" or "video", or null when nothing is attached; displayAddMedia(false,
	 * null) resets it to null together with mMediaLink.
	 */
	private String 						mMediaType = null;
	private String 						mMediaLink = null;
	/**
	 * MediaStore row created before the camera is launched; onActivityResult reads the captured
	 * picture back from this URI.
	 */
	private Uri							mImageUri = null;
	private Account 					mMyAccount = null;
	
	private RelativeLayout				mRlBody = null;
	private ImageView					mIvAvatar = null;
	private TextView					mTvName = null;
	private Button						mButtonAsk = null;
	private ProgressBar					mProgressBar = null;
	private EditText					mEtQuestion = null;
	private LinearLayout				mLlAnswer = null;
	private LinearLayout				mLlNumber = null;
	private EditText					mEtUnit = null;
	private EditText					mEtMin = null;
	private EditText					mEtMax = null;
	private LinearLayout				mBottomBarFake = null;
	private LinearLayout				mBottomBarKeyboard = null;
	private ImageView					mIvGps = null;
	private ImageView					mIvLink = null;
	private ImageView					mIvImage = null;
	
	private LinearLayout				mLlAddMedia = null;
	private RelativeLayout				mLlRemoveMedia = null;
	private boolean						mIsRemovingMedia = false;
	private ImageView					mIvRemoveMedia = null;
	private TextView					mTvMediaLink = null;
	public ImageView					mIvMediaLink = null;
	
	private RelativeLayout				mRlPopupAsk = null;
	private Button						mButtonPopupAskAnswer = null;
	private Button						mButtonPopupAskCoins = null;
	private ImageView					mIvCloseAsk = null;
	
	private TextView					mTvAddMedia = null;
	
	private WebView						mWvMediaLink = null;
	
	/**
	 * The type is stored in the arguments bundle rather than in a field, and onCreateView,
	 * askQuestion and the tasks all read it back through getArguments().
	 */
	public static ComposeQuestionFragment newInstance(String question_type)
	{
		ComposeQuestionFragment f = new ComposeQuestionFragment();
	    Bundle bundle = new Bundle();
	    bundle.putString (QUESTION_TYPE, question_type);
	    f.setArguments(bundle);
	    return f;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		// mContext is set only for a MainActivity host; with any other host it stays null, and
		// every later use of mContext dereferences or casts it.
		if(activity instanceof MainActivity)
		{
			mContext = activity;
		}
		super.onAttach(activity);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		((Activity)mContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View rootView = inflater.inflate(R.layout.fragment_compose_question, container, false);
        
		//Model
		updateReferences(rootView);
		// updateReferences must run before anything else, because it looks up every view and
		// creates mAq; initModel then fetches the shared model used by the tasks.
		initModel();
		
		ApplicationController AC = ((ApplicationController)mContext.getApplicationContext());
		
		// If the model, the activity's fragment stacks or the account is missing, the app is
		// restarted, and the inflated view is returned without any listeners or form rows.
		if(mModel == null || ((MainActivity)mContext).mStacks == null || AC.getMyAccount() == null)
			((MainActivity)mContext).restartApp();
		else
		{
			displayActionBar();
			displaySubActionBar();
			
	        mMyAccount = AC.getMyAccount();
			
			// Maps the type to a number of answer rows: binary gets 2, multiple starts with 3 (it
			// can grow to 5 below), and stars or any unlisted type gets 0. "number" uses the
			// separate min/max/unit form instead of rows.
			int nb_lines = 0;
			if(this.getArguments().getString(QUESTION_TYPE).contentEquals("binary"))
				nb_lines = 2;
			else if(this.getArguments().getString(QUESTION_TYPE).contentEquals("multiple"))
				nb_lines = 3;
			else if(this.getArguments().getString(QUESTION_TYPE).contentEquals("stars"))
				nb_lines = 0;
			
			if(this.getArguments().getString(QUESTION_TYPE).contentEquals("number"))
				generateNumberForm();
			else
				generateForm(nb_lines);
			
			// Moves focus from the question field down to the first answer field. That EditText
			// has id 1, because addLine assigns each field the id i+1.
			if(nb_lines > 0)
				mEtQuestion.setNextFocusDownId(((RelativeLayout)mLlAnswer.getChildAt(0)).getChildAt(0).getId());
			
			
			if(AC.getMyAccount() != null)
				mAq.id(mIvAvatar).image(AC.getMyAccount().getImage());
			
			// getMyAccount() is already known to be non-null here, because of the check at the top
			// of this branch.
			mTvName.setText(AC.getMyAccount().getName());
			
			GradientDrawable shapeDrawable = (GradientDrawable)mButtonAsk.getBackground();
			// Tints the ask button with the "darkColor" string stored in the "profile"
			// preferences; the stored value must be a color string Color.parseColor can read.
			shapeDrawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("darkColor", null)));
			
			//Ask button
			mButtonAsk.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					askQuestion();
				}
			});
			
			// Child 2 of the activity's action bar is the right-hand block, and its child 1 is the
			// text button that displayActionBar labels "ask". It submits exactly like mButtonAsk.
			RelativeLayout right = (RelativeLayout) ((MainActivity)mContext).mRlActionBar.getChildAt(2);
			
			GradientDrawable shapeDrawable1 = (GradientDrawable)right.getChildAt(1).getBackground();
			shapeDrawable1.setColor(mContext.getResources().getColor(R.color.black_transparent_30));
			
			//Ask button
			right.getChildAt(1).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					askQuestion();
				}
			});
			
			//Multiple
			if(this.getArguments().getString(QUESTION_TYPE).contentEquals("multiple"))
			{
				((EditText)((RelativeLayout)mLlAnswer.getChildAt(2)).getChildAt(0)).addTextChangedListener(new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}
					
					@Override
					public void afterTextChanged(Editable s)
					{
						if(mLlAnswer.getChildCount() == 3)
						{
							RelativeLayout rl = addLine(3, false);
							((EditText)rl.getChildAt(0)).addTextChangedListener(new TextWatcher()
							{
								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count)
								{
								}
								
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after)
								{
								}
								
								@Override
								public void afterTextChanged(Editable s)
								{
									if(mLlAnswer.getChildCount() == 4)
										mLlAnswer.addView(addLine(4, true));
								}
							});
							mLlAnswer.addView(rl);
						}
					}
				});
			}
			
			// GPS attachment is hidden on this screen; only link and picture attachment are
			// offered.
			mIvGps.setVisibility(View.GONE);
			mIvLink.setVisibility(View.VISIBLE);
			mIvImage.setVisibility(View.VISIBLE);
			
			//Link icon
			mIvLink.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					final AlertDialog dialog = builder.create();
					dialog.setTitle(R.string.link);
					dialog.setMessage(getString(R.string.enterUrl));
					final EditText editText = new EditText(mContext);
					editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
					editText.setText("http://");
					editText.setSelection(editText.getText().length());
					dialog.setView(editText);
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
					{
						   @Override
						   public void onClick(DialogInterface dialog, int which)
						   {
								String content = editText.getText().toString();
								if(!content.contentEquals(""))
								{
									mMediaType = "link";
									mMediaLink = content;
									mTvMediaLink.setText(content);
									mIvMediaLink.setImageDrawable(null);
									// "textview" matches neither branch in displayAddMedia, so
									// both preview views stay hidden and only mTvMediaLink shows
									// the URL.
									displayAddMedia(true, "textview");
									InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
								}
						   }
					});
					// Cancelling the link dialog also clears whatever media was attached before.
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							displayAddMedia(false, null);
						}
					});
					dialog.show();
				}
			});
			
			//Picture icon
	        mIvImage.setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View v) {
					// Creating the instance of PopupMenu 
			        PopupMenu popup = new PopupMenu(mContext,  v); 
			          
			        // Setting the menu item click listener 
			        popup.setOnMenuItemClickListener(ComposeQuestionFragment.this); 
			       
			        // Inflating the menu 
			        popup.inflate(R.menu.pick_media_picture); 
			       
			        // Showing the popup menu 
			        popup.show(); 

				}
			});
	        
	        mIvRemoveMedia.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					displayAddMedia(false, null);
				}
			});
	        
	        // Opens the media chooser through the activity, which receives the PICK_MEDIA result;
	        // the add*FromSearch methods are public so that path can fill this form.
	        mTvAddMedia.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent_leave = new Intent(mContext, ChooseMediaActivity.class);
					((MainActivity)mContext).startActivityForResult(intent_leave, PICK_MEDIA);
				}
			});
	        
	        
		}
        return rootView;
	}
	
	
	/**
	 * Gallery result path: a null data URI clears the attachment. Otherwise the image view is
	 * shown before decoding, and an OutOfMemoryError during decoding is reported with a toast.
	 */
	public void addPicture(Intent data)
	{
		Uri selectedImage = data.getData();
		if(selectedImage == null)
			displayAddMedia(false, null);
		else
		{
			displayAddMedia(true, "image");
            try
            {
				decodeUri(selectedImage);
	        }
			catch (java.lang.OutOfMemoryError e)
	        {
	            Toast.makeText(mContext, "Could not add upload picture (Out of memory)", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
	        }
		}
	}
	
	/**
	 * Decodes in two passes through the same descriptor. The first pass reads only the bounds; the
	 * second decodes with a power-of-two sample size chosen so both sides fall below 1024. The
	 * result goes into the image view, and tapping that view removes it.
	 */
	public void decodeUri(Uri uri)
	{
		ParcelFileDescriptor parcelFD = null;
	    try
	    {
	        // Decode image size
	        parcelFD = mContext.getContentResolver().openFileDescriptor(uri, "r");
	    	FileDescriptor imageSource = parcelFD.getFileDescriptor();
	    	BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        BitmapFactory.decodeFileDescriptor(imageSource, null, o);

	        // the new size we want to scale to
	        final int REQUIRED_SIZE = 1024;

	        // Find the correct scale value. It should be the power of 2.
	        int width_tmp = o.outWidth, height_tmp = o.outHeight;
	        int scale = 1;
	        // Halves until both sides are under 1024. For example, 3000x2000 becomes 1500x1000
	        // with scale 2, then 750x500 with scale 4, and the loop stops, so the decoded bitmap
	        // is about 750x500.
	        while (true)
	        {
	            if (width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE)
	                break;
	            width_tmp /= 2;
	            height_tmp /= 2;
	            scale *= 2;
	        }

	        // decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(imageSource, null, o2);
	        mIvMediaLink.setImageBitmap(bitmap);
	        mIvMediaLink.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					displayAddMedia(false, null);
				}
			});
	        mTvMediaLink.setText(null);
	        // A local picture has no URL yet: mMediaLink stays null until UploadPictureTask
	        // replaces it with the upload result.
	        mMediaLink = null;
			mMediaType = "image";
	    }
	    catch (FileNotFoundException e)
	    {
	    	displayAddMedia(false, null);
	    	Toast.makeText(mContext, "Could not load the picture", Toast.LENGTH_SHORT).show();
	    }
	    catch (IOException e)
	    {
	    }
	    finally
	    {
	        // The descriptor is closed on every path, including both catch branches.
	        if (parcelFD != null)
	            try
	            {
	                parcelFD.close();
	            }
	            catch (IOException e)
	            {
	                // ignored
	            }
	    }
	}
	
	/**
	 * Camera result path. It reads the picture the camera wrote to the given URI through
	 * MediaStore at its stored size, without the downsampling decodeUri does. Any IO failure
	 * clears the attachment and shows a toast.
	 */
	public void addPicture(Bitmap data, Uri uri)
	{
		try
		{
			displayAddMedia(true, "image");
			Bitmap bm = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
			mIvMediaLink.setImageBitmap(bm);
			mIvMediaLink.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					displayAddMedia(false, null);
				}
			});
			mTvMediaLink.setText(null);
			mMediaLink = null;
			mMediaType = "image";
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			displayAddMedia(false, null);
			Toast.makeText(mContext, "Could not load the picture", Toast.LENGTH_SHORT).show();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			displayAddMedia(false, null);
			Toast.makeText(mContext, "Could not load the picture", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shows a remote image chosen in the media search, loaded into the view by AQuery. Because
	 * mMediaType is "image", askQuestion still uploads whatever bitmap the view holds, and the
	 * upload result replaces this URL.
	 */
	public void addPictureFromSearch(Intent data)
	{
		displayAddMedia(true, "image");
		mAq.id(mIvMediaLink).image(data.getExtras().getString("mediaUrl"));
		mIvMediaLink.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				displayAddMedia(false, null);
			}
		});
		mTvMediaLink.setText(null);
		mMediaLink = data.getExtras().getString("mediaUrl");
		mMediaType = "image";
	}
	
	public void addYoutubeFromSearch(Intent data)
	{
		displayAddMedia(true, "webview");
		mWvMediaLink.setWebChromeClient(new WebChromeClient());
		WebSettings settings = mWvMediaLink.getSettings();
		settings.setJavaScriptEnabled(true);
        settings.setPluginState(PluginState.ON);
        String playVideo = ("<html><body><iframe allowtransparency=\"true\" id=\"player\" type=\"text/html\" width=\"100%%\" height=\"200px\"\n" +
        		"            src=\"http://www.youtube.com/watch?v=" + TextUtils.htmlEncode(String.valueOf(data.getExtras().getString("mediaUrl"))) + "?enablejsapi=1\"\n" +
        		"            frameborder=\"0\"></iframe></body></html>").replace("watch?v=", "embed/");
        LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.fragment_choose_media_search_gridview_item_youtube_height)); 
        mWvMediaLink.setLayoutParams(param);
		mWvMediaLink.setBackgroundColor(Color.TRANSPARENT);
		mWvMediaLink.loadData(playVideo, "text/html", "UTF-8");
		// Returning true consumes every touch, so the WebView itself never receives it; lifting a
		// finger anywhere on the preview removes the media instead.
		mWvMediaLink.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = MotionEventCompat.getActionMasked(event);
				if(action == MotionEvent.ACTION_UP)
				{
					displayAddMedia(false, null);
				}
				return true;
			}
		});
		mTvMediaLink.setText(null);
		// The stored link is the full watch URL built from the same id, and the attachment is
		// typed "video", unlike the other embeds, which are typed "link".
		mMediaLink = "https://www.youtube.com/watch?v=" + data.getExtras().getString("mediaUrl");
		mMediaType = "video";
	}
	
	/**
	 * The mediaUrl extra is a track URL, escaped and passed as the url parameter of the embedded
	 * player iframe. The preview uses the same height and touch-to-remove behaviour as the video
	 * embed.
	 */
	public void addSoundcloudFromSearch(Intent data)
	{
		displayAddMedia(true, "webview");
		mWvMediaLink.setWebChromeClient(new WebChromeClient());
		WebSettings settings = mWvMediaLink.getSettings();
		settings.setJavaScriptEnabled(true);
        settings.setPluginState(PluginState.ON);
        String playVideo = ("<html><head></head><body style=\"margin: 0;\"><iframe width=\"100%\" height=\"166\" scrolling=\"no\" frameborder=\"no\" src=\"https://w.soundcloud.com/player/?url=" + TextUtils.htmlEncode(String.valueOf(data.getExtras().getString("mediaUrl"))) + "&color=ff5500\"></iframe></body></html>").replace("watch?v=", "embed/");
        LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.fragment_choose_media_search_gridview_item_youtube_height)); 
        mWvMediaLink.setLayoutParams(param);
		mWvMediaLink.setBackgroundColor(Color.TRANSPARENT);
		mWvMediaLink.loadData(playVideo, "text/html", "UTF-8");
		mWvMediaLink.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = MotionEventCompat.getActionMasked(event);
				if(action == MotionEvent.ACTION_UP)
				{
					displayAddMedia(false, null);
				}
				return true;
			}
		});
		mTvMediaLink.setText(null);
		mMediaLink = data.getExtras().getString("mediaUrl");
		mMediaType = "link";
	}
	
	/**
	 * The mediaUrl extra is used directly as the iframe source, and the same value is stored as
	 * the link.
	 */
	public void addGiphyFromSearch(Intent data)
	{
		displayAddMedia(true, "webview");
		mWvMediaLink.setWebChromeClient(new WebChromeClient());
		WebSettings settings = mWvMediaLink.getSettings();
		settings.setJavaScriptEnabled(true);
        settings.setPluginState(PluginState.ON);
        String embed = "<html><body style=\"margin: 0; background: transparent\"><iframe width=\"100%\" height=\"270\" frameborder=\"no\" src=\"" +
        		TextUtils.htmlEncode(String.valueOf(data.getExtras().getString("mediaUrl"))) +
        		"\"></iframe></body></html>";
        LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.fragment_choose_media_search_gridview_item_youtube_height)); 
        mWvMediaLink.setLayoutParams(param);
		mWvMediaLink.setBackgroundColor(Color.TRANSPARENT);
		mWvMediaLink.loadData(embed, "text/html", "UTF-8");
		mWvMediaLink.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = MotionEventCompat.getActionMasked(event);
				if(action == MotionEvent.ACTION_UP)
				{
					displayAddMedia(false, null);
				}
				return true;
			}
		});
		mTvMediaLink.setText(null);
		mMediaLink = data.getExtras().getString("mediaUrl");
		mMediaType = "link";
	}
	
	/**
	 * Same embedding as the Giphy path: the escaped mediaUrl is the iframe source, and touching
	 * the preview removes it.
	 */
	public void addMapFromSearch(Intent data)
	{
		displayAddMedia(true, "webview");
		mWvMediaLink.setWebChromeClient(new WebChromeClient());
		WebSettings settings = mWvMediaLink.getSettings();
		settings.setJavaScriptEnabled(true);
        settings.setPluginState(PluginState.ON);
        String embed = "<html><body style=\"margin: 0; background: transparent\"><iframe width=\"100%\" height=\"270\" frameborder=\"no\" src=\"" +
        		TextUtils.htmlEncode(String.valueOf(data.getExtras().getString("mediaUrl"))) +
        		"\"></iframe></body></html>";
        LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.fragment_choose_media_search_gridview_item_youtube_height)); 
        mWvMediaLink.setLayoutParams(param);
		mWvMediaLink.setBackgroundColor(Color.TRANSPARENT);
		mWvMediaLink.loadData(embed, "text/html", "UTF-8");
		mWvMediaLink.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = MotionEventCompat.getActionMasked(event);
				if(action == MotionEvent.ACTION_UP)
				{
					displayAddMedia(false, null);
				}
				return true;
			}
		});
		mTvMediaLink.setText(null);
		mMediaLink = data.getExtras().getString("mediaUrl");
		mMediaType = "link";
	}
	
	/**
	 * Plain hyperlink with no preview. displayAddMedia(false, null) runs first because it nulls
	 * mMediaLink and mMediaType, so the assignments at the end must come after it. The add-media
	 * label then shows the URL, and its first tap clears the link, restores the label and
	 * reinstalls the chooser listener.
	 */
	public void addHyperlinkFromSearch(Intent data)
	{
		displayAddMedia(false, null);
		mTvAddMedia.setOnClickListener(new OnClickListener()
        {
                @Override
                public void onClick(View v)
                {
                		displayAddMedia(false, null);
                		mTvAddMedia.setText(mContext.getString(R.string.addMedia));
                		mTvAddMedia.setOnClickListener(new OnClickListener()
                		{
                			@Override
                			public void onClick(View v)
                			{
            					Intent intent_leave = new Intent(mContext, ChooseMediaActivity.class);
            					((MainActivity)mContext).startActivityForResult(intent_leave, PICK_MEDIA);
                			}
                        });
                }
        });
		mTvAddMedia.setText(data.getExtras().getString("mediaUrl"));
		mTvMediaLink.setText(data.getExtras().getString("mediaUrl"));
		mMediaLink = data.getExtras().getString("mediaUrl");
		mMediaType = "link";
	}
	
	/**
	 * Same embedding as the other search results, but the layout height comes from the Twitter
	 * dimension and the iframe has bottom padding.
	 */
	public void addTwitterFromSearch(Intent data)
	{
		displayAddMedia(true, "webview");
		mWvMediaLink.setWebChromeClient(new WebChromeClient());
		WebSettings settings = mWvMediaLink.getSettings();
		settings.setJavaScriptEnabled(true);
        settings.setPluginState(PluginState.ON);
        String embed = "<html><body style=\"margin: 0; background: transparent\"><iframe width=\"100%\" height=\"250\" frameborder=\"no\" src=\"" + TextUtils.htmlEncode(String.valueOf(data.getExtras().getString("mediaUrl"))) + "\" style=\"padding-bottom: 10px\"></iframe></body></html>";
        LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.fragment_choose_media_search_gridview_item_twitter_height)); 
        mWvMediaLink.setLayoutParams(param);
		mWvMediaLink.setBackgroundColor(Color.TRANSPARENT);
		mWvMediaLink.loadData(embed, "text/html", "UTF-8");
		mWvMediaLink.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = MotionEventCompat.getActionMasked(event);
				if(action == MotionEvent.ACTION_UP)
				{
					displayAddMedia(false, null);
				}
				return true;
			}
		});
		mTvMediaLink.setText(null);
		mMediaLink = data.getExtras().getString("mediaUrl");
		mMediaType = "link";
	}
	
	/**
	 * Hides the keyboard and shows progress, then copies the form into fields. For "number", unit,
	 * min and max are read and the answer array is empty. Otherwise there is one entry per answer
	 * row, empty rows included. It then routes to validation, picture upload or the
	 * similar-question check.
	 */
	private void askQuestion()
	{
		mEtQuestion.requestFocus();
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		 imm.hideSoftInputFromWindow(mEtQuestion.getWindowToken(), 0);
		
		showProgress(true);
		mQuestion = mEtQuestion.getText().toString();
		if(this.getArguments().getString(QUESTION_TYPE).contentEquals("number"))
		{
			mUnit = mEtUnit.getText().toString();
			mMin = mEtMin.getText().toString();
			mMax = mEtMax.getText().toString();
			mAnswer = new String[0];
		}
		else
		{
			mAnswer = new String[mLlAnswer.getChildCount()];
			for(int i = 0 ; i < mLlAnswer.getChildCount() ; i++)
			{
				RelativeLayout root = (RelativeLayout)mLlAnswer.getChildAt(i);
				final EditText et_line = (EditText)root.getChildAt(0);
				mAnswer[i] = et_line.getText().toString();
			}
		}

		// Compared only when both bounds are filled. For example, min 10 and max 5 is rejected,
		// and so is min 5 with max 5, because the test is >=. Rejection stops progress and shows a
		// toast without starting any task.
		if(mMin != null && !mMin.isEmpty() && mMax != null && !mMax.isEmpty()
				&& Integer.valueOf(mMin) >= Integer.valueOf(mMax))
		{
			showProgress(false);
			Toast.makeText(mContext, getString(R.string.maxIsTooLow), Toast.LENGTH_SHORT).show();
		}
		else if(mMediaType != null && mMediaType.contentEquals("image"))
		{
			// The drawable is captured on the UI thread before the task starts; doInBackground
			// only reads its bitmap.
			mUploadPictureTask = new UploadPictureTask((BitmapDrawable)mIvMediaLink.getDrawable());
			mUploadPictureTask.execute();
		}
		else
		{
			mSimilarQuestionTask = new SimilarQuestionTask();
			mSimilarQuestionTask.execute();
		}
	}
	
	/**
	 * First step of the submit chain for pictures. It uploads the bitmap in the background and
	 * returns the resulting link, or null when there is no bitmap or the upload fails.
	 */
	private class UploadPictureTask extends AsyncTask<Void, Void, String>
	{
		private BitmapDrawable mDrawable = null;
		
		public UploadPictureTask(BitmapDrawable drawable)
		{
			super();
			mDrawable = drawable;
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			if(mDrawable == null || mDrawable.getBitmap() == null)
				return null;
			return mModel.Questions.uploadPicture(mDrawable);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// A null result, from a missing bitmap or a failed upload, stops the chain, so the
			// question is not sent without its picture.
			if(result == null)
			{
				showProgress(false);
				Toast.makeText(mContext, "Could not upload your picture. Please try again later", Toast.LENGTH_SHORT).show();
				return;
			}
			// The uploaded link replaces mMediaLink before the similar-question check, so the
			// later steps send the uploaded address.
			mMediaLink = result;
			mSimilarQuestionTask = new SimilarQuestionTask();
			mSimilarQuestionTask.execute();
		}
	}
	
	/**
	 * Final step of the chain. It sends the snapshot fields to the model and, on success, updates
	 * the cached balance locally and opens ShareQuestionFragment. A null result shows the model's
	 * last error.
	 */
	private class AskQuestionTask extends AsyncTask<Void, Void, Question>
	{
		@Override
		protected Question doInBackground(Void... params)
		{
			return mModel.Questions.askQuestion(mQuestion, getArguments().getString(QUESTION_TYPE), mMediaType, mMediaLink, mMin, mMax, mUnit, null, mAnswer);
		}

		@Override
		protected void onPostExecute(Question result)
		{
			if(result == null)
			{
				showProgress(false);
				Toast.makeText(mContext, mModel.Questions.getError(), Toast.LENGTH_SHORT).show();
			}
			else
			{
				ApplicationController AC = ((ApplicationController)mContext.getApplicationContext());
				// Charges 25 credits when the balance allows it, otherwise 2 coins, matching the
				// balance test in SimilarQuestionTask. For example, 30 credits become 5; with 10
				// credits and 3 coins, the coins drop to 1.
				if(AC.getMyAccount().getCredits() >= 25)
					AC.getMyAccount().setCredits(AC.getMyAccount().getCredits()-25);
				else
					AC.getMyAccount().setCoins(AC.getMyAccount().getCoins()-2);
				((MainActivity)mContext).updateCash();
				// The created question is stored on the application controller before
				// ShareQuestionFragment is pushed.
				AC.setQuestion(result);
				((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, ShareQuestionFragment.newInstance(), true, false);
				showProgress(false);
			}
		}
	}
	
	/**
	 * Middle step of the chain, with three outcomes. Null shows the model error. An empty list
	 * proceeds to AskQuestionTask, or to the out-of-balance popup. A non-empty list hands over to
	 * SimilarQuestionFragment.
	 */
	private class SimilarQuestionTask extends AsyncTask<Void, Void, List<Question>>
	{
		@Override
		protected List<Question> doInBackground(Void... params)
		{
			return mModel.Questions.getSimilarQuestions(mQuestion);
		}

		@Override
		protected void onPostExecute(final List<Question> result)
		{
			if(result == null)
			{
				showProgress(false);
				Toast.makeText(mContext, mModel.Questions.getError(), Toast.LENGTH_SHORT).show();
			}
			else if(result.size() == 0)
			{
				// The question is created only if at least one payment route is possible; the
				// thresholds match the deduction in AskQuestionTask.
				if(mMyAccount.getCredits() >= 25 || mMyAccount.getCoins() >= 2)
				{
					mAskQuestionTask = new AskQuestionTask();
					mAskQuestionTask.execute();
				}
				else
				{
					// Out-of-balance popup, with both buttons tinted using "startColor" from the
					// profile preferences. Its buttons open the answer screen, open the purchase
					// dialog or pop this fragment. Progress is not turned off on this branch.
					mRlPopupAsk.setVisibility(View.VISIBLE);
					
					GradientDrawable shapeDrawable = (GradientDrawable)mButtonPopupAskAnswer.getBackground();
					shapeDrawable.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("startColor", null)));
					
					GradientDrawable shapeDrawable1 = (GradientDrawable)mButtonPopupAskCoins.getBackground();
					shapeDrawable1.setColor(Color.parseColor(mContext.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("startColor", null)));
					
					//Answer
					mButtonPopupAskAnswer.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, QuestionFragment.newInstance(2, null, null), true, true);
						}
					});
					
					//Add coins
					mButtonPopupAskCoins.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							((MainActivity)mContext).mIapDialogFragment = IapDialogFragment.newInstance(false);
							((MainActivity)mContext).mIapDialogFragment.show(((MainActivity)mContext).getFragmentManager(), "IapDialogFragment");
						}
					});
					
					//Close
					mIvCloseAsk.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							((MainActivity)mContext).popFragments();
						}
					});
				}
			}
			else
			{
				// Every similar question is flagged as a repost before the list is stored on the
				// application controller.
				for(Question question: result)
					question.setRepost(true);
				
				ApplicationController AC = ((ApplicationController)mContext.getApplicationContext());
				AC.setQuestions(result);
				((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, SimilarQuestionFragment.newInstance(mQuestion, getArguments().getString(QUESTION_TYPE), mMin, mMax, mUnit, mMediaType, mMediaLink, mLlAnswer.getChildCount(), mAnswer), true, false);
				showProgress(false);
			}
		}
	}
	
	/**
	 * Shows the row form and adds nb_lines rows. The last row gets IME DONE, except for
	 * "multiple", whose DONE row is the fifth one added later. For binary, row 0 is plain and row
	 * 1 is DONE.
	 */
	private void generateForm(int nb_lines)
	{
		mLlAnswer.setVisibility(View.VISIBLE);
		mLlNumber.setVisibility(View.GONE);
		
		for(int i = 0 ; i < nb_lines ; i++)
		{
			if((i+1) == nb_lines && !this.getArguments().getString(QUESTION_TYPE).contentEquals("multiple"))
				mLlAnswer.addView(addLine(i, true));
			else
				mLlAnswer.addView(addLine(i, false));
		}
		
	}
	
	/**
	 * Builds one answer row: a white RelativeLayout holding a centered, single-line EditText. The
	 * field is limited to 30 characters, and its hint is formatted with the 1-based position. The
	 * id i+1 is what the focus link in onCreateView and the lookups by child index rely on.
	 */
	private RelativeLayout addLine(int i, boolean isEnd)
	{
		RelativeLayout rl = new RelativeLayout(mContext);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int bottom_margin = mContext.getResources().getDimensionPixelSize(R.dimen.adapter_question_rl_answer_margin_bottom);
		params.setMargins(0, 0, 0, bottom_margin);
		params.bottomMargin = bottom_margin;
		rl.setLayoutParams(params);
		rl.setBackgroundColor(Color.WHITE);
		rl.setGravity(Gravity.LEFT);
		
		EditText et = new EditText(mContext);
		RelativeLayout.LayoutParams et_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
		et_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		int margin = mContext.getResources().getDimensionPixelSize(R.dimen.adapter_question_tv_answer_margin);
		et_params.setMargins(margin, margin, margin, margin);
		et.setHint(String.format(mContext.getString(R.string.answerAsk), i+1));
	    int maxLength = 30;
	    InputFilter[] FilterArray = new InputFilter[1];
	    FilterArray[0] = new InputFilter.LengthFilter(maxLength);
	    et.setFilters(FilterArray);
		et.setLayoutParams(et_params);
		et.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		et.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.adapter_question_answer_text_size));
		et.setHintTextColor(mContext.getResources().getColor(R.color.gray_question_tag_text));
		et.setGravity(Gravity.CENTER);
		et.setSingleLine(true);
	    et.setMaxLines(1);
	    et.setLines(1);
	    et.setId(i+1);
	    if(isEnd)
	    	et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		rl.addView(et);
		
		return rl;
	}
	
	/**
	 * Switches to the min/max/unit form; askQuestion reads those three fields instead of answer
	 * rows.
	 */
	private void generateNumberForm()
	{
		mLlNumber.setVisibility(View.VISIBLE);
		mLlAnswer.setVisibility(View.GONE);
	}
	
	/**
	 * Configures the activity's shared action bar by child position: the title is set, child 1 is
	 * shown, child 3 (home) is hidden, and in the right block (child 2) the first item is hidden
	 * with its listener removed and the second becomes the ask button. This depends on the
	 * activity's layout order.
	 */
	public void displayActionBar()
	{
		//Load action bar
		TextView title = (TextView) ((MainActivity)mContext).findViewById(R.id.tv_title);
        title.setText(mContext.getString(R.string.askQuestion));
        ((MainActivity)mContext).mRlActionBar.getChildAt(1).setVisibility(View.VISIBLE);
		RelativeLayout right = (RelativeLayout) ((MainActivity)mContext).mRlActionBar.getChildAt(2);
		right.getChildAt(0).setVisibility(View.GONE);
		right.getChildAt(0).setOnClickListener(null);
		right.getChildAt(1).setVisibility(View.VISIBLE);
		((TextView)right.getChildAt(1)).setText(mContext.getString(R.string.askQuestion));
		right.setVisibility(View.VISIBLE);
		ImageView home = (ImageView) ((MainActivity)mContext).mRlActionBar.getChildAt(3);
        home.setVisibility(View.GONE);
	}
	
	/**
	 * Replaces everything in the activity's sub-tab strip with a single centered white label one
	 * action-bar height tall.
	 */
	public void displaySubActionBar()
	{
		TextView tv = new TextView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.action_bar_height));
        tv.setLayoutParams(params);
        tv.setText(mContext.getString(R.string.TypeYourQuestion));
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
		((MainActivity)mContext).mLlSubTabs.removeAllViews();
        ((MainActivity)mContext).mLlSubTabs.addView(tv);
	}
	
	/**
	 * Swaps between the keyboard bar and the placeholder bar. The activity's bottom tabs become
	 * INVISIBLE, not GONE, so they keep their space while the keyboard bar shows.
	 */
	private void displayBarKeyboard(boolean show)
    {
    	if(show)
    	{
    		mBottomBarKeyboard.setVisibility(View.VISIBLE);
	    	mBottomBarFake.setVisibility(View.GONE);
	    	((MainActivity)mContext).mBottomTabs.setVisibility(View.INVISIBLE);
    	}
    	else
    	{
    		mBottomBarKeyboard.setVisibility(View.GONE);
	    	mBottomBarFake.setVisibility(View.VISIBLE);
	    	((MainActivity)mContext).mBottomTabs.setVisibility(View.VISIBLE);
    	}
    }
	
	/**
	 * With show true, hides the add label and shows the image view for "image" or the WebView for
	 * "webview". Any other type leaves both hidden, and view_type must be non-null here. With show
	 * false, it restores the label and resets every media field and view; each remove path comes
	 * here.
	 */
	public void displayAddMedia(boolean show, String view_type)
	{
		if(show)
		{
			mTvAddMedia.setVisibility(View.GONE);
			if(view_type.contentEquals("image"))
			{
				mIvMediaLink.setVisibility(View.VISIBLE);
				mWvMediaLink.setVisibility(View.GONE);
			}
			else if(view_type.contentEquals("webview"))
			{
				mIvMediaLink.setVisibility(View.GONE);
				mWvMediaLink.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			mTvAddMedia.setVisibility(View.VISIBLE);
			mIvMediaLink.setVisibility(View.GONE);
			mWvMediaLink.setVisibility(View.GONE);
			mIvMediaLink.setImageBitmap(null);
			mTvMediaLink.setText(null);
			mMediaLink = null;
			mMediaType = null;
		}
	}
	
	/**
	 * Takes the model from the application controller; onCreateView restarts the app if this
	 * leaves mModel null.
	 */
	private void initModel()
	{
		ApplicationController AC = ((ApplicationController)mContext.getApplicationContext());
		mModel = AC.getModel();
		
	}
	
	/**
	 * Looks up every view from the inflated layout and creates the AQuery helper. The casts assume
	 * the layout's view types match these fields.
	 */
	private void updateReferences(View rootView)
	{
		mRlPopupAsk = (RelativeLayout)rootView.findViewById(R.id.rl_popup_ask);
		mButtonPopupAskAnswer = (Button)rootView.findViewById(R.id.button_popup_ask_answer);
		mButtonPopupAskCoins = (Button)rootView.findViewById(R.id.button_popup_ask_coins);
		mIvCloseAsk = (ImageView)rootView.findViewById(R.id.iv_close_ask);
		
		mAq = new AQuery(mContext);
		mIvAvatar = (ImageView)rootView.findViewById(R.id.iv_avatar);
		mTvName = (TextView)rootView.findViewById(R.id.tv_name);
		mButtonAsk = (Button)rootView.findViewById(R.id.button_ask);
		mProgressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
		mScrollView = (ScrollView)rootView.findViewById(R.id.scrollView);
		mEtQuestion = (EditText)rootView.findViewById(R.id.et_question);
		mLlAnswer = (LinearLayout)rootView.findViewById(R.id.ll_answer);
		mLlNumber = (LinearLayout)rootView.findViewById(R.id.ll_number);
		mEtUnit = (EditText)rootView.findViewById(R.id.et_unit);
		mEtMin = (EditText)rootView.findViewById(R.id.et_min);
		mEtMax = (EditText)rootView.findViewById(R.id.et_max);
		mBottomBarFake = (LinearLayout)rootView.findViewById(R.id.bottomBarFake);
		mBottomBarKeyboard = (LinearLayout)rootView.findViewById(R.id.bottomBarKeyboard);
		mIvLink = (ImageView)rootView.findViewById(R.id.iv_link);
		mIvImage = (ImageView)rootView.findViewById(R.id.iv_image);
		mIvGps = (ImageView)rootView.findViewById(R.id.iv_gps);
		
		mRlBody = (RelativeLayout)rootView.findViewById(R.id.rl_body);
		
		mLlAddMedia = (LinearLayout)rootView.findViewById(R.id.ll_addMedia);
		mLlRemoveMedia = (RelativeLayout)rootView.findViewById(R.id.ll_removeMedia);
		mIvRemoveMedia = (ImageView)rootView.findViewById(R.id.iv_removeMedia);
		mTvMediaLink = (TextView)rootView.findViewById(R.id.tv_media_link);
		mIvMediaLink = (ImageView)rootView.findViewById(R.id.iv_media_link);
		mTvAddMedia = (TextView)rootView.findViewById(R.id.tv_addMedia);
		mWvMediaLink = (WebView)rootView.findViewById(R.id.wv_media_link);
	}
	
	/**
	 * Cross-fades between the form and the progress bar over the platform's short animation time.
	 * The right-hand action-bar block is hidden while busy, so the action-bar ask button cannot be
	 * pressed again until progress is turned off.
	 */
	private void showProgress(final boolean show)
	{
		int short_animation_duration = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);
		RelativeLayout right = (RelativeLayout) ((MainActivity)mContext).mRlActionBar.getChildAt(2);
		if(show)
		{
			right.setVisibility(View.GONE);
			mProgressBar.setAlpha(0);
			mProgressBar.animate()
		    .alpha(1)
		    .setDuration(short_animation_duration)
		    .setListener(null);
			// The form becomes INVISIBLE and the progress bar VISIBLE only when the fade-out ends;
			// the progress bar fades in from alpha 0 meanwhile.
			mScrollView.animate()
		    .alpha(0)
		    .setDuration(short_animation_duration)
		    .setListener(new AnimatorListenerAdapter()
		    {
		          @Override
		          public void onAnimationEnd(Animator animation)
		          {
		        	  mScrollView.setVisibility(View.INVISIBLE);
		        	  mProgressBar.setVisibility(View.VISIBLE);
		          }
		    });
		}
		else
		{
			right.setVisibility(View.VISIBLE);
			// The form is made visible immediately at alpha 0 so its fade-in shows; the progress
			// bar is set to GONE once its fade-out ends.
			mScrollView.setVisibility(View.VISIBLE);
			mScrollView.setAlpha(0);
			mScrollView.animate()
		    .alpha(1)
		    .setDuration(short_animation_duration)
		    .setListener(null);
			mProgressBar.animate()
		    .alpha(0)
		    .setDuration(short_animation_duration)
		    .setListener(new AnimatorListenerAdapter()
		    {
		          @Override
		          public void onAnimationEnd(Animator animation)
		          {
		        	  mScrollView.setVisibility(View.VISIBLE);
		        	  mProgressBar.setVisibility(View.GONE);
		          }
		    });
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		boolean check = true;
		// Returns true for the library and camera items and false for anything else. Each launch
		// only happens if some app resolves the intent; otherwise nothing starts.
		switch (item.getItemId())
		{
			case R.id.library:
				// Results come back to this fragment's onActivityResult under
				// SELECT_PICTURE_COMPOSE or IMAGE_CAPTURE_COMPOSE.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				if (intent.resolveActivity(mContext.getPackageManager()) != null)
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE_COMPOSE);
				check = true;
				break;
			case R.id.camera:
				ContentValues values = new ContentValues();
		        values.put(MediaStore.Images.Media.TITLE, "New Picture");
		        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
				// An empty MediaStore row is inserted first so the camera has a URI to write to;
				// onActivityResult later reads the picture from mImageUri.
				mImageUri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
				if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null)
					startActivityForResult(takePictureIntent, IMAGE_CAPTURE_COMPOSE);
				check = true;
				break;
			default:
				check = false;
				break;
		}
		return check;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK is handled. A gallery pick reads the URI from the returned intent, while
		// a capture ignores the intent and loads from mImageUri, where the camera was told to
		// write.
		if(resultCode == Activity.RESULT_OK && requestCode == SELECT_PICTURE_COMPOSE)
			addPicture(data);
		else if(resultCode == Activity.RESULT_OK && requestCode == IMAGE_CAPTURE_COMPOSE)
			addPicture(null, mImageUri);
	}
}
