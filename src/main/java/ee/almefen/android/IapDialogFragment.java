/*
 * Shows a dialog where the user spends coins on the current question or buys more coins through
 * Google Play billing. The plus and minus buttons move mUseCoins in steps of 25 within the
 * balance. The spend button runs UpdateQuestionTask, which saves the spend and sets the new
 * balance. Each product in the application's SKU map becomes a row; tapping it starts the purchase
 * flow through MainActivity's billing helper and records its coin count in mCoins. When
 * purchasedSuccess later receives the receipt, IAPTask sends it to the account model, credits
 * mCoins and consumes owned products one by one.
 */
package ee.almefen.android;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Question;
import ee.almefen.android.util.billing.IabHelper;
import ee.almefen.android.util.billing.IabResult;
import ee.almefen.android.util.billing.Inventory;
import ee.almefen.android.util.billing.Purchase;
import ee.almefen.android.util.billing.SkuDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IapDialogFragment extends DialogFragment {
	/**
	 * Google Play product details keyed by the number of coins each product grants. The key is
	 * also the text shown in each row, and on a tap it is parsed back to find the product.
	 */
	private Map<Integer, SkuDetails> mSkuDetails = null;
	private IAPTask mIAPTask = null;
	private TextView mTvCoinBalance = null;
	private TextView mTvUseCoinsIap = null;
	private Question mQuestion = null;
	private Button mButtonPriceIap = null;
	private RelativeLayout mRlIconPlus = null;
	private RelativeLayout mRlIconMinus = null;
	/**
	 * Coins of the product row most recently built or tapped, which IAPTask credits when
	 * purchasedSuccess runs. It stays at -1 until a row is built.
	 */
	private int mCoins = -1;
	/**
	 * Coins the user chooses to spend on the question, kept between 0 and the account balance by
	 * the plus and minus buttons.
	 */
	private int mUseCoins;
	private UpdateQuestionTask mUpdateQuestionTask = null;
	private ProgressBar mProgressIap = null;


	static final String TAG = "IAP";

	/**
	 * The use_coin argument decides whether the coin-balance row is visible.
	 */
	public static IapDialogFragment newInstance(boolean use_coin) {
		IapDialogFragment f = new IapDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("use_coin", use_coin);
		f.setArguments(bundle);
		return f;
	}

	/**
	 * Called at the end of onCreateView and after a credited purchase, so this balance label
	 * replaces the one onCreateView set first. The spend counter on screen is reset to
	 * balance/balance, while mUseCoins itself is left unchanged.
	 */
	private void updateCoins() {
		ApplicationController AC = (ApplicationController) getActivity().getApplicationContext();
		mTvCoinBalance.setText("Coin balance : " + AC.getMyAccount().getCoins());
		mTvUseCoinsIap.setText(AC.getMyAccount().getCoins() + "/" + AC.getMyAccount().getCoins());
	}

	private void useCoinsRefresh() {
		ApplicationController AC = (ApplicationController) getActivity().getApplicationContext();
		mTvUseCoinsIap.setText(AC.getMyAccount().getCoins() + "/" + AC.getMyAccount().getCoins());
	}

	private void minusCoins() {
		ApplicationController AC = (ApplicationController) getActivity().getApplicationContext();
		// Steps down by 25 with a floor of 0: from 60 it goes to 35, then 10, then 0.
		mUseCoins = mUseCoins - 25;
		if(mUseCoins < 0) mUseCoins = 0;
		mTvUseCoinsIap.setText(mUseCoins + "/" + AC.getMyAccount().getCoins());
		updateUseButtonEnable();
	}

	private void updateUseButtonEnable() {
		// Below 25 coins the spend button is grayed and loses its listener, so pressing it does
		// nothing. From 25 up it takes the profile color and gets a listener.
		GradientDrawable shapeDrawable = (GradientDrawable) mButtonPriceIap.getBackground();
		if (mUseCoins < 25) {
			shapeDrawable.setColor(getResources().getColor(R.color.gray_bg_button));
			mButtonPriceIap.setOnClickListener(null);
		} else {
			// Expects the "profile" preference "startColor" to hold a string Color.parseColor
			// accepts, such as "#3366CC". Every startColor lookup in this class relies on the same
			// value.
			shapeDrawable.setColor(Color.parseColor(getActivity()
					.getSharedPreferences("profile",0)
					.getString("startColor",null))); 
			mButtonPriceIap.setOnClickListener(
					new OnClickListener() {		
						@Override
						public void onClick(View v) {
							showProgress(true);
							ApplicationController AC = (ApplicationController) getActivity().getApplicationContext();
							// The task is given the balance left after spending. For example, a
							// balance of 100 with 75 used gives 25, which becomes the account
							// balance on success.
							mUpdateQuestionTask = new UpdateQuestionTask(
									(AC.getMyAccount().getCoins() - mUseCoins));
							mUpdateQuestionTask.execute(new String[0]);
						}
					});
		}
	}

	/**
	 * Swaps the spend button for the spinner so the button can't be pressed again while the update
	 * runs.
	 */
	private void showProgress(boolean show) {
		if (show) {
			mButtonPriceIap.setVisibility(View.INVISIBLE);
			mProgressIap.setVisibility(View.VISIBLE);  
		}
		else {
			mButtonPriceIap.setVisibility(View.VISIBLE);
			mProgressIap.setVisibility(View.INVISIBLE);
		}
	}

	private void plusCoins() {
		ApplicationController AC = (ApplicationController) getActivity().getApplicationContext();
		mUseCoins = mUseCoins + 25;
		// Steps up by 25 but never past the balance: with 60 coins, 50 becomes 60 rather than 75.
		if(mUseCoins > AC.getMyAccount().getCoins()) {
			mUseCoins = AC.getMyAccount().getCoins();
		}
		mTvUseCoinsIap.setText(mUseCoins + "/" + AC.getMyAccount().getCoins());
		updateUseButtonEnable();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The no-title feature must be requested before the content view exists, so it is set
		// before inflating.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.popup_iap, container, false);

		mTvCoinBalance = (TextView) v.findViewById(R.id.tv_coin_balance);
		mTvUseCoinsIap = (TextView) v.findViewById(R.id.tv_use_coins_iap);
		LinearLayout ll_coin_balance = (LinearLayout) v.findViewById(R.id.ll_coin_balance);
		mButtonPriceIap = (Button) v.findViewById(R.id.button_price_iap);
		mRlIconMinus = (RelativeLayout) v.findViewById(R.id.rl_icon_minus_iap);
		mRlIconPlus = (RelativeLayout) v.findViewById(R.id.rl_icon_plus_iap);
		mProgressIap = (ProgressBar) v.findViewById(R.id.progress_iap);
		
		mRlIconMinus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				minusCoins();				
			}
		});

		mRlIconPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				plusCoins();				
			}
		});

		ImageView iv = (ImageView) v.findViewById(R.id.iv_close);

		LinearLayout ll = (LinearLayout) v.findViewById(R.id.ll_line_iap);	

		GradientDrawable shapeDrawable = (GradientDrawable) mRlIconMinus.getBackground();
		shapeDrawable.setColor(Color.parseColor(getActivity()
				.getSharedPreferences("profile",0)
				.getString("startColor",null))); 

		GradientDrawable shapeDrawable1 = (GradientDrawable) mRlIconPlus.getBackground();
		shapeDrawable1.setColor(Color.parseColor(getActivity()
				.getSharedPreferences("profile",0)
				.getString("startColor",null))); 

		GradientDrawable shapeDrawable2 = (GradientDrawable) mButtonPriceIap.getBackground();
		shapeDrawable2.setColor(Color.parseColor(getActivity()
				.getSharedPreferences("profile",0)
				.getString("startColor",null))); 

		ApplicationController AC = (ApplicationController) getActivity().getApplicationContext();
		mTvCoinBalance.setText(getString(R.string.coinBalance) + " " + AC.getMyAccount().getCoins());

		// Spending starts at the full balance, so with fewer than 25 coins the spend button starts
		// disabled.
		mUseCoins = AC.getMyAccount().getCoins();
		updateUseButtonEnable();
		
		mTvUseCoinsIap.setText(mUseCoins + "/" + AC.getMyAccount().getCoins());

		// The question the coins are spent on is read once from the application controller when
		// the view is built.
		mQuestion = AC.getQuestion();

		if(getArguments().getBoolean("use_coin")) {
			ll_coin_balance.setVisibility(View.VISIBLE);
		} 
		else {
			ll_coin_balance.setVisibility(View.GONE);
		}

		updateCoins();

		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		//buy through GooglePlay

		mSkuDetails = AC.getSkuDetails();
		// One row per product is inflated into ll_line_iap; with no product details the list stays
		// empty.
		if(mSkuDetails != null) {
			Iterator<Map.Entry<Integer, SkuDetails>> it = mSkuDetails.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, SkuDetails> pairs = (Map.Entry<Integer, SkuDetails>)it.next();	
				Integer key = pairs.getKey();
				SkuDetails value = pairs.getValue();
				System.out.println(key + " => " + value.toString());
				View line = LayoutInflater.from(getActivity())
						.inflate(R.layout.line_dialog_iap, null);
				TextView tv = (TextView) line.findViewById(R.id.tv_coins_iap);
				Button button = (Button) line.findViewById(R.id.button_price_iap);

				GradientDrawable shapeDrawable3 = (GradientDrawable) button.getBackground();
				shapeDrawable3.setColor(Color.parseColor(getActivity()
						.getSharedPreferences("profile",0)
						.getString("startColor",null))); 

				ImageView iv_dollar = (ImageView) line.findViewById(R.id.iv_dollar);

				Drawable drawable = getActivity().getResources().getDrawable(R.drawable.ic_dollars);


				// simplest way to colorize an image:
				drawable.setColorFilter(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY));

				// create a color transform matrix that replaces the color channels
				// by the profile color

				int iColor = Color.parseColor(getActivity()
						.getSharedPreferences("profile",0)
						.getString("startColor",null));

				// Pulls the profile color's channels into values near 0..255. For 0xFF3366CC, red
				// is 0x330000 / 0xFFFF = 51, green is 0x6600 / 0xFF = 102 and blue is 0xCC = 204.
				int red = (iColor & 0xFF0000) / 0xFFFF;
				int green = (iColor & 0x00FF00) / 0xFF;
				int blue = iColor & 0x0000FF;

				// Every color row of this 4x5 matrix has zero weights and only an offset. Each
				// pixel's RGB therefore becomes the profile color while its alpha is kept, so the
				// icon's shape is drawn in that color.
				float[] matrix = { 
						0, 0, 0, 0, red
						, 0, 0, 0, 0, green
						, 0, 0, 0, 0, blue
						, 0, 0, 0, 1, 0 };

				ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
				drawable.setColorFilter(colorFilter);

				// now you can use the colorfilter for drawing
				iv_dollar.setImageDrawable(drawable);

				tv.setText(key + "");		

				// After the loop this holds the key of the last row iterated; a tap on a row
				// overwrites it.
				mCoins = Integer.valueOf(tv.getText().toString());
				button.setText(value.getPrice());
				line.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView coins = (TextView) v.findViewById(R.id.tv_coins_iap);
						mCoins = Integer.valueOf(coins.getText().toString());
						// The row's own coin label is the map key, so the tapped product is looked
						// up again from that text.
						SkuDetails sku = mSkuDetails.get(Integer.valueOf(((TextView) v.findViewById(R.id.tv_coins_iap)).getText().toString()));


						// The purchase-finished listener below is empty, so coins are credited
						// only when purchasedSuccess is called with the receipt.
						String product = sku.getSku();

						// launch the purchase UI flow
						((MainActivity) getActivity()).mHelper.flagEndAsync();
						((MainActivity) getActivity()).mHelper.launchPurchaseFlow(getActivity(), product, 10001, 
								new IabHelper.OnIabPurchaseFinishedListener() {
							public void onIabPurchaseFinished(IabResult result, Purchase info) {
							}
						}, "");
					}
				});
				ll.addView(line);
			}
		}

		return v;
	}

	/**
	 * Credits the coin count of the row tapped most recently at call time, so it relies on that
	 * tap having started this purchase.
	 */
	public void purchasedSuccess(JSONObject receipt) {
		mIAPTask = new IAPTask(receipt, mCoins);
		mIAPTask.execute(new Void[0]);
	}

	/**
	 * Sends a purchase receipt to the account model off the main thread, credits coins on success,
	 * then consumes any owned products.
	 */
	private class IAPTask extends ee.almefen.android.util.AsyncTask<Void, Void, String> {
		private JSONObject mReceipt = null;
		private int mCoins;

		public IAPTask(JSONObject receipt, int coins) {
			mReceipt = receipt;
			mCoins = coins;
		}

		/**
		 * Consumes the products one at a time: each consume callback starts the next index, and
		 * products that are not owned are skipped. A list of six ends after index 5, with at most
		 * one consume running at once.
		 */
		private void consumeProduct(final Inventory inv, final List<String> products, final int loop) {

			if (loop < products.size()) {
				final int loopf = loop;

				final Purchase purchase = inv.getPurchase(products.get(loopf));
				if(inv.hasPurchase( products.get(loopf) )) {
					((MainActivity)getActivity()).mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
						public void onConsumeFinished(Purchase purchase, IabResult result) {
							System.out.println("consum info: " + result);
							consumeProduct(inv, products, loopf + 1);
						}
					});
				} else {
					consumeProduct(inv, products, loopf + 1);
				}	
			}

		}

		@Override
		protected String doInBackground(Void... params) {
			// A detached fragment yields null, and onPostExecute then returns without a toast
			// because no activity is attached.
			if (IapDialogFragment.this.getActivity() == null) {
				return null;
			}

			ApplicationController AC = (ApplicationController) getActivity().getApplicationContext();			
			// A null result from iap counts as failure; any other string counts as success.
			return AC.getModel().Accounts.iap(mReceipt);	    
		}

		@Override
		protected void onPostExecute(final String s) {
			if (s == null) {
				if ((MainActivity) getActivity() == null) return;
				ApplicationController AC = (ApplicationController) ((MainActivity) getActivity()).getApplicationContext();
				Toast.makeText(getActivity(), AC.getModel().Accounts.getError(), Toast.LENGTH_SHORT).show();
			} else {
				ApplicationController AC = (ApplicationController) ((MainActivity) getActivity()).getApplicationContext();
				// Adds the coins captured when the task was built, then refreshes the activity's
				// and the dialog's displays. For example, a balance of 40 plus a 25-coin product
				// gives 65.
				AC.getMyAccount().setCoins(AC.getMyAccount().getCoins() + mCoins);
				((MainActivity)getActivity()).updateCash();
				updateCoins();				
			}
			// Consumption runs after either outcome, for this fixed list of product ids.
			String[] arrayProducts = new String[]{"com.poutsch.voice.110q", "com.poutsch.voice.1300q","com.poutsch.voice.25q","com.poutsch.voice.250q","com.poutsch.voice.50q","com.poutsch.voice.620q"};			
			final List<String> allProducts = new ArrayList<String>();
			for(String i : arrayProducts) {
				allProducts.add(i);
			}

			if ((MainActivity) getActivity() == null) return;
			// Without an attached activity or a billing helper, nothing is consumed.
			if(((MainActivity)getActivity()).mHelper == null) return;			

			((MainActivity)getActivity()).mHelper.queryInventoryAsync(true, allProducts, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, final Inventory inv) {
					// A failed inventory query is only printed, and no product is consumed.
					if (result.isFailure()) {
						System.out.println("result failed " + result);
					} else {
						consumeProduct(inv, allProducts, 0);									
					}
				}
			});
		    
												
				}		

	}

	/**
	 * Prefixes the message with "Error: " and shows it through alert.
	 */
	void complain(String message) {
		alert("Error: " + message);
	}

	void alert(String message) {
		// Shows a message with a single OK button that only closes it.
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Saves the coins spent on the current question. On success it sets the account balance to the
	 * value given at construction and closes the dialog.
	 */
	private class UpdateQuestionTask extends AsyncTask<String, Void, Boolean> {

		private int mCoins;

		private UpdateQuestionTask(int coins) {
			mCoins = coins;
		}

		@Override
		protected Boolean doInBackground(String... params) {			

			ApplicationController AC = (ApplicationController) getActivity().getApplicationContext();			
			// Reads mUseCoins from the dialog when the background work runs, not when the task was
			// created. params is the empty array passed by the click handler.
			return AC.getModel().Questions.updateQuestion(mQuestion.getId(), null, null, mUseCoins, params);	    
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress(false);
			// Only null is taken as failure and shown as the model's error; the spinner is hidden
			// first in both cases.
			if (success == null) {
				ApplicationController AC = (ApplicationController) getActivity().getApplicationContext();
				Toast.makeText(getActivity(), AC.getModel().Questions.getError(), Toast.LENGTH_SHORT).show();
			} else {
				ApplicationController AC = (ApplicationController) getActivity().getApplicationContext();
				AC.getMyAccount().setCoins(mCoins);
				((MainActivity)getActivity()).updateCash();
				dismiss();
			}
		}
	}


}
