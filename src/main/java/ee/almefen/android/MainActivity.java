/*
 * Hosts the app's tabbed screen: seven per-tab fragment stacks in mStacks feed one container, the
 * five bottom tabs switch or rewind those stacks, and a cash bar with coins, credits and level
 * opens a shared popup overlay. onCreate must call setTheme before super.onCreate and
 * setContentView, and updateReferences before any method that touches views; when the application
 * model is missing it hands off to IntroActivity and skips the rest. Otherwise it sends lifecycle
 * pings through TrackEventTask, registers a push token when none is stored, and subscribes to a
 * Pusher private channel whose refresh or level events reload the account through GetAccountTask
 * and updateCash. It also sets up in-app billing, consumes owned products and stores SKU details
 * sorted by coin count in ApplicationController.
 */
package ee.almefen.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Account;
import ee.almefen.android.model.Model;
import ee.almefen.android.net.Request;
import ee.almefen.android.util.billing.IabHelper;
import ee.almefen.android.util.billing.IabResult;
import ee.almefen.android.util.billing.Inventory;
import ee.almefen.android.util.billing.Purchase;
import ee.almefen.android.util.billing.SkuDetails;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import net.hockeyapp.android.CrashManager;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

/**
 * The Class MainActivity.
 */
public class MainActivity extends FragmentActivity implements PopupMenu.OnMenuItemClickListener {
	
	/** The Constant TAG. */
	private static final String TAG = "IntroActivity";
	
	
    /** The Constant PREF_KEY_OAUTH_TOKEN. */
    final static String	PREF_KEY_OAUTH_TOKEN 			= "oauth_token";
    
    /** The Constant PREF_KEY_OAUTH_SECRET. */
    final static String PREF_KEY_OAUTH_SECRET 			= "oauth_token_secret";
    
    /** The Constant PREF_KEY_TWITTER_LOGIN. */
    final static String PREF_KEY_TWITTER_LOGIN 			= "isTwitterLogedIn";

    static String PREFERENCE_NAME="twitter_oauth";
    
    /** The Constant TWITTER_CALLBACK_URL. */
    final static String TWITTER_CALLBACK_URL 			= "oauth://t4jsample";
	/**
	 * Per-tab fragment history, keyed by the tab strings that also serve as fragment tags.
	 * onCreate creates it with seven empty stacks only when the model loaded. Any tag passed to
	 * pushFragments must be one of those seven keys, or get returns null.
	 */
	public HashMap<String, Stack<Fragment>> mStacks = null;
    /**
     * Reset to 0 by onCreate and by every push and pop here.
     */
    public int mOffset = 0;
    
    /**
     * Visibility states of the three bars, kept by the listeners in animListener: SCROLLING while
     * an animation runs, then HIDDEN or SHOWN when it ends. The cash bar starts hidden and the
     * other two start shown.
     */
    public BarState mCashBarState = BarState.HIDDEN;
    public BarState	mTopBarState = BarState.SHOWN;
    public BarState mBottomBarState = BarState.SHOWN;
    public float mLastFirstVisibleItem;
    public float startY;
    public boolean mIsScrollingUp = false;
    /**
     * Three states written by the animation listeners and read by the popup close handlers and the
     * credits menu item.
     */
    public enum BarState {
    	HIDDEN,
    	SCROLLING,
    	SHOWN
    };
    /**
     * Key into mStacks for the visible tab. pushFragments uses it to pick a slide direction, and
     * the back and pop logic works on its stack.
     */
    public String mCurrentTab = "tab_question_hot";
    /**
     * Holds whatever tab was current before the last bottom-tab click, whether or not it was a
     * question tab. pushFragments compares it with mCurrentTab to choose the slide direction.
     */
    public String mPreviousQuestionTab = "tab_question_hot";
    public Fragment mTemp = null;
    public TextView mTvCredits = null;
    public TextView mTvLevel = null;
    public TextView mTvCoins = null;
    /**
     * Loaded in animListener, so they are null until onCreate has reached that call. The menu and
     * the popup close handlers start them to switch between the normal bars and cash-bar mode.
     */
    public Animation animTopBarUp;
	public Animation animTopBarDown;
	public Animation animBottomBarUp;
	public Animation animBottomBarDown;
	public Animation animCashBarUp;
	public Animation animCashBarDown;
	/** The m twitter auth. */
	private int mTwitterAuth=5000;
	/**
	 * Taken from ApplicationController in initModel. When it is null, onCreate skips all setup.
	 * The background tasks reach the server through its Voices and Accounts members.
	 */
	private Model mModel = null;
	private FragmentManager mFragmentManager = null;
	/**
	 * showDialog dismisses the previous dialog before it replaces it, so only one is kept.
	 */
	private AlertDialog mDialog = null;
	private TrackEventTask mTrackEventTask = null;
	private PushTokenTask mPushTokenTask = null;
	/**
	 * Preference key for the stored push token in GCM_PREF. The same key is passed to
	 * Request.getPreferences to read the access token used by Pusher auth and the redeem page.
	 */
	private static final String TOKEN = "token";
	/**
	 * Stored next to the push token so that getRegistrationId can drop a token saved under an
	 * older version code.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String GCM_PREF = "GCMPreferences";
	/**
	 * Set from getRegistrationId in onCreate, then replaced on the background thread by
	 * PushTokenTask when registration runs.
	 */
	private String mToken = null;
	private GoogleCloudMessaging gcm = null;
	private GetAccountTask mGetAccountTask = null;
	private static final String ID = "id";
	/**
	 * Request code matched in onActivityResult to route the purchase flow's result to
	 * mIapDialogFragment.
	 */
	public static final int PURCHASE_RESPONSE = 10001;

	/** The m callback manager. */
	public CallbackManager mCallbackManager = null;

	/** The m sub action bar. */
	private LinearLayout mSubActionBar = null;

	/** The m ll arrow. */
	private LinearLayout mLlArrow = null;

	/** The m rl popup content coins. */
	private RelativeLayout mRlPopupContentCoins = null;

	/** The m rl popup content credits. */
	private RelativeLayout mRlPopupContentCredits = null;

	/** The m rl popup content level. */
	private RelativeLayout mRlPopupContentLevel = null;

	/** The m button got it. */
	private Button mButtonGotIt = null;
	
	/** The m twitter. */
	public static Twitter mTwitter;
	
	/** The m request token. */
	public static RequestToken mRequestToken;

	/**
	 * View references filled by updateReferences from activity_main. mRlGhost is the offline
	 * overlay toggled by NetworkChangeReceiver.
	 */
	private RelativeLayout	mRlRoot	= null;
	private FrameLayout	mContainer				= null;
	private RelativeLayout	mRlGhost				= null;
	private RelativeLayout	mRlBlack				= null;
	/**
	 * The three tappable items in the cash bar. Their GradientDrawable backgrounds are reset to
	 * gray by initAllCashTabs and tinted with the theme color when selected.
	 */
	private RelativeLayout mRlLevel = null;
	private RelativeLayout mRlCoins = null;
	private RelativeLayout mRlCredits = null;

	/** The m iv close. */
	private ImageView		mIvClose				= null;

	/** The m rl popup. */
	private RelativeLayout	mRlPopup				= null;

	/**
	 * Level popup rows for the followers, expressed and collected sub-levels, filled by showLevel.
	 */
	private TextView mTvLevel1 = null;
	private TextView mTvLevel2 = null;
	private TextView mTvLevel3 = null;
	private RelativeLayout mRlLevel1 = null;
	private RelativeLayout mRlLevel1Value = null;
	private RelativeLayout mRlLevel2 = null;
	private RelativeLayout mRlLevel2Value = null;
	private RelativeLayout mRlLevel3 = null;
	private RelativeLayout mRlLevel3Value = null;
	/**
	 * Public bars that other screens can reach through the activity. The animations in
	 * animListener slide them in and out.
	 */
	public LinearLayout mCashBar = null;
	public LinearLayout mBottomTabs = null;
	public RelativeLayout mRlActionBar = null;
	
	/**
	 * Billing helper, rebuilt by inAppBilling and disposed in onDestroy. onActivityResult calls
	 * flagEndAsync on it after a purchase result.
	 */
	public IabHelper mHelper;
	
	public LinearLayout mLlSubTabs = null;
	public LinearLayout mActionBar = null;
	private ImageView mIvLevel = null;
	private ImageView mIvCoins = null;
	private ImageView mIvCredits = null;
	private RelativeLayout mRlIconCredits = null;
	private RelativeLayout mRlIconLevel = null;
	private RelativeLayout mRlIconCoins = null;
	private TextView mTvRedeemCoins = null;
	/**
	 * Created by the buy-coins button in the coins popup. onActivityResult passes the purchase
	 * data and signature to it on success.
	 */
	public IapDialogFragment mIapDialogFragment = null;
	private ProgressBar mProgressBarLevel1 = null;
	private ProgressBar mProgressBarLevel2 = null;
	private ProgressBar mProgressBarLevel3 = null;
	/**
	 * Registered in onCreate only on the model-present path; onDestroy unregisters it only when it
	 * is non-null.
	 */
	private NetworkChangeReceiver mReceiver;

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, or the inflated views
		// keep the default style. setTheme also writes a default startColor, which
		// setBackgroundBars and every Color.parseColor call below read.
		setTheme(this);
		super.onCreate(savedInstanceState);	

		// Pans the window instead of resizing it when the soft keyboard opens. onBackPressed
		// restores this mode.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_main);
		
		// Every later step reads the view fields, so they are looked up first.
		updateReferences();		
		// Passes null for the body layout, so only the action bar and bottom tabs get the theme
		// background.
		setBackgroundBars(this,null,mActionBar,mBottomTabs);
		// May start IntroActivity and finish this one; mModel then stays null and the block below
		// is skipped.
		initModel();
		if(mModel!=null) {
			mTrackEventTask = new TrackEventTask( "start" );
			mTrackEventTask.execute();
			
			// Fills the coin, level and credit counters. If the account is not loaded yet,
			// updateCash calls restartApp.
			updateCash();
			
			initAllCashTabs();
			
			// Each tab gets its own empty stack. On a re-created activity the stacks start empty
			// again and no root fragment is pushed.
			mOffset = 0;
			mFragmentManager = getSupportFragmentManager();
			mStacks = new HashMap<String, Stack<Fragment>>();
			mStacks.put( "tab_question_hot", new Stack<Fragment>() );
			mStacks.put( "tab_question_friends", new Stack<Fragment>() );
			mStacks.put( "tab_question_new", new Stack<Fragment>() );
			mStacks.put( "tab_explore", new Stack<Fragment>() );
			mStacks.put( "tab_ask", new Stack<Fragment>() );
			mStacks.put( "tab_profile", new Stack<Fragment>() );
			mStacks.put( "tab_activity", new Stack<Fragment>() );
			
			// Only a fresh launch picks the starting tab. The SetFragment extra is matched with
			// contains, so any value holding ProfileFragment or NotificationFragment selects tab 3
			// or tab 4; anything else opens the hot question tab.
			if( savedInstanceState == null ) {
				if( ( getIntent().getExtras() != null ) && getIntent().getExtras().getString( "SetFragment", "" ).contains( "ProfileFragment" ) ) {
					colorTab(3); 
					mCurrentTab = "tab_profile";
					pushFragments( mCurrentTab, ProfileFragment.newInstance( -1 ), false, true );
				}
				else if( ( getIntent().getExtras() != null ) && getIntent().getExtras().getString( "SetFragment", "" ).contains( "NotificationFragment" ) ) {
					colorTab(4);
					mCurrentTab = "tab_activity";
					pushFragments( mCurrentTab, NotificationFragment.newInstance(), false, true );
				} else {
					colorTab(0); 
					mCurrentTab = "tab_question_hot";
					pushFragments( mCurrentTab, QuestionFragment.newInstance( 2, null, null ), false, true );
				}
			}
			
			// Check device for Play Services APK. If check succeeds, proceed with
			//  GCM registration.
			if (checkPlayServices()) {
				// An empty token means that none was stored or that the app's version code changed
				// since it was saved. In that case PushTokenTask registers a new token and uploads
				// it.
				gcm = GoogleCloudMessaging.getInstance(this);
				mToken = getRegistrationId(this);

				if (mToken.isEmpty()) {
					mPushTokenTask = new PushTokenTask();
					mPushTokenTask.execute();
				}
			} else {
				Log.i(TAG, "No valid Google Play Services APK found.");
			}
			// Tracks connectivity changes to show or hide the offline overlay; onDestroy
			// unregisters it.
			mReceiver = new NetworkChangeReceiver();
	        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			// Click handlers go on first. animListener loads the animations that the popup close
			// handlers and onMenuItemClick start later.
			handleActionBarEvent();
			animListener();
			bottomTabsEvent();

			checkForUpdates();
			pusher();
			
			mixPanel();
			
			inAppBilling();
		}
	}
	/**
	 * Shows the offline overlay mRlGhost only when both Wi-Fi and mobile NetworkInfo exist and
	 * neither is available. A null context, or a device that reports no mobile network info
	 * (mobile == null), hides the overlay. For example, Wi-Fi unavailable and mobile available
	 * gives GONE, while both unavailable gives VISIBLE.
	 */
	public class NetworkChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if(context==null) {
				mRlGhost.setVisibility(View.GONE);
			}else {
				ConnectivityManager connMgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = connMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobile = connMgr
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if(wifi!=null && mobile!=null) {
					if ( wifi.isAvailable() || mobile.isAvailable()) {
						mRlGhost.setVisibility(View.GONE);
					} 
					else {
						// both are unavailable
						mRlGhost.setVisibility(View.VISIBLE);
	
					}
				}else {
					mRlGhost.setVisibility(View.GONE);
				}
			}
		}
	}
	  @Override
	    protected void onPause() {

	    	// A new task is created for each event because an AsyncTask instance can execute only
	    	// once.
	    	mTrackEventTask = new TrackEventTask( "pause" );
			mTrackEventTask.execute();
			
	        super.onPause();
        }
	/**
	 * Disposes any earlier helper first, so a repeated call does not leave two helpers bound to
	 * billing.
	 */
	private void inAppBilling() {
		if (mHelper != null) {mHelper.dispose();
		mHelper = null;
		}
		String base64EncodedPublicKey = getString(R.string.base_64_encoded_public_key);
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		if(mHelper!=null) {
			// Setup runs asynchronously. On failure only a log line is written and no inventory is
			// queried. On success the six product IDs below are queried with SKU details.
			mHelper.startSetup(new 
					IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Log.d(TAG, "Problem setting up In-app Billing: " + result);
					}
					else {
						final String[] arrayProducts={
								"com.poutsch.voice.110q",
								"com.poutsch.voice.1300q",
								"com.poutsch.voice.25q",
								"com.poutsch.voice.250q",
								"com.poutsch.voice.50q",
								"com.poutsch.voice.620q"

						};
						final List <String> allProducts = new ArrayList <String>();
						for (String product : arrayProducts)
						{
							allProducts.add(product);
						}

						// Called before the inventory query, as onActivityResult also does after a
						// purchase, so the helper accepts the next async operation.
						mHelper.flagEndAsync();

						// The true argument asks for SKU details of allProducts along with the
						// owned purchases.
						mHelper.queryInventoryAsync
						(
								true,
								allProducts,
								new IabHelper.QueryInventoryFinishedListener()
								{

									@Override
									public void onQueryInventoryFinished(IabResult result, Inventory inv) {

										if (result.isFailure()) {
											System.out.println("result failed " + result);
										} else {

											List <Integer> coins = new ArrayList<Integer>();

											List<SkuDetails> orderedProducts = new ArrayList <SkuDetails>();

											// Starts the one-at-a-time consume chain over the same
											// product list. The SKU details are read from inv
											// right away, while consumption continues in the
											// callbacks.
											consumeProduct(inv, allProducts, 0);
											for(String product : allProducts)
											{
												if(inv.getSkuDetails(product)!=null){
													orderedProducts.add(inv.getSkuDetails(product));

													// The first word of the store title is taken as the
													// coin count; for example, a title "250 Coins"
													// yields 250. When the word is not a number, coins
													// gets no entry for that product.
													String[] title = (inv.getSkuDetails(product).getTitle()).split(" ");
													try {
														coins.add(Integer.valueOf(title[0]));
													} catch (NumberFormatException e) {
														e.printStackTrace();
													}
												}
											}

										    // sort products
											Map<Integer, SkuDetails> skuDetails = new TreeMap<Integer, SkuDetails>();
										    for(int i = 0; i < orderedProducts.size(); i++) {
										        // Skips any index that has no matching coin count,
										        // so coins.get(i) never reads past the end.
										        if (coins.size() <= i || orderedProducts.size() <= i) {
										            continue;
										        }
										        skuDetails.put(coins.get(i), orderedProducts.get(i));
										    }
											
										    // Stored on the application object for other screens
										    // to read.
										    ApplicationController AC = ((ApplicationController)getApplicationContext());
										    AC.setSkuDetails(skuDetails);
										} 
									}
								}    
								);      
					}
				}
			});
		}
	}
	/**
	 * Consumes owned products one at a time: the next index is processed only from the consume
	 * callback or, for products that are not owned, right away, so one consume runs at a time. For
	 * example, with [A, B, C] and only B owned, index 0 recurses to 1, B is consumed, the callback
	 * moves to 2, C is skipped, and index 3 ends the chain. An empty list does nothing.
	 */
	private void consumeProduct(final Inventory inv, final List <String> products, final int loop)
	{
		if(loop<products.size())
		{
			final int currentLoop = loop;
			
			Purchase purchase = inv.getPurchase(products.get(currentLoop));

			if(inv.hasPurchase(products.get(currentLoop)))
			{
				mHelper.consumeAsync(purchase, 
						new IabHelper.OnConsumeFinishedListener() {
					public void onConsumeFinished(Purchase purchase,
							IabResult result) {
						System.out.println("consum info: "+result);
						consumeProduct(inv, products, currentLoop+1);
					}
				});

			}
			else
			{
				consumeProduct(inv, products, currentLoop+1);
			}
		}
	}
	private void mixPanel(){
	}
	/**
	 * Builds an HTTP authorizer for the pusher endpoint with the stored access token as a query
	 * parameter, connects, and subscribes to the private channel named after the account id. Only
	 * the "event" binding acts on data; the other listeners print to stdout.
	 */
	private void pusher(){		
		HttpAuthorizer authorizer = new HttpAuthorizer(getResources().getString(R.string.url_api)+"/voice/pusher");
		HashMap<String, String> authParams = new HashMap<String, String>();
		authParams.put("access_token", Request.getPreferences(this, TOKEN));
		authorizer.setQueryStringParameters(authParams);
		
		PusherOptions options = new PusherOptions().setAuthorizer(authorizer);
		Pusher pusher = new Pusher(getString(R.string.pusher_key), options);

		pusher.connect(new ConnectionEventListener() {
			@Override
			public void onConnectionStateChange(ConnectionStateChange change) {
				System.out.println("State changed to " + change.getCurrentState() + 
						" from " + change.getPreviousState());
			}

			@Override
			public void onError(String message, String code, Exception e) {
				System.out.println("There was a problem connecting!");
			}
		}, ConnectionState.ALL);

		ApplicationController AC = ((ApplicationController)getApplicationContext());
		// Without a loaded account, no channel id can be formed, so it restarts at the intro
		// screen and subscribes to nothing.
		if(AC.getMyAccount()==null) {
			restartApp();	
		}else {

		PrivateChannel channel = pusher.subscribePrivate("private-"+AC.getMyAccount().getId(), new PrivateChannelEventListener() {

			@Override
			public void onSubscriptionSucceeded(String channelName) {
				System.out.println("success: "+ channelName);
			}

			@Override
			public void onEvent(String channelName, String eventName, String data) {
				System.out.println("event: "+ channelName);
			}

			@Override
			public void onAuthenticationFailure(String arg0, Exception arg1) {
				System.out.println("failure: "+ arg0);
			} 
		});

		// Payloads are JSON objects. For example, {"type":"refresh"} or {"type":"level"} starts a
		// GetAccountTask that reloads the account and the cash bar. A payload with no "type" key
		// throws JSONException, which is caught and printed.
		channel.bind("event", new PrivateChannelEventListener() {

			@Override
			public void onSubscriptionSucceeded(String channelName) {
				System.out.println("success: "+ channelName);
			}

			@Override
			public void onEvent(String channelName, String eventName, String data) {
				try {
					JSONObject json=new JSONObject(data);
					if(json.getString("type").contentEquals("refresh") || json.getString("type").contentEquals("level") ) {
						GetAccountTask task = new GetAccountTask();
						task.execute();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAuthenticationFailure(String arg0, Exception arg1) {
				System.out.println("failure: "+ arg0);
			} 
		});

		// The connection is cycled after the channel and its binding are registered.
		pusher.disconnect();      
		pusher.connect();  
		}

	}
	/**
	 * Writes the account's coins, total level and credits into the cash bar. If the account or any
	 * of the three text views is missing, it restarts at the intro screen instead.
	 */
	public void updateCash(){
		ApplicationController AC = ((ApplicationController)getApplicationContext());	
		if(AC.getMyAccount()!=null && mTvCoins!= null && mTvCredits!=null && mTvLevel!=null ){
			mTvCoins.setText( AC.getMyAccount().getCoins()+"" );
			mTvLevel.setText( AC.getMyAccount().getLevel().getTotal()+"" );
			mTvCredits.setText( AC.getMyAccount().getCredits()+"" );
	      }else {
	      	restartApp();
	      }
	}


    @Override
	protected void onResume() {
        // Each resume also registers the crash reporter, after super.onResume.
        mTrackEventTask = new TrackEventTask( "resume" );
		mTrackEventTask.execute();
        super.onResume();
        checkForCrashes();
    }

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult( final int a_requestCode, final int a_resultCode, 
			final Intent a_intent ) {
		super.onActivityResult( a_requestCode, a_resultCode, a_intent );

		// For a successful media pick, the result's action string is parsed as an integer to
		// select the handler. The action must be numeric, or Integer.valueOf throws
		// NumberFormatException. Comparing the Integer with an int unboxes it, so values are
		// compared and not references.
		if( a_requestCode == ComposeQuestionFragment.PICK_MEDIA && a_resultCode == RESULT_OK ) {
			if( Integer.valueOf( a_intent.getAction() ) == ChooseMediaImageFragment.SELECT_PICTURE_COMPOSE ) {
				// Sets the keyboard state to always visible before the picked media is added to
				// the compose fragment.
				getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
				// The compose fragment is found by the tag that pushFragments gives it when the
				// ask tab pushes it. The fragment must still exist under that tag.
				ComposeQuestionFragment  frag = (ComposeQuestionFragment)mFragmentManager.findFragmentByTag( "tab_ask" );
				frag.addPicture( a_intent );
			}

			else if( Integer.valueOf( a_intent.getAction() ) == ChooseMediaImageFragment.IMAGE_CAPTURE_COMPOSE ) {
				try {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					ComposeQuestionFragment frag = (ComposeQuestionFragment)mFragmentManager.findFragmentByTag( "tab_ask" );
					// Decodes the captured image from its content URI. When reading fails, the
					// exception is printed and no picture is added.
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), a_intent.getData());
					frag.addPicture(bitmap, a_intent.getData());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else if( Integer.valueOf( a_intent.getAction() ) == 3002 ) {

				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				ComposeQuestionFragment frag = (ComposeQuestionFragment)mFragmentManager.findFragmentByTag( "tab_ask" );
				frag.addPictureFromSearch(a_intent); 
			}
			else if( Integer.valueOf( a_intent.getAction() ) == 3003 ) {

				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				ComposeQuestionFragment frag = (ComposeQuestionFragment)mFragmentManager.findFragmentByTag( "tab_ask" );
				frag.addYoutubeFromSearch(a_intent); 

			}
			else if( Integer.valueOf( a_intent.getAction() ) == 3004 ) {

				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				ComposeQuestionFragment frag = (ComposeQuestionFragment)mFragmentManager.findFragmentByTag( "tab_ask" );
				frag.addSoundcloudFromSearch(a_intent); 

			}else if( Integer.valueOf( a_intent.getAction() ) == 3005 ) {

				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				ComposeQuestionFragment frag = (ComposeQuestionFragment)mFragmentManager.findFragmentByTag( "tab_ask" );
				frag.addGiphyFromSearch(a_intent); 

			}else if( Integer.valueOf( a_intent.getAction() ) == 3006 ) {

				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				ComposeQuestionFragment frag = (ComposeQuestionFragment)mFragmentManager.findFragmentByTag( "tab_ask" );
				frag.addMapFromSearch(a_intent); 

			}else if( Integer.valueOf( a_intent.getAction() ) == 3007 ) {

				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				ComposeQuestionFragment frag = (ComposeQuestionFragment)mFragmentManager.findFragmentByTag( "tab_ask" );
				frag.addHyperlinkFromSearch(a_intent); 

			}
			else if( Integer.valueOf( a_intent.getAction() ) == 3008 ) {

				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				ComposeQuestionFragment frag = (ComposeQuestionFragment)mFragmentManager.findFragmentByTag( "tab_ask" );
				frag.addTwitterFromSearch(a_intent); 

			}
		}else if(a_requestCode==PURCHASE_RESPONSE){
			// Reads the purchase payload and signature from the result intent. Only RESULT_OK
			// wraps them as {"data", "signature"} JSON for mIapDialogFragment, which must be set
			// by the buy-coins button before the purchase flow started.
			if (a_intent != null) {
				int responseCode = a_intent.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = a_intent.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = a_intent.getStringExtra("INAPP_DATA_SIGNATURE");
				if ((a_resultCode != 0) && (a_resultCode == RESULT_OK)) {
					try {
						JSONObject core=new JSONObject();
						core.put("data", purchaseData);
						core.put("signature", dataSignature);
						mIapDialogFragment.purchasedSuccess(core);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(a_intent!=null) System.out.println(a_intent.getExtras().toString());
				else System.out.println("data null");
			// Runs on every purchase result that carries an intent, successful or not, so the
			// billing helper will accept a later async call.
			mHelper.flagEndAsync();	
			}
		}
		else {
			// Every other request code goes to the Facebook CallbackManager, cancels and errors
			// too.
			if ( mCallbackManager != null ) {
				mCallbackManager.onActivityResult( a_requestCode, a_resultCode, a_intent );
			}
		}
	}

	/**
	 * Check for crashes.
	 */
	private void checkForCrashes()
	{
		// Registers the HockeyApp crash reporter with the app id from resources; onResume calls
		// this each time.
		CrashManager.register(this, getString(R.string.hockey_app_id));
	}

	private void checkForUpdates()
	{
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */

	@Override
	public boolean onTouchEvent( final MotionEvent event ) {
		// Only delegates to the default handling.
		return super.onTouchEvent( event );
	}

	/**
	 * Push fragments.
	 *
	 * @param a_tag the a_tag
	 * @param a_fragment the a_fragment
	 * @param a_shouldAnimate the a_should animate
	 * @param a_shouldAdd the a_should add
	 */
	public void pushFragments( final String a_tag, final Fragment a_fragment, final boolean a_shouldAnimate,
			final boolean a_shouldAdd ) {

		// Pushes the fragment onto the tab's stack when a_shouldAdd is true. When a_shouldAdd is
		// false the fragment is already at the top of its stack and is only shown again. The
		// fragment then replaces the container contents under the tab string as its tag.
		mOffset = 0;
		if( a_shouldAdd ) {
			mStacks.get( a_tag ).push( a_fragment );
		}
		final FragmentTransaction ft = mFragmentManager.beginTransaction();
		// Forward navigation inside a tab slides in from the right. Otherwise, for a tab switch,
		// the direction follows the tab order: questions 0, explore 1, ask 2, profile 3, activity
		// 4. For example, hot to explore slides in from the right, profile to explore slides in
		// from the left, and activity to profile slides in from the left. A fragment opened with
		// a_shouldAnimate false inside the current tab falls through the same checks.
		if( a_shouldAnimate ) {
			ft.setCustomAnimations( R.anim.slide_in_right, R.anim.slide_out_left );
		}
		else {
			// Question tabs are leftmost, so arriving at one always slides in from the left.
			if( ( mCurrentTab.contentEquals( "tab_question_friends") ) || ( mCurrentTab.contentEquals( "tab_question_hot") ) || ( mCurrentTab.contentEquals( "tab_question_new") ) ) {
				ft.setCustomAnimations( R.anim.slide_in_left, R.anim.slide_out_right );
			}
			if( mCurrentTab.contentEquals( "tab_activity") ) {
				ft.setCustomAnimations( R.anim.slide_in_right, R.anim.slide_out_left );
			}
			if( mCurrentTab.contentEquals( "tab_explore") ) {

				if( ( mPreviousQuestionTab.contentEquals( "tab_question_friends") ) || ( mPreviousQuestionTab.contentEquals( "tab_question_hot") ) || ( mPreviousQuestionTab.contentEquals( "tab_question_new") ) ) {
					ft.setCustomAnimations( R.anim.slide_in_right, R.anim.slide_out_left );

				} else {
					ft.setCustomAnimations( R.anim.slide_in_left, R.anim.slide_out_right );
				}
			}
			if( mCurrentTab.contentEquals( "tab_ask") ) {

				if( ( mPreviousQuestionTab.contentEquals( "tab_question_friends") ) || ( mPreviousQuestionTab.contentEquals( "tab_question_hot") ) || ( mPreviousQuestionTab.contentEquals( "tab_question_new") ) || ( mPreviousQuestionTab.contentEquals( "tab_explore") ) )  {
					ft.setCustomAnimations( R.anim.slide_in_right, R.anim.slide_out_left );

				} else {
					ft.setCustomAnimations( R.anim.slide_in_left, R.anim.slide_out_right );
				}
			}
			if( mCurrentTab.contentEquals( "tab_profile") ) {
				if( mPreviousQuestionTab.contentEquals( "tab_activity") ) {
					ft.setCustomAnimations( R.anim.slide_in_left, R.anim.slide_out_right );
				}
				else {
					ft.setCustomAnimations( R.anim.slide_in_right, R.anim.slide_out_left );
				}
			}
		}
		// The tag lets findFragmentByTag("tab_ask") in onActivityResult locate the compose
		// fragment.
		ft.replace( R.id.container, a_fragment, a_tag );	
		ft.addToBackStack( a_tag );
		// Allows the commit after the activity's state is saved, for example when a push comes
		// from an async callback. A plain commit would throw IllegalStateException there.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Pop all fragments.
	 *
	 */
	private Fragment popAllFragments() {
		// Rewinds the current tab to its root fragment and shows it. For example, a stack [Q, S,
		// C] of size 3 pops twice (count 2, then 1) and leaves [Q]. An empty stack returns null
		// and changes nothing.
		Fragment fragment = null;
		if( ( mStacks.size() > 0 ) && ( mStacks.get( mCurrentTab ).size() > 0 ) ) {

			// The root is at index 0, below every pushed fragment.
			fragment = mStacks.get( mCurrentTab ).elementAt(0 );
			if( fragment == null ) {
				fragment = null;
			}
			else {
				for( int count = mStacks.get( mCurrentTab ).size() - 1; count > 0 ; count-- ) {
					mStacks.get( mCurrentTab ).pop();
				}

				final FragmentTransaction ft = mFragmentManager.beginTransaction();
				ft.setCustomAnimations( R.anim.slide_in_left, R.anim.slide_out_right );
				ft.replace( R.id.container, fragment );
				ft.commit();

				// Each matching fragment type is asked to restore its own action bar and sub
				// action bar, because the previous fragment may have changed them.
				if( fragment instanceof AddCommentFragment ) {
					( (AddCommentFragment)fragment ).displayActionBar();
					(( AddCommentFragment)fragment).displaySubActionBar();
				}
				if( fragment instanceof CommentFragment ) {
					( (CommentFragment)fragment ).displayActionBar();
					(( CommentFragment)fragment).displaySubActionBar();
				}
				if( fragment instanceof CommunityFragment ) {
					( (CommunityFragment)fragment ).displayActionBar();
					(( CommunityFragment)fragment).displaySubActionBar();
				}
				if( fragment instanceof ComposeFragment ) {
					( (ComposeFragment)fragment ).displayActionBar();
					(( ComposeFragment)fragment).displaySubActionBar();
				}
				if( fragment instanceof ExploreChannelCashFragment ) {
					( (ExploreChannelCashFragment)fragment ).displayActionBar();
					(( ExploreChannelCashFragment)fragment).displaySubActionBar();
				}
				if( fragment instanceof ExploreFragment ) {
					( (ExploreFragment)fragment ).displayActionBar();
					(( ExploreFragment)fragment).displaySubActionBar();
				}
				if( fragment instanceof NotificationFragment ) {
					( (NotificationFragment)fragment ).displayActionBar();
					(( NotificationFragment)fragment).displaySubActionBar();
				}
				if( fragment instanceof ProfileFragment ) {
					( (ProfileFragment)fragment ).displayActionBar();
					(( ProfileFragment)fragment).displaySubActionBar();
				}
				if( fragment instanceof QuestionFragment ) {
					( (QuestionFragment)fragment ).displayActionBar();
					(( QuestionFragment)fragment).displaySubActionBar();
				}
				if( fragment instanceof ReplyFragment ) {
					( (ReplyFragment)fragment ).displayActionBar();
					(( ReplyFragment)fragment).displaySubActionBar();
				}
				if( fragment instanceof SeeQuestionFragment ) {
					( (SeeQuestionFragment)fragment ).displayActionBar();
					(( SeeQuestionFragment)fragment).displaySubActionBar();
				}
				if( fragment instanceof ShareQuestionFragment ) {
					( (ShareQuestionFragment)fragment ).displayActionBar();
					(( ShareQuestionFragment)fragment).displaySubActionBar();
				}
				if( fragment instanceof SimilarQuestionFragment ) {
					( (SimilarQuestionFragment)fragment ).displayActionBar();
					(( SimilarQuestionFragment)fragment).displaySubActionBar();
				}
				if( fragment instanceof TopUserFragment ) {
					( (TopUserFragment)fragment ).displayActionBar();
					(( TopUserFragment)fragment).displaySubActionBar();
				}
				if( fragment instanceof CommunityFragment ) {
					( (CommunityFragment)fragment ).displayActionBar();
					(( CommunityFragment)fragment).displaySubActionBar();
				}
			}
		}
		return fragment;
	}

	/**
	 * Pop fragments.
	 */
	public Fragment popFragments() {

		 // Steps back one fragment in the current tab. The entry under the top becomes visible and
		 // the top is popped. For example, [Q, S] shows Q and leaves [Q]. A single-entry or empty
		 // stack, or no stacks at all, returns null, and onBackPressed takes that as a signal to
		 // go to the home screen.
		 mOffset = 0;
		Fragment fragment = null;
		if(mStacks==null){

		}else {
			if( mStacks.get( mCurrentTab ).size() - 2 < 0 ) {
				// Do nothing
			}else {
				fragment = mStacks.get( mCurrentTab ).elementAt( mStacks.get( mCurrentTab ).size() - 2 );
				if( fragment == null ) {
					fragment = null;
				}
				else {
					mStacks.get( mCurrentTab ).pop();
					final FragmentTransaction ft = mFragmentManager.beginTransaction();
					ft.setCustomAnimations( R.anim.slide_in_left, R.anim.slide_out_right );
					ft.replace( R.id.container, fragment );
					ft.commitAllowingStateLoss();
					// As in popAllFragments, the revealed fragment restores its own action bar and
					// sub action bar.
					if( fragment instanceof AddCommentFragment ) {
						( (AddCommentFragment)fragment ).displayActionBar();
						(( AddCommentFragment)fragment).displaySubActionBar();
					}
					if( fragment instanceof CommentFragment ) {
						( (CommentFragment)fragment ).displayActionBar();
						(( CommentFragment)fragment).displaySubActionBar();
					}
					if( fragment instanceof CommunityFragment ) {
						( (CommunityFragment)fragment ).displayActionBar();
						(( CommunityFragment)fragment).displaySubActionBar();
					}
					if( fragment instanceof ComposeFragment ) {
						( (ComposeFragment)fragment ).displayActionBar();
						(( ComposeFragment)fragment).displaySubActionBar();
					}
					if( fragment instanceof ExploreChannelCashFragment ) {
						( (ExploreChannelCashFragment)fragment ).displayActionBar();
						(( ExploreChannelCashFragment)fragment).displaySubActionBar();
					}
					if( fragment instanceof ExploreFragment ) {
						( (ExploreFragment)fragment ).displayActionBar();
						(( ExploreFragment)fragment).displaySubActionBar();
					}
					if( fragment instanceof NotificationFragment ) {
						( (NotificationFragment)fragment ).displayActionBar();
						(( NotificationFragment)fragment).displaySubActionBar();
					}
					if( fragment instanceof ProfileFragment ) {
						( (ProfileFragment)fragment ).displayActionBar();
						(( ProfileFragment)fragment).displaySubActionBar();
					}
					if( fragment instanceof QuestionFragment ) {
						( (QuestionFragment)fragment ).displayActionBar();
						(( QuestionFragment)fragment).displaySubActionBar();
					}
					if( fragment instanceof ReplyFragment ) {
						( (ReplyFragment)fragment ).displayActionBar();
						(( ReplyFragment)fragment).displaySubActionBar();
					}
					if( fragment instanceof SeeQuestionFragment ) {
						( (SeeQuestionFragment)fragment ).displayActionBar();
						(( SeeQuestionFragment)fragment).displaySubActionBar();
					}
					if( fragment instanceof ShareQuestionFragment ) {
						( (ShareQuestionFragment)fragment ).displayActionBar();
						(( ShareQuestionFragment)fragment).displaySubActionBar();
					}
					if( fragment instanceof SimilarQuestionFragment ) {
						( (SimilarQuestionFragment)fragment ).displayActionBar();
						(( SimilarQuestionFragment)fragment).displaySubActionBar();
					}
					if( fragment instanceof TopUserFragment ) {
						( (TopUserFragment)fragment ).displayActionBar();
						(( TopUserFragment)fragment).displaySubActionBar();
					}
					if( fragment instanceof CommunityFragment ) {
						( (CommunityFragment)fragment ).displayActionBar();
						(( CommunityFragment)fragment).displaySubActionBar();
					}
					
				}
			}
		}
		return fragment;
	}
	/**
	 * Wires the five bottom tabs by child index: 0 questions, 1 explore, 2 ask, 3 profile, 4
	 * activity. Tapping the tab that is already current rewinds it to its root. Otherwise the tab
	 * becomes current and shows the top of its stack, or a new root fragment when the stack is
	 * empty.
	 */
	private void bottomTabsEvent(){
		for (int i=0;i<5;i++) {
			final int pos=i;
			mBottomTabs.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Recorded before any branch runs, even when the current tab is tapped again,
					// so pushFragments can compare old and new tabs.
					mPreviousQuestionTab = mCurrentTab;

					if( pos == 0 ) {
						// All three question tabs count as the current tab for index 0. Switching
						// back to questions always goes to the hot tab's stack.
						if( (mCurrentTab.contentEquals( "tab_question_hot") || mCurrentTab.contentEquals( "tab_question_friends") || mCurrentTab.contentEquals( "tab_question_new") ) ){
							popAllFragments();
						}
						else {
							mCurrentTab = "tab_question_hot";
							if( mStacks.get( mCurrentTab ).size() == 0 ) {
								pushFragments( mCurrentTab, QuestionFragment.newInstance( 2, null, null ), false, true );
							}
							else {
								pushFragments( mCurrentTab, mStacks.get( mCurrentTab ).lastElement(), false, false );
							}
						}}
					else if( pos == 2 ) {
						if( mCurrentTab.contentEquals( "tab_ask") ) {
							popAllFragments();
						}
						else {
							mCurrentTab = "tab_ask";
							// The stack is emptied first, so every switch to the ask tab pushes a
							// fresh ComposeFragment.
							mStacks.get(mCurrentTab).clear();
							if( mStacks.get( mCurrentTab ).size() == 0 ) {
								pushFragments( mCurrentTab, ComposeFragment.newInstance(), false, true );
							}
							else {
								pushFragments( mCurrentTab, mStacks.get( mCurrentTab ).lastElement(), false, false );
							}
						}
					}

					else if( pos == 3 ) {
						if( mCurrentTab.contentEquals( "tab_profile") ) {
							popAllFragments();
						}
						else {
							mCurrentTab = "tab_profile";
							if( mStacks.get( mCurrentTab ).size() == 0 ) {

								pushFragments( mCurrentTab, ProfileFragment.newInstance( -1 ), false, true );
							}
							else {
								pushFragments( mCurrentTab, mStacks.get( mCurrentTab ).lastElement(), false,
										false );
							}
						}
					}

					else if( pos == 1 ){
						if( mCurrentTab.contentEquals( "tab_explore") ) {
							popAllFragments();
						}
						else {
							mCurrentTab = "tab_explore";
							if( mStacks.get( mCurrentTab ).size() == 0 ) {
								pushFragments( mCurrentTab,	ExploreFragment.newInstance(), false, true );
							} else {
								pushFragments( mCurrentTab, mStacks.get( mCurrentTab ).lastElement(), false,
										false );
							}
						}}

					else if( pos == 4 ) {
						if( mCurrentTab.contentEquals( "tab_activity") ) {
							popAllFragments();
						}
						else {
							mCurrentTab = "tab_activity";
							if( mStacks.get( mCurrentTab ).size() == 0 ) {
								pushFragments( mCurrentTab,	NotificationFragment.newInstance(), false, true );
							}
							else {
								pushFragments( mCurrentTab, mStacks.get( mCurrentTab ).lastElement(), false,
										false );
							}
						}}

					// Runs after every branch so that the icon highlight and the sub action bar
					// match the tapped index.
					changeTab(pos);
				}
			});
		}

	}
	/**
	 * Clears the arrow from every slot in mLlArrow and returns a new centered triangle. The caller
	 * adds it to the slot under the selected cash item (0 level, 1 credits, 2 coins), so one arrow
	 * shows at a time.
	 */
	private ImageView getArrowImage() {
		for(int i=0;i<mLlArrow.getChildCount();i++) {
			RelativeLayout rl = (RelativeLayout) mLlArrow.getChildAt(i);
			rl.removeAllViews();
		}
		RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		imgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		ImageView iv=new ImageView(this);
		iv.setImageResource(R.drawable.ic_triangle);
		iv.setLayoutParams(imgParams);
		return iv;
	}
	private void handleActionBarEvent() {
		// Child 1 of the action bar layout acts as a back button and goes through the same
		// tab-stack logic as the system back key.
		mRlActionBar.getChildAt(1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mRlCredits.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showCredits();	

			}
		});

		mRlCoins.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Resets all cash items, then shows the coins content with the buy-coins bottom
				// row and tints the coins item and icon with the theme color.
				initAllCashTabs();
				displayPopup(2);
				displayPopupBottom(1);
				GradientDrawable iconDrawable = (GradientDrawable) mRlIconCoins
						.getBackground();
				// Parses the theme's startColor, which setTheme writes when it is missing.
				iconDrawable.setColor(Color.parseColor(getSharedPreferences("profile", Context.MODE_PRIVATE)
						.getString("startColor", null)));

				GradientDrawable coinsDrawable = (GradientDrawable) mRlCoins
						.getBackground();
				coinsDrawable.setColor(Color.parseColor(getSharedPreferences("profile",
						Context.MODE_PRIVATE).getString("startColor", null)));

				GradientDrawable background = (GradientDrawable) mRlCoins
						.getBackground();

				mTvCoins.setTextColor(Color.WHITE);
				// Removing the white filter that initAllCashTabs set gives the selected icon back
				// its original colors.
				mIvCoins.setColorFilter(null);
				RelativeLayout rl = (RelativeLayout) mLlArrow.getChildAt(2);
				rl.addView(getArrowImage());
				
				mRlBlack.setVisibility(View.VISIBLE);
				mRlPopup.setVisibility(View.VISIBLE);
				mLlArrow.setVisibility(View.VISIBLE);

				// Each popup opener installs its own close listener, replacing the one before.
				// Closing resets the cash items and hides the overlay. If the top bar was hidden
				// by the credits menu item, the action bar and tabs slide back and the cash bar
				// slides away.
				mIvClose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						initAllCashTabs();
						mRlBlack.setVisibility( View.INVISIBLE );
						mRlPopup.setVisibility( View.INVISIBLE );
						mLlArrow.setVisibility( View.INVISIBLE );

						if( mTopBarState == BarState.HIDDEN ) {
							mActionBar.startAnimation(animTopBarDown);
							mBottomTabs.startAnimation(animBottomBarUp);
							mCashBar.startAnimation(animCashBarUp);
							mActionBar.setVisibility(View.VISIBLE);
							mBottomTabs.setVisibility(View.VISIBLE);
							mCashBar.setVisibility(View.GONE);

						}
					}
				});


				// Opens the redeem page in a WebView dialog with the URL-encoded access token as a
				// query parameter. The encoding can only fail with UnsupportedEncodingException,
				// which is caught and printed.
				mTvRedeemCoins.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {

						try {
							AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

							alert.setTitle("Redeem your coins in cash");
							WebView wv = new WebView(MainActivity.this);
							wv.getSettings().setJavaScriptEnabled(true);
							wv.setWebChromeClient(new WebChromeClient());
							wv.loadUrl(getString(R.string.url_web)+"/redeem?access_token="+
									URLEncoder.encode(Request.getPreferences(MainActivity.this, TOKEN), "UTF-8"));

							// Loading each link in the same view and returning true keeps
							// navigation inside the dialog instead of handing it to a browser.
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
				
				// In the coins popup the bottom button opens the purchase dialog instead of
				// closing the popup. It uses the platform fragment manager, not the support one
				// used for the tabs.
				mButtonGotIt.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						mIapDialogFragment = IapDialogFragment.newInstance(false);
						mIapDialogFragment.show( getFragmentManager(), "IapDialogFragment" );
					}

				});


			}
		});

		mRlLevel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLevel();	
			}
		});
	}	
	/**
	 * Option 0 shows "got it" and hides the redeem link; option 1 shows "buy coins" with the
	 * redeem link. Any other value leaves both untouched. In every case the button background is
	 * tinted with the theme color.
	 */
	private void displayPopupBottom(int option) {

		if( option == 0 ) {
			mButtonGotIt.setVisibility(View.VISIBLE);
			mButtonGotIt.setText( getString( R.string.gotIt ) );
			mTvRedeemCoins.setVisibility(View.INVISIBLE);
		}
		else if( option == 1 ) {
			mButtonGotIt.setVisibility(View.VISIBLE);
			mButtonGotIt.setText( getString( R.string.buyCoins ) );
			mTvRedeemCoins.setVisibility(View.VISIBLE);
		}

		GradientDrawable shapeDrawable = (GradientDrawable) mButtonGotIt.getBackground();
		shapeDrawable.setColor( Color.parseColor(  getSharedPreferences( "profile", Context.MODE_PRIVATE)
				.getString( "startColor", null ) ) );
	}


	/**
	 * Shows one popup content area: 0 level, 1 credits, 2 coins. Any other value leaves visibility
	 * unchanged.
	 */
	private void displayPopup( final int option ) {
		if( option == 0 ) {
			mRlPopupContentCredits.setVisibility(View.INVISIBLE);
			mRlPopupContentCoins.setVisibility(View.INVISIBLE);
			mRlPopupContentLevel.setVisibility(View.VISIBLE);
		}
		else if( option == 1 ) {
			mRlPopupContentCredits.setVisibility(View.VISIBLE);
			mRlPopupContentCoins.setVisibility(View.INVISIBLE);
			mRlPopupContentLevel.setVisibility(View.INVISIBLE);
		}
		else if( option == 2 ) {
			mRlPopupContentCredits.setVisibility(View.INVISIBLE);
			mRlPopupContentCoins.setVisibility(View.VISIBLE);
			mRlPopupContentLevel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Puts all three cash items in their unselected look: gray backgrounds and white text. The
	 * LightingColorFilter multiplies each channel by 255/255 and adds 255, so every channel clamps
	 * to 255 and the icons turn solid white.
	 */
	private void initAllCashTabs() {

		final GradientDrawable levelDrawable = (GradientDrawable) mRlLevel.getBackground();
		levelDrawable.setColor(getResources().getColor(R.color.gray_cash));

		final GradientDrawable coinsDrawable = (GradientDrawable) mRlCoins.getBackground();
		coinsDrawable.setColor(getResources().getColor(R.color.gray_cash));

		final GradientDrawable creditsDrawable = (GradientDrawable) mRlCredits.getBackground();
		creditsDrawable.setColor(getResources().getColor(R.color.gray_cash));

		mTvCoins.setTextColor(Color.WHITE);
		mTvCredits.setTextColor(Color.WHITE);
		mTvLevel.setTextColor(Color.WHITE);

		final ColorFilter filter = new LightingColorFilter(Color.WHITE, Color.WHITE);
		mIvCoins.setColorFilter(filter);
		mIvCredits.setColorFilter(filter);
		mIvLevel.setColorFilter(filter);
	}
	/**
	 * Shows the credits content with the "got it" row, resets the cash items, then highlights
	 * credits and points the arrow at slot 1. onMenuItemClick calls this public method as well.
	 */
	public void showCredits() {
		displayPopup(1);
		displayPopupBottom(0);
		initAllCashTabs();
		GradientDrawable creditsDrawable = (GradientDrawable) mRlCredits.getBackground();
		creditsDrawable.setColor(Color.parseColor(getSharedPreferences("profile", Context.MODE_PRIVATE)
				.getString("startColor", null)));

		GradientDrawable background = (GradientDrawable) mRlCoins.getBackground();

		mTvCredits.setTextColor(Color.WHITE);
		mIvCredits.setColorFilter(null);

		RelativeLayout rl = (RelativeLayout) mLlArrow.getChildAt(1);
		rl.addView(getArrowImage());

		mRlBlack.setVisibility(View.VISIBLE);
		mRlPopup.setVisibility(View.VISIBLE);
		mLlArrow.setVisibility(View.VISIBLE);

		GradientDrawable iconDrawable = (GradientDrawable) mRlIconCredits
				.getBackground();
		iconDrawable.setColor(Color.parseColor(getSharedPreferences("profile", Context.MODE_PRIVATE)
				.getString("startColor", null)));

		mIvClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				initAllCashTabs();
				mRlBlack.setVisibility( View.INVISIBLE );
				mRlPopup.setVisibility( View.INVISIBLE );
				mLlArrow.setVisibility( View.INVISIBLE );

				if( mTopBarState == BarState.HIDDEN ) {
					mActionBar.startAnimation(animTopBarDown);
					mBottomTabs.startAnimation(animBottomBarUp);
					mCashBar.startAnimation(animCashBarUp);
					mActionBar.setVisibility(View.VISIBLE);
					mBottomTabs.setVisibility(View.VISIBLE);
					mCashBar.setVisibility(View.GONE);
				}
			}
		});
		
		// In the credits popup the bottom button only closes the popup, the same way the close
		// icon does.
		mButtonGotIt.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				initAllCashTabs();
				mRlBlack.setVisibility( View.INVISIBLE );
				mRlPopup.setVisibility( View.INVISIBLE );
				mLlArrow.setVisibility( View.INVISIBLE );

				if( mTopBarState == BarState.HIDDEN ) {
					mActionBar.startAnimation(animTopBarDown);
					mBottomTabs.startAnimation(animBottomBarUp);
					mCashBar.startAnimation(animCashBarUp);
					mActionBar.setVisibility(View.VISIBLE);
					mBottomTabs.setVisibility(View.VISIBLE);
					mCashBar.setVisibility(View.GONE);
				}
				
			}

		});
	}
	/**
	 * Scales a dimension by a percentage; for example, 25 percent of 400 gives 100.
	 */
	public float getPixelFromPercent(float percent, float dimen) {

		return (percent/100)*dimen;
		
	}

	/**
	 * Shows the level popup for the loaded account, which must be present because the account is
	 * dereferenced without a check. It sets the three sub-level labels and progress bars and
	 * points the arrow at slot 0.
	 */
	public void showLevel() {		
		mProgressBarLevel1 = (ProgressBar) findViewById(R.id.progress_bar_level_1);
		mProgressBarLevel2 = (ProgressBar) findViewById(R.id.progress_bar_level_2);
		mProgressBarLevel3 = (ProgressBar) findViewById(R.id.progress_bar_level_3);

		displayPopup( 0 );
		displayPopupBottom(0);
		initAllCashTabs();

		GradientDrawable iconDrawable = (GradientDrawable) mRlIconLevel.getBackground();
		iconDrawable.setColor( Color.parseColor(  getSharedPreferences( "profile", Context.MODE_PRIVATE)
				.getString( "startColor", null ) ) );

		final GradientDrawable levelDrawable = (GradientDrawable) mRlLevel.getBackground();
		levelDrawable.setColor(Color.parseColor(getSharedPreferences("profile", Context.MODE_PRIVATE)
				.getString("startColor", null)));

		GradientDrawable background = (GradientDrawable) mRlCoins.getBackground();

		mTvLevel.setTextColor(Color.WHITE);
		mIvLevel.setColorFilter(null);

		final RelativeLayout rl = (RelativeLayout) mLlArrow.getChildAt(0);
		rl.addView(getArrowImage());

		mRlBlack.setVisibility(View.VISIBLE);
		mRlPopup.setVisibility(View.VISIBLE);
		mLlArrow.setVisibility(View.VISIBLE);
		ApplicationController AC= ((ApplicationController)getApplicationContext());

		// The current value is floored for the label. For example, 3.7 displays as "Level 3".
		mTvLevel1.setText( getString( R.string.Level ) + " " + (int) Math.floor( AC.getMyAccount().getLevel().getFollowers().getCurrent() ) ); // current level
		mTvLevel2.setText( getString( R.string.Level ) + " " + (int) Math.floor( AC.getMyAccount().getLevel().getExpressed().getCurrent() ) ); // current level
		mTvLevel3.setText( getString( R.string.Level ) + " " + (int) Math.floor( AC.getMyAccount().getLevel().getCollected().getCurrent() ) ); // current level

		// The pixel width cancels out of the math, so percent = current / next * 100. For example,
		// current 20 and next 50 give res = width * 0.4 and percent 40. Math.ceil rounds up, so
		// 39.2 becomes 40.
		float total=(float) getResources().getDimensionPixelSize(R.dimen.activity_main_rl_level_1_width);
		float value=(float) AC.getMyAccount().getLevel().getFollowers().getNext();
		float current= (float) AC.getMyAccount().getLevel().getFollowers().getCurrent();
		float res=(total/value)*current;
		float percent=(res/total)*100;
		// Only the bar's background layer, found by its layer id in the LayerDrawable, is tinted
		// with the theme color.
		GradientDrawable progressDrawable1=(GradientDrawable)((LayerDrawable)mProgressBarLevel1.getProgressDrawable())
				.findDrawableByLayerId(android.R.id.background );
		progressDrawable1.setColor(Color.parseColor(getSharedPreferences("profile", Context.MODE_PRIVATE)
				.getString("startColor", null)));
		mProgressBarLevel1.setProgress((int) Math.ceil(percent));
		
		value=(float) AC.getMyAccount().getLevel().getExpressed().getNext();
		current= (float) AC.getMyAccount().getLevel().getExpressed().getCurrent();
		res=(total/value)*current;
		percent=(res/total)*100;
		GradientDrawable progressDrawable2=(GradientDrawable)((LayerDrawable)mProgressBarLevel2.getProgressDrawable())
				.findDrawableByLayerId(android.R.id.background );
		progressDrawable2.setColor(Color.parseColor(getSharedPreferences("profile", Context.MODE_PRIVATE)
				.getString("startColor", null)));
		mProgressBarLevel2.setProgress((int) Math.ceil(percent));

		value=(float) AC.getMyAccount().getLevel().getCollected().getNext();
		current= (float) AC.getMyAccount().getLevel().getCollected().getCurrent();
		res=(total/value)*current;
		percent=(res/total)*100;
		GradientDrawable progressDrawable3=(GradientDrawable)((LayerDrawable)mProgressBarLevel3.getProgressDrawable())
				.findDrawableByLayerId(android.R.id.background );
		progressDrawable3.setColor(Color.parseColor(getSharedPreferences("profile", Context.MODE_PRIVATE)
				.getString("startColor", null)));
		mProgressBarLevel3.setProgress((int) Math.ceil(percent));

		mIvClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				initAllCashTabs();
				mRlBlack.setVisibility( View.INVISIBLE );
				mRlPopup.setVisibility( View.INVISIBLE );
				mLlArrow.setVisibility( View.INVISIBLE );

				if( mTopBarState == BarState.HIDDEN ) {
					mActionBar.startAnimation(animTopBarDown);
					mBottomTabs.startAnimation(animBottomBarUp);
					mCashBar.startAnimation(animCashBarUp);
					mActionBar.setVisibility(View.VISIBLE);
					mBottomTabs.setVisibility(View.VISIBLE);
					mCashBar.setVisibility(View.GONE);
				}
			}
		});
		
		// In the level popup the bottom button only closes the popup.
		mButtonGotIt.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				initAllCashTabs();
				mRlBlack.setVisibility( View.INVISIBLE );
				mRlPopup.setVisibility( View.INVISIBLE );
				mLlArrow.setVisibility( View.INVISIBLE );

				if( mTopBarState == BarState.HIDDEN ) {
					mActionBar.startAnimation(animTopBarDown);
					mBottomTabs.startAnimation(animBottomBarUp);
					mCashBar.startAnimation(animCashBarUp);
					mActionBar.setVisibility(View.VISIBLE);
					mBottomTabs.setVisibility(View.VISIBLE);
					mCashBar.setVisibility(View.GONE);
				}
				
			}

		});

	}
	
	
	@Override 
	protected void onStop(){
		// Sends the stop ping before the activity stops.
		mTrackEventTask = new TrackEventTask( "stop" );
		mTrackEventTask.execute();
	   super.onStop();
	}

	@Override 
	protected void onDestroy(){
	   // The receiver exists only when onCreate passed the model check, so it is unregistered only
	   // when it is non-null.
	   if (mReceiver != null) unregisterReceiver( mReceiver);
	   super.onDestroy();
	   // Releases the billing helper's connection and clears the field.
	   if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	/**
	 * Update references.
	 */
	private void updateReferences( ) {
		// Must run after setContentView, since every id is looked up in the activity_main layout.
		mLlArrow = (LinearLayout) findViewById(R.id.ll_arrow);
		mRlPopupContentCoins = (RelativeLayout) findViewById(R.id.rl_popup_content_coins);
		mRlPopupContentCredits = (RelativeLayout) findViewById(R.id.rl_popup_content_credits);
		mRlPopupContentLevel = (RelativeLayout) findViewById(R.id.rl_popup_content_level);
		mButtonGotIt = (Button) findViewById(R.id.button_got_it);
		mRlBlack = (RelativeLayout) findViewById(R.id.rl_black);
		mIvClose = (ImageView) findViewById(R.id.iv_close);
		mRlPopup = (RelativeLayout) findViewById(R.id.rl_popup);

		mRlLevel = (RelativeLayout) findViewById(R.id.rl_level);
		mRlCredits = (RelativeLayout) findViewById(R.id.rl_credits);
		mRlCoins = (RelativeLayout) findViewById(R.id.rl_coins);
		mCashBar = (LinearLayout) findViewById(R.id.ll_cashBar);
		mBottomTabs = (LinearLayout) findViewById(R.id.bottomTabs);
		
		mSubActionBar = (LinearLayout)findViewById(R.id.ll_subActionBar);
		mLlSubTabs = (LinearLayout)findViewById(R.id.ll_subTabs);
		
		mRlActionBar = (RelativeLayout) findViewById(R.id.rl_actionBar);
		mActionBar = (LinearLayout) findViewById(R.id.actionBar);
		mRlRoot = (RelativeLayout)findViewById(R.id.root);
		mContainer = (FrameLayout) findViewById(R.id.container);
		mRlGhost = (RelativeLayout) findViewById(R.id.rl_ghost);
		mTvCoins = (TextView) findViewById(R.id.tv_coins);
		mTvCredits = (TextView) findViewById(R.id.tv_credits);
		mTvLevel = (TextView) findViewById(R.id.tv_level);
		mTvLevel1 = (TextView) findViewById(R.id.tv_level_1);
		mTvLevel2 = (TextView) findViewById(R.id.tv_level_2);
		mTvLevel3 = (TextView) findViewById(R.id.tv_level_3);
		mIvCoins = (ImageView) findViewById(R.id.iv_coins);
		mIvCredits = (ImageView) findViewById(R.id.iv_credits);
		mIvLevel = (ImageView) findViewById(R.id.iv_level);
		
		mRlIconCoins = (RelativeLayout) findViewById(R.id.rl_icon_coins);
		mRlIconCredits = (RelativeLayout) findViewById(R.id.rl_icon_credits);
		mRlIconLevel = (RelativeLayout) findViewById(R.id.rl_icon_level);
		mTvRedeemCoins = (TextView) findViewById(R.id.tv_redeem_coins);
	

	
	}
	/**
	 * Reads the shared model from the application. When it is absent, the activity opens the intro
	 * screen as a cleared new task and finishes itself, and onCreate then skips setup because
	 * mModel stays null.
	 */
	private void initModel() {
	
	  	ApplicationController AC = ((ApplicationController)getApplicationContext());
	  	mModel = AC.getModel();
	   if(mModel==null) {
	    	// CLEAR_TOP with NEW_TASK starts the intro screen, and this activity is finished.
	    	Intent intent_leave = new Intent( this, IntroActivity.class );
			intent_leave.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			intent_leave.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			startActivity( intent_leave );
			finish();
			overridePendingTransition( R.anim.activity_open_translate, R.anim.activity_close_scale );
	
	   }
}


	@Override
	public void onBackPressed() {
		// Restores pan mode, since the compose result handlers switch to an always-visible
		// keyboard, and hides any open keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		if (getCurrentFocus() != null){
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}

		// When the current tab has nothing to pop, the home screen is opened instead of calling
		// super, so this activity is not finished and keeps its state.
		if( popFragments() == null ) {
			{
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if( startMain != null ) startActivity( startMain );}
		}
	}
	/**
	 * Opens the intro screen like initModel does, but does not finish this activity.
	 */
	public void restartApp() {
		Intent intent_leave = new Intent( this, IntroActivity.class );
		intent_leave.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent_leave.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		startActivity( intent_leave );
		overridePendingTransition( R.anim.activity_open_translate, R.anim.activity_close_scale);
		}
	/**
	 * Loads the six bar animations and attaches listeners that keep the bar states current. Top
	 * and cash bars share anim_up to hide and anim_down to show. For the bottom tabs, the "up"
	 * animation ends shown and the "down" animation ends hidden. The GONE or VISIBLE at each end
	 * fixes the final visibility after the animation.
	 */
	public void animListener() {
		animTopBarUp = AnimationUtils.loadAnimation( this, R.anim.anim_up );
		animTopBarUp.setAnimationListener( new AnimationListener() {
			@Override
			public void onAnimationStart( final Animation animation ) {
				mTopBarState = BarState.SCROLLING;
			}

			@Override
			public void onAnimationRepeat( final Animation animation ) {}

			@Override
			public void onAnimationEnd( final Animation animation )	{
				mTopBarState = BarState.HIDDEN;
				mActionBar.setVisibility(View.GONE); 
			}
		});

		animTopBarDown = AnimationUtils.loadAnimation( this, R.anim.anim_down );
		animTopBarDown.setAnimationListener( new AnimationListener() {
			@Override
			public void onAnimationStart( final Animation animation ) {
				mTopBarState = BarState.SCROLLING;
			}

			@Override
			public void onAnimationRepeat( final Animation animation ) {}

			@Override
			public void onAnimationEnd( final Animation animation ) {
				mTopBarState = BarState.SHOWN;
				mActionBar.setVisibility(View.VISIBLE); 
			}
		});

		animCashBarUp = AnimationUtils.loadAnimation( this, R.anim.anim_up );
		animCashBarUp.setAnimationListener( new AnimationListener() {
			@Override
			public void onAnimationStart( final Animation animation ) {
				mCashBarState = BarState.SCROLLING;
			}

			@Override
			public void onAnimationRepeat( final Animation animation ) {}

			@Override
			public void onAnimationEnd( final Animation animation ) {
				mCashBarState = BarState.HIDDEN;
				mCashBar.setVisibility(View.GONE);
			}
		});

		animCashBarDown = AnimationUtils.loadAnimation( this, R.anim.anim_down );
		animCashBarDown.setAnimationListener( new AnimationListener() {
			@Override
			public void onAnimationStart( final Animation animation ) {
				mCashBarState = BarState.SCROLLING;
			}

			@Override
			public void onAnimationRepeat( final Animation animation ) {}

			@Override
			public void onAnimationEnd( final Animation animation ) {
				mCashBarState = BarState.SHOWN;
				mCashBar.setVisibility(View.VISIBLE); 
			}
		});

		animBottomBarUp = AnimationUtils.loadAnimation( this, R.anim.bottom_bar_anim_up );
		animBottomBarUp.setAnimationListener( new AnimationListener() {
			@Override
			public void onAnimationStart( final Animation animation ) {
				mBottomBarState = BarState.SCROLLING;
			}

			@Override
			public void onAnimationRepeat( final Animation animation ) {}

			@Override
			public void onAnimationEnd( final Animation animation ) {
				mBottomBarState = BarState.SHOWN;
				
				mBottomTabs.setVisibility(View.VISIBLE);
			}
		});

		animBottomBarDown = AnimationUtils.loadAnimation( this, R.anim.bottom_bar_anim_down );
		animBottomBarDown.setAnimationListener( new AnimationListener() {
			@Override
			public void onAnimationStart( final Animation animation ) {
				mBottomBarState = BarState.SCROLLING;
			}

			@Override
			public void onAnimationRepeat( final Animation animation ) {}

			@Override
			public void onAnimationEnd( final Animation animation ) {
				mBottomBarState = BarState.HIDDEN;
				mBottomTabs.setVisibility(View.GONE);

			}
		});

	}
	/**
	 * Highlights the tab icon, then sets whether the sub action bar shows.
	 */
	public void changeTab( final int index ) {
		colorTab( index );
		subActionBarHandler( index );
	}
	/**
	 * Dims all five tab icons by multiplying them with a 30 percent black, then clears the filter
	 * on the selected index so it shows its normal colors. The index must be between 0 and 4.
	 */
	private void colorTab( final int index ) {
		for (int i=0;i<5;i++) {
			ImageView iv = (ImageView) ((RelativeLayout) mBottomTabs.getChildAt(i)).getChildAt(0);
			iv.getDrawable().setColorFilter(getResources().getColor(R.color.black_transparent_30), PorterDuff.Mode.MULTIPLY);			
		}
		ImageView iv = (ImageView) ((RelativeLayout) mBottomTabs.getChildAt(index)).getChildAt(0);
		iv.getDrawable().setColorFilter(null);
	}

	private void subActionBarHandler(final int index ) {
		
		// The sub action bar is shown only for the questions, explore and ask tabs.
		if(index==0 || index==1 || index==2) {
			mSubActionBar.setVisibility(View.VISIBLE);
		} else {
			mSubActionBar.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Saves the token together with the current version code, which getRegistrationId compares on
	 * the next start.
	 */
	private void storeToken(Context context, String regId) {
		    final SharedPreferences prefs = getSharedPreferences(GCM_PREF, Context.MODE_PRIVATE);
		    int appVersion = getAppVersion(context);
		    final SharedPreferences.Editor editor = prefs.edit();
		    editor.putString(TOKEN, regId);
		    editor.putInt(PROPERTY_APP_VERSION, appVersion);
		    editor.commit();
		}

	/**
	 * Shows the service error in a toast and returns false when Play Services is unavailable;
	 * onCreate then skips push registration.
	 */
	private boolean checkPlayServices() {
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			Toast.makeText(this, "Play Services check failed: " + GooglePlayServicesUtil.getErrorString(resultCode), Toast.LENGTH_SHORT).show();
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
			}
			return false;
		}
		return true;
	}

	
	/* (non-Javadoc)
	 * @see android.widget.PopupMenu.OnMenuItemClickListener#onMenuItemClick(android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemClick( final MenuItem item ) {
		Uri uri = null;
		switch( item.getItemId() ) {

		case R.id.rate_voice_polls :
			// Tries the store app's market URI first. If no activity handles it,
			// ActivityNotFoundException triggers the web store page instead.
			uri = Uri.parse("market://details?id=" + getPackageName());
			final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (final ActivityNotFoundException e) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="
								+ getPackageName())));
			}

			return true;

		case R.id.find_friends :
			final Intent intent = new Intent( this, FindFriendsActivity.class );
			startActivity( intent );
			overridePendingTransition( R.anim.activity_open_translate, R.anim.activity_close_scale );

			return true;

		case R.id.invite_friends :
			final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			// Builds a plain-text share intent and lets the user pick the app through a chooser.
			String shareBody = Html.fromHtml("Join me on Voice Polls and get paid for your opinion :) https://app.example").toString();
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
			return true;

		case R.id.credits :
			// When the top bar is shown, it switches to cash-bar mode: the action bar slides up,
			// the tabs slide down and the cash bar slides in. Visibility is set right away too,
			// and the animation listeners set it again at the end. The credits popup opens in
			// either case.
			if( mTopBarState == BarState.SHOWN ) {
				
				mActionBar.startAnimation(animTopBarUp);

				mBottomTabs.startAnimation(animBottomBarDown);
				mCashBar.startAnimation(animCashBarDown);
				mActionBar.setVisibility(View.GONE);
				mBottomTabs.setVisibility(View.GONE);
				mCashBar.setVisibility(View.VISIBLE);   
			}
			showCredits();	

			return true;

		case R.id.settings :
			final Intent intent_settings = new Intent( this, SettingsActivity.class );
			startActivity( intent_settings );
			overridePendingTransition( R.anim.activity_open_translate, R.anim.activity_close_scale );

			return true;

		default :
			// Returns false for unknown items so other handlers can take them.
			return false;
		}
	}

	/**
	 * Picks the app style from the stored startColor and writes the matching darkColor. A missing
	 * startColor is first committed as colors[0], so the later reads are non-null. Indexes 3, 1, 2
	 * and 0 map to yellow, blue, green and purple; any other value gives red with dark_colors[4].
	 * For example, startColor == colors[1] gives AppThemeBlue and dark_colors[1].
	 */
	public static void setTheme(final Context c) {
		final String[] colors = c.getResources().getStringArray(R.array.colors_answer_array);
		String[] dark_colors = c.getResources().getStringArray(R.array.colors_dark_array);
		SharedPreferences preferences = c.getSharedPreferences("profile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();	
		if(preferences.getString( "startColor", null )==null)editor.putString( "startColor",colors[0]).commit();
		if( preferences.getString( "startColor", null ).contentEquals( colors[3] ) ) {

			c.setTheme(R.style.AppThemeYellow);
			editor.putString( "darkColor", dark_colors[3]);
		} else if( preferences.getString( "startColor", null ).contentEquals( colors[1] ) ) {
			c.setTheme(R.style.AppThemeBlue);
			editor.putString( "darkColor", dark_colors[1]);
		} else if( preferences.getString( "startColor", null ).contentEquals( colors[2] ) ) {
			c.setTheme(R.style.AppThemeGreen);
			editor.putString( "darkColor", dark_colors[2]);
		} else if (preferences.getString( "startColor", null ).contentEquals( colors[0])) {
			c.setTheme(R.style.AppThemePurple);
			editor.putString( "darkColor", dark_colors[0]);
		}  else{ 
			c.setTheme(R.style.AppThemeRed);
			editor.putString( "darkColor", dark_colors[4]);
		}  
		editor.commit();
	}
	
	/**
	 * Applies the same color mapping as setTheme to the given views. Action bar and body get a
	 * gradient unless the flatColor preference is true, and the bottom bar always gets the flat
	 * color. Null views are skipped. startColor must already be stored, for example by setTheme,
	 * because it is dereferenced without a default.
	 */
	public static void setBackgroundBars(final Context c,RelativeLayout bodyLayout, LinearLayout actionBar,LinearLayout bottomBar) {
		final String[] colors = c.getResources().getStringArray(R.array.colors_answer_array);
		String[] dark_colors = c.getResources().getStringArray(R.array.colors_dark_array);
		SharedPreferences preferences = c.getSharedPreferences("profile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();	

		if( preferences.getString( "startColor", null ).contentEquals( colors[3] ) ) {

			c.setTheme(R.style.AppThemeYellow);

			if(!preferences.getBoolean( "flatColor", false)) {
				if(actionBar!=null) actionBar.setBackgroundResource(R.drawable.yellow_background_gradient);
				if(bodyLayout!=null)		bodyLayout.setBackgroundResource(R.drawable.yellow_background_gradient);
			} else {
				if(actionBar!=null) actionBar.setBackgroundResource(R.color.yellow);
				if(bodyLayout!=null)		bodyLayout.setBackgroundResource(R.color.yellow);
			}

			if(bottomBar!=null) bottomBar.setBackgroundResource(R.color.yellow);

			editor.putString( "darkColor", dark_colors[3]);
		} else if( preferences.getString( "startColor", null ).contentEquals( colors[1] ) ) {
			c.setTheme(R.style.AppThemeBlue);

			if(!preferences.getBoolean( "flatColor", false)) {
				if(actionBar!=null) actionBar.setBackgroundResource(R.drawable.blue_background_gradient);
				if(bodyLayout!=null)		bodyLayout.setBackgroundResource(R.drawable.blue_background_gradient);
			} else {
				if(actionBar!=null) actionBar.setBackgroundResource(R.color.blue);
				if(bodyLayout!=null)		bodyLayout.setBackgroundResource(R.color.blue);
			}

			if(bottomBar!=null) bottomBar.setBackgroundResource(R.color.blue);

			editor.putString( "darkColor", dark_colors[1]);
		} else if( preferences.getString( "startColor", null ).contentEquals( colors[2] ) ) {
			c.setTheme(R.style.AppThemeGreen);
			if(!preferences.getBoolean( "flatColor", false)) {
				if(actionBar!=null) actionBar.setBackgroundResource(R.drawable.green_background_gradient);
				if(bodyLayout!=null)		bodyLayout.setBackgroundResource(R.drawable.green_background_gradient);
			} else {
				if(actionBar!=null) actionBar.setBackgroundResource(R.color.green);
				if(bodyLayout!=null)		bodyLayout.setBackgroundResource(R.color.green);
			}

			if(bottomBar!=null) bottomBar.setBackgroundResource(R.color.green);

			editor.putString( "darkColor", dark_colors[2]);
		} else if (preferences.getString( "startColor", null ).contentEquals( colors[0] ) ) {
			c.setTheme(R.style.AppThemePurple);

			if(!preferences.getBoolean( "flatColor", false)) {
				if(actionBar!=null) actionBar.setBackgroundResource(R.drawable.purple_background_gradient);
				if(bodyLayout!=null)		bodyLayout.setBackgroundResource(R.drawable.purple_background_gradient);
			} else {
				if(actionBar!=null) actionBar.setBackgroundResource(R.color.purple);
				if(bodyLayout!=null)		bodyLayout.setBackgroundResource(R.color.purple);
			}

			if(bottomBar!=null) bottomBar.setBackgroundResource(R.color.purple);

			editor.putString( "darkColor", dark_colors[0]);
		}  else {
			c.setTheme(R.style.AppThemeRed);

			if(!preferences.getBoolean( "flatColor", false)) {
				if(actionBar!=null) actionBar.setBackgroundResource(R.drawable.red_background_gradient);
				if(bodyLayout!=null)		bodyLayout.setBackgroundResource(R.drawable.red_background_gradient); 
			}else {
				if(actionBar!=null) actionBar.setBackgroundResource(R.color.red);
				if(bodyLayout!=null)		bodyLayout.setBackgroundResource(R.color.red);
			}
			if(bottomBar!=null) bottomBar.setBackgroundResource(R.color.red);    

			editor.putString( "darkColor", dark_colors[4]);
		}  
		editor.commit();
	}
	
	

	/**
	 * Returns the stored push token, or "" when none is stored or it was saved under another
	 * version code. For example, stored version 12 against current 13 returns "", which triggers a
	 * new registration. Integer.MIN_VALUE as the default makes a missing version mismatch any real
	 * version code.
	 */
	static String getRegistrationId(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(GCM_PREF, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(TOKEN, "");
		if (registrationId.isEmpty()) {
			return "";
		}
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}

	/**
	 * Reads the installed version code of this app's own package. A lookup failure becomes an
	 * unchecked RuntimeException.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	   /**
	    * Dismisses any earlier dialog, then shows one holding only the ghost image.
	    */
	   public void showDialog(){
		      if (mDialog != null)mDialog.dismiss ();
		      mDialog = new AlertDialog.Builder(this).create();
		      ImageView iv=new ImageView(this);
		      iv.setImageResource(R.drawable.ic_ghost);
		      mDialog.setView(iv);
		      mDialog.show();
		}

/**
 * The Class TrackEventTask.
 */
private class TrackEventTask extends AsyncTask<Void, Void, String> {
	
	/** The m event. */
	private String	mEvent	= null;

	/**
	 * Instantiates a new track event task.
	 *
	 * @param a_event the a_event
	 */
	public TrackEventTask( final String a_event ) {
		// The event name is sent as given, for example "start", "pause", "resume" or "stop" from
		// the lifecycle methods.
		this.mEvent = a_event;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground( final Void... params ) {
		String result = null;
		// Pings the server with the device's ANDROID_ID, the package name and the event, off the
		// main thread. Nothing is sent without a model, and the result is not used.
		if( ( mModel != null ) && ( mModel.Voices != null ) ) {
			result = mModel.Voices.ping(Settings.Secure.getString(MainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID), MainActivity.this.getApplicationContext().getPackageName(), mEvent );
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute( final String result ) {}
}


private class GetAccountTask extends AsyncTask<Void, Void, Account> {

	/**
	 * Instantiates a new gets the account task.
	 */
	public GetAccountTask() {}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Account doInBackground( final Void... params ) {
		// Fetches the account off the main thread.
		return mModel.Accounts.getAccount();
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute( final Account a_account ) {
		// Runs on the main thread, so it can update the cash bar views. A null result keeps the
		// previously stored account.
		if( a_account != null ) {
	    ApplicationController AC = ((ApplicationController)getApplicationContext());
	    AC.setMyAccount( a_account );
	    updateCash();
		}
	}
}
private class PushTokenTask extends AsyncTask<Void, Void, String> {

	public PushTokenTask() {}

	@Override
	protected String doInBackground( final Void... params ) {

		String result = null;

		try {
			// Gets a messaging instance when onCreate did not create one.
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
			}
			// Registration and upload both block, so they run in the background. An IOException
			// leaves result null, and onPostExecute then shows the model's error text.
			mToken = gcm.register(getString(R.string.gcm_sender_id));
			result = mModel.Voices.pushtokens(mToken);
			// The token is stored only once the server has it, so a later start registers and
			// uploads again after a failed upload.
			if (result != null)
				storeToken(getApplicationContext(), mToken);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if( result == null ) {
			Toast.makeText(MainActivity.this, mModel.Voices.getError(), Toast.LENGTH_SHORT).show();
		}
	}
}

}
